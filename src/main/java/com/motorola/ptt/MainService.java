/*
 * Long-running Android service that connects the shared Dispatch object to the PTT app. In
 * onCreate it registers mHandler with ipDispatch for disconnect, call-state, service-state,
 * incoming-call, presence and recording-info events, and handleMessage routes each event by
 * msg.what. Call-state changes drive tones, audio modes, the LED, notifications and the debug
 * overlay. The new state is then stored in mDispatchDetailState and sent to per-address
 * IDispatchConnectionListeners and to remote IOmegaListener records. Incoming calls and
 * disconnects go to the group, private, crowd and alert call interfaces, while UI code drives
 * dialing, PTT keys, floor control and location through MainServiceBinder. Phone-state listeners
 * mask dispatch services during cellular calls, and onDestroy undoes the registrations made in
 * onCreate, so the two methods must change together.
 */
package com.motorola.ptt;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.authenticator.LoginFragment;
import com.motorola.ptt.call.AlertCallInterface;
import com.motorola.ptt.call.CrowdCallInterface;
import com.motorola.ptt.call.GroupCallInterface;
import com.motorola.ptt.call.MainServiceMaskHandler;
import com.motorola.ptt.call.MissedCallInterface;
import com.motorola.ptt.call.PrivateCallInterface;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.callmanager.PttHeadphoneStateManager;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.cdr.OmegaCdrManager;
import com.motorola.ptt.contacts.repository.ContactRepository;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.database.dao.LiveLocationDao;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.common.IOmegaInterface;
import com.motorola.ptt.frameworks.common.IOmegaListener;
import com.motorola.ptt.frameworks.dispatch.CbsNetworkBinder;
import com.motorola.ptt.frameworks.dispatch.DispatchManager;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.OslConstants;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.headset.HeadsetBroadcastReceiver;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.notification.livelocation.SharingLocationNotificationManager;
import com.motorola.ptt.notification.service.ServiceNotificationManager;
import com.motorola.ptt.notification.workday.WorkdayNotificationManager;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.presence.PresenceInfo;
import com.motorola.ptt.presence.PresenceListener;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.schedule.geofence.repository.TaskLocationRepository;
import com.motorola.ptt.schedule.task.repository.TaskEventRepository;
import com.motorola.ptt.schedule.workday.repository.WorkdayEventRepository;
import com.motorola.ptt.thirds.DeviceInputBroadcastReceiver;
import com.motorola.ptt.thirds.device.BluetoothConnectionHandler;
import com.motorola.ptt.tracklocation.TrackLocationManager;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.SecondaryTelephonyManagerWrapper;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadTask;
import com.motorola.ptt.viewmodel.ProfileViewModel;
import com.motorola.ptt.vn.VoiceNotePlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

public class MainService extends Service {

    private static final String TAG = "MainService";

    /**
     * Static, so it outlives any one service instance; dialPrivate reads and flips it only while
     * alternate debug mode is on. Starting at OMICRON makes the first alternated private call
     * OMICRON, the second NDM, the third OMICRON again.
     */
    private static Dispatch.Technology nextTechForAlternateDebug =
            Dispatch.Technology.OMICRON;

    /**
     * Message codes placed in msg.what; onCreate hands several of them to ipDispatch as the "what"
     * for its registrations, and handleMessage switches on them.
     */
    public static final int  DISPATCH_STATE_CHANGED = 1;
    public static final int  DISPATCH_DISCONNECT = 2;
    public static final int  DISPATCH_NEW_INCOMING = 3;
    public static final int  SERVICE_STATE_CHANGED = 4;
    public static final int  NOTIFY_NATIVE_DISPATCH_STATE = 5;
    public static final int  AFFILIATION_CHANGED = 6;

    public static final int MSG_MISSED_CALL = 7;
    public static final int  PRESENCE_CHANGED = 8;
    public static final int  PENDING_CALL_REJECTED = 9;

    public static final int RECORDING_INFO_CHANGED = 10;

    /**
     * Used as both the normal and the fastest interval of the live-location request, in
     * milliseconds, so fixes are asked for about once a second.
     */
    public static final long REQUEST_INTERVAL = 1000;

    /**
     * Set by the constructor and returned by the static getInstance, so it holds the most recently
     * constructed service object.
     */
    private static MainService mInstance;

    @Deprecated
    public MainService() {
        mInstance = this;
    }

    private Context mContext = null;
    /**
     * Last call state processed by onDispatchStateChanged, starting idle. Several paths read it as
     * the previous state before it is overwritten: stopRinging picks which tone to stop from it,
     * onDispatchDisconnect uses it to decide on a hangtime step, and the PTT key handler uses it
     * to choose between dialing and requesting the floor.
     */
    private DispatchCall.State mDispatchDetailState =
            DispatchCall.State.IDLE_OR_DISCONNECTED;

    private MDTAudioSystem mMDTAudioSystem = null;

    private OmegaInterface mInterface = null;

    /**
     * First line of the overlay text and also the title of the overlay window.
     */
    private static final String sDebugOverlayTitle = "Debug Overlay\n";
    /**
     * Each overlay fragment is either empty or one newline-terminated line; updateDebugOverlay
     * concatenates them in a fixed order, so an empty fragment simply hides its line.
     */
    private String mDebugOverlayOmega = "";
    private String mDebugOverlayOmicron = "";
    private String mDebugOverlayCallType = "";
    private String mDebugOverlayVocoderType = "";
    private String mDebugOverlayConnectedToCbs = "";
    private String mDebugOverlayCallChannel = "";
    private String mDebugOverlayEncryption = "";

    /**
     * Non-null only while the overlay view is attached to the window manager; updateDebugOverlay
     * and resetDebugOverlay do nothing while it is null.
     */
    TextView mDebugOverlayTextView;

    /**
     * Passed to every StatisticsLogger update so call events can be grouped; set from the binder
     * and cleared at each disconnect, so a later call only carries an id if setTrackId is called
     * again.
     */
    private String mTrackId = null;

    /**
     * Registered in onCreate with both the system and the local broadcast managers, which is why
     * onDestroy unregisters it from both.
     */
    private DeviceInputBroadcastReceiver mDeviceInputBroadcastReceiver =
            new DeviceInputBroadcastReceiver();
    private HeadsetBroadcastReceiver mHeadsetBroadcastReceiver =
            new HeadsetBroadcastReceiver();

    private BluetoothConnectionHandler mBluetoothConnectionHandler;

    // List of active apps listening for our interface
    private final ArrayList<Record> mRecords = new ArrayList<>();
    /**
     * Last 0/1 code sent to remote listeners; notifyCallStateChanged compares against it so
     * listeners hear only real changes between idle and busy.
     */
    private int mLastState = 0;

    /**
     * Written under mSyncPttKeyPress by the key handler and read by onDispatchStateChanged to
     * decide whether to play the busy tone, rekey or give the floor back.
     */
    private boolean mExternalPttKeyPressed;
    private boolean mIsPttPressed;

    /**
     * Makes the LISTENING and TALKING branches add the in-call notification at most once per call;
     * onDispatchDisconnect resets it for the next call.
     */
    private boolean mIsServiceIconForVocoderUpdated = false;

    private final Object mSyncPttKeyPress = new Object();

    /**
     * Keyed by remote address. Each value set is built over a WeakHashMap in
     * addDispatchConnectionListener, so a listener that is no longer referenced elsewhere drops
     * out without an explicit remove.
     */
    private final Map<String, Set<IDispatchConnectionListener>>
            mDispatchConnectionListeners = new HashMap<>();

    /**
     * Backed by a WeakHashMap, so presence listeners are held weakly and disappear once their
     * owners are collected.
     */
    private final Set<PresenceListener>
            mPresenceListeners = Collections.newSetFromMap(new WeakHashMap<>());

    private TelephonyManager mTelephonyMgr;
    /**
     * The primary listener always exists after onCreate; the secondary manager and listener exist
     * only when the "phone2" system service is present.
     */
    private MainServicePhoneStateListener mPrimaryPhoneListener;

    private SecondaryTelephonyManagerWrapper mSecondaryTelephonyMgr;
    private MainServicePhoneStateListener mSecondaryPhoneListener;

    protected NotificationBoss mNotificationMgr;

    private MainServiceMaskHandler mMainServiceMaskHandler;

    private GroupCallInterface mTgInterface;
    private PrivateCallInterface mPcInterface;
    private CrowdCallInterface mCcInterface;
    private AlertCallInterface mAlertInterface;
    private MissedCallInterface mMissedCallInterface;

    //current call channel
    private int mCurrentCallChannel;

    /**
     * Taken from MainApp in onCreate and shared with every call interface, so registrations, masks
     * and calls all act on the same dispatch object.
     */
    private Dispatch ipDispatch;

    /**
     * Two separate clients: the first serves live-location sharing and is created and discarded by
     * the register/unregister binder methods, while the second serves track location and is
     * created once and then reused.
     */
    private FusedLocationProviderClient mFusedLocationProviderClient = null;
    private FusedLocationProviderClient mTrackLocationFusedLocationProviderClient = null;

    /**
     * For each fix, first pushes the user's own position to the OMICRON command interface, then
     * copies the same coordinates onto every active live-location row stored for the user's
     * dispatch id.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A result without a last location is ignored, so neither the server nor the database
            // is touched.
            if (locationResult.getLastLocation() != null) {
                double latitude = locationResult.getLastLocation().getLatitude();
                double longitude = locationResult.getLastLocation().getLongitude();

                // The casts require ipDispatch to be an IdenDispatchPhone whose OMICRON command
                // interface is a DispatchBaseCommands; otherwise a ClassCastException is thrown
                // inside the callback.
                DispatchBaseCommands dispatchBaseCommands = (DispatchBaseCommands)
                        ((IdenDispatchPhone) ipDispatch)
                                .getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
                // The fix time is the local clock at delivery, and the last two constructor fields
                // are sent as 0 and null.
                dispatchBaseCommands.notifySelfLocationChanges(new LiveLocation(
                        latitude,
                        longitude,
                        System.currentTimeMillis(),
                        0,
                        null
                ));

                // The own dispatch id serves as the address under which this user's active sharing
                // sessions are stored.
                String userAddress = MainApp.getInstance().ipDispatch.getDispatchId();
                LiveLocationDao liveLocationDao = new LiveLocationDao();
                ConversationEventDAO conversationEventDAO = new ConversationEventDAO();
                List<LiveLocation> activeLiveLocations =
                        conversationEventDAO.selectActiveLiveLocationsByAddress(
                                userAddress,
                                mContext);
                // Only latitude and longitude are replaced on each row; the rows are written back
                // in one batch and nothing is written when no session is active.
                if (!activeLiveLocations.isEmpty()) {
                    for (LiveLocation liveLocation : activeLiveLocations) {
                        liveLocation.setLatitude(latitude);
                        liveLocation.setLongitude(longitude);
                    }
                    liveLocationDao.updateLiveLocations(activeLiveLocations, mContext);
                }
            }
        }
    };

    /**
     * Per-address callbacks posted to the main looper. canHandleConnection filters only
     * state-change callbacks; disconnect callbacks reach every listener registered for the
     * address.
     */
    public interface IDispatchConnectionListener {
        void onDispatchStateChanged(DispatchCall.State detailState);
        void onDispatchDisconnect(final DispatchConnection disconnectedConnection);
        boolean canHandleConnection(final DispatchConnection connection);
    }

