package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;
import androidx.preference.PreferenceManager;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.WatchDogTask;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Omicron;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PendingContentRequestPacketExtension;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.util.AccountUtils;
import com.tuenti.voice.core.CallError;
import com.tuenti.voice.core.CallState;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppError;
import com.tuenti.voice.core.XmppState;
import com.tuenti.voice.core.XmppStreamError;
import com.tuenti.voice.core.manager.CallManager;
import com.tuenti.voice.core.manager.ConnectionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmppRil extends DispatchBaseCommands {

    private static final String XMPP_KEEP_ALIVE_ALARM =
            "com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM";
    private static final String BINDING_EXPIRED_ALARM =
            "com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM";
    private static final String XMPP_RECONNECT_ALARM =
            "com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM";

    private static final int KEEP_ALIVE_WAKELOCK_INDEX = 0;
    private static final int INCOMING_DATA_WAKELOCK_INDEX = 1;
    private static final int HANDLE_LOGIN_WAKELOCK_INDEX = 2;
    private static final int DISCONNECT_WAKELOCK_INDEX = 3;
    private static final int INCOMING_PAGE_WAKELOCK_INDEX = 4;

    private static final String WAKELOCK_KEEP_ALIVE = "XmppRil_KEEPALIVE";
    private static final String WAKELOCK_INCOMING_ACN = "XmppRil_SOCKETREAD";
    private static final String WAKELOCK_LOGIN = "XmppRil_HANDLELOGIN";
    private static final String WAKELOCK_DISCONNECT = "XmppRil_DISCONNECT";
    private static final String WAKELOCK_INCOMING_PAGE = "XmppRil_INCOMING_PAGE";

    private static String sAppInfo;

    private class RelayHostData {
        String relayServerAddress = "";
        boolean relayServerFailed = false;
    }

    private Handler mCrowdContentHandler;
    private PacketManager mPacketManager;
    private String mReflexiveAddress;

    /**
     * Indexed by the *_WAKELOCK_INDEX constants 0 to 4, so the array size must match them.
     */
    private final PowerManager.WakeLock mXmppWakeLock[] =
            new PowerManager.WakeLock[5];

    private int mNumAuthenticationFailures = 0;

    private VoiceClient mTuentiClient;

    private volatile int mXmppConnectionAttempts = 0;
    private volatile boolean mIsXmppAttachingOrRetrying = false;
    private XmppState mXmppState = XmppState.NONE;

    private String mActiveSignalingSid = null;
    private Long mOriginatedP2pSid = null;
    private String mOriginatedP2pTarget = null;

    private Map<String, Boolean> mP2pConnections =
            new HashMap<String, Boolean>();
    private LongSparseArray<String> mP2pReceivedCallIdToJingleId =
            new LongSparseArray<>();

    private final Object mVoiceStreamLock = new Object();
    private final Object mOmicronStateUpdateLock = new Object();
    private final Object mP2pCallLock = new Object();
    public final NdmClientListener mAudioClientListener = new MyAudioClientListener();
    private final Object mCQITimerLock = new Object();
    private AudioQuality mLastReceivedCallQuality = AudioQuality.UNKNOWN;
    private boolean mDidHangup = false;
    private volatile boolean mShouldXmppConnect = false;
    private int mBindingState = 0;
    final ArrayList<RelayHostData> mRelayHosts = new ArrayList<>(2);
    private String mActiveRelayHostAddress = "";
    private List<String> mSentMsgIds = new ArrayList<>();
    private int mCallAlertState = 0;
    private IQ mPendingCallRequest = null;
    private OmicronPageIq mPendingPageRequest = null;
    private ModifyPageIq mPendingModifyPageRequest = null;
    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup = null;
    private String mPendingModifyPageIqId = "";
    private volatile long mWatchDogTimestamp = 0L;
    private HashMap<String, Long> mCapabilityRequestTimes = new HashMap<>();

    private Runnable mCrowdContentRunnable = new Runnable() {
        @Override
        public void run() {
            OLog.v("XmppRil", "sending pending contents request");
            PendingContentRequestPacketExtension extension =
                    new PendingContentRequestPacketExtension();
            sendRawMessage("o1.dispatch-service.example", extension.toXML());
            // The handler reference is cleared after sending so a new pending-contents request can
            // be scheduled.
            mCrowdContentHandler = null;
        }
    };

    private final CallManager mCallManager = new CallManager() {
        @Override
        public void handleCallError(int callError, long callId) {
            final CallError error =
                    CallError.fromInteger(callError);

            switch (error) {
                default:
                    break;
            }
            OLog.e("XmppRil", "call error ------------------, callid " +
                    callId +"error " + callError);

        }

        @Override
        public void handleCallStateChanged(int stateStr, String remoteJid,
                long callId) {

            CallState callState = CallState.fromInteger(stateStr);

            OLog.d("XmppRil","handleCallStateChanged, state=" + callState +
                    ", remoteJid=" + cleanJid(remoteJid) +
                    ", callId=" + callId);

            synchronized (mP2pCallLock) {
                switch (callState) {
                    case SENT_INITIATE:
                        // An initiate is only kept if an outgoing P2P target is pending; otherwise
                        // the call is ended at once so no session exists without a tracked target.
                        if (mOriginatedP2pTarget == null) {
                            mTuentiClient.endCall(callId);
                        } else {
                            mOriginatedP2pSid = callId;
                        }
                        break;
                    case RECEIVED_INITIATE:
                        if (!isSelfP2PAllowed()) {
                            mTuentiClient.declineCall(callId, false);
                            break;
                        }

                        boolean areCandidatesReady = mP2pConnections
                                .containsKey(remoteJid) &&
                                mP2pConnections.get(remoteJid);

                        // A second incoming P2P initiate from a peer whose candidates are already
                        // up is declined, keeping at most one ready P2P session per JID.
                        if (areCandidatesReady) {
                            // candidates for this peer are already in place
                            mTuentiClient.declineCall(callId, false);
                        } else {
                            OLog.d("XmppRil",
                                    "handleCallStateChanged, accepting the P2P call");
                            // The entry is removed before acceptCall and then re-added as false,
                            // so the peer is tracked as "candidates not ready" until
                            // handleP2pCandidatesReady reports otherwise.
                            mP2pConnections.remove(remoteJid);
                            mTuentiClient.acceptCall(callId);
                            mP2pConnections.put(remoteJid, false);
                            mP2pReceivedCallIdToJingleId.put(callId, remoteJid);
                        }

                        break;
                    case RECEIVED_REJECT:
                    case RECEIVED_BUSY:
                        if (mOriginatedP2pTarget == null) {
                            break;
                        }
                        // Only a reject or busy from the pending target clears the outgoing state;
                        // the stored target is a bare JID, so it is converted before comparing
                        // with the Jingle JID.
                        if (remoteJid.equals(
                                bareJidToJingleJid(mOriginatedP2pTarget))) {
                            mOriginatedP2pTarget = null;
                            mOriginatedP2pSid = null;
                        }
                        break;
                    case SENT_TERMINATE:
                    case RECEIVED_TERMINATE:
                    case DE_INIT:
                        // Use the jingle JID stored for a received call, otherwise
                        // fall back to the remote JID.
                        String jingleJid = mP2pReceivedCallIdToJingleId.get(callId);
                        if (TextUtils.isEmpty(jingleJid)) {
                            jingleJid = TextUtils.isEmpty(remoteJid) ? null : remoteJid;
                        }

                        // mOriginatedP2pSid is a boxed Long; the null check must come first
                        // because comparing with the primitive callId unboxes it.
                        if (mOriginatedP2pSid != null &&
                                callId == mOriginatedP2pSid) {
                            mOriginatedP2pSid = null;
                            mOriginatedP2pTarget = null;
                        }

                        // When neither the stored mapping nor remoteJid yields a JID, this removes
                        // the null key, which a HashMap allows and which only matches a null
                        // entry.
                        mP2pConnections.remove(jingleJid);
                        // The stored mapping is always cleared for this call ID, even when the JID
                        // came from remoteJid, so a reused call ID cannot resolve to a stale peer.
                        mP2pReceivedCallIdToJingleId.remove(callId);

                        if (!TextUtils.isEmpty(jingleJid)) {
                            revertVoiceStreamChannelToRelay(jingleJid);
                        }

                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void handleCallTrackerId(long callId, String callTrackerId) {
            OLog.d("XmppRil",
                    "handleCallTrackerId, callId=" + callId +
                    ", callTrackerId=" + callTrackerId);
        }

        @Override
        public void handleMissedPrivateCall(String targetJid) {
            notifyMissedPrivateCall(targetJid);
        }
    };

    private final PacketListener mKeepAlivePacketListener =
            new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            if (packet.timedOut) {
                OLog.e("XmppRil", "Keep-alive send timeout!");
            }

            // restore the last saved non-keepalive activity time
            mTuentiClient.setNonKeepalivePacketActivityTime(
                    mTuentiClient.getPreviousSavedNonKeepalivePacketSentTime());

            sApp.getIpDispatch().setRadioDormant();
            // Message 5 is cleared and this one-shot listener removes itself before the next
            // keep-alive is scheduled, so each keep-alive has exactly one listener.
            mJingleHandler.removeMessages(5);
            mPacketManager.removePacketListener(this);

            // schedule the next keep alive
            scheduleKeepalive(XmppAccount.getXmppKeepAliveInterval());
            // The wake lock is released last, after the next alarm is set, so the device cannot
            // sleep between the reply and rescheduling.
            releaseWakeLock(KEEP_ALIVE_WAKELOCK_INDEX);
        }
    };

    private final ConnectionManager mConnectionManager = new ConnectionManager() {

        @Override
        public void handleXmppError(int error, String errorData) {
            OLog.d("XmppRil",
                    "handleXmppError, " +
                    error + " (" + XmppError.fromInteger(error) + "), " +
                    "data=" + errorData);

            mXmppState = XmppState.CLOSED;

            boolean shouldReconnect = true;
            boolean activationNeeded = false;
            int serviceState = 0;

            switch (XmppError.fromInteger(error)) {
                case STREAM:
                    switch (XmppStreamError.fromString(errorData)) {
                        case conflict:
                            // A stream conflict never schedules a reconnect, even when
                            // mShouldXmppConnect is set.
                            shouldReconnect = false;
                            serviceState = 2;
                            break;
                        case not_authorized:
                            activationNeeded = true;
                            break;
                        case system_shutdown:
                            // Setting the attempt counter to 9 marks the next reconnection attempt
                            // differently from an ordinary retry; the same value is set on
                            // DOCUMENT_CLOSED and on a socket FIN.
                            mXmppConnectionAttempts = 9;
                            break;
                        default:
                            break;
                    }
                    break;
                case UNAUTHORIZED:
                    activationNeeded = true;
                    break;
                case DOCUMENT_CLOSED:
                    mXmppConnectionAttempts = 9;
                    break;
                default:
                    break;
            }

            // An active dispatch call or call alert is ended with reason 128 before the service
            // change is reported, so no call state outlives the closed stream.
            if (OmicronStates.getOmicronCurrentState() != 1) {
                handleOmicronDispatchCallEnded(
                    128, mActiveSignalingSid);
            }
            if (mCallAlertState != 0) {
                handleCallAlertEnded(128);
            }

            // On an authorization failure the subscription decides the
            // reported state, and no reconnection is scheduled
            if (activationNeeded) {
                OmegaAccountActivator activator =
                    MainApp.getInstance().mOmegaAccountActivator;
                if (activator != null) {
                    activator.cleanup();
                }

                SubscriptionLoginRetrieval.SubscriptionLoginResult result = null;
                try {
                    result = new SubscriptionLoginRetrieval().
                            getSubAccount(mContext,
                                    AccountHelper.getNIIAccount(mContext));
                } catch (IOException e) {
                    OLog.e("XmppRil", "Error when trying to validate user account");
                }

                // A subscription error takes precedence over the server lookup result; a null
                // result from an IOException counts as an authentication failure.
                if (AccountUtils.hasSubscriptionError(mContext)) {
                    serviceState = 5;
                } else if (result != null && result.Status.equalsIgnoreCase("ACTIVE")) {
                    serviceState = 0;
                } else {
                    mNumAuthenticationFailures++;
                    // After the fourth consecutive failure automatic connecting is switched off;
                    // failures one to three may force reactivation unless simple login mode is on.
                    if(mNumAuthenticationFailures > 3) {
                        OLog.w("XmppRil", "Authorization Failure, reached max retries");
                        mShouldXmppConnect = false;
                    } else {
                        boolean hasToForceActivation = !MainApp.isSimpleLoginModeOn();
                        OLog.w("XmppRil", "Authorization Failure #" + mNumAuthenticationFailures
                            + (hasToForceActivation ? ", force activation" : ""));
                        //force activation
                        if(activator != null && hasToForceActivation){
                            activator.activate();
                        }
                    }
                    serviceState = 1;
                }
                // Every authorization path reports its own service state and never reschedules
                // from here.
                shouldReconnect = false;
            }

            if (mShouldXmppConnect && shouldReconnect) {
                scheduleXmppReconnection();
            } else {
                // When no reconnect is scheduled the attaching flag is cleared so a later attach
                // request is not blocked.
                mIsXmppAttachingOrRetrying = false;
            }

            notifyServiceChanged(false, serviceState);
            // Every wake lock except the incoming-data one is released, since no login,
            // keep-alive, disconnect or page work can continue on a closed stream.
            releaseWakeLock(DISCONNECT_WAKELOCK_INDEX);
            releaseWakeLock(HANDLE_LOGIN_WAKELOCK_INDEX);
            releaseWakeLock(KEEP_ALIVE_WAKELOCK_INDEX);
            releaseWakeLock(INCOMING_PAGE_WAKELOCK_INDEX);
        }

        @Override
        public void handleXmppSocketClose(int error) {
            OLog.d("XmppRil","handleXmppSocketClose, state=" + error);

	        // An error value of 0 is logged as a FIN from the server and handled like a
	        // server-side close.
	        if (error == 0) {
               OLog.e("XmppRil", "handleXmppSocketClose, detected FIN");
               mXmppConnectionAttempts = 9;
	        }
        }

        @Override
        public void handleXmppStateChanged(int state) {
            XmppState xmppState = XmppState.fromInteger(state);

            OLog.d("XmppRil", "handleXmppStateChanged, state=" + xmppState);

            mXmppState = xmppState;

            switch (xmppState) {
                case OPEN:
                    handleLoggedIn();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void handleLibjingleWakelock(int type) {
            if (type == 1) {
                // Type 1 doubles as the wake lock index, which is INCOMING_DATA_WAKELOCK_INDEX; it
                // is held for 500 ms.
                acquireWakeLock(type, 500L);
                scheduleKeepalive(XmppAccount.getXmppKeepAliveInterval());
            }
        }

        @Override
        public void handleP2pCandidatesReady(boolean isReady, String jid,
                long callId) {

            if (TextUtils.isEmpty(jid)) {
                return;
            }

            synchronized (mP2pCallLock) {
                OLog.v("XmppRil", "handleCandidatesReady, "
                        + "candidates with remote: " + jid + " call id: "
                        + callId + " ready: " + isReady);

                boolean wasReady = mP2pConnections.containsKey(jid) ?
                        mP2pConnections.get(jid) : false;

                mP2pConnections.put(jid, isReady);

                // Only a transition from ready to not ready tears anything down; an initial false
                // report, or false after false, just records the state.
                if (!isReady && wasReady) {
                    // The null check must come first because comparing the boxed Long with the
                    // primitive callId unboxes it.
                    if (mOriginatedP2pSid != null && mOriginatedP2pSid == callId) {
                        OLog.v("XmppRil",
                                "handleCandidatesReady, originated call is not valid, removing");
                        mOriginatedP2pSid = null;
                        mOriginatedP2pTarget = null;
                    }

                    // The call is only ended while connected; the voice stream is reverted to the
                    // relay either way.
                    if (isConnected()) {
                        OLog.v("XmppRil", "handleCandidatesReady, killing call");
                        mTuentiClient.endCall(callId);
                    }
                    revertVoiceStreamChannelToRelay(jid);
                }
            }
        }
    };

    private final String QCRIL_HOOK_JAR_PATH = "/system/framework/qcrilhook.jar";
    private final String QCRIL_HOOK_CLASS_NAME_1 = "com.android.qualcomm.qcrilhook.QcRilHook";
    private final String QCRIL_HOOK_CLASS_NAME_2 = "com.qualcomm.qcrilhook.QcRilHook";
    private final String QCRIL_GO_DORMANT_METHOD_NAME = "qcRilGoDormant";
    private boolean mFastDormancyCapable = false;
    private long mRxPkts = 0;
    private long mTxPkts = 0;
    private boolean mPrivateFleet = false;
    private final int MONITOR_RXTX_PKTS_INTERVAL_MILLIS = 1000;

    private final NdmClient mAudioClient;
    private boolean mQcRilClassLoaded = false;
    private Handler mJingleHandler;

    public XmppRil(Context context) {
        super(context);
        XmppAccount.initialize(context);

        // Audio client interface
        mAudioClient = NdmRil.mNdmClient;

        mAudioClient.init(mAudioClientListener, 2);

        // receive the keep-alive, binding-expired and reconnect alarms

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(XMPP_KEEP_ALIVE_ALARM);
        intentFilter.addAction("ALARM_ASG_CONN_MGR_KEEP_ALIVE");
        intentFilter.addAction(BINDING_EXPIRED_ALARM);
        intentFilter.addAction(XMPP_RECONNECT_ALARM);

        BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // feed dog to check for watch dog task
                WatchDogTask.checkWatchDog();

                String action = intent.getAction();
                if (XMPP_KEEP_ALIVE_ALARM.equals(action)) {
                    /* XMPP keep-alive timer expires only once */
                    if (!mJingleHandler.hasMessages(4)) {
                        acquireWakeLock(KEEP_ALIVE_WAKELOCK_INDEX, 16000L);
                        mJingleHandler.sendEmptyMessage(4);
                    }
                } else if ("ALARM_ASG_CONN_MGR_KEEP_ALIVE".equals(action)) {
                    /* XMPP keep-alive timer expires only once */
                    if (!mJingleHandler.hasMessages(4)) {
                        acquireWakeLock(KEEP_ALIVE_WAKELOCK_INDEX, 16000L);
                        // The Boolean payload tells the handler which alarm triggered the
                        // keep-alive; the XMPP alarm sends none.
                        mJingleHandler.sendMessage(mJingleHandler.obtainMessage(4, Boolean.valueOf(true)));
                    }
                } else if (BINDING_EXPIRED_ALARM.equals(action)) {
                    OLog.v("XmppRil", "INTENT_BINDING_EXPIRED_ALARM");
                    // State 15 is the ringing state per the log text; binding data is kept during
                    // ringing and the expiry is re-checked every 15 s.
                    if (OmicronStates.getOmicronCurrentState() != 15) {
                        synchronized (mVoiceStreamLock) {
                            mBindingState = 0;
                        }

                        mReflexiveAddress = null;
                        mActiveRelayHostAddress = "";
                    } else {
                        OLog.v("XmppRil", "Resetting binding-expired alarm since we're currently in ringing (fd) state");
                        // while ringing, check the binding again later
                        setAlarm(BINDING_EXPIRED_ALARM, 15000L);
                    }
                } else if (XMPP_RECONNECT_ALARM.equals(action)) {
                    // The wake lock is taken before the early return, so a skipped reconnect still
                    // holds it until the 20 s timeout ends.
                    acquireWakeLock(HANDLE_LOGIN_WAKELOCK_INDEX, 20000L);

                    if (!mShouldXmppConnect ||
                           mXmppState == XmppState.OPEN || mXmppState == XmppState.OPENING) {
                        return;
                    }

                    mJingleHandler.sendEmptyMessage(1);
                }
            }
        };

        // From API 33 a dynamically registered receiver must declare its export flag; these alarms
        // are internal, so it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(alarmReceiver, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(alarmReceiver, intentFilter);
        }

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // If the PowerManager is missing the array slots stay null, so acquire and release must
        // tolerate null entries.
        if (pm != null) {
            // WakeLock for XMPP keep-alive
            mXmppWakeLock[KEEP_ALIVE_WAKELOCK_INDEX] =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEEP_ALIVE);
            // Each lock is not reference counted, so one release drops it however many acquires
            // preceded it.
            mXmppWakeLock[KEEP_ALIVE_WAKELOCK_INDEX].setReferenceCounted(false);

            // WakeLock for socket read
            mXmppWakeLock[INCOMING_DATA_WAKELOCK_INDEX] =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_INCOMING_ACN);
            mXmppWakeLock[INCOMING_DATA_WAKELOCK_INDEX].setReferenceCounted(false);

            // WakeLock for login to XMPP
            mXmppWakeLock[HANDLE_LOGIN_WAKELOCK_INDEX] =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_LOGIN);
            mXmppWakeLock[HANDLE_LOGIN_WAKELOCK_INDEX].setReferenceCounted(false);

            // WakeLock for disconnect from XMPP
            mXmppWakeLock[DISCONNECT_WAKELOCK_INDEX] =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_DISCONNECT);
            mXmppWakeLock[DISCONNECT_WAKELOCK_INDEX].setReferenceCounted(false);

            mXmppWakeLock[INCOMING_PAGE_WAKELOCK_INDEX] =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_INCOMING_PAGE);
            mXmppWakeLock[INCOMING_PAGE_WAKELOCK_INDEX].setReferenceCounted(false);
        }

        HandlerThread jingleThread = new HandlerThread("JingleHandler");
        jingleThread.start();
        // All Jingle work runs on this dedicated looper; message 0 is queued before the remaining
        // constructor setup runs.
        mJingleHandler = new JingleHandler(jingleThread.getLooper());

        mJingleHandler.sendEmptyMessage(0);

        // If the package lookup fails, the defaults are kept, so sAppInfo still has all five
        // comma-separated fields.
        String versionName = "";
        int versionCode = 0;

        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            OLog.e("XmppRil", e.getMessage());
        }

        // comma-separated app and device info
        sAppInfo = "," + versionCode + "," + versionName + "," +
                Build.MANUFACTURER + "," + Build.MODEL + "," + Build.FINGERPRINT;

        //retrieve relay host addresses
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Index 0 is always the primary relay and index 1 the secondary; an unset preference
        // leaves an empty address.
        RelayHostData rhd = new RelayHostData();
        rhd.relayServerAddress =
                sharedPreferences.getString("preference_primary_relay_server_address", "");
        rhd.relayServerFailed = false;
        mRelayHosts.add(rhd);

        rhd = new RelayHostData();
        rhd.relayServerAddress =
                sharedPreferences.getString("preference_secondary_relay_server_address", "");
        rhd.relayServerFailed = false;
        mRelayHosts.add(rhd);

        OLog.v("XmppRil", "mRelayHostAddress Primary=" +
                mRelayHosts.get(0).relayServerAddress + ", mRelayHostAddress" +
                " Secondary" + mRelayHosts.get(1).relayServerAddress);

        initSPListener();
        //retrieve and set initial bloat value
        Omicron.sBloatedOmicronMsgLength =
                sharedPreferences.getInt("preference_omicron_bloat_size", 0);
    }

}
