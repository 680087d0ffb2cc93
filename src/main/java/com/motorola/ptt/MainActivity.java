/*
 * Hosts the main screen. On creation it sends the user to setup, welcome or login screens when
 * required state is missing; otherwise it starts the main service, builds the toolbar, drawer,
 * volume bar and floating action button, and loads one list fragment into the content frame.
 * replaceListFragment swaps that fragment and keeps at most one back stack entry, and a back stack
 * listener keeps the drawer's checked item in step with whichever fragment is showing. onResume
 * and onPause pair up the dispatch work: a UI-active ping, foreground state and a handler that
 * refreshes the drawer when the service state changes. First-run dialogs for storage permission,
 * terms, battery optimization and inviting friends are chained through preference flags, so each
 * appears only while its condition holds.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.instacart.library.truetime.TrueTimeRx;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.authenticator.LoginFragment;
import com.motorola.ptt.bus.RxBus;
import com.motorola.ptt.bus.event.NotificationRxEvent;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.entry.ui.ContactListFragment;
import com.motorola.ptt.entry.ui.CrowdListFragment;
import com.motorola.ptt.entry.ui.FloatingActionButtonHandler;
import com.motorola.ptt.entry.ui.SearchListener;
import com.motorola.ptt.entry.ui.TalkgroupListFragment;
import com.motorola.ptt.firebase.FirebaseRemoteConfigRepository;
import com.motorola.ptt.firebase.RemoteConfigEntries;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SandPinger;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.monitoring.view.MonitoringFragment;
import com.motorola.ptt.notification.internal.view.NotificationFragment;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.recents.ui.ConversationListFragment;
import com.motorola.ptt.report.view.ReportListFragment;
import com.motorola.ptt.schedule.FeatureRepository;
import com.motorola.ptt.schedule.view.ScheduleFragment;
import com.motorola.ptt.setup.view.SetupActivity;
import com.motorola.ptt.ui.NavigationDrawerManager;
import com.motorola.ptt.util.AppUpdateUtil;
import com.motorola.ptt.util.AppUtils;
import com.motorola.ptt.util.InvitationUtils;
import com.motorola.ptt.util.PttUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The main activity of the application. Hosts the navigation drawer, the
 * volume bar and the list fragment selected in the drawer.
 */
