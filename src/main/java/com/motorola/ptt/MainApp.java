/*
 * Application object that starts the push-to-talk stack when the process starts and then acts as a
 * global access point for the rest of the app. onCreate sets the static context, package name and
 * migration status, creates notification channels and subscribes to the company-name bus event. It
 * then runs initMainApp, which builds the dispatch phone from an NDM RIL and an XMPP RIL, binds
 * MainService when the upgrade check allows, reads capability flags and registers receivers. A
 * background thread waits for the content provider before it resets event status and runs
 * migrations. Dispatch state changes arrive through mHandler, and preference changes drive attach,
 * detach, dialogs and drawer refreshes through onSharedPreferenceChanged.
 */
package com.motorola.ptt;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.analytics.AmplitudeWrapper;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.backup.UploadBackupManager;
import com.motorola.ptt.backup.model.BackupFrequency;
import com.motorola.ptt.bus.RxBus;
import com.motorola.ptt.bus.event.CompanyNameRxEvent;
import com.motorola.ptt.callmanager.PttHeadphoneStateManager;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contacts.discovery.ContactDiscoveryManager;
import com.motorola.ptt.contacts.repository.ContactRepository;
import com.motorola.ptt.conversation.EventStatusDAO;
import com.motorola.ptt.conversation.location.ui.LocationUtils;
import com.motorola.ptt.firebase.PushNotificationService;
import com.motorola.ptt.frameworks.dispatch.CbsNetworkBinder;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SandPinger;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.notification.event.EventNotificationManager;
import com.motorola.ptt.notification.headset.HeadsetNotificationManager;
import com.motorola.ptt.notification.internal.repository.NotificationRepository;
import com.motorola.ptt.notification.service.ServiceNotificationManager;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.recorder.PttRecordDeleter;
import com.motorola.ptt.schedule.FeatureRepository;
import com.motorola.ptt.schedule.geofence.broadcast.GpsBroadcastReceiver;
import com.motorola.ptt.schedule.task.repository.TaskEventRepository;
import com.motorola.ptt.schedule.trade.survey.repository.SurveyRepository;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.tracklocation.TrackLocationDataService;
import com.motorola.ptt.tracklocation.TrackLocationManager;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.MigrationHandler;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Stack;

import org.json.JSONException;

/**
 * Main application class that is used to reach services and other useful
 * stuff. Also gathers constants that are used all around the application.
 *
 */