    /**
     * One entry per remote client, matched by binder identity; events is a bitmask, and bit 2
     * selects call-state callbacks.
     */
    private static class Record {
        IBinder binder;
        IOmegaListener callback;
        int events;
    }

    /**
     * Created without a looper argument, so it is bound to the looper of the thread that builds
     * the service (the main thread for an Android service), and all dispatch events are handled
     * there one at a time.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cast once for the cases that need it; the service-state branch also checks it for
            // null before using it.
            AsyncResult ar = (AsyncResult) msg.obj;
            switch (msg.what) {
                case DISPATCH_STATE_CHANGED:
                    onDispatchStateChanged((AsyncResult)msg.obj);
                    break;
                // The state is forced to idle and announced only after onDispatchDisconnect has
                // run, because that method still needs the previous state to stop the right tone
                // and to decide on the hangtime step.
                case DISPATCH_DISCONNECT:
                    OLog.d(TAG, "handleMessage, DISPATCH_DISCONNECT");
                    DispatchConnection dpCnn = (DispatchConnection) ar.result;
                    onDispatchDisconnect(dpCnn);
                    mDispatchDetailState = DispatchCall.State.IDLE_OR_DISCONNECTED;
                    notifyCallStateChanged(mDispatchDetailState);
                    break;
                case DISPATCH_NEW_INCOMING:
                    OLog.v("OMICRON_INT_KPI","MAIN_SERVICE_NEW_INCOMING_CALL");
                    DispatchConnection ringingCnn = (DispatchConnection) ar.result;
                    processIncomingCall(ringingCnn);
                    break;
                // Service-state updates arrive separately for each technology; this branch handles
                // forced logout, the overlay, post-reconnect work, phone listening, notifications
                // and the widget.
                case SERVICE_STATE_CHANGED:
                    AsyncResult asyncResult = (AsyncResult)msg.obj;
                    if(asyncResult == null) {
                        OLog.e(TAG, "handleMessage, AsyncResult in Message was null!");
                        return;
                    }
                    DispatchServiceState serviceState =
                            (DispatchServiceState)asyncResult.result;
                    int dispatchTechnology = serviceState.getDispatchTechnology();
                    int state = serviceState.getState();
                    //check if user logged out and SM is enabled
                    if (MainApp.isSimpleLoginModeOn() &&
                            state == 1 &&
                            serviceState.getOutOfServiceReason() == 1 &&
                            dispatchTechnology == 5) {
                        AccountHelper.removeAccount(mContext);
                        if (MainApp.isMigrationConsidered()) {
                            MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP);
                        }
                        AccountHelper.clearLocalUserData(mContext);
                        Intent goWelcomeActivity =
                                new Intent(mContext,WelcomeActivity.class);
                        goWelcomeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(goWelcomeActivity);

                    }
                    // Only state 0 reads as in service; for example state 2 shows "OOS" here even
                    // though addServiceStateNotification treats 2 like 0.
                    String dServiceState = "";
                    if (state == 0)
                        dServiceState = "IS";
                    else
                        dServiceState = "OOS";

                    // Technology 3 updates the Omega overlay line and 5 the Omicron line; any
                    // other value leaves both lines unchanged and skips the reconnect work.
                    if (dispatchTechnology == 3)
                        mDebugOverlayOmega = DispatchManager.dispatchTechnologyToString(
                                dispatchTechnology) + ":" + dServiceState + "\n";
                    else if (dispatchTechnology == 5) {
                        mDebugOverlayOmicron = DispatchManager.dispatchTechnologyToString(
                                dispatchTechnology) + ":" + dServiceState + "\n";

                        // When technology 5 comes back into service, work saved while offline is
                        // flushed; each kind is flagged in the default shared preferences and sent
                        // only if its flag is set.
                        if(state == 0){
                            SharedPreferences sharedPreferences =
                                    PreferenceManager.getDefaultSharedPreferences(mContext);

                            // The profile is read on an AsyncTask background thread and sent from
                            // onPostExecute on the main thread; an IllegalStateException while
                            // setting this up is only logged.
                            if (sharedPreferences.getBoolean(
                                    "preference_should_send_profile_to_server",false)) {

                            try{

                                final ProfileViewModel profileViewModel = new ProfileViewModel(getApplication());
                            AsyncTask<Context, Void, Profile> obtainMyProfileTask = new AsyncTask<Context, Void, Profile>() {

                                @Override
                                protected Profile doInBackground(Context... contexts) {
                                    return ProfileUtils.getMyProfile(contexts[0]);
                                }

                                @Override
                                protected void onPostExecute(Profile myProfile) {
                                    profileViewModel.sendProfile(myProfile);
                                }
                            };

                                obtainMyProfileTask.execute(mContext);
                            }catch(IllegalStateException e)
                            {
                                OLog.d(TAG,e.getMessage());
                            }
                            }
                            // Starts a task and survey sync unless one is already running, and
                            // logs to analytics which of the two cases happened.
                            if (!MainApp.isTradeForcingSynchronization()) {
                                AnalyticsWrapper.logSyncState(AnalyticsWrapper.SyncState.TRY_SYNC_AUTO);
                                MainApp.syncTaskAndSurveys(getApplication());
                            } else {
                                AnalyticsWrapper.logSyncState(AnalyticsWrapper.SyncState.ALREADY_SYNCING);
                            }

                            if (sharedPreferences.getBoolean(
                                    "preference_should_send_location_event_to server",false)) {

                                new TaskLocationRepository(getApplication()).sendPendingEvents();
                            }

                            // The saved track-location answer is stored as an int, default 0;
                            // every RequestAnswer whose value equals it is sent, and none is sent
                            // if nothing matches.
                            if (sharedPreferences.getBoolean(
                                    "preference_should_send_confirmation_to_server",false)) {
                                int trackLocationResponse =
                                        PreferenceManager.getDefaultSharedPreferences(mContext)
                                                .getInt("preference_track_location_response", 0);
                                for (TrackLocationManager.RequestAnswer response : TrackLocationManager.RequestAnswer.values()) {
                                    if (response.getValue() == trackLocationResponse) {
                                        TrackLocationManager.INSTANCE.sendRequestResponse(response);
                                    }
                                }
                            }

                            if(sharedPreferences.getBoolean("should_send_workday_to_server",
                                    false)) {
                                new WorkdayEventRepository(getApplication()).sendPendingWorkdayEvents();
                            }

                            if(sharedPreferences.getBoolean("preference_should_send_task_to_server",
                                    false)) {
                                new TaskEventRepository(getApplication()).sendPendingTaskEvents();
                            }

                            // Each entry has the form "session#location": the text before the
                            // first '#' is the session id and the text after it, up to any second
                            // '#', is the location, so "s1#loc1" sends session s1 with loc1. Each
                            // non-null entry must contain a '#'.
                            Set<String> endLocationList =
                                         sharedPreferences.getStringSet("preference_should_send_end_location",
                                                                        new HashSet<String>());

                             if (!endLocationList.isEmpty()) {
                                // One message object is reused and its two fields are overwritten
                                // before every send.
                                EndLocationMessage endLocationMessage = new EndLocationMessage();

                                XmppRil rilService = (XmppRil) (
                                        (IdenDispatchPhone) MainApp.getInstance().getIpDispatch())
                                        .getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
                                for (String location : endLocationList) {
                                    if (location != null) {
                                        String sessionId = location.split("#")[0];
                                        String latestLocation = location.split("#")[1];
                                        endLocationMessage.setSessionId(sessionId);
                                        endLocationMessage.setLatestLocation(latestLocation);
                                        rilService.sendEndLocationMessage(endLocationMessage);
                                    }
                                }
                                // Writing an empty set marks all end-location messages as sent so
                                // they are not sent again on the next reconnect.
                                sharedPreferences.edit()
                                        .putStringSet("preference_should_send_end_location",new HashSet<>())
                                        .apply();
                            }

                            if(MainApp.isCompanyCommunicationRestricted()) {
                                new ContactRepository(MainApp.getInstance()).updateWhitelisted();
                            }

                            // Pending content is transferred on a new thread so the network work
                            // stays off the handler thread.
                            ContentManager mContentManager = ContentManager.getInstance();
                            if (mContentManager != null) {
                                new Thread(new Runnable(){
                                        @Override
                                        public void run() {
                                            mContentManager.transferPendingContent();
                                        }
                                    }).start();
                            }

                            // Resends content requests that are still pending over the OMICRON
                            // connection, then refreshes the user's own profile.
                            XmppRil xmppRil =
                                    (XmppRil) ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch())
                                            .getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
                            xmppRil.sendPendingContentRequest();

                            ProfileViewModel profileViewModelForMyProfile = new ProfileViewModel(getApplication());
                            profileViewModelForMyProfile.getMyProfile();

                        }
                    }

                    /* When the service goes in or out of service, reset the phone state
                     * listener.
                     */
                    if (state == 0) {
                        // In service, the phone listeners watch cellular call state so cellular
                        // calls can mask dispatch; out of service, LISTEN_NONE stops those
                        // callbacks. Pending call records are sent on a new thread.
                        registerPhoneListener(PhoneStateListener.LISTEN_CALL_STATE);

                        new Thread(new Runnable(){
                            @Override
                            public void run() {
                                OmegaCdrManager.getInstance().sendPendingData();
                            }
                        }).start();
                    } else {
                        registerPhoneListener(PhoneStateListener.LISTEN_NONE);
                    }

                    // The CBS line appears only when the CBS APN is in use, and then shows whether
                    // the network is bound.
                    CbsNetworkBinder cbsInstance = CbsNetworkBinder.getInstance();
                    mDebugOverlayConnectedToCbs = cbsInstance.shouldUseCbsApn() ?
                            "CBS Network: " + cbsInstance.isBoundToCbsNetwork() + "\n" : "";
                    updateDebugOverlay();
                    // Notifications and live/track location follow the new state before the widget
                    // is told to refresh.
                    addServiceStateNotification(serviceState);

                    // setClass makes the broadcast explicit, so it is delivered to SwitchWidget.
                    Intent intent = new Intent("com.motorola.ptt.ACTION_SWITCHWIDGET_STATUSCHANGE");
                    intent.setClass(mContext,SwitchWidget.class);
                    mContext.sendBroadcast(intent);

                    break;
                case NOTIFY_NATIVE_DISPATCH_STATE:
                    //ignore
                    break;
                case AFFILIATION_CHANGED:
                    //ignore
                    break;
                case PRESENCE_CHANGED:
                    notifyPresenceChanged((PresenceInfo) ar.result);
                    break;
                // Acts only while a PTT heads-up notification is showing. The status list is
                // scanned in order; the last UFMI entry supplies the caller text and the last
                // remote-recording entry the flag, with "" and false when absent, and
                // RecordingInfo then decides what the notification shows.
                case RECORDING_INFO_CHANGED:

                    if (CallNotificationManager.INSTANCE.isPttHeadsUpNotificationActive()) {

                        String callIdentification = "";
                        boolean isRecordingEnabled = false;

                        ArrayList<CallStatusData> callStatusDataArrayList =
                                (ArrayList<CallStatusData>) ar.result;

                        for (int i = 0; i < callStatusDataArrayList.size(); i++) {
                            // calling party identification
                            if(callStatusDataArrayList.get(i).type == CallStatusData.STATUS_TYPE_UFMI) {
                                callIdentification =
                                        (String) callStatusDataArrayList.get(i).data;
                            }
                            // recording enabled flag
                            if (callStatusDataArrayList.get(i).type == CallStatusData.STATUS_TYPE_REMOTE_RECORDING) {
                                isRecordingEnabled =
                                        (Boolean) callStatusDataArrayList.get(i).data;
                            }
                        }
                        RecordingInfo recordingInfo =
                                new RecordingInfo(mContext, isRecordingEnabled);

                        boolean isReceivingRecording = recordingInfo.isRecording();
                        CallNotificationManager.INSTANCE.showIncomingPttNotification(
                                mContext, callIdentification, isReceivingRecording);
                    }
                    break;

            }
        }
    };

    // Create the binder between the UI and service (via pointer reference)
    private final MainServiceBinder mBinder = new MainServiceBinder();

    /**
     * True only while playBonk(true) has started the talk-prohibit tone, so playBonk(false) stops
     * the tone only when this class started it.
     */
    private boolean bonkPlaying = false;

    /**
     * Routes a new connection by its class to the matching call interface. The received tone plays
     * for group, crowd and half-duplex private calls; a full-duplex private call or a call alert
     * gets no tone here, and a null or unknown connection is ignored.
     */
    private void processIncomingCall(DispatchConnection pCnn) {
        if (pCnn == null) {
            return;
        }
        boolean isRingTonePlayed = false;
        if (pCnn instanceof PrivateCallConnection) {
            PrivateCallConnection cnn = (PrivateCallConnection) pCnn;
            mPcInterface.processIncomingCall(cnn);
            isRingTonePlayed = !cnn.isFullDuplex();
        } else if (pCnn instanceof GroupCallConnection) {
            mTgInterface.processIncomingCall((GroupCallConnection) pCnn);
            isRingTonePlayed = true;
        } else if (pCnn instanceof CrowdCallConnection) {
            mCcInterface.processIncomingCall((CrowdCallConnection) pCnn);
            isRingTonePlayed = true;
        } else if (pCnn instanceof CallAlertConnection) {
            mAlertInterface.processIncomingCall((CallAlertConnection) pCnn);
        }
        if (isRingTonePlayed) {
            mMDTAudioSystem.startTone(MDTAudioSystem.TONE_PC_RCVD);
        }
    }

    /**
     * Undoes onCreate: receivers, Bluetooth, notifications, tones, mask handler, phone listening
     * and dispatch registrations, then releases the call interfaces.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OLog.v(TAG, "onDestroy");
        unregisterReceiver(mDeviceInputBroadcastReceiver);
        unregisterReceiver(mHeadsetBroadcastReceiver);

        // The device-input receiver was also registered locally, so it must be removed from the
        // local manager as well.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeviceInputBroadcastReceiver);

        mBluetoothConnectionHandler.stop();

        if (mNotificationMgr != null) {
            mNotificationMgr.destroy();
        }

        PttTonePlayer.destroy();

        if (mMainServiceMaskHandler != null) {
            mMainServiceMaskHandler.destroy();
            mMainServiceMaskHandler = null;
        }

        registerPhoneListener(PhoneStateListener.LISTEN_NONE);

        ipDispatch.unregisterForDispatchDisconnect(mHandler);
        ipDispatch.unregisterForDispatchStateChanged(mHandler);
        ipDispatch.unregisterForDispatchServiceStateChanged(mHandler);
        ipDispatch.unregisterForIncomingDispatchConnection(mHandler);
        ipDispatch.unregisterForPresenceChanged(mHandler);
        ipDispatch.unregisterForUpdateCallNotification(mHandler);

        mTgInterface.onDestroy();
        mPcInterface.onDestroy();
        mCcInterface.onDestroy();
        mAlertInterface.onDestroy();
        mMissedCallInterface.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        OLog.d(TAG, "onCreate");

        mContext = this;

        // Hardware PTT down/up and SOS actions from several device families all reach the same
        // device-input receiver.
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.vsnmobil.ptt.KEY_DOWN");
        filter.addAction("com.vsnmobil.ptt.KEY_UP");
        filter.addAction("com.sonim.intent.action.PTT_KEY_DOWN");
        filter.addAction("com.sonim.intent.action.PTT_KEY_UP");
        filter.addAction("android.intent.action.PTT.down");
        filter.addAction("android.intent.action.PTT.up");
        filter.addAction("com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_DOWN");
        filter.addAction("com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_UP");
        filter.addAction("com.mototalk.intent.action.PTT_BUTTON");
        filter.addAction("com.cyrus.intent.action.PTT_BUTTON");
        filter.addAction("com.motorola.ptt.DEDICATED_PTT_DOWN");
        filter.addAction("com.motorola.ptt.DEDICATED_PTT_UP");
        filter.addAction("com.android.ptt.down");
        filter.addAction("com.android.ptt.up");
        filter.addAction("android.intent.action.SOS");
        registerReceiver(mDeviceInputBroadcastReceiver, filter);

        IntentFilter headsetFilter =
                new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        // Priority 100 places this receiver ahead of lower-priority receivers of the headset-plug
        // broadcast.
        headsetFilter.setPriority(100);

        registerReceiver(mHeadsetBroadcastReceiver, headsetFilter);

        // In-app key events sent through LocalBroadcastManager, covering PTT, a second PTT, alert
        // and headset keys.
        IntentFilter localBroadcastFilter = new IntentFilter();

        localBroadcastFilter.addAction("com.motorola.ptt.ACTION_PTT_DOWN");
        localBroadcastFilter.addAction("com.motorola.ptt.ACTION_PTT_UP");
        localBroadcastFilter.addAction("com.motorola.ptt.ACTION_PTT2_DOWN");
        localBroadcastFilter.addAction("com.motorola.ptt.ACTION_PTT2_UP");
        localBroadcastFilter.addAction("com.motorola.ptt.ACTION_ALERT_DOWN");
        localBroadcastFilter.addAction("com.motorola.ptt.ACTION_ALERT_UP");
        localBroadcastFilter.addAction("com.motorola.ptt.ACTION_HEADSET_KEY_DOWN");
        localBroadcastFilter.addAction("com.motorola.ptt.ACTION_HEADSET_KEY_UP");

        LocalBroadcastManager.getInstance(this).registerReceiver(mDeviceInputBroadcastReceiver,
                localBroadcastFilter);

        mBluetoothConnectionHandler = new BluetoothConnectionHandler(this);
        mBluetoothConnectionHandler.start();

        // The shared audio system is set up for dispatch over NDM before any call interface can
        // use it.
        mMDTAudioSystem = MDTAudioSystem.getInstance();
        mMDTAudioSystem.setup(MDTAudioSystem.DISPATCH_OVER_NDM, mContext);

        mInterface = new OmegaInterface();

        // Each registration delivers its event to mHandler with the given code, so these codes
        // must match the cases in handleMessage.
        ipDispatch = MainApp.getInstance().getIpDispatch();
        ipDispatch.registerForDispatchDisconnect(mHandler, DISPATCH_DISCONNECT, null);
        ipDispatch.registerForDispatchStateChanged(mHandler, DISPATCH_STATE_CHANGED, null);
        ipDispatch.registerForDispatchServiceStateChanged(mHandler, SERVICE_STATE_CHANGED, null);
        ipDispatch.registerForIncomingDispatchConnection(mHandler, DISPATCH_NEW_INCOMING, null);
        ipDispatch.registerForPresenceChanged(mHandler, PRESENCE_CHANGED, null);
        ipDispatch.registerForUpdateCallNotification(mHandler, RECORDING_INFO_CHANGED, null);

        mNotificationMgr = NotificationBoss.getInstance();
        PttTonePlayer.init();
        // maskServices takes a mask, an on/off flag and a source; passing false lifts, at start,
        // any mask held for the phone-app and queued call-alert sources.
        ipDispatch.maskServices(ServiceMask.ALL_SERVICES, false, ServiceMask.SOURCE_PHONE_APP);
        ipDispatch.maskServices(ServiceMask.ALL_SERVICES, false, ServiceMask.SOURCE_CALL_ALERT_QUEUED);

        // Make sure the content manager is initialized
        ContentManager.getInstance();

        // Must be built before initCallInterfaces, which hands it to each call interface.
        mMainServiceMaskHandler = new MainServiceMaskHandler(this);
        initCallInterfaces();

        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mPrimaryPhoneListener = new MainServicePhoneStateListener(ServiceMask.SOURCE_TELEPHONY_MANAGER);

        // The secondary telephony service is looked up by name and is absent on many devices; when
        // it is null, both secondary fields stay null and registerPhoneListener skips them.
        Object o = mContext.getSystemService("phone2");
        if (o != null) {
            mSecondaryTelephonyMgr = new SecondaryTelephonyManagerWrapper(o);
            mSecondaryPhoneListener =
                    new MainServicePhoneStateListener(ServiceMask.SOURCE_SECONDARY_TELEPHONY_MANAGER);
        }

        // Only on API levels below LOLLIPOP_MR1, and only when an account exists, is the
        // subscriber id validated.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (AccountHelper.getCurrentAccount(mContext) != null) {
                AccountHelper.validateSubscriberId(mContext);
            }
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("preference_debug_overlay_enabled", false)) {
            initDebugOverlay();
        }
        // The crowd preference masks or unmasks incoming crowd calls under its own source, so it
        // does not disturb masks held by other sources.
        boolean isCrowdSilent = preferences.getBoolean("preferences_crowd", false);

        OLog.d(TAG, "Preference isCrowdSilent = " + isCrowdSilent);

        if (isCrowdSilent) {
            ipDispatch.maskServices(ServiceMask.INCOMING_CROWD_CALL, true, ServiceMask.SOURCE_CROWD_CALL_FEATURE_ENABLE);
        } else {
            ipDispatch.maskServices(ServiceMask.INCOMING_CROWD_CALL, false, ServiceMask.SOURCE_CROWD_CALL_FEATURE_ENABLE);
        }
        // Starts live-location updates if their conditions already hold, then starts track
        // location.
        mBinder.registerLiveLocationUpdates();
        initializeFusedTrackLocationClient();
    }

    /**
     * Creates the track-location client only once and reuses it on later calls, then starts
     * TrackLocationManager with it; the binder's frequency and disable methods use the same
     * client.
     */
    private void initializeFusedTrackLocationClient () {
        if (mTrackLocationFusedLocationProviderClient == null) {
            OLog.v(TAG, "The FusedLocationProviderClient object is null and a new instance " +
                    "will be created");
            mTrackLocationFusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(mContext);

        } else {
            OLog.v(TAG, "The FusedLocationProviderClient object is not null");
        }

        TrackLocationManager.INSTANCE
                .startTrackLocationManager(getApplication(),
                        mTrackLocationFusedLocationProviderClient);
    }

    /**
     * Each call interface gets the service, the dispatch object, the binder and the mask handler,
     * so it can both place calls and mask services.
     */
    private void initCallInterfaces() {
        mTgInterface = new GroupCallInterface(this, ipDispatch, mBinder);
        mTgInterface.setServiceMaskHander(mMainServiceMaskHandler);

        mPcInterface = new PrivateCallInterface(this, ipDispatch, mBinder);
        mPcInterface.setServiceMaskHander(mMainServiceMaskHandler);

        mCcInterface = new CrowdCallInterface(this, ipDispatch, mBinder);
        mCcInterface.setServiceMaskHander(mMainServiceMaskHandler);

        mAlertInterface = new AlertCallInterface(this, ipDispatch, mBinder);
        mAlertInterface.setServiceMaskHander(mMainServiceMaskHandler);

        mMissedCallInterface = new MissedCallInterface(this, ipDispatch, mBinder);
        mMissedCallInterface.setServiceMaskHander(mMainServiceMaskHandler);
    }

    /**
     * Adds a non-touchable, non-focusable text view across the top of the screen, using
     * TYPE_APPLICATION_OVERLAY from API 26 and TYPE_TOAST before it. It then fills the fragments
     * from the current NDM and OMICRON service states, the foreground call type and the CBS
     * binding.
     */
    public void initDebugOverlay() {
        // Create and initialize TextView
        mDebugOverlayTextView = new TextView(this);
        mDebugOverlayTextView.setGravity(Gravity.END);
        mDebugOverlayTextView.setVisibility(TextView.VISIBLE);
        mDebugOverlayTextView.setBackgroundColor(Color.TRANSPARENT);
        mDebugOverlayTextView.setTextColor(Color.WHITE);
        mDebugOverlayTextView.setShadowLayer(4.0f, 0.0f, 0.0f, Color.BLACK);
        mDebugOverlayTextView.setPadding(4, 100, 4, 4);
        mDebugOverlayTextView.setTextSize(9);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP;
        params.setTitle(sDebugOverlayTitle);

        // Add the info box to the window manager
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // If the window manager is missing the view is never attached, though later updates still
        // post text to it.
        if (wm != null)
            wm.addView(mDebugOverlayTextView, params);

        if(ipDispatch != null) {
            int state = ipDispatch.getDispatchServiceState(
                    Dispatch.Technology.NDM).getState();
            String oServiceState = "OOS";
            if (state == 0)
                oServiceState = "IS";

            mDebugOverlayOmega = DispatchManager.dispatchTechnologyToString(
                    3) + ":" + oServiceState + "\n";
            state = ipDispatch.getDispatchServiceState(Dispatch.Technology.OMICRON)
                    .getState();
            String oPlusServiceState = "OOS";
            if (state == 0)
                oPlusServiceState = "IS";
            mDebugOverlayOmicron = DispatchManager.dispatchTechnologyToString(
                    5) + ":" + oPlusServiceState
                    + "\n";

            // A technology ordinal of 0 leaves the call-type line empty.
            int callType = ipDispatch.getForegroundDispatchCall().getTechnology().ordinal();
            mDebugOverlayCallType = callType == 0 ? "" :
                            "Call Type:" + DispatchManager.dispatchTechnologyToString(callType) + "\n";

            mDebugOverlayConnectedToCbs = CbsNetworkBinder.getInstance().shouldUseCbsApn()
                    ? "CBS Network: " + CbsNetworkBinder.getInstance().isBoundToCbsNetwork()
                    + "\n" : "";

            updateDebugOverlay();
        }
    }

     /**
      * Detaches the view and clears most fragments; the vocoder line is kept until the next
      * disconnect or vocoder check rewrites it. Nothing happens if the overlay was never shown.
      */
     public void resetDebugOverlay() {
        if(mDebugOverlayTextView != null) {
            WindowManager wm = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
            Objects.requireNonNull(wm).removeView(mDebugOverlayTextView);

            mDebugOverlayTextView = null;
            mDebugOverlayOmega = "";
            mDebugOverlayOmicron = "";
            mDebugOverlayCallType = "";
            mDebugOverlayConnectedToCbs = "";
            mDebugOverlayCallChannel = "";
            mDebugOverlayEncryption = "";
        }
    }

    /**
     * Joins the fragments at call time in the order title, Omega, Omicron, call type, vocoder,
     * channel, CBS and encryption, and posts setText to the view so it runs on the UI thread.
     */
    private void updateDebugOverlay() {
        if(mDebugOverlayTextView != null) {
            final String output = sDebugOverlayTitle + mDebugOverlayOmega + mDebugOverlayOmicron +
                    mDebugOverlayCallType + mDebugOverlayVocoderType + mDebugOverlayCallChannel +
                    mDebugOverlayConnectedToCbs + mDebugOverlayEncryption;
            mDebugOverlayTextView.post(new Runnable() {
                @Override
                public void run() {
                    mDebugOverlayTextView.setText(output);
                }
            });
        }
    }

    /**
     * An action equal to the IOmegaInterface class name gets the remote interface object; any
     * other action, including a null one, gets the local MainServiceBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        OLog.d(TAG, "onBind, intent = " +  intent.getAction());
        if (IOmegaInterface.class.getName().equals(intent.getAction())) {
            return mInterface;
        } else {
            return mBinder;
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, possibly with a
     * null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OLog.v(TAG, "onStartCommand");
        return START_STICKY;
    }

    /**
     * Acts on the state reported for the foreground call, then stores it as mDispatchDetailState
     * and notifies listeners. A DispatchCallStateException raised by a floor request, release or
     * hangup is logged, and the state is still stored and sent.
     */
    private void onDispatchStateChanged(AsyncResult ar) {
        DispatchCall.State state = (DispatchCall.State) ar.result;

        OLog.v(TAG, "onDispatchStateChanged, state = " + state);

        DispatchCall call = ipDispatch.getForegroundDispatchCall();
        Dispatch.Technology technology = call.getTechnology();
        DispatchConnection conn = call.getConnection();
        // Only private calls can be full duplex; every other connection is treated as half duplex.
        boolean isFullDuplex = false;
        try {
            if (conn instanceof  PrivateCallConnection) {
                isFullDuplex = ((PrivateCallConnection) conn).isFullDuplex();
            }
            switch (state) {
                case LISTENING:
                    OLog.v("OMICRON_INT_KPI","MAIN_SERVICE_LISTEN_PERMIT");
                    OLog.customerKpi("LISTEN_PERMIT", technology);
                    StatisticsLogger.getInstance().update(
                            StatisticsLogger.OP_LISTEN_PERMIT, null, mTrackId,
                            technology);

                    updateDebugOverlay();

                    // In listen mode the LED blinks fast; the in-call notification is added once
                    // per call, for half-duplex calls only, and only if no PTT heads-up
                    // notification is showing.
                    mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_LISTEN);
                    mBinder.updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_FAST_BLINK);

                    if (!mIsServiceIconForVocoderUpdated) {
                        if (!isFullDuplex) {
                            if (!CallNotificationManager.INSTANCE.isPttHeadsUpNotificationActive()) {
                                addIncallNotification();
                            }
                        }

                        mIsServiceIconForVocoderUpdated = true;
                    }

                    // If the user holds PTT while the floor is granted to someone else, the busy
                    // tone plays.
                    if(mIsPttPressed) {
                        playBonk(true);
                    }
                    PttHeadphoneStateManager.INSTANCE.updateFloorState(
                            PttHeadphoneStateManager.FloorState.LISTENING);

                    break;
                case TALKING:
                    OLog.v("OMICRON_INT_KPI","MAIN_SERVICE_TALK_PERMIT");
                    OLog.customerKpi("TALK_PERMIT", technology);

                    StatisticsLogger.getInstance().update(
                            StatisticsLogger.OP_TALK_PERMIT, null, mTrackId,
                            technology);
                    updateDebugOverlay();

                    // On the first talk grant of a call, the notification is added only if the
                    // active vocoder is Opus; the flag is set either way.
                    if (!mIsServiceIconForVocoderUpdated) {
                        if (isOpusVocoderInUse()) {
                            addIncallNotification();
                        }
                        mIsServiceIconForVocoderUpdated = true;
                    }
                    mMDTAudioSystem.startTone(MDTAudioSystem.TONE_TALK_PERMIT);
                    mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_TALK);

                    // If PTT was released before the floor was granted, the floor is given back at
                    // once; for example a quick tap ends in TALKING, then releaseFloor.
                    if(!mIsPttPressed) {
                        call.releaseFloor();
                    }
                    mBinder.updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
                    PttHeadphoneStateManager.INSTANCE.updateFloorState(
                            PttHeadphoneStateManager.FloorState.TALKING);

                    break;
                case IDLE_OR_DISCONNECTED:

                    mBinder.updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
                    // mDispatchDetailState still holds the previous state here, which tells
                    // stopRinging whether the ringer or the ringback tone is playing.
                    stopRinging(mDispatchDetailState);
                    PttHeadphoneStateManager.INSTANCE.updateFloorState(
                            PttHeadphoneStateManager.FloorState.STANDARD);
                    break;
                case REMOTE_RINGING:
                    // Any busy tone is cut before the ringback tone and ringback audio mode start.
                    playBonk(false);
                    mMDTAudioSystem.startRingbackTone();
                    mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_FD_RINGBACK);
                    addIncallNotification();
                    break;
                case RINGING:
                    // ring only for a private call that is not waiting
                    if (conn instanceof PrivateCallConnection
                            && !((PrivateCallConnection) conn).isWaiting()) {
                        playBonk(false);
                        mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_FD_RINGING);
                        mMDTAudioSystem.startTone(MDTAudioSystem.TONE_FD_RINGER);
                    }
                    break;
                case CONNECTING:
                    // The overlay shows the call technology as soon as setup starts.
                    mDebugOverlayCallType = "Call Type:" +
                            DispatchManager.dispatchTechnologyToString(
                                    call.getTechnology().ordinal()) + "\n";
                    updateDebugOverlay();

                    if (!isFullDuplex) {
                        if (!CallNotificationManager.INSTANCE.isPttHeadsUpNotificationActive()) {
                            addIncallNotification();
                        }
                    }
                    // Hangtime audio mode is set for half-duplex calls only; alert calls,
                    // full-duplex private calls and a null connection keep the current mode.
                    if (conn != null && !(conn instanceof CallAlertConnection) &&
                            !(conn instanceof PrivateCallConnection &&
                                    ((PrivateCallConnection) conn).isFullDuplex())) {
                        mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);
                    }
                    PttHeadphoneStateManager.INSTANCE.updateFloorState(
                            PttHeadphoneStateManager.FloorState.CONNECTING);

                    break;
                case FULL_DUPLEX:
                    OLog.customerKpi("FULL_DUPLEX", technology);
                    // Stops whichever ring tone the previous state started before switching to
                    // full-duplex audio and asking for a partial wake state.
                    stopRinging(mDispatchDetailState);
                    mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_FULL_DUPLEX);
                    addIncallNotification();
                    MainApp.requestWakeState(MainApp.WAKE_STATE_PARTIAL);
                    PttHeadphoneStateManager.INSTANCE.updateFloorState(
                            PttHeadphoneStateManager.FloorState.FULL_DUPLEX);
                    break;
                case LISTEN_INHIBIT:
                    OLog.customerKpi("LISTEN_INHIBIT", technology);

                    StatisticsLogger.getInstance().update(
                            StatisticsLogger.OP_LISTEN_INHIBIT, null,
                            mTrackId, technology);

                    // Clear-to-send means the floor is free; if PTT is still held, the floor is
                    // requested again, unless the microphone is in use, in which case an error is
                    // shown and the call is hung up.
                    mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);

                    mMDTAudioSystem.startTone(MDTAudioSystem.TONE_CLEAR_TO_SEND);
                    playBonk(false);

                    if(mIsPttPressed) {
                        if (!MDTAudioSystem.getInstance().isMicAvailable()) {
                            PttErrorMessage.showErrorMessageFromApp(
                                    mContext,
                                    PttErrorType.MESSAGE_MICROPHONE_IS_BEING_USED);
                            call.hangup();
                        } else {
                            call.requestFloor();
                            StatisticsLogger.getInstance().update(
                                    StatisticsLogger.OP_REKEY,
                                    null, mTrackId, technology);
                        }
                    }
                    PttHeadphoneStateManager.INSTANCE.updateFloorState(
                            PttHeadphoneStateManager.FloorState.INHIBIT);
                    break;
                case TALK_INHIBIT:
                    OLog.customerKpi("TALK_INHIBIT", technology);

                    StatisticsLogger.getInstance()
                            .update(StatisticsLogger.OP_TALK_INHIBIT,
                                    null, mTrackId,
                                    technology);
                    // In talk-inhibit, a held PTT key automatically requests the floor again and
                    // logs a rekey.
                    mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);
                    if(mIsPttPressed) {
                        call.requestFloor();

                        StatisticsLogger.getInstance().update(
                                StatisticsLogger.OP_REKEY,
                                null, mTrackId, technology);
                    }
                    PttHeadphoneStateManager.INSTANCE.updateFloorState(
                            PttHeadphoneStateManager.FloorState.INHIBIT);

                    break;
                default:
                    OLog.e(TAG, "onDispatchStateChanged, foreground CallState = UNKNOWN");
            }
        } catch (DispatchCallStateException e) {
            OLog.e(TAG, e.getMessage(), e);
        }
        // The state is stored before listeners are notified, so they can read it through
        // getDispatchDetailState; a null connection skips only the per-address listeners.
        mDispatchDetailState = state;
        if(conn != null) {
            notifyDispatchConnectionListeners(conn, state);
        }
        notifyCallStateChanged(mDispatchDetailState);
    }

    /**
     * Checks the current vocoder type being used and returns a boolean value indicating
     * whether the current vocoder type is Opus.
     * @return boolean value indicating whether the current vocoder type is Opus.
     */
    private boolean isOpusVocoderInUse() {
        // As a side effect the overlay's vocoder line is rewritten on every check, whatever the
        // result.
        int vocoderType = mMDTAudioSystem.getActiveVocoder();
        mDebugOverlayVocoderType = "Vocoder Type: " + vocoderType + "\n";
        updateDebugOverlay();
        return vocoderType == 2;
    }

    /**
     * Runs before the handler marks the state idle: stops tones, clears call lines in the overlay,
     * logs the end cause, records a successful call time, handles outgoing alert results,
     * refreshes notifications, settles audio mode, and passes the connection to its call interface
     * and address listeners.
     */
    private void onDispatchDisconnect(DispatchConnection conn) {

        stopRinging(mDispatchDetailState);

        mDebugOverlayCallType = "";
        mDebugOverlayVocoderType = "";
        mDebugOverlayCallChannel = "";
        mDebugOverlayEncryption = "";

        updateDebugOverlay();

        OLog.customerKpi("PTT_CALL_ENDED",
                conn.getTechnology());

        DispatchConnection.DisconnectCause cause = conn.getDisconnectCause();
        int reason = conn.getDetailedDisconnectCause();
        // The detail is written as "CAUSE:reason", for example "LOCAL:" followed by the detailed
        // cause number; the track id is then cleared.
        StatisticsLogger.getInstance().update(
                StatisticsLogger.OP_CALL_END,
                cause.name() + ":" + reason, mTrackId,
                conn.getTechnology());
        mTrackId = null;

        // Only normal completion or a local hangup counts as a successful call for the saved
        // timestamp.
        if (cause == DispatchConnection.DisconnectCause.NORMAL_COMPLETE ||
                cause == DispatchConnection.DisconnectCause.LOCAL) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().
                    putLong("preference_last_success_call_timestamp", System.currentTimeMillis()).apply();
        }

        boolean isAlertConnection = (conn instanceof CallAlertConnection);
        // Only outgoing alerts lift the voice mask under the phone-app source, and only they get
        // the acknowledgement tone, a toast and the alert error check.
        if (isAlertConnection && !conn.isIncoming()) {
            ipDispatch.maskServices(ServiceMask.ALL_VOICE_SERVICES, false, ServiceMask.SOURCE_PHONE_APP);
            if (conn.getDisconnectCause() == DispatchConnection.DisconnectCause.NORMAL_COMPLETE) {
                mMDTAudioSystem.startTone(MDTAudioSystem.TONE_CA_ACK_RCVD);

                final String address = conn.getAddress();

                // The contact is looked up by ContactLoadTask; onPostExecute builds the toast from
                // the display name, or from the raw address when no contact is found.
                ContactLoadTask task = new ContactLoadTask(mContext, PermissionManager.hasContactsPermissions(mContext)) {
                    @Override
                    protected void onPostExecute(Contact contact) {
                        Toast toast;
                        if (contact != null) {
                            String message = getString(R.string.alert_successful_toast) + contact.getDisplayName();
                            toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
                        } else {
                            String message = getString(R.string.alert_successful_toast) + address;
                            toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
                        }
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                };

                task.execute(address);
            }
            // Called on every outgoing alert end, so the message helper decides from the cause and
            // reason whether anything is shown.
            PttErrorMessage.showErrorMessageForCallAlert(this, cause, reason,
                    conn.isIncoming());
        }

        // Refreshes the call notification and rebuilds the service notification from the current
        // overall service state.
        removeNotifications();
        // Alert calls leave the audio mode alone. Other calls pass through hangtime when the
        // previous state was not idle, then go to idle mode, in that order.
        if(!isAlertConnection) {
            mBinder.updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
            if (mDispatchDetailState != DispatchCall.State.IDLE_OR_DISCONNECTED) {
                mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);
            }
            mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_IDLE);
        }
        // Reset so the next call can add its in-call notification again.
        mIsServiceIconForVocoderUpdated = false;
        if (conn instanceof PrivateCallConnection) {
            mPcInterface.processCallDisconnect((PrivateCallConnection) conn);
        } else if (conn instanceof GroupCallConnection) {
            mTgInterface.processCallDisconnect((GroupCallConnection) conn);
        } else if (conn instanceof CrowdCallConnection) {
            mCcInterface.processCallDisconnect((CrowdCallConnection) conn);
        } else if (isAlertConnection) {
            mAlertInterface.processCallDisconnect((CallAlertConnection) conn);
        }
        notifyDispatchConnectionListeners(conn);
    }

    /**
     * Sends the disconnect to every listener for the connection's address by posting to the main
     * looper; null entries are removed while iterating, and an unknown address does nothing.
     */
    private void notifyDispatchConnectionListeners(final DispatchConnection conn) {
        final String address = conn.getAddress();
        final Set<IDispatchConnectionListener> listeners = mDispatchConnectionListeners.get(address);

        if(listeners != null) {
            final Iterator<IDispatchConnectionListener> iterator = listeners.iterator();
            Handler uiHandler = new Handler(this.getMainLooper());

            while(iterator.hasNext()) {
                final IDispatchConnectionListener listener = iterator.next();
                if (listener == null) {
                    iterator.remove();
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDispatchDisconnect(conn);
                        }
                    });
                }
            }
        }
    }

    /**
     * Same walk as the disconnect version, but canHandleConnection is checked on the handler
     * thread and only listeners that accept the connection get the posted state callback.
     */
    private void notifyDispatchConnectionListeners(final DispatchConnection conn, final DispatchCall.State state) {
        final String address = conn.getAddress();
        final Set<IDispatchConnectionListener> listeners = mDispatchConnectionListeners.get(address);

        if(listeners != null) {
            final Iterator<IDispatchConnectionListener> iterator = listeners.iterator();
            Handler uiHandler = new Handler(this.getMainLooper());

            while(iterator.hasNext()) {
                final IDispatchConnectionListener listener = iterator.next();
                if (listener == null) {
                    iterator.remove();
                } else if (listener.canHandleConnection(conn)){
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDispatchStateChanged(state);
                        }
                    });
                }
            }
        }
    }

    /**
     * Presence callbacks run directly on the handler thread, not posted, in the weak set's
     * iteration order.
     */
    private void notifyPresenceChanged(final PresenceInfo presenceInfo) {
        for(PresenceListener presenceListener : mPresenceListeners) {
            presenceListener.onPresenceChanged(presenceInfo);
        }
    }

    /**
     * Chooses from the previous state: RINGING stops the ringer tone, REMOTE_RINGING stops the
     * ringback tone, and any other state stops nothing.
     */
    private void stopRinging(DispatchCall.State prevState) {

        if (prevState == DispatchCall.State.RINGING)
            mMDTAudioSystem.stopTone();
        else if(prevState == DispatchCall.State.REMOTE_RINGING)
            mMDTAudioSystem.stopRingbackTone();
    }

    /**
     * True starts the talk-prohibit tone and marks it playing; false stops a tone only when this
     * method started one, so it leaves unrelated tones playing.
     */
    public void playBonk(boolean needToPlay) {
        OLog.v(TAG, "playBonk, needToPlay = " + needToPlay);
        if (needToPlay) {
            bonkPlaying = true;
            mMDTAudioSystem.startTone(MDTAudioSystem.TONE_TALK_PROHIBIT);
        } else if(bonkPlaying) {
            mMDTAudioSystem.stopTone();
            bonkPlaying = false;
        }
    }

    /** Update the in-call notification in the status bar. */
    public void addIncallNotification() {

        // Asks for a full wake state and refreshes the vocoder overlay line before the call
        // notification is updated.
        MainApp.requestWakeState(MainApp.WAKE_STATE_FULL);
        isOpusVocoderInUse();
        CallNotificationManager.INSTANCE.updateNotification();
    }

    /**
     * States 0, 2 and 3 count as available: the notification is refreshed and live and track
     * location are enabled. State 1 acts only when NDM and OMICRON are both out; any other state
     * does nothing.
     */
    private void addServiceStateNotification(DispatchServiceState ds) {
        int outofServiceReason = ds.getOutOfServiceReason();
        OLog.v(TAG, "addServiceStateNotification state = " + ds.getState() +
                                " reason = " + outofServiceReason);
        switch (ds.getState()) {
            case 0:
            case 2:
            case 3:
                ServiceNotificationManager.INSTANCE.updateNotification();
                mBinder.registerLiveLocationUpdates();
                TrackLocationManager.INSTANCE.setServiceStatusEnabled(mContext, true);
                break;
            case 1:
                // out of service on both technologies
                if (!mBinder.isInService(Dispatch.Technology.NDM)
                        && !mBinder.isInService(Dispatch.Technology.OMICRON)) {
                    // Reason 2 means a logout: dialog, NDM disabled, and a local broadcast. Reason
                    // 5 refreshes the notification but then falls through to the account check, so
                    // with no NDM account, for example, the notification is updated and then
                    // cleared.
                    if(outofServiceReason == 2) {
                        MainApp.showLoggedOutDialog(mContext);
                        NdmAccount.setNdmEnabled(false);
                        Intent intent = new Intent("com.motorola.ptt.user_logged_out");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                    if (outofServiceReason == 5) {
                        ServiceNotificationManager.INSTANCE.updateNotification();
                    }
                    if (outofServiceReason == 2 ||
                            outofServiceReason == 1 ||
                            outofServiceReason == 4) {
                        ServiceNotificationManager.INSTANCE.clearNotification();
                        // Reason 1 shows a not-authorized dialog while the app is in front;
                        // otherwise it saves a wrong-credential login state for the login screen.
                        if(outofServiceReason == 1) {
                            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                            if(MainApp.getInstance().isAppInForeground()){
                                MainApp.showNotAuthorizedDialog(mContext);
                            }else{
                                MainApp.getInstance().saveLoginAttemptState(LoginFragment.LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL);
                            }
                        }
                    }
                    else if (NdmAccount.getCurrentNdmAccount() == null
                            || !NdmAccount.getNdmEnabled()) {
                        ServiceNotificationManager.INSTANCE.clearNotification();
                        WorkdayNotificationManager.INSTANCE.clearNotification();
                    } else {
                        ServiceNotificationManager.INSTANCE.updateNotification();
                    }
                    // Passing true forces live-location updates off even if sessions are still
                    // active, and track location is disabled.
                    mBinder.unregisterLiveLocationUpdates(true);
                    TrackLocationManager.INSTANCE.setServiceStatusEnabled(mContext, false);
                }
                break;
        }
    }

    private void removeNotifications() {
        CallNotificationManager.INSTANCE.updateNotification();
        DispatchServiceState ds = ipDispatch.getDispatchServiceState();
        addServiceStateNotification(ds);
    }

    @Deprecated
    public static MainService getInstance(){
        return mInstance;
    }

    /**
     * Posts the state as arg1 under a code that handleMessage takes no action on.
     */
    public void notifyNativePttCallState(int state) {
        Message msg = Message.obtain(mHandler, NOTIFY_NATIVE_DISPATCH_STATE, state, 0, null);
        msg.sendToTarget();
    }

    /**
     * Remote clients see 1 for every non-idle state and 0 for idle.
     */
    public int getOmegaPttCallState() {
        return (mDispatchDetailState != DispatchCall.State.IDLE_OR_DISCONNECTED)
                ? 1 : 0;
    }

    /**
     * Non-zero events add or update the record whose binder is identical to the callback's,
     * replacing its mask; with notifyNow and bit 2 set the current state is sent at once, and a
     * RemoteException drops the record. Zero events unregisters. For example listen(cb, 2, true)
     * during a call sends 1.
     */
    public void listen(IOmegaListener callback, int events, boolean notifyNow) {
        OLog.v(TAG, "listen, pkg =  events = 0x" + Integer.toHexString(events));
        if (events != 0) {
            // register has an event included
            synchronized (mRecords) {
                Record r = null;
                IBinder binder = callback.asBinder();
                // look for existing record for this application
                for (int i = 0, count = mRecords.size(); i < count; i++) {
                    Record tmp = mRecords.get(i);
                    if (binder == tmp.binder) {
                        r = tmp;
                        break;
                    }
                }
                if (r == null) {
                    r = new Record();
                    r.binder = binder;
                    r.callback = callback;
                    mRecords.add(r);
                }
                r.events = events;
                if (notifyNow) {
                    // notify immediately of the call state
                    if ((events & 2) != 0) {
                        try {
                            r.callback.onOmegaCallStateChanged(getOmegaPttCallState());
                        } catch (RemoteException e) {
                            remove(r.binder);
                        }
                    }
                }
            }
        } else {
            // unregister
            remove(callback.asBinder());
        }
    }

    /**
     * Removes only the first record with an identical binder; listen keeps binders unique, so
     * there is at most one.
     */
    private void remove(IBinder binder) {
        synchronized (mRecords) {
            for (int count = mRecords.size(), i = 0; i < count; i++) {
                if (mRecords.get(i).binder == binder) {
                    mRecords.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Collapses the state to 0 (idle) or 1 (busy) and calls back records with bit 2 only when the
     * code differs from the last one sent. For example LISTENING to TALKING stays 1 and sends
     * nothing. The loop runs backwards so remove() during the loop cannot skip a record not yet
     * visited.
     */
    private void notifyCallStateChanged(DispatchCall.State state) {
        int code = (state == DispatchCall.State.IDLE_OR_DISCONNECTED) ? 0 : 1;

        synchronized (mRecords) {
            for (int i = mRecords.size() - 1; i >= 0; i--) {
                Record r = mRecords.get(i);
                if ((2 & r.events) == 0) {
                    continue;
                }
                if (code != mLastState) {
                    try {
                        r.callback.onOmegaCallStateChanged(code);
                    } catch (RemoteException e) {
                        remove(r.binder);
                    }
                }
            }
        }
        mLastState = code;
    }

    /**
     * Applies the same event mask to the primary and, when present, secondary telephony manager.
     */
    private void registerPhoneListener(final int events) {
        if (mTelephonyMgr != null) {
            mTelephonyMgr.listen(mPrimaryPhoneListener, events);
        }
        if (mSecondaryTelephonyMgr != null) {
            mSecondaryTelephonyMgr.listen(mSecondaryPhoneListener, events);
        }
    }

    /**
     * Action 0 is key down and 1 is key up, handled under a lock so concurrent key events are
     * serialized. Down checks for other calls, opens the conversation, marks PTT pressed, then
     * either dials or requests the floor. Up releases the floor if dispatch is not idle. A
     * successful down returns the dial result or true.
     */
    private boolean processPttKeyEvent(int action, boolean isExternalKey, String number,
            boolean isRequestInCrowdCall) {

        synchronized (mSyncPttKeyPress) {
            if ((ipDispatch == null) || (mBinder == null)) {
                return false;
            }

            switch (action) {
                case 0:
                    OLog.v(TAG, "processPttKeyEvent, action down");
                    // A call active for another address blocks the press with the busy tone and an
                    // error; a ringing call for this address is rejected without a tone.
                    if (!PttUtils.isDispatchCallActive(number)) {
                        // Check if a dispatch call is already setup for another address
                        if (PttUtils.isDispatchCallActive()) {
                            playBonk(true);
                            PttErrorMessage.showErrorMessageFromApp(mContext,
                                    PttErrorType.MESSAGE_ALREADY_IN_PTT_CALL);
                            return false;
                        }
                        // No call setup. Open the call UI for this number and let it auto
                        // call continue
                        if (!ConversationControllerFactory.getInstance().isConversationVisible(number)) {
                            // If the conversation cannot be opened, the press ends before PTT is
                            // marked pressed.
                            if(!PttUtils.openConversation(mContext, number)) {
                                // When we cant launch activity, simply return
                                return false;
                            }
                        }
                    } else if (mDispatchDetailState ==
                            DispatchCall.State.RINGING) {
                        PttErrorMessage.showErrorMessageFromApp(
                                mContext, PttErrorType.MESSAGE_ALREADY_IN_PTT_CALL);
                        return false;
                    }
                    // Proceed with PTT request
                    setIsPttPressed(true);
                    mExternalPttKeyPressed = isExternalKey;

                    Vibrator vibe = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibe != null) {
                        vibe.vibrate(10);
                    }
                    if (mDispatchDetailState == DispatchCall.State.IDLE_OR_DISCONNECTED) {
                        // Start group call
                        if (TextUtils.isEmpty(number)) {
                            OLog.w(TAG, "processPttKeyEvent, ignoring because no number provided");
                            return false;
                        }
                        try {
                            // A "#" prefix selects a group call, for example "#12"; otherwise a
                            // crowd request dials a crowd call and anything else a private call.
                            if (number.startsWith("#")) {
                                OLog.customerKpi(
                                        "PTT_PRESS_INITIAL_GROUP," +
                                                number + "," +
                                                ipDispatch.getIpDispatchNetworkDescription(),
                                        Dispatch.Technology.NDM);
                                StatisticsLogger.getInstance().update(
                                        StatisticsLogger.OP_GC_PTT,
                                        number, mTrackId, Dispatch.Technology.NDM);
                                return mBinder.dialGroup(number);
                            } else if(!isRequestInCrowdCall) {
                                /* Start private call or crowd call */
                                // Try to amend the number before we send it
                                String userNumber =
                                        DispatchNumberUtils.amendNumberToDispatchNumber(number);
                                // The number is first converted to dispatch form, and only a valid
                                // UFMI is dialed; anything else shows a toast and returns false.
                                if (DispatchNumberUtils.isValidUfmi(userNumber)) {
                                    return mBinder.dialPrivate(userNumber, false);
                                } else {
                                    OLog.e(TAG, "processPttKeyEvent, cannot start call. " +
                                            "Invalid target");
                                    // Warn the user that target needs to be s-ufmi / d-ufmi
                                    // for that domain
                                    Toast.makeText(this, R.string.ptt_validation_failed,
                                            Toast.LENGTH_SHORT).show();
                                    return false;
                                }
                            } else {
                                return mBinder.dialCrowd(number);
                            }
                        } catch (DispatchCallStateException e) {
                            OLog.e(TAG, "processPttKeyEvent, could not get the dispatch call state", e);
                            return false;
                        }
                    } else {
                        // Request floor
                        Dispatch.Technology technology =
                                ipDispatch.getForegroundDispatchCall().getTechnology();
                        OLog.customerKpi("PTT_PRESS_REKEY", technology);

                        StatisticsLogger.getInstance().update(
                                StatisticsLogger.OP_REKEY,
                                null, mTrackId, technology);
                        // With a call already up, a key press becomes a floor request and is
                        // logged as a rekey.
                        requestFloor(true);
                    }
                    break;
                case 1:
                    OLog.v(TAG, "processPttKeyEvent, action up");

                    if (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
                        requestFloor(false);
                    }
                    setIsPttPressed(false);
                    break;
                default:
                    OLog.w(TAG, "processPttKeyEvent, ignoring unexpected ptt key action");
                    return false;
            }
        }
        return true;
    }

    /**
     * True requests the floor, but in LISTENING only plays the busy tone; false releases the floor
     * only in TALKING and is logged in any other state. A null argument fails when it is unboxed.
     */
    public void requestFloor(Boolean isTalking) {
        OLog.v(TAG, "requestFloor, state = " + isTalking);
        DispatchCall call = ipDispatch.getForegroundDispatchCall();
        DispatchCall.State state = call.getState();
        try {
            if (isTalking) {
                if (state == DispatchCall.State.LISTENING) {
                    playBonk(true);
                } else {
                    call.requestFloor();
                }
            } else {
                if (state == DispatchCall.State.TALKING) {
                    call.releaseFloor();
                } else {
                    OLog.i(TAG, "requestFloor, release requested in " + state +
                            " so ignoring since this is not TALKING");
                }
            }
        } catch (DispatchCallStateException e) {
            OLog.e(TAG, "requestFloor, could not get the call state", e);
        }
    }

    /**
     * Releasing the key also stops any busy tone and clears the external-key flag.
     */
    private void setIsPttPressed(boolean isPttPressed) {
        OLog.v(TAG, "isPttPressed, pressed = " + isPttPressed);
        mIsPttPressed = isPttPressed;

        if(!mIsPttPressed) {
            playBonk(false);
            mExternalPttKeyPressed = false;
        }
    }

    public static boolean hasConnection(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        OLog.i(TAG, "MainService - onTaskRemoved");
        // When the task is swiped away, the in-call notification is cancelled and a local
        // broadcast asks any in-call alert to close.
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NotificationBoss.PTT_INCALL_NOTIFICATION);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                new Intent("com.motorola.ptt.DISMISS_INCALL_ALERT"));
    }

    /**
     * Local binder returned by onBind for every action other than the remote interface's; its
     * methods run on the caller's thread and act directly on the service's state.
     */
    public class MainServiceBinder extends Binder {

        /**
         * True if either SIM reports any cellular call state other than idle; a missing manager
         * counts as idle.
         */
        public boolean isTelephonyCallActive() {
            //check the phone state of primary sim and return true if call state is not idle
            if (mTelephonyMgr != null &&mTelephonyMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                return true;
            }
            //check the phone state of secondary sim and return true if call state is not idle
            else if (mSecondaryTelephonyMgr != null&&mSecondaryTelephonyMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {

                return true;
            }

            return false;
        }
        /** Is the callee Omicron capable, or should the call be placed as an Omega call? **/
        public boolean isOmicronCall(Context context, String target) {
            boolean isOmicron = false;

            // When Omicron is allowed, forcing makes every call Omicron; otherwise the target must
            // be Omicron capable and OMICRON must be in service.
            if(MainApp.getInstance().isOmicronAllowed()) {
                boolean forceOmicron = MainApp.getInstance().shouldForceOutgoingOmicronCalls();

                if (forceOmicron) {
                    isOmicron = true;
                } else {
                    boolean targetOmicronCapable = CapabilityManager.getInstance(context).isTargetOmicronCapable(target);
                    isOmicron = targetOmicronCapable && isInService(Dispatch.Technology.OMICRON);
                    OLog.d(TAG, "Client is Omicron-allowed, targetOmicronCapable=" + isOmicron);
                }
            } else {
                OLog.d(TAG, "Omicron is not allowed from this client");
            }

            return isOmicron;
        }

        /**
         * Refuses when data roaming stops calls. OMICRON is chosen when the callee qualifies,
         * Omega is not allowed, or the call is full duplex; debug alternation may override this.
         * The chosen technology must be in service, and dial errors show a restricted-service
         * message and return false.
         */
        public boolean dialPrivate(String number, boolean fullDuplex) {

            if (PttUtils.stopDueToDataRoaming(mContext)) {
                return false;
            }

            boolean omicronCall = isOmicronCall(mContext, number)
                    || !MainApp.isOmegaAllowed() || fullDuplex;
            Dispatch.Technology technology =
                    (omicronCall) ? Dispatch.Technology.OMICRON : Dispatch.Technology.NDM;

            if (MainApp.getAlternateOmegaOmicronPcDebug()) {
                OLog.i(TAG, "Alternating between omega/omicron calls for debug");
                // In alternate debug mode the choice ignores the callee and flips on every call,
                // starting with OMICRON.
                if ((nextTechForAlternateDebug) == Dispatch.Technology.OMICRON) {
                    omicronCall = true;
                    technology = Dispatch.Technology.OMICRON;
                    nextTechForAlternateDebug = Dispatch.Technology.NDM;
                } else {
                    omicronCall = false;
                    technology = Dispatch.Technology.NDM;
                    nextTechForAlternateDebug = Dispatch.Technology.OMICRON;
                }
            }
            if (!isInService(technology)) {
                PttErrorMessage.showErrorMessageFromApp(mContext,
                        PttErrorType.MESSAGE_SERVICE_RESTRICTED);
                return false;
            }

            // Half-duplex calls are logged as PTT presses with statistics; full-duplex calls get
            // only a KPI line.
            if (!fullDuplex) {
                OLog.customerKpi("PTT_PRESS_INITIAL_PRIVATE, " +
                        ipDispatch.getIpDispatchNetworkDescription(), technology);
                StatisticsLogger.getInstance().update(
                        StatisticsLogger.OP_PC_PTT,
                        number, mTrackId, technology);
            } else {
                OLog.customerKpi("INITIAL_FULL_DUPLEX, " +
                        ipDispatch.getIpDispatchNetworkDescription(), technology);
            }
            boolean result = false;
            try {
                result = mPcInterface.dialCall(number, omicronCall, fullDuplex);
            } catch (DispatchCallStateException e) {
                OLog.e(TAG, "Unable to dial call to address, omicronCall [" +
                        omicronCall + "], fullduplex [" + fullDuplex + "] ", e);
                PttErrorMessage.showErrorMessageFromApp(mContext, PttErrorType.MESSAGE_SERVICE_RESTRICTED);
            }
            return result;
        }

        /**
         * Crowd calls need OMICRON in service; dial exceptions go to the caller, whom
         * processPttKeyEvent catches.
         */
        public boolean dialCrowd(String number) throws DispatchCallStateException {
            if(!isInService(Dispatch.Technology.OMICRON)) {
                PttErrorMessage.showErrorMessageFromApp(mContext,
                        PttErrorType.MESSAGE_SERVICE_RESTRICTED);
                return false;
            }
            OLog.customerKpi("PTT_PRESS_INITIAL_CROWD," + number + "," +
                    ipDispatch.getIpDispatchNetworkDescription(), Dispatch.Technology.OMICRON);
            return mCcInterface.dialCall(number);
        }

        /**
         * Group calls need NDM in service; dial exceptions also go to the caller.
         */
        public boolean dialGroup(String number) throws DispatchCallStateException {
            //Check if call type is NDM
            if (!isInService(Dispatch.Technology.NDM)) {
                PttErrorMessage.showErrorMessageFromApp(mContext,
                        PttErrorType.MESSAGE_SERVICE_RESTRICTED);
                return false;
            }
            return mTgInterface.dialCall(number);
        }

        /**
         * Picks the technology like a half-duplex private call and refuses when that technology is
         * out or any dispatch call is active; any voice note playing is stopped before dialing.
         */
        public boolean dialCallAlert(String address) {
            boolean isOmicron = isOmicronCall(mContext, address) || !MainApp.isOmegaAllowed();
            Dispatch.Technology technology = (isOmicron)
                    ? Dispatch.Technology.OMICRON : Dispatch.Technology.NDM;
            if(!isInService(technology)) {
                PttErrorMessage.showErrorMessageFromApp(mContext,
                        PttErrorType.MESSAGE_SERVICE_RESTRICTED);
                return false;
            }
            if (PttUtils.isDispatchCallActive()) {
                OLog.w(TAG, "dialCallAlert, ignoring call alert request because another call is active");
                PttErrorMessage.showErrorMessageFromApp(mContext,
                        PttErrorType.MESSAGE_ALREADY_IN_PTT_CALL);
                return false;
            }
            OLog.customerKpi("INITIAL_CALL_ALERT, " +
                    ipDispatch.getIpDispatchNetworkDescription(), technology);
            boolean result = false;
            try {
                VoiceNotePlayer.getInstance().stop();
                result = mAlertInterface.dialCall(address, isOmicron);
            } catch (DispatchCallStateException e) {
                OLog.e(TAG, "Unable to call alert to address. isOmicronCall [" +
                        isOmicron + "]");
                PttErrorMessage.showErrorMessageFromApp(mContext, PttErrorType.MESSAGE_SERVICE_RESTRICTED);
            }
            return result;
        }

        /**
         * Only state 0 for the given technology counts as in service; with no dispatch object the
         * answer is false.
         */
        public boolean isInService(Dispatch.Technology technology) {
            return (ipDispatch != null) && (ipDispatch.getDispatchServiceState(
                    technology).getState() == 0);
        }

        /**
         * Hangs up the foreground call only when MainApp reports a current connection; failures
         * are logged.
         */
        public void hangup() {
            if(MainApp.getCurrentDispatchConnection() != null) {
                DispatchCall foregroundCall = ipDispatch.getForegroundDispatchCall();
                try{
                foregroundCall.hangup();
                }
                catch(DispatchCallStateException e){
                    OLog.e(TAG,"Could not hangup the foreground call",e);
                }
            }
        }

        public boolean getIsPttPressed(){
            return mIsPttPressed;
        }

        public boolean isExternalPttPressed(){
            return mExternalPttKeyPressed;
        }

        public DispatchCall.State getDispatchDetailState() {
            return mDispatchDetailState;
        }

        /**
         * Returns UNKNOWN when there is no foreground call.
         */
        public Dispatch.Technology getCurrentCallTech() {
            Dispatch.Technology currentTechnology = Dispatch.Technology.UNKNOWN;
            DispatchCall runningCall = ipDispatch.getForegroundDispatchCall();
            if(runningCall != null){
                currentTechnology = runningCall.getTechnology();
            }

            return currentTechnology;
        }

        public int getCurrentCallChannel() {
            return mCurrentCallChannel;
        }

        /**
         * Drops the first character and parses the rest, so "#12" joins group 12; text that is not
         * a number shows an invalid-number error. The string must have at least one character.
         */
        public void joinGroup(String number) {
            try {
                int groupNumber = Integer.parseInt(number.substring(1));
                mTgInterface.joinGroup(groupNumber);
            } catch (NumberFormatException e) {
                PttErrorMessage.showErrorMessageFromApp(mContext,
                        PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
            }
        }

        /**
         * At boot the join is silent and parse errors show nothing.
         */
        public void joinGroup(String number, boolean isBoot) {
            try {
                int groupNumber = Integer.parseInt(number.substring(1));
                if(!isBoot) {
                    mTgInterface.joinGroup(groupNumber);
                } else {
                    mTgInterface.silentJoinGroup(groupNumber);
                }
            } catch (NumberFormatException e) {
                if(!isBoot) {
                    PttErrorMessage.showErrorMessageFromApp(mContext,
                            PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
                }
            }
        }

        /**
         * The short form treats the key as internal and the request as not a crowd call.
         */
        public boolean processPttKeyEvent(int action, String target) {
            return processPttKeyEvent(action, false, target, false);
        }

        public boolean processPttKeyEvent(int action, boolean isExternalPtt, String target,
                boolean isRequestInCrowdCall) {
            return MainService.this.processPttKeyEvent(action, isExternalPtt,
                    target, isRequestInCrowdCall);
        }

        public MDTAudioSystem getMDTAudioSystem() {
            return mMDTAudioSystem;
        }

        /**
         * Makes MainService a Foreground service.
         */
        public void setMainServiceToFg(int notificationId, Notification notification) {
            startForeground(notificationId, notification);
        }

        /**
         * Makes MainService a Background service.
         */
        public void setMainServiceToBg() {
            // Passing true also removes the notification given to setMainServiceToFg.
            stopForeground(true);
        }

        public void updatePttLedStatus(int updateMode)
        {
            // Does nothing until the notification manager exists.
            if (mNotificationMgr != null)
                mNotificationMgr.updatePttLedStatus(updateMode);
        }

        /**
         * Creates the address's weak set on first use; adding a listener that is already present
         * has no effect.
         */
        public void addDispatchConnectionListener(String address, IDispatchConnectionListener listener) {
            Set<IDispatchConnectionListener> listeners = mDispatchConnectionListeners.get(address);

            if(listeners == null) {
                listeners = Collections.newSetFromMap(
                        new WeakHashMap<IDispatchConnectionListener, Boolean>());
                mDispatchConnectionListeners.put(address, listeners);
            }

            listeners.add(listener);
        }

        /**
         * Drops the address entry once its set is empty, so a later notify finds no set.
         */
        public void removeDispatchConnectionListener(String address, IDispatchConnectionListener listener) {
            final Set<IDispatchConnectionListener> listeners = mDispatchConnectionListeners.get(address);

            if(listeners != null) {
                listeners.remove(listener);
                if(listeners.isEmpty()) {
                    mDispatchConnectionListeners.remove(address);
                }
            }
        }

        /**
         * Any channel other than the relay type is shown as P2P; the overlay is refreshed through
         * mHandler only while in LISTENING, TALKING or FULL_DUPLEX, otherwise the text waits for
         * the next refresh.
         */
        public void updateCallChannel(int callChannel) {
            mCurrentCallChannel = callChannel;
            mDebugOverlayCallChannel = "Channel: " +
                    (callChannel == OslConstants.TRANSPORT_TYPE_RELAY
                            ? "RELAY" : "P2P") + "\n";
            if ((mDispatchDetailState == DispatchCall.State.LISTENING) ||
                    (mDispatchDetailState == DispatchCall.State.TALKING) ||
                    (mDispatchDetailState == DispatchCall.State.FULL_DUPLEX)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateDebugOverlay();
                    }
                });
            }
        }

        /**
         * Same rule as the channel: the line is always stored, but shown only during an active
         * audio state or at the next refresh.
         */
        public void updateEncryption(boolean isEncrypted) {
            mDebugOverlayEncryption = "Encryption: " + (isEncrypted ? "YES" : "NO") + "\n";
            if ((mDispatchDetailState == DispatchCall.State.LISTENING) ||
                    (mDispatchDetailState == DispatchCall.State.TALKING) ||
                    (mDispatchDetailState == DispatchCall.State.FULL_DUPLEX)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateDebugOverlay();
                    }
                });
            }
        }

        /**
         * Sends the presence request over the OMICRON XMPP interface; ipDispatch must be an
         * IdenDispatchPhone for the cast.
         */
        public void requestPresence(String address) {
            IdenDispatchPhone dispatchPhone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
            XmppRil xmppRil = (XmppRil)dispatchPhone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
            xmppRil.sendPresenceRequest(address);
        }

        public void setTrackId(String trackId) {
            mTrackId = trackId;
        }

        /**
         * Stored weakly, so callers must keep their own reference for the listener to stay
         * registered.
         */
        public void addPresenceListener(PresenceListener listener) {
            mPresenceListeners.add(listener);
        }

        public void removePresenceListener(PresenceListener listener) {
            mPresenceListeners.remove(listener);
        }

        public void addIncallNotifiation() {
            addIncallNotification();
        }

        /**
         * Finds the user's own sharing session by session id and dispatch id; returns null if none
         * is stored.
         */
        public LiveLocation getLastLocation(String sessionId) {
            MainApp mainApp = MainApp.getInstance();
            ConversationEventDAO conversationEventDAO = new ConversationEventDAO();
            ConversationEvent conversationEvent =
                    conversationEventDAO.selectLiveLocationBySessionIdAndAddress(
                            sessionId,
                            mainApp.ipDispatch.getDispatchId(),
                            mainApp);
            return (conversationEvent != null) ? conversationEvent.getLiveLocation() : null;
        }

        /**
         * Needs fine-location permission, at least one active sharing session and the
         * service_enabled preference. The client and its one-second request are created only when
         * none exists, so repeated calls do not stack requests, but the sharing notification is
         * refreshed on every call that passes the checks.
         */
        public void registerLiveLocationUpdates() {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean serviceEnabled = sharedPreferences.getBoolean("service_enabled", false);

            if (ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && new ConversationEventDAO().haveActiveLiveLocations(mContext)
                    && serviceEnabled) {
                if (mFusedLocationProviderClient == null) {
                    mFusedLocationProviderClient = LocationServices
                            .getFusedLocationProviderClient(mContext);

                    LocationRequest locationRequest = new LocationRequest();
                    locationRequest.setInterval(REQUEST_INTERVAL);
                    locationRequest.setFastestInterval(REQUEST_INTERVAL);
                    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    sharedPreferences.edit().putBoolean("preference_location_live_enabled", true)
                            .apply();
                    mFusedLocationProviderClient.requestLocationUpdates(locationRequest,
                            mLocationCallback, mContext.getMainLooper());
                }
                SharingLocationNotificationManager.INSTANCE.updateNotification();
            }
        }

        /**
         * Stops when forced by an outage or when no session remains active; the client is set to
         * null so the next register creates a fresh one.
         */
        public void unregisterLiveLocationUpdates(Boolean isOutOfService) {
            ConversationEventDAO conversationEventDAO = new ConversationEventDAO();
            if (isOutOfService || !conversationEventDAO.haveActiveLiveLocations(mContext)) {
                SharingLocationNotificationManager.INSTANCE.clearFixedNotification();
                if (mFusedLocationProviderClient != null) {
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(
                            "preference_location_live_enabled", false).apply();
                    mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
                    mFusedLocationProviderClient = null;
                }
            }
        }

        /**
         * Frequency is in milliseconds and is applied to the shared track-location client.
         */
        public void updateTrackLocationFrequency(Long frequencyInMilliseconds) {
            OLog.v(TAG,
                    "Track Location POST updates frequency update to: "
                            + frequencyInMilliseconds + "ms.");
            TrackLocationManager.INSTANCE.updateFrequency(getApplication(),
                    frequencyInMilliseconds, mTrackLocationFusedLocationProviderClient);
        }

        /**
         * Unregisters track-location updates but keeps the client for later use.
         */
        public void disableTrackLocation() {
            OLog.v(TAG, "Track Location disabled");
            TrackLocationManager.INSTANCE.unregisterFusedLocation(mContext,
                    mTrackLocationFusedLocationProviderClient);
        }

        public FusedLocationProviderClient getTrackLocationFusedLocationProviderClient() {
            return mTrackLocationFusedLocationProviderClient;
        }

    }

    /**
     * One listener per telephony manager; mSource tags every mask it sets, so the primary and
     * secondary SIM hold separate masks and an idle callback from one lifts only its own.
     */
    class MainServicePhoneStateListener extends PhoneStateListener {
        private final int mSource;
        private final AudioManager mAudioManager;
        private final AudioModeManager mAudioModeManager;

        public MainServicePhoneStateListener(int source) {
            mSource = source;
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mAudioModeManager = MainApp.getInstance().mAudioModeManager;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            OLog.v(TAG, "onCallStateChanged, call State=" + state + ", source=" +
                    ServiceMask.sourceToString(mSource));
            // only the primary SIM drives the audio mode manager
            if (mSource == ServiceMask.SOURCE_TELEPHONY_MANAGER) {
                mAudioModeManager.updateUMTSCallState(state);
            }
            switch (state) {
                // Idle on the primary SIM clears the dispatch audio mode, after a short wait when
                // the speaker is on during a live call without a headset; on either SIM, idle
                // lifts all masks for that source.
                case TelephonyManager.CALL_STATE_IDLE:
                    if (mSource == ServiceMask.SOURCE_TELEPHONY_MANAGER) {
                        boolean headSet = mMDTAudioSystem.isHeadSetPlugged();
                        if (mAudioModeManager.isSpeakerOn() && mDispatchDetailState.isAlive()
                                && !headSet) {
                            //We should wait for 200ms or more before disabling MDT audio mode.
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                                OLog.e(TAG, e.getMessage());
                            }
                        }
                        mMDTAudioSystem.clearAudioMode();
                    }
                    ipDispatch.maskServices(ServiceMask.ALL_SERVICES, false, mSource);
                    break;
                // A ringing cellular call stops voice notes and masks dispatch services;
                // PTT-capable devices mask all voice and outgoing alerts, others mask incoming
                // voice and outgoing alerts.
                case TelephonyManager.CALL_STATE_RINGING:
                    VoiceNotePlayer.getInstance().stop();
                    if (DeviceProfile.mPttCapable) {
                        ipDispatch.maskServices(ServiceMask.ALL_VOICE_AND_OUTGOING_CALL_ALERT, true, mSource);
                    } else {
                        ipDispatch.maskServices(ServiceMask.INCOMING_VOICE_AND_OUTGOING_CALL_ALERT, true, mSource);
                    }
                    break;
                // Going off-hook ends any active dispatch call, turning the speakerphone off first
                // if both speaker flags are set, then shows an error matching the call's duplex
                // mode and applies the same mask as ringing.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    VoiceNotePlayer.getInstance().stop();
                    if (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
                        DispatchCall dispatchCall = ipDispatch.getForegroundDispatchCall();
                        try {
                            if (mAudioModeManager.isSpeakerOn() && mAudioManager.isSpeakerphoneOn()) {
                                mAudioManager.setSpeakerphoneOn(false);
                            }
                            dispatchCall.hangup();
                        } catch (DispatchCallStateException e) {
                            OLog.e(TAG, e.getMessage(), e);
                        }
                        if (!dispatchCall.isFullDuplex()) {
                            PttErrorMessage.showErrorMessageFromApp(mContext,
                                    PttErrorType.MESSAGE_DISPATCH_IS_FORCED_DISCONNECTED);
                        } else {
                            PttErrorMessage.showErrorMessageFromApp(mContext,
                                    PttErrorType.MESSAGE_DISPATCH_IS_FORCED_DISCONNECTED_FULL_DUPLEX);
                        }
                    }
                    if (DeviceProfile.mPttCapable) {
                        ipDispatch.maskServices(ServiceMask.ALL_VOICE_AND_OUTGOING_CALL_ALERT, true, mSource);
                    } else {
                        ipDispatch.maskServices(ServiceMask.INCOMING_VOICE_AND_OUTGOING_CALL_ALERT, true, mSource);
                    }
                    break;
            }
        }
    }
}