public class MainActivity extends BaseActivity implements SearchListener,
        CapabilityManager.ISelfCapabilitiesChangedListener {

    /**
     * Read by checkSettingsForCreation with two different defaults. A missing extra counts as true
     * in the welcome check and as false in the auto-login check, so only an explicit value changes
     * the routing.
     */
    public static final String EXTRA_NEED_LOGIN = "EXTRA_NEED_LOGIN";

    private static final String TAG = "MainActivity";
    /**
     * Request code passed to startActivityForResult for the battery optimization request;
     * onActivityResult matches it to continue on to the invite friends dialog.
     */
    private static final int RC_BATTERY_OPTIMIZATION = 1000;

    /** Main navigation drawer actions */
    private static final int DRAWER_ACTION_RECENTS = 0;
    /**
     * Drawer action values passed to selectDrawerAction, replaceListFragment and setCheckedItem.
     * The checked one is also saved in instance state and reloaded in onCreate, so renumbering
     * them changes which page a restored activity shows. The values are not contiguous, and a
     * value with no case in replaceListFragment loads nothing.
     */
    private static final int DRAWER_ACTION_CONTACTS = 1;
    private static final int DRAWER_ACTION_TALKGROUPS = 7;
    private static final int DRAWER_ACTION_CROWD_CALL = 8;
    private static final int DRAWER_ACTION_SCHEDULE = 9;
    private static final int DRAWER_ACTION_NOTIFICATION = 10;
    private static final int DRAWER_ACTION_MONITORING = 11;
    private static final int DRAWER_ACTION_REPORT = 12;

    /**
     * Bundle key for the drawer's navigationCheckedItemId; onCreate reads it back as the page to
     * reload, with 0 (Recents) when it is missing.
     */
    private static final String STATE_SELECTED_ACTION = "selected_action";
    /**
     * Fragment tag for the list in R.id.content_frame; the back stack listener finds the current
     * page by this tag.
     */
    private static final String CURRENT_LIST_FRAGMENT = "CURRENT_LIST_FRAGMENT";
    /**
    * Saved state tells if a "Invitation Dialog" was open when Activity state
    * was saved.
    */
    private static final String STATE_INVITE_DIALOG_OPEN = "was_invite_dialog_open";

    /**
     * Assigned only on the normal path of onCreate; on the setup, welcome and login redirects it
     * stays null.
     */
    public NavigationDrawerManager mNavigationDrawerManager;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    private FloatingActionButton mActionButton;
    private AppUpdateUtil mAppUpdateUtils;

    /**
     * Wall-clock time of the last UI-active ping request. onUserInteraction uses it to throttle
     * pings, and onResume sets it when it starts a ping.
     */
    private long mLastUserInteractionPingRequestTime = 0;
    /**
     * True while the invitation chooser is open; saved in onSaveInstanceState so
     * onRestoreInstanceState can reopen the chooser after the activity is recreated.
     */
    private boolean mIsInviteFriendsDialogOpen = false;

    /**
     * The mMustShowInitDialogs define if the activity must show or not the app
     * init dialogs (e.g. battery optimization alert, invite friend dialog, etc)
     * on the next resume.
     * It is set when the activity is created and cleared once the dialogs are
     * shown on resume.
     */
    private boolean mMustShowInitDialogs = false;
    /**
     * Holds the RxBus subscription made in setupRxListeners until onDestroy disposes it.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();
    /**
     * Kept so that a repeated resume does not stack a second terms dialog while the first is still
     * showing.
     */
    private AlertDialog mTermsDialog;
    /**
     * The volume bar in R.id.volume_frame. replaceListFragment and the search callbacks show or
     * hide it, and onKeyDown routes volume keys to it.
     */
    private TopBarFragment mVolumeBarFragment;

    /**
     * Bound to the main looper, so updateDrawer runs on the UI thread. It is registered with the
     * dispatch service in onResume and unregistered in onPause, so service state changes refresh
     * the drawer only while the activity is resumed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Dispatch service state changed
            if (msg.what == MainApp.SERVICE_STATE_CHANGED) {
                mNavigationDrawerManager.updateDrawer();
            }
        }
    };
    /**
     * Supplies the NTP server URL that initializeRxTrueTime syncs against.
     */
    private final FirebaseRemoteConfigRepository remoteConfig = new FirebaseRemoteConfigRepository();

    private final RemoteConfigEntries remoteConfigEntries = new RemoteConfigEntries(this,remoteConfig);

    /**
     * Every early exit below (setup, welcome or login) starts another activity and finishes this
     * one before setContentView, so on those paths no layout, drawer manager or button exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OLog.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        SharedPreferences defaultSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        boolean startSetup = defaultSharedPrefs.getBoolean(
                "preference_mandatory_setup_screen", false);
        // Subscribed before the branches below, so every path has the bus listener even though the
        // drawer manager may not exist yet; setupRxListeners catches that case.
        setupRxListeners();
        // Analytics and crash reporting both receive the dispatch ID as their user ID.
        FirebaseAnalytics.getInstance(this).setUserId(
                MainApp.getInstance().ipDispatch.getDispatchId());

        FirebaseCrashlytics.getInstance().setUserId(
                MainApp.getInstance().ipDispatch.getDispatchId());

        if (startSetup) {
            Intent setupIntent = new Intent(this, SetupActivity.class);
            setupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            setupIntent.putExtra("is_after_login", true);
            startActivity(setupIntent);
            finish();
        } else {
            MainApp app = MainApp.getInstance();
            app.updateActivityReference(this);

            if (!MainApp.isSimpleLoginModeOn()) {
                Intent startupIntent = getIntent();

                // The VIEW intent's data string is saved in the clickable_link_prefs file;
                // checkSettingsForDisplay later finds it and asks whether to replace the
                // configured account.
                if (startupIntent != null &&
                        Intent.ACTION_VIEW.equals(startupIntent.getAction())) {

                    getApplicationContext().getSharedPreferences(
                            "clickable_link_prefs", MODE_PRIVATE)
                            .edit().putString(
                            "preference_temp_omega_login_url",
                            startupIntent.getDataString()).apply();
                }
            }

            /*
             * Check if the welcome flag exists at SharedPreferences. If not found,
             * start the welcome activity.
             */
            if (!defaultSharedPrefs.getBoolean(
                    "preferences_welcome_complete", false)) {
                // Without the welcome flag, any existing account is removed. When migration is
                // considered, the status is reset to SIMP_LOGIN_NEW_APP before WelcomeActivity
                // takes over.
                AccountHelper.removeAccount(this);

                if (MainApp.isMigrationConsidered()) {
                    MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP);
                }

                Intent welcome = new Intent(this, WelcomeActivity.class);

                // CLEAR_TOP together with SINGLE_TOP reuses a WelcomeActivity already on the task
                // instead of stacking a new one.
                welcome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(welcome);

                finish();

                // Returning here also skips the back stack listener registration at the end of
                // onCreate.
                return;
            }

            // When checkSettingsForCreation returns false, it has already started the next
            // activity and called finish; the broadcast only announces that login is starting.
            if (!checkSettingsForCreation()) {
                // Tell the app that the login flow is starting.
                Intent intent = new Intent(
                        "motorola.intent.ACTION_LOGIN_WILL_START");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return;

            } else {
                // From here on, the account and settings checks have passed, so the service starts
                // and the UI is built.
                app.startMainService();

                checkWidget();

                // Enable the application's receivers.
                setRequiredReceiversEnabled(true);

                setContentView(R.layout.main_activity);

                Toolbar actionBarToolbar = findViewById(R.id.tool_bar);

                setSupportActionBar(actionBarToolbar);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeButtonEnabled(true);
                }

                FeatureRepository featureRepository =
                        new FeatureRepository(getApplication());

                featureRepository.getFeatures();

                mVolumeBarFragment = new TopBarFragment();
                // commitAllowingStateLoss lets the transaction run even after state has been
                // saved, at the cost of the change being lost if the activity is restored.
                fragmentManager.beginTransaction().replace(R.id.volume_frame,
                        mVolumeBarFragment).commitAllowingStateLoss();

                // mTitle holds the bare title; setTitle appends the override suffix each time the
                // title is applied.
                mTitle = getTitle();

                mDrawerLayout = findViewById(R.id.drawer_layout);


                mNavigationDrawerManager =
                        new NavigationDrawerManager(mDrawerLayout, this);
                mActionButton = findViewById(R.id.float_action_button);

                mNavigationDrawerManager.updateDrawer();
                mDrawerLayout.addDrawerListener(mDrawerToggle);

                // The first page is chosen in this order: a one-shot show-contacts flag, then
                // Recents on a fresh start, then the page saved in instance state.
                if (defaultSharedPrefs.getBoolean(
                        "preference_show_contacts", false)) {
                    mNavigationDrawerManager
                            .selectDrawerAction(DRAWER_ACTION_CONTACTS);
                    // Contacts is loaded without a back stack entry. The flag is cleared right
                    // after, so the next creation falls through to the other cases.
                    replaceListFragment(DRAWER_ACTION_CONTACTS, false);
                    mNavigationDrawerManager.navigationCheckedItemId =
                            mNavigationDrawerManager.getNewCheckedItemId();
                    defaultSharedPrefs.edit().putBoolean(
                            "preference_show_contacts", false).apply();
                } else if (savedInstanceState == null) {
                    // Marks the drawer manager as resumed before Recents is selected; onResume and
                    // onBackPressed use the same order.
                    mNavigationDrawerManager.setResumed(true);
                    mNavigationDrawerManager
                            .selectDrawerAction(DRAWER_ACTION_RECENTS);
                    replaceListFragment(DRAWER_ACTION_RECENTS);
                    mNavigationDrawerManager.navigationCheckedItemId =
                            mNavigationDrawerManager.getNewCheckedItemId();
                } else {
                    int selectedAction =
                            savedInstanceState.getInt(STATE_SELECTED_ACTION, 0);
                    mNavigationDrawerManager.selectDrawerAction(selectedAction);
                    replaceListFragment(selectedAction);
                    mNavigationDrawerManager.navigationCheckedItemId =
                            mNavigationDrawerManager.getNewCheckedItemId();
                }

                // Storage permission gates the init dialogs. If it is already granted, the dialogs
                // run on the next resume. Otherwise a request is made, after a rationale dialog
                // when the platform says one is due, and onRequestPermissionsResult shows the
                // dialogs once the user answers.
                if (MainApp.askMandatoryPermissions(this)) {
                    if (!PermissionManager.hasStoragePermissions(this)) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                PermissionManager.STORAGE_PERMISSIONS[0])) {
                            AlertDialog.OnClickListener listener = (dialog, which) -> {
                                PermissionManager.hasStoragePermissions(this, PermissionManager.RC_STORAGE_PERMISSION);
                            };
                            PermissionManager.showStoragePermissionDeniedDialog(this,
                                    listener, R.string.storage_permission_denied_dialog_msg);
                        } else {
                            PermissionManager.hasStoragePermissions(this, PermissionManager.RC_STORAGE_PERMISSION);
                        }
                    } else {
                        mMustShowInitDialogs = true;
                    }
                }


                // Removed again in onDestroy, so capability changes call onSelfCapabilitiesChanged
                // only while this activity exists.
                CapabilityManager.getInstance(this)
                        .addSelfCapabilitiesChangedListener(this);

                initializeRxTrueTime();

                mAppUpdateUtils = new AppUpdateUtil(this);
                // The update helper is created only on this path; onResume and onActivityResult
                // call it later.
                mAppUpdateUtils.initAppUpdaterAndCheckForUpdate();
            }
        }

        // Whenever the back stack changes, the drawer highlight is set to match the fragment
        // tagged CURRENT_LIST_FRAGMENT. For example, after Back returns from Contacts to Recents,
        // Recents is checked again. A fragment type not listed here leaves the highlight
        // unchanged.
        fragmentManager.addOnBackStackChangedListener(() -> {
            Fragment fragment = fragmentManager.findFragmentByTag(CURRENT_LIST_FRAGMENT);

            if (fragment instanceof ConversationListFragment) {
                mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_RECENTS,true);
            } else if (fragment instanceof ContactListFragment) {
                mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_CONTACTS,true);
            } else if (fragment instanceof TalkgroupListFragment) {
                mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_TALKGROUPS,true);
            } else if (fragment instanceof CrowdListFragment) {
                mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_CROWD_CALL,true);
            } else if (fragment instanceof ScheduleFragment) {
                mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_SCHEDULE,true);
            } else if (fragment instanceof NotificationFragment) {
                mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_NOTIFICATION,true);
            } else if (fragment instanceof ReportListFragment) {
                mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_REPORT,true);
            } else if (fragment instanceof MonitoringFragment) {
                mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_MONITORING,true);
            }
        });
    }

    /**
     * With true, MainReceiver is explicitly enabled; with false, it returns to its manifest
     * default rather than being forced off. DONT_KILL_APP keeps the process running while the
     * setting changes.
     */
    private void setRequiredReceiversEnabled(boolean enabled) {
        ComponentName receiverName = new ComponentName(this, MainReceiver.class);

        getPackageManager().setComponentEnabledSetting(receiverName,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Shows the app init dialogs: a dialog asking permission to ignore the
     * battery optimization feature and, if it is cancelled or not needed, a
     * dialog asking the user to invite friends.
     */
    private void showInitDialogs() {
        // In this method, the invite friends dialog follows the battery dialog only when the user
        // presses Cancel. After OK, the chain continues in onActivityResult when the settings
        // screen returns RESULT_OK.
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);

        if (shouldShowBatteryOptimizationDialog(prefs)) {
            AlertDialog.Builder dialogBuilder = createBatteryOptimizationDialog();
            // This negative button replaces the plain cancel button set in
            // createBatteryOptimizationDialog.
            dialogBuilder.setNegativeButton(R.string.cancel_label, (dialog, which) -> {
                if (shouldShowInviteFriendsDialog(prefs)) {
                    createInviteFriendsDialog().show();
                }
            });
            dialogBuilder.show();
        } else if (shouldShowInviteFriendsDialog(prefs)) {
            createInviteFriendsDialog().show();
        }
    }

    /**
     * Determines if an "Invite Friends to Share App" dialog must be shown.
     *
     * @return If the dialog should be shown.
     */
    private boolean shouldShowInviteFriendsDialog(SharedPreferences prefs) {
        // All four conditions must hold: the feature is on, useNiiResourcePackage is true, the
        // change-password flag is set, and the notice has not yet been shown. A true result also
        // records the notice flag, so two calls in a row return true and then false.
        if (MainApp.isInviteFriendsFeatureOn()
                && useNiiResourcePackage()
                && prefs.getBoolean(
                        "preference_change_password_dialog", false)
                && !prefs.getBoolean(
                        "preference_invite_friends_notice", false)) {

            prefs.edit().putBoolean(
                    "preference_invite_friends_notice",true).apply();
            // invite friends notice is shown once per app (re)installation.
            return true;
        }

        return false;
    }

    /**
     * Determines if a "Battery Optimisation" dialog must be shown.
     * @return true if the dialog should be presented, false otherwise
     */
    private boolean shouldShowBatteryOptimizationDialog(
                SharedPreferences prefs) {
        // SDK 23 is the first platform level with the request to ignore battery optimizations.
        if (Build.VERSION.SDK_INT >= 23 && !prefs.getBoolean(
                "preference_battery_optimization_dialog", false)) {

            // battery optimization notice is shown once per app
            // (re)installation.
            boolean show = AppUtils.isOptimizingBattery(this);
            // The flag stores the check result itself. If the app is not being optimized, the flag
            // stays false and the check repeats on later launches; once it is stored as true, the
            // dialog never returns.
            prefs.edit().putBoolean(
                    "preference_battery_optimization_dialog", show)
                    .apply();

            return show;
        }

        return false;
    }

    /**
     * Verifies if Nii's resource package is used in this execution.
     *
     * @return True if Nii's package is being used, false if other package is
     *         being used.
     */
    public static boolean useNiiResourcePackage() {
        // True only when MainApp.sManifestPackage equals this fixed package name.
        return "com.motorola.ptt.prip.br".equals(MainApp.sManifestPackage);
    }

    /**
     * Returns an empty string when nothing is overridden. Otherwise the suffix names each active
     * override, joined by a slash when both apply: with account suffix A and capabilities suffix
     * C, both overrides give " (A/C overridden)" and capabilities alone gives " (C overridden)".
     */
    private String getTitleSuffix() {
        final boolean selfCapsOverridden =
                CapabilityManager.getInstance(this).areSelfCapsOverridden();
        final boolean targetsCapsOverridden =
                CapabilityManager.getInstance(this).areTargetsCapsOverridden();
        final boolean capsOverridden = selfCapsOverridden || targetsCapsOverridden;
        final boolean acctOverridden = AccountOverrides.enabled();

        if (!(acctOverridden || capsOverridden)) {
            return "";
        }

        final String acctSuffix = acctOverridden
                ? getResources().getString(R.string.acct_override_notice_suffix)
                : "";
        final String capsSuffix = capsOverridden
                ? getResources().getString(R.string.capabilities_override_notice_suffix)
                : "";
        final String sep = acctOverridden && capsOverridden ? "/" : "";

        return " (" + acctSuffix + sep + capsSuffix + " overridden)";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        OLog.v(TAG, "onSaveInstanceState");

        super.onSaveInstanceState(outState);

        // Saves the checked drawer item as a drawer action; onCreate passes it straight to
        // selectDrawerAction and replaceListFragment.
        outState.putInt(STATE_SELECTED_ACTION,
                mNavigationDrawerManager.navigationCheckedItemId);
        outState.putBoolean(STATE_INVITE_DIALOG_OPEN, mIsInviteFriendsDialogOpen);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore if the Invitation Dialog was open
        if (savedInstanceState.getBoolean(STATE_INVITE_DIALOG_OPEN, false)) {
            showInviteFriendsDialog();
        }
    }

    public void onNewIntent(Intent intent) {
        OLog.v(TAG, "onNewIntent");

        // Outside simple login mode, a VIEW intent only saves its link and does not replace the
        // activity's intent. Any other intent becomes the current one, so onResume reads its data
        // and extras.
        if (!MainApp.isSimpleLoginModeOn() && intent != null &&
                Intent.ACTION_VIEW.equals(intent.getAction())) {

            getApplicationContext().getSharedPreferences(
                    "clickable_link_prefs", MODE_PRIVATE).edit()
                    .putString(
                    "preference_temp_omega_login_url",
                    intent.getDataString()).apply();

        } else {
            setIntent(intent);

            if (intent != null) {
                String action = intent.getType();

                // Either a type of vnd.android.cursor.dir/iden_calls or a true show_recents extra
                // selects Recents in the drawer.
                if ((!TextUtils.isEmpty(action) &&
                        "vnd.android.cursor.dir/iden_calls".equals(action))
                        || intent.getBooleanExtra(
                                "show_recents",
                                false)) {

                    mNavigationDrawerManager.selectDrawerAction(
                            DRAWER_ACTION_RECENTS);
                }
            }
        }

        // Offers the replace-account dialog if a link has been saved, including one saved just
        // above.
        checkSettingsForDisplay();

        super.onNewIntent(intent);
    }

    /**
     * Determines the login attempt state and, according to the status, the
     * application can perform it or redirect to one specific screen.
     *
     * @return If it will do the login attempt or not.
     */
    private boolean checkLoginAttemptState() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        // A missing status counts as success, so an installation with an account and no recorded
        // attempt goes straight on.
        int status = prefs.getInt("preference_login_attempt_status", LoginFragment.LOGIN_ATTEMPT_STATE_SUCCESS);

        Account account = AccountHelper.getCurrentAccount(this);

        // With no account, login opens with no user name and auto-login off.
        if (account == null) {
            Intent loginIntent = NdmAccount.getAutoLoginIntent(null,
                "com.motorola.ptt", false);
            loginIntent.putExtra("EXTRA_AUTO_LOGIN", false);
            startActivity(loginIntent);
            finish();

            return false;

        } else if (status == LoginFragment.LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL) {
            // For wrong credentials, login reopens for the same account name, with true as the
            // third argument and auto-login off.
            Intent loginIntent = NdmAccount.getAutoLoginIntent(account.name,
                    "com.motorola.ptt", true);
            loginIntent.putExtra("EXTRA_AUTO_LOGIN", false);
            startActivity(loginIntent);
            finish();

            return false;

        } else if (status == 1) {
            // Status 1 reopens login for the account name without setting EXTRA_AUTO_LOGIN.
            Intent loginIntent = NdmAccount.getAutoLoginIntent(account.name,
                    "com.motorola.ptt", false);
            startActivity(loginIntent);
            finish();

            return false;
        }

        // Each branch above finishes the activity before returning false; true lets onCreate go on
        // to build the UI.
        return true;
    }

    /**
     * Determines if the application has enough settings to go to login step or
     * if it should be redirected to welcome page again.
     *
     * @return If the application can go to login step or not.
     */
    private boolean checkSettingsForCreation() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        NdmAccount ndmAccount = NdmAccount.getCurrentNdmAccount();
        Intent intent = getIntent();

        // An existing account with EXTRA_NEED_LOGIN explicitly false, or an upgrade flag stored as
        // false, sends the user to WelcomeActivity. When EXTRA_NEED_LOGIN is absent, neither this
        // branch nor the next fires on the extra, and checkLoginAttemptState decides.
        if ((ndmAccount != null
                && !intent.getBooleanExtra(EXTRA_NEED_LOGIN, true))
                || !prefs.getBoolean("preference_upgrade_completed",
                        true)) {
            Intent welcome = new Intent(this, WelcomeActivity.class);
            startActivity(welcome);
            finish();
            return false;
        } else if (intent.getBooleanExtra(EXTRA_NEED_LOGIN, false) &&
                ndmAccount != null &&
                NdmAccount.getNdmEnabled()) {

            // An explicit EXTRA_NEED_LOGIN of true, with an account and NDM enabled, goes straight
            // to auto-login for that account's user.
            Intent loginIntent = NdmAccount.getAutoLoginIntent(ndmAccount.getUser(), "com.motorola.ptt", false);
            startActivity(loginIntent);
            finish();
            return false;
        }

        return checkLoginAttemptState();
    }

    /**
     * Returns false only when MainApp.askMandatoryPermissions is false, which makes onResume stop
     * early. If a link has been saved, it asks whether to drop the configured account: OK removes
     * the account and restarts the welcome flow, and No deletes the saved link so the question is
     * not asked again.
     */
    private boolean checkSettingsForDisplay() {

        boolean checkPassed = false;
        SharedPreferences shares = getSharedPreferences(
                "clickable_link_prefs", MODE_PRIVATE);

        if (MainApp.askMandatoryPermissions(this)) {
            checkPassed = true;

            /* check if accepted welcome settings through clickable link */
            if (shares.getString(
                    "preference_temp_omega_login_url", null) != null) {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setMessage(R.string.account_already_configured)
                        .setPositiveButton(R.string.ok_label, (dialog, which) -> {
                            AccountHelper.removeAccount(this);

                            if (MainApp.isMigrationConsidered()) {
                                MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP);
                            }

                            Intent welcomeWizard = new Intent(this,
                                    WelcomeActivity.class);
                            startActivity(welcomeWizard);
                            finish();
                        })
                        .setNegativeButton(android.R.string.no, (dialog, which) -> {
                            shares.edit().remove("preference_temp_omega_login_url").apply();
                            dialog.cancel();
                        });

                AlertDialog dialog = alert.create();
                dialog.show();
            }
        }

        return checkPassed;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request leads on to the init dialogs, and it does so whether or not the
        // permission was granted.
        if (requestCode == PermissionManager.RC_STORAGE_PERMISSION) {
            showInitDialogs();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        OLog.v(TAG, "onResume");

        super.onResume();

        // Everything below, including the dispatch ping and handler registration, is skipped when
        // the display check fails.
        if (!checkSettingsForDisplay()) {
            return;
        }

        if (MainApp.isUsingLocation() && MainApp.isUsingMockLocation()) {

            showMockLocationDialog();
        }

        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The terms dialog appears on each resume until the acceptance flag is true; the
        // mTermsDialog check prevents a second copy while one is open.
        if ((mTermsDialog == null || !mTermsDialog.isShowing())
                && !PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("preference_new_terms_and_condition", false)) {

            View layout = LayoutInflater.from(this).inflate(R.layout.dialog_new_terms_and_conditions, null);
            SpannableStringBuilder tnc = new SpannableStringBuilder();
            TextView descriptor = layout.findViewById(R.id.textView_new_tnc_description);
            StringBuilder appName = new StringBuilder(getString(R.string.app_name));
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            mTermsDialog = dialog;
            final CheckBox checkBox = layout.findViewById(R.id.check_box_tnc);
            final TextView button = layout.findViewById(R.id.button_new_tnc_continue);
            boolean isEnglish = Locale.getDefault().getDisplayLanguage().contentEquals("en");

            dialog.setView(layout);
            // The dialog is not cancelable, so the only way out is Continue with the box checked.
            dialog.setCancelable(false);
            dialog.show();

            if (isEnglish)
                appName.append("'s");

            Spannable descriptorSpannable = Spannable.Factory.getInstance().newSpannable(getString(R.string.new_tnc_description, appName.toString()));
            // The service is marked disabled and acceptance is set to false until the user
            // confirms; Continue writes both back as true.
            defaultSharedPrefs.edit().putBoolean("service_enabled", false).apply();
            defaultSharedPrefs.edit().putBoolean("preference_new_terms_and_condition", false).apply();

            tnc.append(descriptorSpannable);
            tnc.append(" ");

            Spannable eulaSpannable = Spannable.Factory.getInstance().newSpannable(
                    getResources().getText(R.string.terms_conditions)
            );
            // The terms link opens the EULA dialog; a click anywhere on the description view opens
            // it as well.
            eulaSpannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    new EulaDialog().show(MainActivity.this.getSupportFragmentManager(), null);
                }
            }, 0, eulaSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tnc.append(eulaSpannable);
            descriptor.setText(tnc);
            descriptor.setOnClickListener(view -> {
                new EulaDialog().show(this.getSupportFragmentManager(), null);
            });

            checkBox.setText(getString(R.string.new_tnc_agreement, appName.toString()));
            // This only colours the Continue text to show whether it will act; the button checks
            // the box state itself when clicked.
            checkBox.setOnClickListener(view -> {
                if (checkBox.isChecked()) {
                    button.setTextColor(this.getResources().getColor(R.color.theme_color));
                } else {
                    button.setTextColor(this.getResources().getColor(R.color.send_button_disabled));
                }
            });

            button.setOnClickListener(view -> {
                if (checkBox.isChecked()) {
                    defaultSharedPrefs.edit().putBoolean("service_enabled", true).apply();
                    defaultSharedPrefs.edit().putBoolean("preference_new_terms_and_condition", true).apply();
                    dialog.dismiss();
                }
            });

            // Called only on resumes where the terms dialog is shown.
            mAppUpdateUtils.readyToInstall();
        }

        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();

        if (ipDispatch != null) {
            // A UI-active ping starts only when the service state is 0. Its time is recorded so
            // that onUserInteraction does not send another within two seconds.
            if (ipDispatch.getDispatchServiceState().getState() == 0) {

                ipDispatch.startSandPing(SandPinger.SRC_UI_ACTIVE,
                        SandPinger.DEFAULT_UI_ACTIVE_TIMER);
                mLastUserInteractionPingRequestTime =
                        System.currentTimeMillis();
            }

            // Informing Dispatch that we moved to FG
            ipDispatch.foregroundStateChanged(true);

            mNavigationDrawerManager.updateDrawer();

            // Paired with unregisterForDispatchServiceStateChanged in onPause.
            ipDispatch.registerForDispatchServiceStateChanged(mHandler,
                    MainApp.SERVICE_STATE_CHANGED, null);
        }

        // Configs main activity according to the intent if needed.
        Intent intent = getIntent();

        // The data is cleared after use, so the next resume of the same intent does not switch to
        // Contacts again.
        if (intent.getData() != null) {
            OLog.v(TAG, "onResume, intent = " + intent.getDataString());
            getIntent().setData(null);
            mNavigationDrawerManager.selectDrawerAction(DRAWER_ACTION_CONTACTS);
        }

        // The workday, task and notification extras each load their page directly and hide the
        // floating action button. If more than one is set, the last replacement, Notification, is
        // the page that shows.
        if (intent.getBooleanExtra("extra_show_workday", false)) {
            mNavigationDrawerManager.selectDrawerAction(DRAWER_ACTION_SCHEDULE);
            replaceListFragment(DRAWER_ACTION_SCHEDULE);
            mNavigationDrawerManager.navigationCheckedItemId =
                    mNavigationDrawerManager.getNewCheckedItemId();
            mActionButton.setVisibility(View.GONE);
        }

        if (intent.getBooleanExtra("extra_show_task", false)) {
            mNavigationDrawerManager.selectDrawerAction(DRAWER_ACTION_SCHEDULE);
            replaceListFragment(DRAWER_ACTION_SCHEDULE);
            mNavigationDrawerManager.navigationCheckedItemId =
                    mNavigationDrawerManager.getNewCheckedItemId();
            mActionButton.setVisibility(View.GONE);
        }

        if (intent.getBooleanExtra("extra_show_notification", false)) {
            mNavigationDrawerManager.selectDrawerAction(DRAWER_ACTION_NOTIFICATION);
            replaceListFragment(DRAWER_ACTION_NOTIFICATION);
            mNavigationDrawerManager.navigationCheckedItemId =
                    mNavigationDrawerManager.getNewCheckedItemId();
            mActionButton.setVisibility(View.GONE);
        }

        /*
         * At this point, we must verify if any migration to simplified login
         * mode is possible, or if we need to show dialogs to user once.
         */
        if (MainApp.isMigrationConsidered() && !MainApp.triedMigration()) {
            // If migration has not been tried, the status moves to SIMP_LOGIN_CHOOSE_MIGRATE and
            // login opens at simplified step 1, replacing this activity; the init dialogs are not
            // shown on this path.
            MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_CHOOSE_MIGRATE);

            Intent loginIntent = NdmAccount.getAutoLoginIntent(null,
                    "com.motorola.ptt", false);
            loginIntent.putExtra("EXTRA_AUTO_LOGIN", false);
            loginIntent.putExtra("EXTRA_SIMPLIFIED_LOGIN_STEP", 1);
            startActivity(loginIntent);
            finish();
        } else if (mMustShowInitDialogs) {
            // The flag is cleared before the dialogs are shown, so later resumes do not repeat
            // them.
            mMustShowInitDialogs = false;
            showInitDialogs();
        }

        // Reapplies the title so the suffix reflects the overrides in effect now.
        setTitle(mTitle);

        // For the current account, contacts are marked syncable and set to sync automatically.
        Account account = AccountHelper.getCurrentAccount(this);

        if (account != null) {
            // Enable address book
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY,
                    1);
            ContentResolver.setSyncAutomatically(account,
                    ContactsContract.AUTHORITY, true);
        }

        // Unless Contacts is checked, the checked page is reselected on every resume.
        if (mNavigationDrawerManager.navigationCheckedItemId
                != DRAWER_ACTION_CONTACTS) {
            mNavigationDrawerManager.setResumed(true);
            mNavigationDrawerManager.selectDrawerAction(
                        mNavigationDrawerManager.navigationCheckedItemId);
        }

        mNavigationDrawerManager.setUserProfilePicture();
        // Runs last, so on API 24 and higher the button's visibility ends up tied to multi-window
        // mode regardless of what replaceListFragment set.
        checkIfShouldShowFab();
    }

    /**
     * The positive button opens the system request to exempt this package from battery
     * optimization, using a package: URI for this app, and waits for the result under
     * RC_BATTERY_OPTIMIZATION.
     */
    private AlertDialog.Builder createBatteryOptimizationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.battery_opt_dlg_title);
        builder.setMessage(R.string.battery_opt_dlg_message);
        builder.setPositiveButton(R.string.battery_opt_dlg_ok_btn,
            (dialog, which) -> {
                Intent intent = new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.fromParts("package", getPackageName(),
                        null));
                startActivityForResult(intent, RC_BATTERY_OPTIMIZATION);
        });
        builder.setNegativeButton(R.string.cancel_label, null);

        return builder;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(this);

            // A RESULT_OK from the battery request moves on to the invite friends check, matching
            // the Cancel path in showInitDialogs.
            if (requestCode == RC_BATTERY_OPTIMIZATION) {
                if (shouldShowInviteFriendsDialog(prefs)) {
                    createInviteFriendsDialog().show();
                }
            }
        } else if (resultCode == AppUpdateUtil.REQUEST_CODE_FLEXIBLE_UPDATE) {
            mAppUpdateUtils.checkUpdateAvailable();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Both buttons log the choice through AnalyticsWrapper; Yes also opens the invitation chooser.
     */
    private AlertDialog.Builder createInviteFriendsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.invite_title_registration_dialog);
        builder.setMessage(R.string.invite_registration_dialog_message);
        builder.setPositiveButton(R.string.yes_label, (dialog, which) -> {
            AnalyticsWrapper
                    .logInviteFriendsDialogAction(AnalyticsWrapper.InviteFriendsAction.DIALOG_YES);
            showInviteFriendsDialog();
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.no_label, (dialog, which) -> {
            AnalyticsWrapper
                    .logInviteFriendsDialogAction(AnalyticsWrapper.InviteFriendsAction.DIALOG_NO);
        });

        return builder;
    }

    /**
     * Undoes the dispatch setup from onResume by stopping the UI-active ping and the state-change
     * handler, and stops early wakeup of the target.
     */
    public void onPause() {
        OLog.v(TAG, "onPause");

        // Stop trying to use earlyWakeup on the target
        MainApp.getInstance().stopEarlyWakeupOfTarget();

        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();

        if (ipDispatch != null) {
            ipDispatch.stopSandPing(SandPinger.SRC_UI_ACTIVE);
            ipDispatch.unregisterForDispatchServiceStateChanged(mHandler);
        }

        super.onPause();
    }

    public void onDestroy() {
        OLog.v(TAG, "onDestroy");

        super.onDestroy();

        CapabilityManager.getInstance(this).removeSelfCapabilitiesChangedListener(this);
        // Ends the notification bus subscription made in setupRxListeners.
        mDisposable.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button toggles the drawer, and the event still goes on to the base
        // class.
        if (item.getItemId() == android.R.id.home) {
            mNavigationDrawerManager.switchDrawer();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the fragment for the action, sets up the volume bar and floating button from it,
     * trims the back stack and then replaces the content frame. An action with no case leaves
     * fragment null, and nothing changes. Only the first four pages call setActionFragment.
     */
    public void replaceListFragment(int selectedAction, boolean addToBackStack) {
        Fragment fragment = null;
        boolean shouldPopAllBackStack = false;

        // Recents always clears the whole back stack and is never added to it, so it is the root
        // page that Back returns to.
        switch (selectedAction) {
            case DRAWER_ACTION_RECENTS:
                setActionFragment(AnalyticsWrapper.VolumeBarHolders.RECENTS);
                fragment = new ConversationListFragment();
                shouldPopAllBackStack = true;
                addToBackStack = false;
                break;

            case DRAWER_ACTION_CONTACTS:
                setActionFragment(AnalyticsWrapper.VolumeBarHolders.CONTACTS);
                fragment = new ContactListFragment();
                break;

            case DRAWER_ACTION_TALKGROUPS:
                setActionFragment(AnalyticsWrapper.VolumeBarHolders.GROUPS);
                fragment = new TalkgroupListFragment();
                break;

            case DRAWER_ACTION_CROWD_CALL:
                setActionFragment(AnalyticsWrapper.VolumeBarHolders.CROWD_CALL);
                fragment = new CrowdListFragment();
                break;

            // Resets the schedule progress and sync flags, then builds the fragment with the
            // activity's current intent.
            case DRAWER_ACTION_SCHEDULE:
                MainApp.setTaskProgress(false);
                MainApp.setWorkdayProgress(false);
                MainApp.setTradeForceSynchronization(false);
                fragment = new ScheduleFragment(getIntent());
                break;

            case DRAWER_ACTION_NOTIFICATION:
                fragment = new NotificationFragment();
                break;

            case DRAWER_ACTION_MONITORING:
                fragment = new MonitoringFragment();
                break;

            case DRAWER_ACTION_REPORT:
                fragment = new ReportListFragment();
                break;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Before the layout is built, mActionButton is null and the call does nothing.
        if (fragment != null && mActionButton != null) {
            // Pages that implement FloatingActionButtonHandler show the volume bar and get a
            // button whose icon, description and click action come from the fragment; all other
            // pages hide both.
            if (fragment instanceof FloatingActionButtonHandler) {
                fragmentManager.beginTransaction().show(mVolumeBarFragment).commit();
                mActionButton.setVisibility(View.VISIBLE);
                FloatingActionButtonHandler handler = (FloatingActionButtonHandler) fragment;

                mActionButton.setImageResource(handler.getFloatingActionButtonIcon());
                mActionButton.setContentDescription(getString(handler.getFloatingActionButtonDescription()));
                mActionButton.setOnClickListener(view -> handler.onFloatingActionButtonClicked());

            } else {
                fragmentManager.beginTransaction().hide(mVolumeBarFragment).commit();
                mActionButton.setVisibility(View.GONE);
            }

            // Other pages pop at most one entry and then push themselves, so the stack never holds
            // more than one page. For example, after Recents, Contacts makes the stack size 1, and
            // Talkgroups then pops Contacts and pushes itself, leaving the size at 1.
            int stackSize = fragmentManager.getBackStackEntryCount();

            if (shouldPopAllBackStack) {
                for (int i = 0; i < stackSize; i++) {
                    fragmentManager.popBackStack();
                }
            } else if (stackSize > 0) {
                fragmentManager.popBackStack();
            }

            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment, CURRENT_LIST_FRAGMENT)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }

            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * By default an entry is pushed onto the back stack, except for Recents, which overrides that.
     */
    public void replaceListFragment(int selectedAction) {
        replaceListFragment(selectedAction, true);
    }

    /**
     * mTitle keeps the title without the suffix, so repeated calls do not pile up suffixes.
     */
    public void setTitle(CharSequence title) {
        mTitle = title;

        if (getSupportActionBar() != null) {
            String suffix = getTitleSuffix();

            getSupportActionBar().setTitle(mTitle + suffix);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Disables SwitchWidget only when the own account is locked-account capable; this method never
     * enables it again.
     */
    private void checkWidget() {
        if (CapabilityManager.getInstance(this)
                .isSelfLockedAccountCapable()) {
            ComponentName switchWidget = new ComponentName(this,
                    SwitchWidget.class);

            getPackageManager().setComponentEnabledSetting(switchWidget,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
        // Re-evaluates the floating button's visibility under the new configuration.
        checkIfShouldShowFab();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // For example, after a ping at 10,000 ms, a touch at 11,500 ms is skipped because the gap
        // of 1,500 is not over 2,000, while a touch at 12,001 ms sends a ping. The time advances
        // only when a ping is actually sent, which needs a dispatch in state 0.
        long now = System.currentTimeMillis();

        // Ping at most once every 2 seconds on user interaction
        if (now - mLastUserInteractionPingRequestTime > 2000L) {

            Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();

            if (ipDispatch != null && ipDispatch.getDispatchServiceState()
                        .getState() == 0) {

                ipDispatch
                        .startSandPing(SandPinger.SRC_UI_ACTIVE, null,
                                SandPinger.DEFAULT_UI_ACTIVE_TIMER);

                mLastUserInteractionPingRequestTime = now;
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;

        // A PTT key release is broadcast as ACTION_PTT_UP with source custom and counts as
        // handled.
        if (PttUtils.isPttKeycode(keyCode, this) &&
                event.getRepeatCount() == 0) {

            Intent pttIntent = new Intent("com.motorola.ptt.ACTION_PTT_UP");
            pttIntent.putExtra("extra_event_source", "custom");
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(pttIntent);

            handled = true;
        }

        // Returns true if either the PTT branch or the default handling consumed the key.
        if (!handled && !super.onKeyUp(keyCode, event)) {
            handled = false;
        } else {
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // PTT keys are broadcast when the input manager can handle them.
        if (PttUtils.isPttKeycode(keyCode, this) &&
                InputManager.getInstance().canHandleKeyDown()) {

            // Only the first down event is broadcast; auto-repeats are still consumed, so the
            // default handling does not act on them.
            if (event.getRepeatCount() == 0) {
                Intent pttIntent = new Intent("com.motorola.ptt.ACTION_PTT_DOWN");
                pttIntent.putExtra("extra_event_source", "custom");
                LocalBroadcastManager.getInstance(this).sendBroadcast(pttIntent);
            }

            handled = true;

        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Volume keys first mute the ringer. The volume bar adjusts its volume only
                    // while it is visible; otherwise the key falls through to the default
                    // handling. onWindowFocusChanged unmutes the ringer again.
                    NDMAudioManager.getInstance().muteRinger();

                    if (mVolumeBarFragment != null
                            && mVolumeBarFragment.isVisible()) {
                        handled = mVolumeBarFragment.increaseVolume();
                    }

                    break;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    NDMAudioManager.getInstance().muteRinger();

                    if (mVolumeBarFragment != null
                            && mVolumeBarFragment.isVisible()) {
                        handled = mVolumeBarFragment.decreaseVolume();
                    }

                    break;


                case KeyEvent.KEYCODE_MENU:
                    // The Menu key toggles the drawer instead of opening an options menu.
                    if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.START);
                    }

                    handled = true;
                    break;
             }
        }

        if (!handled && !super.onKeyDown(keyCode, event)) {
            handled = false;
        } else {
            handled = true;
        }

        return handled;
    }

    @Override
    public void onSearchStart() {
        // Search hides the volume bar's view, and onSearchStop shows it again; neither does
        // anything before the fragment's view exists.
        if (mVolumeBarFragment.getView() != null) {
            mVolumeBarFragment.getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onSearchStop() {
        if (mVolumeBarFragment.getView() != null) {
            mVolumeBarFragment.getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the create invitation dialog.
     */
    public void showInviteFriendsDialog() {
        // createInviteFriendDialog already shows the dialog; this method only tracks its open
        // state for instance state saving.
        AlertDialog dialog = createInviteFriendDialog(this);
        dialog.setOnDismissListener(dialog1 -> mIsInviteFriendsDialogOpen = false);
        mIsInviteFriendsDialogOpen = true;
    }

    /**
     * Creates the invitation dialog.
     *
     * @param context The activity context.
     * @return The dialog created.
     */
    private static AlertDialog createInviteFriendDialog(final Context context) {
        String options[] = new String[2];
        options[0] = context.getResources().getString(R.string.email);
        options[1] = context.getResources().getString(R.string.messaging);

        // The invitation text fills the template with the download string and this user's dispatch
        // ID.
        final String invitationText = String.format(
                context.getResources().getString(R.string.invitation),
                context.getString(R.string.omega_server_download),
                MainApp.getInstance().ipDispatch.getDispatchId());

        return new AlertDialog.Builder(context)
            .setTitle(R.string.invite_title)
            .setItems(options, (dialog, which) -> {
                // Index 0 is Email and any other index is Messaging, matching the order of the
                // options array.
                if (which == 0) {
                    AnalyticsWrapper.logInviteFriend(EventSource.InviteSource.Email);
                    InvitationUtils.openEmailApp(context,
                            context.getString(R.string.invite_subject),
                            invitationText);
                } else {
                    AnalyticsWrapper.logInviteFriend(EventSource.InviteSource.SMS);
                    InvitationUtils.openSmsApp(context, invitationText);
                }

                dialog.dismiss();
            })
            .setOnCancelListener(DialogInterface::dismiss)
            .show();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Returning false keeps any options panel from opening; the Menu key opens the drawer
        // instead.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus undoes the ringer mute that the volume keys set in onKeyDown.
        if (!hasFocus) {
            NDMAudioManager.getInstance().unmuteRinger();
        }
    }

    /**
     * A capability change can alter the drawer entries and whether SwitchWidget stays enabled.
     */
    @Override public void onSelfCapabilitiesChanged() {
        mNavigationDrawerManager.updateDrawer();
        checkWidget();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer. Next it sends any pushed page back to Recents, which
        // clears the stack, and only with an empty stack does it leave the activity.
        if (mNavigationDrawerManager.isOpen()) {
            mNavigationDrawerManager.close();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mNavigationDrawerManager.setResumed(true);
            mNavigationDrawerManager.selectDrawerAction(DRAWER_ACTION_RECENTS);
            replaceListFragment(DRAWER_ACTION_RECENTS);
            mNavigationDrawerManager.navigationCheckedItemId =
                    mNavigationDrawerManager.getNewCheckedItemId();
        } else {
            super.onBackPressed();
        }
    }

    public FloatingActionButton getFloatingActionButton() {
        // Null until onCreate reaches the normal path and builds the layout.
        return mActionButton;
    }

    private void initializeRxTrueTime() {
        // retry(3) resubscribes up to three times after errors, so there are at most four
        // attempts. The 60-second timeout comes after the retries, so it bounds the whole
        // sequence, and the outcome is only logged.
        String url=  remoteConfig.getNtpUrl();
        // The sync runs on the io scheduler and the callbacks run on the main thread;
        // withSharedPreferencesCache keeps the synced time in shared preferences.
        DisposableSingleObserver<Date> observer = TrueTimeRx.build()
                .withSharedPreferencesCache(this)
                .initializeRx(url)
                .retry(3)
                .timeout(60000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<Date>() {
                    @Override
                    public void onSuccess(@NonNull Date date) {
                        Log.d(TAG, "Success initialized TrueTime :" + date.toString());
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Log.e(TAG, "something went wrong when trying to initializeRx TrueTime", e);
                    }
                });
    }

    private void setupRxListeners(){
        // Each notification event updates the drawer on the UI thread, and only a positive unread
        // count is passed to the badge. The try/catch covers events that arrive while
        // mNavigationDrawerManager is still null, as on the setup and redirect paths of onCreate.
        mDisposable.add(RxBus.INSTANCE.listen(NotificationRxEvent.EventNotificationAction.class)
                .subscribe(event -> {
                    int unread = event.getNumberOfUnread();
                    runOnUiThread(() -> {

                        try {
                            if (unread > 0){
                                mNavigationDrawerManager.setNotificationCount(unread);
                            }
                            mNavigationDrawerManager.updateDrawer();

                        }catch (Exception e){
                            OLog.e(TAG, "Left drawer is null " + e);
                        }
                    });
                }));
    }

    private void checkIfShouldShowFab(){
        // Below API 24 there is no multi-window mode, and the button is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode()){
                getFloatingActionButton().setVisibility(View.VISIBLE);
            } else {
                getFloatingActionButton().setVisibility(View.GONE);
            }
        }
    }
}