public class MainApp extends MultiDexApplication
    implements SharedPreferences.OnSharedPreferenceChangeListener, Application.ActivityLifecycleCallbacks {
    /**
     * Tag for every OLog call here, and the wake lock tag that requestWakeState(int) passes on.
     */
    public static final String LOG_TAG = "MainApp";
    /**
     * Wake states kept in WakeLocks.mWakeState: SLEEP means neither lock is held, PARTIAL means
     * only the partial lock, FULL means only the full lock.
     */
    public static final int WAKE_STATE_SLEEP = 0;
    public static final int WAKE_STATE_PARTIAL = 1;
    public static final int WAKE_STATE_FULL = 2;
    public static final int LOGOUT = -1;
    /**
     * Message code passed to the dispatch registration and handled by mHandler; initMainApp also
     * posts one message with this code by hand so the handler runs once at startup.
     */
    public static final int SERVICE_STATE_CHANGED = 7;
    /**
     * Set from getPackageName in onCreate; isSimpleLoginModeOn switches on it, which throws a
     * NullPointerException if it is called before onCreate.
     */
    public static String sManifestPackage;
    /**
     * Starts true and is replaced in onCreate by a boolean resource, so isOmegaServerEnabled only
     * gives the configured value after startup.
     */
    private static boolean sIsOmegaServerEnabled = true;
    /**
     * Assigned in onCreate before initMainApp, so getInstance returns null only before that point.
     */
    private static MainApp sInstance;
    /**
     * Built in initMainApp as an IdenDispatchPhone; several methods cast it back to that class, so
     * a different Dispatch type here would break those casts.
     */
    public Dispatch ipDispatch;
    //Audio Mode Manager
    public AudioModeManager mAudioModeManager;
    /**
     * Created in initMainApp; setEnabled reads it from a worker thread, copies it to a local
     * variable and null-checks it before calling activate.
     */
    public OmegaAccountActivator mOmegaAccountActivator;
    /**
     * Set by updateActivityReference and read only when the drawer is refreshed; the weak
     * reference lets the activity be collected, so get() can return null.
     */
    public static WeakReference<Activity> mMainActivityReference;
    /**
     * ISST data roaming
     */
    public static boolean mISSTDataRoaming = false;
    /**
     * Bring up the alert for only once while device roaming turns on
     */
    public static boolean mShownDataRoamingFlag = false;
    /**
     * Legacy account present, migration not tried yet
     */
    public static final int SIMP_LOGIN_BEFORE_MIGRATE = 1;
    /**
     * Migration in progress
     */
    public static final int SIMP_LOGIN_IN_MIGRATE = 4;
    /**
     * Migration done
     */
    public static final int SIMP_LOGIN_AFTER_MIGRATE = 5;
    /**
     * No Legacy user at all
     */
    public static final int SIMP_LOGIN_NEW_APP = 6;
    /**
     * Do not migrate
     */
    public static final int SIMP_LOGIN_DO_NOT_MIGRATE = 0;
    /**
     * Migration choice pending
     */
    public static final int SIMP_LOGIN_CHOOSE_MIGRATE = 3;

    /**
     * Static and held only in memory; initializeSimplifiedLoginMigration overwrites it on every
     * process start from the accounts found.
     */
    public static int mSimpLoginMigrationStatus = MainApp.SIMP_LOGIN_NEW_APP;
    /**
     * Fallback, in milliseconds, for getSurveyDelayQuestionTime when the preference is absent.
     */
    private static final long DEFAULT_DELAY_IN_MILLISECONDS = 350L;
    /**
     * Fallback for getQuestionPageSize when the preference is absent.
     */
    private static final long DEFAULT_QUESTION_PAGE_SIZE = 100L;

    /**
     * Whether the account config and welcome terms status should be kept.
     */
    public static boolean mKeepWelcomeAndTCStatus = false;

    /**
     * Counts activities that are started but not yet stopped. Only its size matters, so each entry
     * is a placeholder object pushed in onActivityStarted and popped in onActivityStopped.
     */
    private final Stack<Object> mActivityStack = new Stack<>();

    /**
     * Set true when any activity starts. Set false when the started count reaches zero or
     * onTrimMemory reports the UI hidden. Dialogs and the headset shortcut are shown only while it
     * is true.
     */
    private boolean mIsInForeground;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; startMainService binds only
     * while it is null, which prevents a second bind.
     */
    private MainService.MainServiceBinder mMainServiceBinder;

    /**
     * Each thread lazily gets its own pair of wake locks, so a state change requested on one
     * thread never releases locks held for another thread.
     */
    public static final ThreadLocal<WakeLocks> sThreadLocal = new ThreadLocal<>();

    /**
     * Per-thread holder for a full and a partial wake lock plus the last applied state, which lets
     * updateWakeState skip repeated requests.
     */
    private static class WakeLocks {
        PowerManager.WakeLock mWakeLock;
        PowerManager.WakeLock mPartialWakeLock;
        /**
         * Starts at SLEEP because neither lock is held when the holder is created.
         */
        int mWakeState = WAKE_STATE_SLEEP;
    }

    /**
     * Set in initMainApp; createWakeLocks dereferences it, so requestWakeState fails if it is
     * called before startup reaches that point.
     */
    private static PowerManager sPowerManager;
    /**
     * Kept as a field so removeSharedPrefsListeners can release the preference listener of the
     * same instance the dispatch phone uses.
     */
    private XmppRil xmppRil;
    /**
     * Client-side switch read from preferences at startup; isOmicronAllowed also requires the
     * server capability.
     */
    private boolean mIsOmicronClientAllowed;
    /**
     * Static and assigned in initMainApp; isOmegaAllowed, shouldForceOutgoingOmicronCalls and the
     * server checks dereference it.
     */
    public static CapabilityManager mCapMgr;
    /**
     * Loaded from preferences at startup and replaced by setOmegaClientAllowed; on its own it does
     * not decide isOmegaAllowed.
     */
    private static boolean sIsOmegaAllowed;

    /**
     * Memory copy of the persisted provisioning flag; setClientOmicronProvisioned updates both so
     * they stay equal.
     */
    private boolean mIsClientOmicronProvisioned = false;

    /**
     * Allows at most one extra polling round when the first reset after the provider becomes ready
     * throws.
     */
    private boolean mIsTryResetTransferringStatus = false;

    /**
     * Application context assigned first in onCreate; almost every static helper below reads
     * preferences or starts activities through it.
     */
    private static Context mContext;

    /**
     * Holds the RxBus subscription made in setupRxListeners.
     */
    private final CompositeDisposable mDisposable = new CompositeDisposable();

    static {
        // Runs once when the class loads, before onCreate. Catching Throwable keeps an
        // UnsatisfiedLinkError from stopping the app; it is only logged.
        try {
            System.loadLibrary("voiceclient");
        } catch (Throwable t) {
            OLog.e(LOG_TAG, "Could not load one or all of the native libraries", t);
        }
    }

    /**
     * One receiver instance is shared by registerGPSBroadcastReceiver and
     * unregisterGPSBroadcastReceiver, so unregistering matches the registered object.
     */
    private final GpsBroadcastReceiver mGPSBroadcastReceiver = new GpsBroadcastReceiver();

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the Application, so
     * messages are handled on the main thread.
     */
    private final Handler mHandler = new Handler() {
        // Only SERVICE_STATE_CHANGED is handled; any other message code is ignored.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SERVICE_STATE_CHANGED: {
                    // Both the dispatch registration and the startup message in initMainApp wrap a
                    // DispatchServiceState in the AsyncResult result field, which this cast relies
                    // on.
                    AsyncResult result = (AsyncResult) msg.obj;
                    DispatchServiceState serviceState = (DispatchServiceState) result.result;

                    // technology 5 when Omicron calls are forced, 3 otherwise
                    if ((shouldForceOutgoingOmicronCalls()
                            && serviceState.getDispatchTechnology() == 5)
                            || (!shouldForceOutgoingOmicronCalls()
                            && serviceState.getDispatchTechnology() == 3)) {

                        // Reached only when the technology matches the expected one. Example: with
                        // forced Omicron calls off and technology 3, state 0 sets the speaker and
                        // activates the account, and state 1 checks the activation error.
                        switch (serviceState.getState()) {
                            case 0: // in service
                                // Both fields are assigned in initMainApp before the startup
                                // message is queued on this main-thread handler, so they are set
                                // when this runs.
                                mAudioModeManager.setSpeaker();
                                mOmegaAccountActivator.activate();
                                break;
                            case 1: // out of service
                                // The activation error stored in preferences decides which
                                // blocking dialog, if any, is shown.
                                checkActivationErrorStatus();
                                break;
                            default:
                                // ignore service state changed
                                break;
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * Re-attaches the dispatch unless the account has an error
     */
    public void attach() {
        // Always detaches first, so attach starts from a fresh state; with an account error the
        // dispatch stays detached.
        ipDispatch.detach(false);

        if (!AccountUtils.hasAccountError(mContext)) {
            ipDispatch.attach();
        }
    }

    /**
     * Detaches from the service to force app to be offline
     */
    public void detach() {
        // Passes true to detach, unlike the false that attach passes before it reattaches.
        ipDispatch.detach(true);
    }

    /**
     * The steps run in this order because later steps depend on earlier ones: the static context
     * and package name must be set before any static helper runs, and sInstance must be set before
     * initMainApp.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Analytics is set up before everything else, so any event logged during startup has a
        // target.
        initAmplitude();

        // Assigned before any other startup step because the static preference helpers and dialog
        // launchers read mContext.
        mContext = getApplicationContext();
        mContext.setTheme(R.style.Theme_Moto);

        sManifestPackage = getPackageName();
        // Replaces the static default of true with the value from the build resources.
        sIsOmegaServerEnabled = getResources().getBoolean(R.bool.is_omega_server_enabled);

        // Simplified login migration
        initializeSimplifiedLoginMigration();

        // Set after the migration status is initialised, which uses this directly, but before
        // channels, listeners and initMainApp, so code they reach can call getInstance.
        sInstance = this;

        // Notification channels exist only from API 26, so earlier releases skip creating them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            EventNotificationManager.INSTANCE.createChannels(mContext);
            CallNotificationManager.INSTANCE.createChannels(mContext);
            ServiceNotificationManager.INSTANCE.createChannels(mContext);
        }

        // The company-name subscription is made before initMainApp starts any network work that
        // could publish that event. The provider wait starts last and runs off the main thread.
        setupRxListeners();
        initMainApp();

        // Once the ndm contentProvider is available, reset transferring event status and
        // run the migrations.
        waitNdmContentProvider();
    }

    /**
     * Thin wrapper so analytics setup happens as the first step of onCreate.
     */
    private void initAmplitude() {
        AmplitudeWrapper.init(this);
    }

    /**
     * Runs on the polling thread. If the reset or migrations throw, it starts one more polling
     * round, and only the first failure can do that because the flag is set afterwards.
     */
    private void onNdmContentProviderReady() {
        try {
            new EventStatusDAO().resetTransferringStatus(mContext);
            MigrationHandler.execute();
        } catch (Exception e) {
            OLog.e(LOG_TAG, "NdmContentProvider is not ready yet and receive an error");
            if (!mIsTryResetTransferringStatus) {
                waitNdmContentProvider();
                mIsTryResetTransferringStatus = true;
            }
        }
    }

    /**
     * Polls on a new thread until the content provider can be acquired, sleeping 200 ms between
     * tries, and gives up once 1000 ms of sleep have passed. Example: a provider that appears on
     * the third try has cost 400 ms, and a provider that never appears gives up after five sleeps.
     * An interrupted sleep does not add to the elapsed time.
     */
    private void waitNdmContentProvider() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentProviderClient client = null;
                boolean cpNotExist = true;
                long timeElapsed = 0;
                do {
                    client = getContentResolver().
                            acquireContentProviderClient(Uri.parse("content://com.motorola.ptt.data.v2.com.motorola.ptt/"));
                    if (client == null) {
                        try {
                            final long SLEEP_TIME = 200;
                            Thread.sleep(SLEEP_TIME);
                            timeElapsed += SLEEP_TIME;
                        } catch (Exception e) {
                            OLog.i(LOG_TAG, "NdmContentProvider is not ready yet and ignore exception");
                        }
                    } else {
                        cpNotExist = false;
                        // The client is acquired only to prove the provider exists, so it is
                        // closed at once: close() from API 24, release() on older releases.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            client.close();
                        } else {
                            //Older versions use ContentProviderClient#release()
                            client.release();
                        }
                        // Called on this worker thread, not on the main thread.
                        onNdmContentProviderReady();
                    }
                } while (cpNotExist && (timeElapsed < 1000));
                // The client is still null here only when every attempt failed, and that case is
                // recorded in the Crashlytics log.
                if (client == null) {
                    FirebaseCrashlytics.getInstance().log("NdmContentProvider wasn't ready at MainApp.onCreate()");
                }
            }
        }).start();
    }

    /**
     * Sets up accounts, settings and the NotificationBoss first, because the upgrade check later
     * calls NotificationBoss.getInstance and several steps test for a current NDM account.
     */
    private void initMainApp() {
        NdmAccount.Initialize(this);

        NdmSettings.getInstance(this).refresh();

        // Notification setup
        new NotificationBoss(this);

        SharedPreferences preferencesManager = PreferenceManager.getDefaultSharedPreferences(this);

        // The PowerManager is stored for createWakeLocks. Any failure in the reflective lookup
        // that follows is logged and startup goes on.
        sPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        try {
            ClassLoader classLoader = getClassLoader();
            Class<?> serviceManager = classLoader.loadClass("android.os.ServiceManager");
            Method getService = serviceManager.getDeclaredMethod("getService", String.class);
            getService.setAccessible(true);
            IBinder iBinder = (IBinder) getService.invoke(null, Context.POWER_SERVICE);

            Class<?> stub = classLoader.loadClass("android.os.IPowerManager$Stub");
            Method asInterface = stub.getDeclaredMethod("asInterface", IBinder.class);
            asInterface.setAccessible(true);
            asInterface.invoke(null, iBinder);
        } catch (Exception e) {
            OLog.e(LOG_TAG, e.toString());
        }

        // With readAgain false, defaults from the hidden settings XML are written only the first
        // time, so values already stored are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.settings_hidden, false);

        // The service_enabled listener is registered only when an NDM account exists; without one,
        // changes to service_enabled and the other handled keys go unprocessed until it is
        // registered.
        if (NdmAccount.getCurrentNdmAccount() != null) {
            enableServiceEnabledListener(true);
        }

        // The log level and the customer logging switch come from preferences, so debug settings
        // survive a restart.
        OLog.setLogLevel(preferencesManager.getInt(
                "preference_olog_dbg_level", OLog.getDefaultLogLevel()));

        if (preferencesManager.getBoolean(
                "preference_olog_customer_logging_enabled", false)) {
            OLog.enableCustomerLogging();
        }

        // The same two RIL instances are passed to the dispatch phone and to the watchdog below.
        final NdmRil ndmRil = new NdmRil(this);
        xmppRil = new XmppRil(this);

        ipDispatch = new IdenDispatchPhone(this, ndmRil, xmppRil);
        // Registration happens before the upgrade check and the service start, so state changes
        // raised from then on reach mHandler.
        ipDispatch.registerForDispatchServiceStateChanged(mHandler, SERVICE_STATE_CHANGED, null);

        //Execute the inicial upgrade verification before to initiate the services.
        if (checkUpgradeScenarios()) {
            //In case upgrade requires Welcome Screen the account can be missing
            if (NdmAccount.getCurrentNdmAccount() != null && NdmAccount.getNdmEnabled()) {
                // MainService is bound only when the upgrade check allows a connection and an
                // enabled NDM account exists; otherwise startup continues without binding.
                startMainService();
            }
        }

        // Capability manager and client flags are loaded before the startup message is posted,
        // because the handler's technology check reads the capability flags.
        mCapMgr = CapabilityManager.getInstance(getApplicationContext());

        sIsOmegaAllowed = preferencesManager.getBoolean(
                "preference_omega_client_allowed",
                true
        );

        mIsOmicronClientAllowed = preferencesManager.getBoolean(
                "preference_omicron_client_allowed_v2",
                true
        );

        isOmicronServerAllowed();

        mIsClientOmicronProvisioned = preferencesManager.getBoolean(
                "preference_user_omicron_provisioned", false);

        mAudioModeManager = AudioModeManager.getInstance();
        mOmegaAccountActivator = new OmegaAccountActivator(this);

        // Posts the current dispatch state as if it had just changed, so the speaker and
        // activation logic run once even when no change event comes.
        Message message = mHandler.obtainMessage(
                SERVICE_STATE_CHANGED,
                new AsyncResult(
                        null,
                        ipDispatch.getDispatchServiceState(),
                        null
                )
        );
        mHandler.sendMessage(message);

        // Explicit broadcast to SwitchWidget so the widget refreshes its on/off display at
        // startup.
        Intent widgetShowIntent = new Intent(
                "com.motorola.ptt.ACTION_SWITCHWIDGET_STATUSCHANGE");
        widgetShowIntent.setClass(mContext, SwitchWidget.class);
        sendBroadcast(widgetShowIntent);

        // When the Omega client is disallowed, the NDM services are masked at startup with the
        // same call that setOmegaClientAllowed(false) makes.
        if (!sIsOmegaAllowed) {
            ((IdenDispatchPhone) ipDispatch).maskServices(
                    0xFF,
                    true,
                    9,
                    Dispatch.Technology.NDM
            );
        }

        // Creates the CrowdManager singleton early; removeSharedPrefsListeners later unregisters
        // this same instance as a preference listener.
        CrowdManager.getInstance();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_BACKGROUND);
        filter.addAction(Intent.ACTION_USER_FOREGROUND);
        registerReceiver(new SwitchUserReceiver(), filter);

        // Monitor SIM state
        IntentFilter intentFilter = new IntentFilter();
        // SIM state changes are delivered to an ExportedReceiver, user switches to a
        // SwitchUserReceiver, and shutdown to a MainReceiver.
        intentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        registerReceiver(new ExportedReceiver(), intentFilter);

        // Receive shutdown intent
        IntentFilter shutdownFilter = new IntentFilter();
        shutdownFilter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(new MainReceiver(), shutdownFilter);

        // A bad overrides payload is logged and startup continues; a JSONException gets its own
        // log message.
        try {
            AccountOverrides.loadFromSharedPrefs(this);
        } catch (Exception ex) {
            if (ex instanceof JSONException) {
                OLog.e(LOG_TAG, "Unable to parse account overrides", ex);
            } else {
                OLog.e(LOG_TAG, "Unknown error while loading account overrides", ex);
            }
        }

        // Starting only when the watchdog is not alive keeps a second start off an instance that
        // is already running.
        WatchDogTask watchdog = WatchDogTask.createInstance(this, xmppRil, ndmRil);
        if (!watchdog.isAlive()) {
            watchdog.start();
        }

        // Contact discovery and the recorder cleanup alarm are set up only when an NDM account
        // exists.
        if (NdmAccount.getCurrentNdmAccount() != null) {
            //Contact discovery init
            ContactDiscoveryManager.getInstance();

            // Recorder alarm init
            PttRecordDeleter.adjustAlarm(getApplicationContext());
        }

        //Send analytics roaming pref
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The disabled-roaming event is logged only when an earlier sync was recorded and data
        // roaming is now off; for example, synced true and roaming true logs nothing.
        boolean isEnableRoamingSynced =
                prefs.getBoolean("preferences_data_roaming_analytics_sent", false);
        boolean isEnableRoamingData =
                prefs.getBoolean("preferences_data_roaming_flag", true);

        if (isEnableRoamingSynced && !isEnableRoamingData) {
            AnalyticsWrapper.logDisabledRoaming();
        }

        // Initialize Cbs Binder
        CbsNetworkBinder.getInstance().init();

        // Registered last, so foreground tracking counts only activities started after startup
        // finishes.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Levels at or above TRIM_MEMORY_UI_HIDDEN mean the UI is no longer visible, so the foreground
     * flag is cleared without touching the activity count.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if (level >= TRIM_MEMORY_UI_HIDDEN && mIsInForeground) {
            mIsInForeground = false;
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed; the binder arrives later
     * in mConnection.onServiceConnected.
     */
    public void startMainService() {
        if (mMainServiceBinder == null) {
            Intent serviceIntent = new Intent(this, MainService.class);

            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stops the service by intent and does not touch mMainServiceBinder.
     */
    public void stopMainService() {
        Intent serviceIntent = new Intent(this, MainService.class);
        stopService(serviceIntent);
    }

    /**
     * Outside simple login mode with llStarted true, the change-password dialog is shown only
     * while in the foreground. In every other case, for example whenever simple login mode is on,
     * the preference flag is stored as true.
     */
    public void onXmppConnect(boolean llStarted) {
        if (!isSimpleLoginModeOn() && llStarted) {
            if (isAppInForeground()) {
                showChangePasswdDialog(mContext);
            }
        } else {
            SharedPreferences preferencesManager =
                    PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor preferenceEditor = preferencesManager.edit();
            preferenceEditor.putBoolean(
                    "preference_change_password_dialog",
                    true
            );
            preferenceEditor.apply();
        }
    }

    /**
     * Validates the subscription if needed and turns on the service
     */
    public void setEnabled() {
        // Runs on a new thread because the subscription lookup does network I/O. The lookup
        // happens only when the account has an error. A null result, from no error or from an
        // IOException, or an ACTIVE status activates and reattaches; any other status leaves the
        // dispatch detached.
        new Thread(new Runnable() {
            @Override
            public void run() {

                SubscriptionLoginRetrieval.SubscriptionLoginResult subscriptionLoginResult = null;
                boolean hasAccountError = AccountUtils.hasAccountError(mContext);

                if (hasAccountError) {
                    try {
                        subscriptionLoginResult = new SubscriptionLoginRetrieval()
                                .getSubAccount(mContext,
                                        AccountHelper.getNIIAccount(mContext));
                    } catch (IOException e) {
                        OLog.e(LOG_TAG, "Error trying to validate user account");
                    }
                }

                if (subscriptionLoginResult == null ||
                        subscriptionLoginResult.Status.equals("ACTIVE")) {

                    OmegaAccountActivator omegaAccountActivator = mOmegaAccountActivator;
                    if (omegaAccountActivator != null) {
                        OLog.v(LOG_TAG, "MainApp calling activate");
                        omegaAccountActivator.activate();
                    }

                    attach();
                }
            }
        }).start();
    }

    /**
     * Enables or disables shared preferences listener which itself triggers an
     * event in case service_enabled option is changed.
     */
    public void enableServiceEnabledListener(boolean enable) {
        // Registers or unregisters this object as the default-preferences listener, which turns
        // onSharedPreferenceChanged on or off.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (enable) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        } else {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Handles one preference key at a time. Most cases return; the subscription-status and
     * feature-status keys break out instead, which refreshes the navigation drawer below. A null
     * key returns early because a switch on a null String throws.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null) {
            return;
        }

        switch (key) {
            case "preferences_wifi_only":
                // On a change to Wi-Fi-only, the notification is updated, and the dispatch
                // reattaches only when connected through a network other than Wi-Fi.
                int mNetworkType = NetworkUtils.getActiveNetworkType(mContext);
                ServiceNotificationManager.INSTANCE.updateNotification();

                if (NetworkUtils.isNetworkConnected(mContext) && mNetworkType != ConnectivityManager.TYPE_WIFI) {
                    attach();
                }
                return;
            case "preference_company_communication_restricted":
                // Whitelisted contacts are refreshed only when the restriction is turned on.
                if (isCompanyCommunicationRestricted()) {
                    new ContactRepository(this).updateWhitelisted();
                }
                return;
            case "preference_headset_is_plugged":
                // A plugged headset shows the headset notification; the shortcut dialog also needs
                // the app in the foreground, the dialog option on and login completed. Unplugging
                // clears the notification.
                if (sharedPreferences.getBoolean("preference_headset_is_plugged", false)) {
                    HeadsetNotificationManager.INSTANCE.createNotification();

                    if (mIsInForeground && sharedPreferences.getBoolean("preference_show_shortcut_dialog", true) && sharedPreferences.getBoolean("preference_is_login_completed", false)) {
                        showHeadsetDialog();
                    }
                } else {
                    HeadsetNotificationManager.INSTANCE.clearNotification();
                }
                return;
            case "preference_update_notifications":
                if (sharedPreferences.getBoolean("preference_update_notifications", false)) {
                    // The flag is reset to false before fetching, so the next true write counts as
                    // a change and fires this listener again; the false write returns here without
                    // fetching.
                    sharedPreferences.edit().putBoolean("preference_update_notifications", false).apply();
                    new NotificationRepository(this).getNotifications(null, 1, 20);
                }
                return;
            case "preference_subscription_status":
                // A dialog needs a non-null status, the foreground and an NII account. The two
                // removal statuses open the account-removed dialog; any other status opens the
                // billing dialog.
                String status = sharedPreferences.getString("preference_subscription_status", null);
                if (status != null && mIsInForeground && AccountHelper.getNIIAccount(mContext) != null) {
                    if (status.equals("carrierAccountRemoved") ||
                            status.equals("naturalPersonUnsubscribed")) {
                        showAccountRemovedDialog();
                    } else {
                        showBillingIssueDialog();
                    }
                }
                break;
            case "preference_subscription_pending":
                // The pending dialog needs the flag, the foreground, an NII account and a stored
                // account error message.
                if (sharedPreferences.getBoolean("preference_subscription_pending", false) && mIsInForeground &&
                        AccountHelper.getNIIAccount(mContext) != null &&
                        AccountUtils.getAccountErrorMessage(mContext) != null) {
                    showSubscriptionPendingDialog();
                }
                return;
            // These feature-status keys do nothing except fall through to the drawer refresh.
            case "preference_task_status":
            case "preference_survey_report_status":
            case "preference_monitoring_status":
            case "preference_work_day_status":
                break;
            case "force_trade_sync":
                // The sync runs only while the flag reads true, so the false write that clears it
                // does not start another sync.
                if (isTradeForcingSynchronization()) {
                    AnalyticsWrapper.logSyncState(AnalyticsWrapper.SyncState.TRY_SYNC_MENU);
                    syncTaskAndSurveys(this);
                }
                return;
            case "service_enabled":
                // Turning the service on rebinds the headset PTT service, resumes tracking,
                // reattaches, fetches the company name and notifications only when a network is
                // up, and reschedules auto backup. Turning it off reverses the headset and
                // tracking state and drops the push token before it detaches.
                boolean nServiceEnabled = sharedPreferences.getBoolean(
                        "service_enabled", true);
                boolean mTrackLocationEnabled = sharedPreferences.getBoolean(
                        "preference_track_location_status", false);

                ContactDiscoveryManager.getInstance().setContactDiscoveryEnabled(nServiceEnabled);

                if (nServiceEnabled) {
                    if (PttHeadphoneStateManager.INSTANCE.isHeadsetOn()) {
                        PttHeadphoneStateManager.INSTANCE.bindPttService(mContext);
                    }

                    if (NetworkUtils.isNetworkConnected(mContext)) {
                        if (mTrackLocationEnabled) {
                            TrackLocationManager.INSTANCE.updateTrackingStatus(
                                    TrackLocationManager.RequestStatus.TRACKING,
                                    TrackLocationManager.RequestAnswer.ACCEPTED,
                                    true
                            );

                            TrackLocationManager.INSTANCE.setServiceStatusEnabled(mContext, true);
                        }

                        setEnabled();
                        new TrackLocationDataService(this).requestCompanyName();
                        new NotificationRepository(this).getNotifications();
                    }

                    // The stored frequency must be a BackupFrequency constant name, because
                    // valueOf throws IllegalArgumentException for any other string.
                    if (!getAutoBackupFrequency().equals(BackupFrequency.NEVER.name())) {
                        BackupFrequency frequency = BackupFrequency.valueOf(getAutoBackupFrequency());
                        UploadBackupManager.INSTANCE.scheduleBackup(frequency);
                    }
                } else {
                    if (PttHeadphoneStateManager.INSTANCE.isHeadsetOn()) {
                        PttHeadphoneStateManager.INSTANCE.unbindPttService(mContext);
                    }

                    if (mTrackLocationEnabled) {
                        TrackLocationManager.INSTANCE.setServiceStatusEnabled(mContext, false);
                    }

                    // The push token is deleted locally and a clear-token message is sent through
                    // the Omicron XMPP RIL before detach takes the dispatch offline.
                    PushNotificationService.deleteToken();
                    IdenDispatchPhone connection = (IdenDispatchPhone)getInstance().getIpDispatch();
                    XmppRil xmppRil = (XmppRil)connection.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
                    xmppRil.sendClearFirebaseTokenMessage();

                    detach();
                }
                return;
            default:
                return;
        }

        // Feature and subscription status changes refresh the navigation drawer
        WeakReference<Activity> activityReference = mMainActivityReference;
        // Only the break cases reach this point. A missing reference is logged, a collected
        // activity is skipped, and any failure while updating the drawer is logged.
        if (activityReference == null) {
            OLog.e(LOG_TAG, "Main activity reference is null!");
        } else {
            MainActivity mainActivity = (MainActivity) activityReference.get();
            if (mainActivity != null) {
                try {
                    mainActivity.mNavigationDrawerManager.updateDrawer();
                } catch (Exception ex) {
                    OLog.e(LOG_TAG, "Left drawer is null");
                }
            }
        }
    }

    /**
     * Returns null until onCreate assigns the instance.
     */
    public static MainApp getInstance() {
        return sInstance;
    }

    /**
     * Stores the login attempt status.
     */
    public void saveLoginAttemptState(int state) {
        // Stores the given state as an int; the meaning of each value is decided by the callers.
        SharedPreferences preferencesManager = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor preferencesEditor = preferencesManager.edit();
        preferencesEditor.putInt("preference_login_attempt_status", state);
        preferencesEditor.apply();
    }

    /**
     * Uses LOG_TAG as the wake lock tag when this thread has no locks yet.
     */
    public static void requestWakeState(int state) {
        requestWakeState(state, LOG_TAG);
    }

    /**
     * The tag is used only when this thread's locks are first created; later calls from the same
     * thread reuse them whatever tag they pass.
     */
    public static void requestWakeState(int state, String tag) {
        OLog.v(LOG_TAG, "requestWakeState, state = " + state + " from thread = " + Thread.currentThread().getId());

        ThreadLocal<WakeLocks> threadLocal = sThreadLocal;
        WakeLocks wakeLocks = threadLocal.get();

        if (wakeLocks == null) {
            wakeLocks = createWakeLocks(tag);
            threadLocal.set(wakeLocks);
        }

        if (wakeLocks != null) {
            updateWakeState(state, wakeLocks);
        }
    }

    /**
     * Acquires the new lock before it releases the old one, so the device is not left unlocked
     * during a switch. Example: FULL to PARTIAL acquires the partial lock and then releases the
     * full one. Repeating the current state does nothing, and a value outside 0 to 2 changes no
     * lock but is still recorded.
     */
    private static void updateWakeState(int state, WakeLocks wakeLocks) {
        if (wakeLocks.mWakeState != state) {
            PowerManager.WakeLock wakeLock = wakeLocks.mWakeLock;
            PowerManager.WakeLock partialWakeLock = wakeLocks.mPartialWakeLock;

            switch (state) {
                case WAKE_STATE_PARTIAL:
                    partialWakeLock.acquire();

                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }

                    break;
                case WAKE_STATE_FULL:
                    wakeLock.acquire();

                    if (partialWakeLock.isHeld()) {
                        partialWakeLock.release();
                    }

                    break;
                case WAKE_STATE_SLEEP:
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }

                    if (partialWakeLock.isHeld()) {
                        partialWakeLock.release();
                    }

                    break;
            }

            wakeLocks.mWakeState = state;
        }
    }

    /**
     * The empty default from getOmegaActivationError matches no case, so nothing is shown. A
     * blocked SIM opens its dialog only while show_blocked_sim_dialog is true.
     */
    private void checkActivationErrorStatus() {
        String errorMessage = getOmegaActivationError();

        switch (errorMessage) {
            case "OMEGA_SIM_BLOCKED":
                OLog.v(LOG_TAG, "STATE_OUT_SERVICE: SIM is LOCKED");

                SharedPreferences preferencesManager =
                        PreferenceManager.getDefaultSharedPreferences(mContext);
                boolean showDialog = preferencesManager.getBoolean(
                        "show_blocked_sim_dialog",
                        true
                );

                if (showDialog) {
                    showSimBlockedDialog();
                }
                break;

            case "OMEGA_DIG_NOT_SUPPORTED":
                OLog.d(LOG_TAG, "checkActivationErrorStatus, DIG not supported");
                showDigBlockedDialog();
                break;
        }
    }

    /**
     * The full lock wakes the device when acquired and, like the partial lock, keeps it awake
     * briefly after release. Both are non-reference-counted, so one release frees a lock however
     * many times it was acquired.
     */
    private static WakeLocks createWakeLocks(String tag) {
        WakeLocks wakeLocks = new WakeLocks();

        wakeLocks.mWakeLock = sPowerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                tag
        );
        wakeLocks.mWakeLock.setReferenceCounted(false);

        wakeLocks.mPartialWakeLock = sPowerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK |
                        PowerManager.ON_AFTER_RELEASE,
                tag
        );
        wakeLocks.mPartialWakeLock.setReferenceCounted(false);

        return wakeLocks;
    }

    /**
     * Unregisters the shared preferences listeners.
     */
    public void removeSharedPrefsListeners() {
        // Needs initMainApp to have run, because xmppRil and ipDispatch are dereferenced here.
        enableServiceEnabledListener(false);

        PreferenceManager
                .getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(CrowdManager.getInstance());

        CapabilityManager.getInstance(getApplicationContext()).unregisterSharedPrefsListener();

        xmppRil.releaseSPListener();

        IdenDispatchPhone ipDispatch = (IdenDispatchPhone) getIpDispatch();
        ipDispatch.releaseSharedPrefsListener();
    }

    /**
     * Null until MainService connects, and again after it disconnects.
     */
    public MainService.MainServiceBinder getMainServiceBinder() {
        return mMainServiceBinder;
    }

    public Dispatch getIpDispatch() {
        return ipDispatch;
    }

    /**
     * Returns -1 when no employee id has been stored.
     */
    public Long getMyEmployeeId() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        Long employeeId = prefs.getLong("preference_employee_id", -1);
        OLog.i(LOG_TAG, "My employee id: " + employeeId.toString());
        return employeeId;
    }

    /**
     * Skips empty addresses, addresses starting with '#', addresses containing '-', and calls made
     * before the dispatch exists. Example: "#12" and "3-4" are ignored.
     */
    public void startEarlyWakeupOfTarget(String targetAddress) {
        if (!TextUtils.isEmpty(targetAddress) &&
                !targetAddress.startsWith("#") &&
                !targetAddress.contains("-") &&
                ipDispatch != null) {
            OLog.v(LOG_TAG, "startEarlyWakeupOfTarget");
            ipDispatch.startSandPing(SandPinger.SRC_EARLY_WAKEUP_TARGET, targetAddress,
                    SandPinger.DEFAULT_EARLY_WAKEUP_TIMER);
        }
    }

    /**
     * Joins every target into one comma-separated crowd address, so ("a", "b") becomes "a,b" and
     * is pinged once with the same source and timer as a single target.
     */
    public void startEarlyWakeupOfTargets(String... targetsAddresses) {
        if (targetsAddresses != null && targetsAddresses.length > 0) {
            String crowdAddress = TextUtils.join(",", targetsAddresses);
            if (ipDispatch != null) {
                OLog.v(LOG_TAG, "startEarlyWakeupOfTargets on crowd");
                ipDispatch.startSandPing(SandPinger.SRC_EARLY_WAKEUP_TARGET, crowdAddress,
                        SandPinger.DEFAULT_EARLY_WAKEUP_TIMER);
            }
        }
    }

    /**
     * Stops the ping started under the early-wakeup source by either method above.
     */
    public void stopEarlyWakeupOfTarget() {
        OLog.v(LOG_TAG, "stopEarlyWakeupOfTarget");
        if (ipDispatch != null) {
            ipDispatch.stopSandPing(SandPinger.SRC_EARLY_WAKEUP_TARGET);
        }
    }

    public static boolean isOmegaServerEnabled() {
        return sIsOmegaServerEnabled;
    }

    /**
     * True as soon as any one of the five location-using features is enabled.
     */
    public static boolean isUsingLocation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("preference_location_live_enabled", false) ||
                prefs.getBoolean("preference_location_task_enabled", false) ||
                prefs.getBoolean("preference_location_geofence_enabled", false) ||
                prefs.getBoolean("preference_location_workday_enabled", false) ||
                prefs.getBoolean("preference_location_track_enabled", false);
    }

    /**
     * True when survey-new is enabled either locally or remotely.
     */
    public static boolean isEnabledSurveyNew() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("preference_enable_survey_new", false) ||
                prefs.getBoolean("preference_remote_survey_new", false);
    }

    /**
     * Needs both location permissions; without them it reports false. It registers a no-op
     * listener briefly so the providers refresh, reads the last GPS fix, falls back to the network
     * provider only when GPS gave none, and then removes the listener. The result is true only
     * when that fix is mocked, the debug override is off and some app holds the mock-location
     * permission.
     */
    public static boolean isUsingMockLocation() {
        boolean resultFromMockProvider = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean debugMockLocation = prefs.getBoolean("preference_debug_mock_location", false);

        LocationManager locationManager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            Location lastLocation = null;
            LocationListener fakeListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 0, fakeListener);
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if (isNetworkEnabled && lastLocation == null) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0, fakeListener);
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            locationManager.removeUpdates(fakeListener);

            if (lastLocation != null) {
                resultFromMockProvider = lastLocation.isFromMockProvider();
            }

        }

        return !debugMockLocation && resultFromMockProvider && LocationUtils.hasAppsWithMockLocationPermission(mContext);
    }

    public static boolean isForceAppContact() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        return prefs.getBoolean("preference_force_app_contact", false);
    }

    public static boolean isTradeForcingSynchronization() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        return prefs.getBoolean("force_trade_sync", false);
    }

    /**
     * The flag can only go from false to true here, and only when a task or task survey is waiting
     * to be sent. Example: current false, newValue true, a task pending, so true is written. A
     * true flag is never cleared by this method.
     */
    public static void setTradeForceSynchronization(boolean newValue) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final boolean hasTaskToSend = prefs.getBoolean("preference_should_send_task_to_server", false);
        final boolean hasSurveyToSend = prefs.getBoolean("preference_should_send_task_survey", false);
        final boolean currentValue = isTradeForcingSynchronization();
        boolean finalValue = currentValue;

        if (!currentValue) {
            finalValue = newValue && (hasTaskToSend || hasSurveyToSend);
        }

        if (finalValue != currentValue) {
            prefs.edit().putBoolean("force_trade_sync", finalValue).apply();
        }
    }

    /**
     * Each of the three pending kinds is checked on its own, so a single call can send tasks,
     * daily surveys and new surveys; the survey repository is shared by the last two.
     */
    public static void syncTaskAndSurveys(Application application) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        if (prefs.getBoolean("preference_should_send_task_to_server", false) ||
                prefs.getBoolean("preference_should_send_task_survey", false)) {
            AnalyticsWrapper.logSyncState(AnalyticsWrapper.SyncState.SYNCING_TASKS);
            new TaskEventRepository(application).sendPendingTaskEvents();
        }

        final SurveyRepository surveyRepository = new SurveyRepository(application);
        if (prefs.getBoolean("preference_should_send_survey_to_server", false)) {
            AnalyticsWrapper.logSyncState(AnalyticsWrapper.SyncState.SYNCING_DAY_SURVEYS);
            surveyRepository.sendPendingDailySurveys();
        }

        if (prefs.getBoolean("preference_should_send_survey_new", false)) {
            AnalyticsWrapper.logSyncState(AnalyticsWrapper.SyncState.SYNCING_DAY_SURVEYS);
            surveyRepository.sendPendingDailySurveysNew();
        }
    }

    /**
     * The backup feature needs both the portal flag and the remote flag.
     */
    public static boolean hasBackupFeature() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        final boolean backupPortal =
                prefs.getBoolean("preference_backup_portal", false);
        final boolean backupRemote =
                prefs.getBoolean("preference_backup_remote", false);

        return backupPortal && backupRemote;
    }

    /**
     * The backup getters read through mContext and the setters write through getInstance; both
     * reach the same default preferences.
     */
    public static boolean hasBackupOngoing() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        return prefs.getBoolean("preference_backup_ongoing", false);
    }

    public static void setBackupOngoing(Boolean newValue) {
        PreferenceManager.getDefaultSharedPreferences(getInstance())
                .edit().putBoolean("preference_backup_ongoing", newValue).apply();
    }

    public static boolean isBackupDownloading() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        return prefs.getBoolean("preference_backup_downloading", false);
    }

    public static void setBackupDownloading(Boolean newValue) {
        PreferenceManager.getDefaultSharedPreferences(getInstance())
                .edit().putBoolean("preference_backup_downloading", newValue).apply();
    }

    public static boolean isDuringDownloadBackup() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        return prefs.getBoolean("preference_during_backup", false);
    }

    public static void setDuringBackupDownload(Boolean newValue) {
        PreferenceManager.getDefaultSharedPreferences(getInstance())
                .edit().putBoolean("preference_during_backup", newValue).apply();
    }

    public static boolean isDuringUploadBackup() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        return prefs.getBoolean("preference_during_upload", false);
    }

    public static void setDuringUploadBackup(Boolean newValue) {
        PreferenceManager.getDefaultSharedPreferences(getInstance())
                .edit().putBoolean("preference_during_upload", newValue).apply();
    }

    public static String getAutoBackupFrequency() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        return prefs.getString("preference_backup_frequency", BackupFrequency.NEVER.name());
    }

    public static void setAutoBackupFrequency(String newValue) {
        PreferenceManager.getDefaultSharedPreferences(getInstance())
                .edit().putString("preference_backup_frequency", newValue).apply();
    }

    /**
     * With no stored timestamp the current time is returned, so a backup that never ran reads as
     * just done.
     */
    public static long getLastSuccessfulBackup() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        return prefs.getLong("preference_backup_timestamp",
                System.currentTimeMillis());
    }

    public static void setLastSuccessfulBackup(long newValue) {
        PreferenceManager.getDefaultSharedPreferences(getInstance())
                .edit().putLong("preference_backup_timestamp", newValue).apply();
    }

    public static boolean hasBackupDebugEnabled() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        return prefs.getBoolean("preference_backup_debug", false);
    }

    public static void setBackupDebugOption(boolean newValue) {
        PreferenceManager.getDefaultSharedPreferences(getInstance())
                .edit().putBoolean("preference_backup_debug", newValue).apply();
    }

    public static boolean hasAutoBackupFeature() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        return prefs.getBoolean("preference_auto_backup_remote", false);
    }

    /**
     * Attached means the dispatch exists and reports service state 0.
     */
    public boolean isAttached() {
        final Dispatch dispatch = getIpDispatch();
        // state 0 is in service
        return dispatch != null &&
                dispatch.getDispatchServiceState().getState() == 0;
    }


    public void registerGPSBroadcastReceiver(IntentFilter filters) {
        registerReceiver(mGPSBroadcastReceiver, filters);
    }

    /**
     * unregisterReceiver throws when the receiver was never registered, so that case is logged and
     * ignored.
     */
    public void unregisterGPSBroadcastReceiver() {
        try {
            unregisterReceiver(mGPSBroadcastReceiver);
        } catch (Exception exception) {
            OLog.e(LOG_TAG, "Receiver not registered!");
        }
    }

    public static boolean getAlternateOmegaOmicronPcDebug() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("preference_alternate_omega_omicron_pc", false);
    }

    /**
     * Returns true only for the camera key when it is configured as a PTT key; every other key is
     * left to the caller.
     */
    public static boolean handleKey(Context context, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (PttUtils.isPttKeycode(keyCode, context)) {
            if (keyCode == KeyEvent.KEYCODE_CAMERA) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * The dialog launchers start LoggedOutActivity with a dlg_type extra. FLAG_ACTIVITY_NEW_TASK
     * is needed because they start from the application context, not from an activity.
     */
    public static void showSubscriptionPendingDialog() {
        Intent dlgIntent = new Intent(mContext, LoggedOutActivity.class);
        dlgIntent.putExtra("dlg_type", LoggedOutActivity.ID_SUBSCRIPTION_PENDING_DIALOG);
        dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(dlgIntent);
    }

    public static void showAccountRemovedDialog() {
        Intent dlgIntent = new Intent(mContext, LoggedOutActivity.class);
        dlgIntent.putExtra("dlg_type", LoggedOutActivity.ID_ACCOUNT_REMOVED);
        dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(dlgIntent);
    }

    public static void showBillingIssueDialog() {
        Intent dlgIntent = new Intent(mContext, LoggedOutActivity.class);
        dlgIntent.putExtra("dlg_type", LoggedOutActivity.ID_BILLING_ISSUE);
        dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(dlgIntent);
    }

    public static void showHeadsetDialog() {
        Intent dlgIntent = new Intent(mContext, LoggedOutActivity.class);
        dlgIntent.putExtra("dlg_type", LoggedOutActivity.ID_HEADSET_SHORTCUT_DIALOG);
        dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(dlgIntent);
    }

    public static void showDigBlockedDialog() {
        Intent dlgIntent = new Intent(mContext, LoggedOutActivity.class);
        dlgIntent.putExtra("dlg_title", mContext.getString(R.string.dig_blocked_title));
        dlgIntent.putExtra("dlg_message", mContext.getString(R.string.dig_blocked_message));
        dlgIntent.putExtra("dlg_type", LoggedOutActivity.ID_DIG_BLOCKED_DIALOG);
        dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(dlgIntent);
    }

    /**
     * From API 22 the single-SIM message text is used; earlier releases use the multi-SIM text,
     * both filled with the app name.
     */
    public static void showSimBlockedDialog() {
        Intent dlgIntent = new Intent(mContext, LoggedOutActivity.class);

        dlgIntent.putExtra("dlg_title", mContext.getString(R.string.sim_blocked_title));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // 5.1
            dlgIntent.putExtra("dlg_message",
                    mContext.getString(R.string.sim_blocked_message,
                            mContext.getString(R.string.app_name))
            );
        } else {
            // earlier versions
            dlgIntent.putExtra("dlg_message",
                    mContext.getString(R.string.sim_blocked_message_multisim,
                            mContext.getString(R.string.app_name))
            );
        }

        dlgIntent.putExtra("dlg_type", LoggedOutActivity.ID_SIM_BLOCKED_DIALOG);
        dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(dlgIntent);
    }

    /**
     * These variants take a caller context and catch any failure to start the activity, logging it
     * instead of throwing.
     */
    public static void showNotAuthorizedDialog(Context context) {
        Intent dlgIntent = new Intent();
        dlgIntent.setClass(context, LoggedOutActivity.class);
        dlgIntent.putExtra("dlg_title", context.getString(R.string.login_activity_loginfail_title));
        dlgIntent.putExtra("dlg_message",
                context.getString(R.string.login_activity_loginfail_text_pwonly));
        dlgIntent.putExtra("dlg_type", LoggedOutActivity.ID_NOT_AUTHORIZED_DIALOG);
        dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(dlgIntent);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showNotAuthorizedDialog, could not start activity", e);
        }
    }

    public static void showLoggedOutDialog(Context context) {
        Intent dlgIntent = new Intent();
        dlgIntent.setClass(context, LoggedOutActivity.class);
        dlgIntent.putExtra("dlg_title", context.getString(R.string.app_name));
        dlgIntent.putExtra("dlg_message", context.getString(R.string.logged_out_dlg_message));
        dlgIntent.putExtra("dlg_type", LoggedOutActivity.ID_LOGGED_OUT_DIALOG);
        dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(dlgIntent);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showLoggedOutDialog, could not start activity", e);
        }
    }

    public static void showChangePasswdDialog(Context context) {
        Intent dlgIntent = new Intent();
        dlgIntent.setClass(context, LoggedOutActivity.class);
        dlgIntent.putExtra("dlg_title", context.getString(R.string.login_activity_change_password_button));
        dlgIntent.putExtra("dlg_message", context.getString(R.string.change_password_new_acct));
        dlgIntent.putExtra("dlg_type", LoggedOutActivity.ID_CHANGE_PASSWORD_DIALOG);
        dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(dlgIntent);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showChangePasswdDialog, could not start activity", e);
        }
    }

    public static void showLoginErrorDialog(Context context) {
        Intent dlgIntent = new Intent();
        dlgIntent.setClass(context, LoggedOutActivity.class);
        dlgIntent.putExtra("dlg_title", context.getString(R.string.login_activity_ok_button));
        dlgIntent.putExtra("dlg_message", context.getString(R.string.login_activity_loginfail));
        dlgIntent.putExtra("dlg_type", LoggedOutActivity.ID_SUBSCRIPTION_LOGIN_ERROR_DIALOG);
        dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(dlgIntent);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showLoginErrorDialog, could not start activity", e);
        }
    }

    public static void showConnectivityErrorDialog(Context context) {
        Intent dlgIntent = new Intent();
        dlgIntent.setClass(context, LoggedOutActivity.class);
        dlgIntent.putExtra("dlg_title", context.getString(R.string.login_activity_ok_button));
        dlgIntent.putExtra("dlg_message", context.getString(R.string.login_activity_connectivity_error));
        dlgIntent.putExtra("dlg_type", LoggedOutActivity.ID_LOGIN_CONNECTIVITY_ISSUE_DIALOG);
        dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(dlgIntent);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showConnectivityErrorDialog, could not login", e);
        }
    }

    /**
     * Returns an empty string when nothing is stored, which checkActivationErrorStatus treats as
     * no error.
     */
    public static String getOmegaActivationError() {
        SharedPreferences preferencesManager =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        return preferencesManager.getString(
                "preference_server_activation_error",
                ""
        );
    }

    /**
     * Stores the error that checkActivationErrorStatus reads when service goes out.
     */
    public static void setOmegaActivationError(String errorMessage) {
        OLog.d(LOG_TAG, "setOmegaActivationError, error = " + errorMessage);

        SharedPreferences preferencesManager = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor preferencesEditor = preferencesManager.edit();

        preferencesEditor.putString(
                "preference_server_activation_error",
                errorMessage
        );
        preferencesEditor.apply();
    }

    /**
     * Omega is allowed by the client and the capabilities, and DIG is not disabled.
     */
    public static boolean isOmegaAllowed() {
        // Needs the client switch and both capability checks; mCapMgr must be set, so this fails
        // before initMainApp runs.
        return sIsOmegaAllowed &&
                mCapMgr.isSelfOmegaCapable() &&
                !mCapMgr.isSelfDigDisabled();
    }

    /**
     * Services are masked or unmasked only when the value changes, but the new value is always
     * stored. Example: allowed false while it is already false stores it without touching the
     * dispatch.
     */
    public static void setOmegaClientAllowed(boolean allowed) {
        OLog.d(LOG_TAG, "setOmegaClientAllowed, allowed = " + allowed);

        if (allowed != MainApp.sIsOmegaAllowed) {
            if (allowed) {
                ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch())
                        .maskServices(
                                0xFF,
                                false,
                                9,
                                Dispatch.Technology.NDM
                        );
            } else {
                ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch())
                        .maskServices(
                                0xFF,
                                true,
                                9,
                                Dispatch.Technology.NDM
                        );
            }
        }

        sIsOmegaAllowed = allowed;
    }

    /**
     * Compares the effective value, client and server together, before and after the change, and
     * reattaches XMPP only when it differs. Example: with the server capability off both values
     * are false, so no reattach happens.
     */
    public void setOmicronClientAllowed(boolean allowed) {
        OLog.d(LOG_TAG, "setOmicronClientAllowed, allowed=" + allowed);

        boolean oldstate = isOmicronAllowed();
        mIsOmicronClientAllowed = allowed;

        if (oldstate != isOmicronAllowed()) {
            getIpDispatch().reattachXmpp();
        }
    }

    /**
     * Both the client switch and the server capability must be on.
     */
    public boolean isOmicronAllowed() {
        // omicron allowed is allowed by client and by the server
        return isOmicronClientAllowed() && isOmicronServerAllowed();
    }

    public boolean isOmicronClientAllowed() {
        return mIsOmicronClientAllowed;
    }

    public boolean isOmicronServerAllowed() {
        return mCapMgr.isSelfOmicronCapable();
    }

    public boolean isClientOmicronProvisioned() {
        return mIsClientOmicronProvisioned;
    }

    /**
     * Updates the memory flag and the persisted preference together, so the value survives a
     * restart.
     */
    public void setClientOmicronProvisioned(boolean provisioned) {
        mIsClientOmicronProvisioned = provisioned;
        SharedPreferences preferencesManager =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor preferencesEditor = preferencesManager.edit();
        preferencesEditor.putBoolean(
                "preference_user_omicron_provisioned",
                provisioned
        );
        preferencesEditor.apply();
    }

    /**
     * Omicron outgoing calls are forced only when the capability says so and the client is
     * provisioned; this also decides which technology the service-state handler reacts to.
     */
    public boolean shouldForceOutgoingOmicronCalls() {
        return mCapMgr.isSelfForceOmicron() && isClientOmicronProvisioned();
    }

    public boolean isDigDisabled() {
        return mCapMgr.isSelfDigDisabled();
    }

    /**
     * Assumes the app instance, the dispatch and a foreground call exist; the returned connection
     * may be null.
     */
    public static DispatchConnection getCurrentDispatchConnection() {
        Dispatch dispatch = MainApp.getInstance().getIpDispatch();

        return dispatch.getForegroundDispatchCall().getConnection();
    }

    /**
     * SIMPLIFIED LOGIN
     */
    public static boolean isMigrationConsidered() {
        // Any status except NEW_APP counts, including DO_NOT_MIGRATE.
        return mSimpLoginMigrationStatus != SIMP_LOGIN_NEW_APP;
    }

    /**
     * True only for two fixed package names; every other package, including the base one, is
     * false.
     */
    public static boolean isSimpleLoginModeOn() {
        switch (sManifestPackage) {
            case "com.motorola.mototalk":
            case "com.motorola.ptt.prip.br":
                return true;
            default:
                return false;
        }
    }

    /**
     * Invite friends and talk group are exact opposites: for any package exactly one of them is
     * on.
     */
    public static boolean isInviteFriendsFeatureOn() {
        return !"com.motorola.ptt".equals(sManifestPackage);
    }

    public static boolean isTalkGroupFeatureOn() {
        return "com.motorola.ptt".equals(sManifestPackage);
    }

    /**
     * Compares the stored int with the ordinal of ENABLED, so reordering the WorkdayState
     * constants would change the meaning of stored values.
     */
    public static boolean isWorkDayFeatureOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getInt("preference_work_day_status", 0) == FeatureRepository.WorkdayState.ENABLED.ordinal();
    }

    /**
     * Stored value 1 means on; the default 0 and any other value mean off.
     */
    public static boolean isTaskFeatureOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getInt("preference_task_status", 0) == 1;
    }

    public static boolean isTaskManagementFeatureOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getInt("preference_task_creation_status", 0) == 1;
    }

    public static boolean isReportFeatureOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getInt("preference_survey_report_status", 0) == 1;
    }

    public static boolean isMonitoringFeatureOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getInt("preference_monitoring_status", 0) == 1;
    }

    /**
     * Goals need the local enable switch, which defaults to on, and the portal flag, which
     * defaults to off.
     */
    public static boolean isGoalFeatureOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_schedule_enable_goals", true) && prefs.getBoolean("preference_has_goals_portal", false);
    }

    /**
     * Compared by ordinal like the workday flag; a missing value defaults to the UNKNOWN ordinal,
     * which does not equal ENABLED.
     */
    public static boolean isGroupManagementOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getInt("preference_group_management", FeatureRepository.GroupManagementState.UNKNOWN.ordinal()) == FeatureRepository.GroupManagementState.ENABLED.ordinal();
    }

    /**
     * A restriction counts only when the stored ordinal equals ENABLED; the UNKNOWN default does
     * not.
     */
    public static boolean isOutsideCommunicationRestricted() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getInt("preference_outside_communication", FeatureRepository.OutsideCommunicationState.UNKNOWN.ordinal()) == FeatureRepository.OutsideCommunicationState.ENABLED.ordinal();
    }

    public static boolean isCompanyCommunicationRestricted() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_company_communication_restricted", false);
    }

    public static void setCompanyCommunicationRestriction(boolean restricted) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        prefs.edit().putBoolean("preference_company_communication_restricted", restricted).apply();
    }

    /**
     * When the preference has never been stored, the device name check supplies the default.
     */
    public static boolean hasCreateAccount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_has_create_account", checkDefaultDevice());
    }

    /**
     * Looks for a fixed token in the device, model and product names, ignoring case; any match
     * returns true.
     */
    private static boolean checkDefaultDevice() {
        String[] strings = new String[] {Build.DEVICE, Build.MODEL, Build.PRODUCT};

        for (String token: strings) {
            if (token.toLowerCase().contains("defy")) {
                return true;
            }
        }

        return false;
    }

    public static String getCreateAccountUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getString("preference_create_account_url", "trial.accounts.example");
    }

    public static String getTestConnectionUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getString("preference_test_connection_url", "http://tools.netcheck.example/ping");
    }

    public static Long getFetchQuestionsScreen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getLong("fetch_questions_screen", 0);
    }

    public static Boolean locationDirectionsEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_task_enable_location_directions", true);
    }

    public static Boolean showTaskSyncOption() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_task_sync_option", true);
    }

    public static Boolean showScanButton() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_survey_show_scan_button", true);
    }

    public static Boolean enableSearch() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_survey_enable_search", true);
    }

    public static Boolean enableFilter() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_survey_enable_filter", true);
    }

    public static Boolean enableCropImage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_survey_enable_crop_image", false);
    }

    public static Boolean showSurveySyncOption() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_survey_sync_option", true);
    }

    /**
     * Falls back to DEFAULT_DELAY_IN_MILLISECONDS when the preference is absent.
     */
    public static long getSurveyDelayQuestionTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getLong("preference_survey_delay_question_time", DEFAULT_DELAY_IN_MILLISECONDS);
    }

    public static Boolean enableClockWarning() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_schedule_enable_clock_warning", true);
    }

    public static Boolean showScheduleSyncOption() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_schedule_sync_option", true);
    }

    /**
     * The workday and task progress flags are persisted, so a restart keeps the last value
     * written.
     */
    public static void setWorkdayProgress(boolean value) {
        OLog.d(LOG_TAG, "Workday under progress: " + value);
        PreferenceManager.getDefaultSharedPreferences(getInstance())
                .edit().putBoolean("preference_is_during_workday_process", value).apply();
    }

    public static Boolean isDuringWorkdayProgress() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_is_during_workday_process", false);
    }

    public static void setTaskProgress(boolean value) {
        OLog.d(LOG_TAG, "Task under progress: " + value);
        PreferenceManager.getDefaultSharedPreferences(getInstance())
                .edit().putBoolean("preference_is_during_task_process", value).apply();
    }

    public static Boolean isDuringTaskProcess() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_is_during_task_process", false);
    }

    /**
     * A negative stored value, including the -1 default, returns null; 0 and above are returned as
     * they are.
     */
    public static Long getCompanyId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        long id = prefs.getLong("preference_company_id", -1);
        return id >= 0 ? id : null;
    }

    public static void setCompanyId(long id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        prefs.edit().putLong("preference_company_id", id).apply();
    }

    public static Boolean areFeaturesLoaded() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getBoolean("preference_features_loaded", false);
    }

    public static void setFeaturesLoaded(Boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        prefs.edit().putBoolean("preference_features_loaded", value).apply();
    }

    // True when this device is listed under "use_new_recorder" in the problematic devices json
    public boolean disableSetAudioMode() {
        // Any parse failure, such as an empty string or a missing key, is logged and leaves the
        // result false; device names are compared without case.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());

        String jsonStr = preferences.getString(
                "preference_problematic_devices",
                ""
        );
        boolean ret = false;

        try {
            JsonElement jsonElement = new JsonParser().parse(jsonStr);
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            JsonArray jsonArray = jsonObject.get("use_new_recorder").getAsJsonArray();

            for (JsonElement element : jsonArray) {
                if (element.getAsString().toLowerCase().equals(Build.DEVICE.toLowerCase())) {
                    ret = true;
                    break;
                }
            }
        } catch (Exception e) {
            OLog.e(LOG_TAG, "Couldn't parse json " + jsonStr + "\n Error: " + e.toString());
        }

        OLog.d(LOG_TAG, "Final flag:" + ret + " Device name: " + Build.DEVICE);
        return ret;
    }

    /**
     * Reads the "keycodes" array as ints. If parsing fails partway, the values already added are
     * still returned.
     */
    public java.util.ArrayList<Integer> getCyrusKeycodes() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());

        String jsonStr = preferences.getString(
                "preference_cyrus_keycodes",
                ""
        );
        java.util.ArrayList<Integer> ret = new java.util.ArrayList<>();

        try {
            JsonElement jsonElement = new JsonParser().parse(jsonStr);
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            JsonArray jsonArray = jsonObject.get("keycodes").getAsJsonArray();

            for (JsonElement element : jsonArray) {
                ret.add(element.getAsInt());
            }
        } catch (Exception e) {
            OLog.e(LOG_TAG, "Couldn't parse json " + jsonStr + "\n Error: " + e.toString());
        }

        return ret;
    }

    /**
     * Concatenates the four lists in a fixed order. Each is parsed on its own from the same
     * preference, so a missing key empties only its own list; duplicates are kept.
     */
    public java.util.ArrayList<String> getBluetoothSupportedDevices() {
        java.util.ArrayList<String> resultList = new java.util.ArrayList<>();
        resultList.addAll(getPlantronicsBluetoothSupportedDevices());
        resultList.addAll(getDellkingBluetoothSupportedDevices());
        resultList.addAll(getAinaBluetoothSupportedDevices());
        resultList.addAll(getGenericBluetoothSupportedDevices());

        return resultList;
    }

    /**
     * The four helpers parse the same preference and differ only in the array key they read; any
     * error is logged and yields an empty or partial list.
     */
    public java.util.ArrayList<String> getPlantronicsBluetoothSupportedDevices() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());

        String jsonStr = preferences.getString(
                "preference_bluetooth_devices",
                ""
        );
        java.util.ArrayList<String> ret = new java.util.ArrayList<>();

        try {
            JsonElement jsonElement = new JsonParser().parse(jsonStr);
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            JsonArray jsonArray = jsonObject.get("plantronics").getAsJsonArray();

            for (JsonElement element : jsonArray) {
                ret.add(element.getAsString());
            }
        } catch (Exception e) {
            OLog.e(LOG_TAG, "Couldn't parse json " + jsonStr + "\n Error: " + e.toString());
        }

        return ret;
    }

    public java.util.ArrayList<String> getDellkingBluetoothSupportedDevices() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());

        String jsonStr = preferences.getString(
                "preference_bluetooth_devices",
                ""
        );
        java.util.ArrayList<String> res = new java.util.ArrayList<>();

        try {
            JsonElement jsonElement = new JsonParser().parse(jsonStr);
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            JsonArray jsonArray = jsonObject.get("dellking").getAsJsonArray();

            for (JsonElement element : jsonArray) {
                res.add(element.getAsString());
            }
        } catch (Exception e) {
            OLog.e(LOG_TAG, "Couldn't parse json " + jsonStr + "\n Error: " + e.toString());
        }

        return res;
    }

    public java.util.ArrayList<String> getAinaBluetoothSupportedDevices() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());

        String jsonStr = preferences.getString(
                "preference_bluetooth_devices",
                ""
        );
        java.util.ArrayList<String> res = new java.util.ArrayList<>();

        try {
            JsonElement jsonElement = new JsonParser().parse(jsonStr);
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            JsonArray jsonArray = jsonObject.get("aina").getAsJsonArray();

            for (JsonElement element : jsonArray) {
                res.add(element.getAsString());
            }
        } catch (Exception e) {
            OLog.e(LOG_TAG, "Couldn't parse json " + jsonStr + "\n Error: " + e.toString());
        }

        return res;
    }

    public java.util.ArrayList<String> getGenericBluetoothSupportedDevices() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());

        String jsonStr = preferences.getString(
                "preference_bluetooth_devices",
                ""
        );

        java.util.ArrayList<String> ret = new java.util.ArrayList<>();

        try {
            JsonElement jsonElement = new JsonParser().parse(jsonStr);
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            JsonArray jsonArray = jsonObject.get("others").getAsJsonArray();

            for (JsonElement element : jsonArray) {
                ret.add(element.getAsString());
            }
        } catch (Exception e) {
            OLog.e(LOG_TAG, "Couldn't parse json " + jsonStr + "\n Error: " + e.toString());
        }

        return ret;
    }

    /**
     * Defaults to off when the preference is absent.
     */
    public static boolean isTrackLocationFeatureOn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return preferences.getBoolean("preference_track_location_enabled", false);
    }

    public static boolean getISSTDataRoaming() {
        return mISSTDataRoaming;
    }

    /**
     * Logs only on a real change. Turning roaming off always resets the shown flag, so the roaming
     * alert can appear again the next time roaming starts.
     */
    public static void setISSTDataRoaming(final boolean isRoaming) {
        if (mISSTDataRoaming != isRoaming) {
            OLog.d(LOG_TAG, "setISSTDataRoaming is called when roaming changed and with isRoaming=" +
                    isRoaming);
            mISSTDataRoaming = isRoaming;
        }

        if (!isRoaming) {
            // roaming is off now, so reset it
            setShownDataRoamingFlag(false);
        }
    }

    public static long getQuestionPageSize() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return prefs.getLong("preference_question_page_size", DEFAULT_QUESTION_PAGE_SIZE);
    }

    public static boolean getShownDataRoamingFlag() {
        return mShownDataRoamingFlag;
    }

    public static void setShownDataRoamingFlag(boolean newVal) {
        mShownDataRoamingFlag = newVal;
    }

    //SIMPLIFIED LOGIN MIGRATION

    public static boolean migrationInProgress() {
        return mSimpLoginMigrationStatus == SIMP_LOGIN_IN_MIGRATE;
    }

    public static boolean migrationInChoice() {
        return mSimpLoginMigrationStatus == SIMP_LOGIN_CHOOSE_MIGRATE;
    }

    /**
     * Only the memory value changes; nothing is persisted here.
     */
    public static void setMigrationStatus(int migrationStatus) {
        OLog.v(MainApp.LOG_TAG,"mSimpLoginMigrationStatus:" + migrationStatus);
        mSimpLoginMigrationStatus = migrationStatus;
    }

    /**
     * Any status other than BEFORE_MIGRATE counts as tried, including NEW_APP.
     */
    public static boolean triedMigration() {
        return mSimpLoginMigrationStatus != SIMP_LOGIN_BEFORE_MIGRATE;
    }

    public static void setKeepWelcomeAndTCStatus(boolean newVal) {
        mKeepWelcomeAndTCStatus = newVal;
    }

    public static boolean getKeepWelcomeAndTCStatus() {
        return mKeepWelcomeAndTCStatus;
    }
    /*
     * Inits the migration status; without a legacy account it is SIMP_LOGIN_NEW_APP
     */
    void initializeSimplifiedLoginMigration() {
        // Without a current account the app is new. Otherwise an NII account means migration is
        // done, and it is checked before the NDM account, so having both counts as AFTER_MIGRATE;
        // an NDM account alone means not yet migrated.
        if (AccountHelper.getCurrentAccount(this) == null) {
            setMigrationStatus(SIMP_LOGIN_NEW_APP);
        } else {
            String ndmAccount = AccountHelper.getNdmAccount(this);
            String nIIAccount = AccountHelper.getNIIAccount(this);
            /**
             * An nii account exists after migration
             */
            if (nIIAccount != null) {
                setMigrationStatus(SIMP_LOGIN_AFTER_MIGRATE);
            } else if (ndmAccount != null) {
                /**
                 * LEGACY APP, but before trying the migration
                 */
                setMigrationStatus(SIMP_LOGIN_BEFORE_MIGRATE);
            } else {
                setMigrationStatus(SIMP_LOGIN_NEW_APP);
            }
        }
    }

    /**
     * Stores the current version on every run and detects an upgrade when a previous version
     * exists and differs. On a fresh install the previous version is null, so no upgrade is
     * flagged, but the device check below can still run.
     */
    public boolean checkUpgradeScenarios() {

        boolean shouldConnect = true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();

        // Verify if the user is using an old version
        String oldVersion = prefs.getString("VERSION_LEGAL_INFO_ACCEPTED", null);
        boolean upgradeOccurred = false;
        boolean isSystemApp;

        // If the package lookup fails, the version stays empty and the app is treated as a system
        // app.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            editor.putString("VERSION_LEGAL_INFO_ACCEPTED", version);

            // check for updated system app
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            // FLAG_UPDATED_SYSTEM_APP is set only for a preinstalled app that has since been
            // updated.
            isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        } catch (PackageManager.NameNotFoundException nnfe) {
            OLog.e(LOG_TAG, nnfe.getMessage());

            // assume this is a system app if we can't tell
            isSystemApp = true;
        }

        // Example: stored version X and current version Y flag an upgrade; equal versions or no
        // stored version do not.
        if (oldVersion != null && !oldVersion.equals(version)) {
            upgradeOccurred = true;
        }

        if (upgradeOccurred) {
            if (oldVersion.contains("OMEGA-1-") ||
                    oldVersion.contains("OMEGA-2-")) {
                editor.remove("preference_subscriber_id1");
                editor.remove("preference_subscriber_id2");
            }

            // Clear config registration
            OmicronConfigRegistration.clearConfigRegistration();
            // After an upgrade, the config registrations are cleared and the invite-friends notice
            // is reset; the subscriber ids are also removed when the old version carries one of
            // two fixed markers.
            NotificationBoss.getInstance().initConfigRegistration(false);

            // Reset the invite friends notice
            editor.remove("preference_invite_friends_notice").apply();
        }

        editor.apply();

        /* On the listed devices, an upgraded app starts disconnected */
        if (isSystemApp && (oldVersion == null ||
                (upgradeOccurred &&
                        oldVersion.contains("OMEGA-1-")))) {

            // Runs only for a system app that is on a fresh install or was upgraded from a version
            // with the first marker, and only on the listed manufacturer and model pairs.
            String phoneModel = DeviceProfile.getModel();
            String phoneManufacturer = DeviceProfile.getManufacturer();

            if (
                    (phoneManufacturer.equalsIgnoreCase("motorola")
                            && (phoneModel.equalsIgnoreCase("XT626")
                            || phoneModel.equalsIgnoreCase("XT1053")
                            || phoneModel.equalsIgnoreCase("XT1058")
                            || phoneModel.equalsIgnoreCase("MB886")))
                            || (phoneManufacturer.equalsIgnoreCase("huawei")
                            && (phoneModel.equalsIgnoreCase("HUAWEI P6-U06")
                            || phoneModel.equalsIgnoreCase("HUAWEI MT1-U06")))
                            || (phoneManufacturer.equalsIgnoreCase("HTC")
                            && (phoneModel.equalsIgnoreCase("HTC One S")
                            || phoneModel.equalsIgnoreCase("HTC One")))
                            || (phoneManufacturer.equalsIgnoreCase("samsung")
                            && (phoneModel.equalsIgnoreCase("SGH-M919V")))
                            || (phoneManufacturer.equalsIgnoreCase("TCT")
                            && (phoneModel.equalsIgnoreCase("ALCATEL ONE TOUCH 5020W")))
                    ) {

                // The earlier service_enabled value is remembered, NDM is disabled and the upgrade
                // is marked incomplete. The welcome screen opens only if the service had been
                // enabled, and false is returned so startup does not bind the service.
                Boolean wasEnabled = prefs.getBoolean("service_enabled", false);
                editor.putBoolean("preference_upgrade_was_service_enabled",
                        wasEnabled);

                NdmAccount.setNdmEnabled(false);
                editor.putBoolean("preference_upgrade_completed", false).apply();

                if (wasEnabled) {
                    Intent intent = new Intent(mContext, WelcomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }

                shouldConnect = false;
            }
        }
        return shouldConnect;
    }

    /**
     * Needs the dispatch to exist and XMPP to be connected before the data connection is even
     * checked.
     */
    public boolean isNetworkAvailable() {
        if ((ipDispatch != null) && ipDispatch.isXmppConnected()) {
            return isDataConnectionAvailable();
        }
        return false;
    }

    /**
     * Without a connection it is false. While roaming, the app's own roaming setting decides.
     * Otherwise Wi-Fi is always allowed and any other network only when Wi-Fi-only is off.
     * Example: mobile data with Wi-Fi-only on gives false.
     */
    private boolean isDataConnectionAvailable() {
        boolean isAvailable = false;
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            OLog.v(LOG_TAG, "Data connection does not exist");
        } else {
            final boolean dataRoaming = getISSTDataRoaming();
            if (dataRoaming) {
                isAvailable = PttUtils.isApplicationDataRoamingEnabled(mContext);
            } else {
                /**
                 * Not roaming, honour the Wifi only setting
                 */
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // The Wi-Fi-only preference applies only when not roaming.
                final boolean wifi = prefs.getBoolean("preferences_wifi_only", false);
                final int nType = NetworkUtils.getActiveNetworkType(mContext);
                isAvailable = nType == ConnectivityManager.TYPE_WIFI ? true :
                        (wifi == false ? true : false);
            }
        }

        return isAvailable;
    }

    /*
     * Redirects the user to SettingsActivity and finishes the caller and its parents.
     */
    public void deactivateApplication(Activity caller, boolean askPermissions) {

        // Opens settings in deactivate mode, asking for mandatory permissions when requested, and
        // then finishes the caller and each parent activity in the chain.
        Intent deactivateIntent = new Intent(caller, SettingsActivity.class);
        deactivateIntent.putExtra("EXTRA_DEACTIVATE", true);
        if (askPermissions) {
            deactivateIntent.putExtra("EXTRA_ASK_MANDATORY_PERMISSIONS", true);
        }
        caller.startActivity(deactivateIntent);

        /* Finish all the activities from that and back*/
        while (caller != null) {
            caller.finish();
            caller = caller.getParent();
        }
    }

    /**
     * Method that checks the mandatory permissions and deactivates the application if
     * any of the permissions were not previously granted.
     *
     * @param activity Activity that will be stopped in case the permissions
     *                 were not granted.
     * @return true if all mandatory permissions were granted
     **/
    public static boolean askMandatoryPermissions(Activity activity) {

        // When a permission is missing the app is deactivated through the given activity, which is
        // then finished; the caller sees false.
        boolean hasMandatoryPermissions = PermissionManager.hasMandatoryPermissions(activity);
        if (!hasMandatoryPermissions) {
            OLog.v(LOG_TAG, "No mandatory permissions, Request dialog will be shown");
            MainApp.getInstance().deactivateApplication(activity, true);
        }
        return hasMandatoryPermissions;
    }

    /**
     * @return true the application can be online.
     */
    public boolean canBeOnline() {
        // Checked in order and short-circuited: permissions, data connection, an NDM account, then
        // the enabled flag.
        return PermissionManager.hasMandatoryPermissions(mContext)
                && isDataConnectionAvailable()
                && NdmAccount.getCurrentNdmAccount() != null
                && NdmAccount.getNdmEnabled();
    }

    /**
     * Stores the binder when the service connects. If an account exists, welcome is complete and
     * mandatory permissions were revoked, it updates the notification and disables NDM so the app
     * goes offline.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OLog.i(LOG_TAG, "onServiceConnected, ready to roll!");

            if (service instanceof MainService.MainServiceBinder) {
                mMainServiceBinder = (MainService.MainServiceBinder) service;
                if (NdmAccount.getCurrentNdmAccount() != null) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                    boolean isWelcomeCompleted = sp.getBoolean("preferences_welcome_complete", false);

                    if (isWelcomeCompleted && !PermissionManager.hasMandatoryPermissions(getApplicationContext())) {
                        OLog.v(LOG_TAG, "Mandatory permission have been revoked. Application will be put into offline mode");
                        ServiceNotificationManager.INSTANCE.updateNotification();
                        NdmAccount.setNdmEnabled(false);
                    }
                }
            } else {
                OLog.e(LOG_TAG, "service is not MainServiceBinder!");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            OLog.e(LOG_TAG, "onServiceDisconnected, this should never happen!");
            mMainServiceBinder = null;
        }
    };

    /**
     * Reports the package's enabled flag and returns false when the package cannot be found.
     */
    public static boolean isAppEnabled(Context aContext) {
        OLog.v(LOG_TAG, "isAppEnabled");
        PackageManager pm = aContext.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(aContext.getPackageName(), 0);
            OLog.v(LOG_TAG, "isAppEnabled: " + info.enabled);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            OLog.v(LOG_TAG, "NameNotFoundException in isAppEnabled", e);
            return false;
        }
    }

    /**
     * True only when dispatch is not idle and the foreground connection exists, is alive and is a
     * group call connection.
     */
    public boolean isInTalkGroupCall() {
        boolean result = false;
        Dispatch.DispatchState dispatchState = ipDispatch.getDispatchState();
        if (dispatchState != Dispatch.DispatchState.IDLE) {
            //Get Foreground Call Connection
            DispatchConnection connection = ipDispatch.getForegroundDispatchCall().getConnection();

            //Check the CallConnection if is a GroupCallConnection
            if (connection != null && connection.isAlive()) {
                result = connection instanceof GroupCallConnection;
            }
        }
        return result;
    }

    /**
     * Each call replaces the reference, so the drawer refresh always targets the latest activity
     * passed in.
     */
    public static void  updateActivityReference(Activity activity) {
        mMainActivityReference = new WeakReference<>(activity);
    }

    /**
     * Reflects the activity count and the trim-memory signal, not whether an activity is currently
     * resumed.
     */
    public boolean isAppInForeground() {
        return mIsInForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        //stub
    }

    /**
     * Example: A starts (count 1), B starts (2), A stops (1), B stops (0), and only then is the
     * app marked as in the background.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        mIsInForeground = true;
        mActivityStack.push(new Object());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        //stub
    }

    @Override
    public void onActivityPaused(Activity activity) {
        //stub
    }

    /**
     * Pops before checking, so the foreground flag clears only when the last started activity
     * stops.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        mActivityStack.pop();

        if (mActivityStack.isEmpty()) {
            mIsInForeground = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        //stub
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        //stub
    }

    /**
     * Saves the company name from each bus event into preferences, ignoring empty names so a
     * stored name is not cleared.
     */
    private void setupRxListeners() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mDisposable.add(RxBus.INSTANCE
                .listen(CompanyNameRxEvent.EventCompanyNameReceived.class)
                .subscribe(new Consumer<CompanyNameRxEvent.EventCompanyNameReceived>() {
                    @Override
                    public void accept(CompanyNameRxEvent.EventCompanyNameReceived companyNameRxEvent) {
                        String companyName = companyNameRxEvent.getCompanyName();

                        if (!companyName.isEmpty()) {
                            sharedPrefs.edit().putString("preference_company_name", companyName).apply();
                        }
                    }
                })
        );
    }
}
