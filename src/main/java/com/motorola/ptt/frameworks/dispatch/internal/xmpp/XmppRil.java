package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;

import androidx.collection.LongSparseArray;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.XMPPError;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppState;
import com.tuenti.voice.core.manager.CallManager;
import com.tuenti.voice.core.manager.ConnectionManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

/**
 * XMPP radio interface used for connection, wake lock, call and page handling.
 */
public class XmppRil extends DispatchBaseCommands {
    //****** Constants

    private static final long BINDING_TIMEOUT_TIMER = 15000L;
    private static final long CALL_QUALITY_INDICATION_TIMER = 1500L;

    /**
     * Int milliseconds, 15000 is 15 seconds, unlike the long timers elsewhere in this class.
     */
    private static final int CROWD_CALL_HANG_TIMER = 15000;
    private static String sAppInfo;
    /**
     * Static, so one listener is shared by every instance of this class.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener spListener = null;
    private static final String INTENT_XMPP_RECONNECT_ALARM = "com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM";
    private static final String INTENT_BINDING_EXPIRED_ALARM = "com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM";
    public static final String INTENT_XMPP_KEEP_ALIVE_ALARM = "com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM";

    private static final boolean MASKING_DEBUG = true;

    private static final int MAX_XMPP_CONNECTION_ATTEMPTS = 1000;
    private static final int MAX_XMPP_AUTHENTICATION_ATTEMPTS = 3;
    /**
     * The most aggressive retry count is lower than the least aggressive one; keep both below
     * MAX_XMPP_CONNECTION_ATTEMPTS.
     */
    private static final int MOST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS = 3;
    private static final int LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS = 9;

    private static final long KEEPALIVE_PING_TIMEOUT = 15000L;
    private static final long REQUEST_PENDING_CONTENT_DELAY = 10000L;

    /**
     * Omicron expiry timers are int milliseconds, unlike the long timers above; 22000 is 22
     * seconds of ringing.
     */
    private static final int OMICRON_FD_RINGING_EXPIRED_TIMER = 22000;
    private static final int OMICRON_CALL_STATE_EXPIRED_TIMER = 10000;
    private static final int OMICRON_MSG_IQ_EXPIRED_TIMER = 10000;
    private static final int OMICRON_CONTENT_IQ_EXPIRED_TIMER = 10000;

    // Allow self-signed SSL certs. This variable should NOT be true for deployment code!!
    private static final boolean ALLOW_SELF_SIGNED_SSL_CERTS = false;

    /**
     * These condition strings are computed once from the XMPPError enum, so they follow whatever
     * toString returns for each constant.
     */
    private static final String XMPP_ERROR_UNDEFINED_CONDITION =
        XMPPError.Condition.undefined_condition.toString();

    private static final String XMPP_ERROR_FEATURE_NOT_IMPLEMENTED =
        XMPPError.Condition.feature_not_implemented.toString();

    /**
     * The enum constant is spelled interna_server_error; the name must match the XMPPError
     * declaration exactly or this will not compile.
     */
    private static final String XMPP_ERROR_INTERNAL_SERVER_ERROR =
        XMPPError.Condition.interna_server_error.toString();

    private static final String XMPP_ERROR_ITEM_NOT_FOUND =
        XMPPError.Condition.item_not_found.toString();

    private static final String XMPP_ERROR_SERVICE_UNAVAILABLE =
        XMPPError.Condition.service_unavailable.toString();
    private static final String TAG = "XmppRil";

    /**
     * Each value is a slot in mXmppWakeLock, so values must stay distinct and below that array's
     * length.
     */
    private static final int XMPP_WAKELOCK_KEEPALIVE = 0;
    private static final int XMPP_WAKELOCK_SOCKET_READ = 1;
    private static final int XMPP_WAKELOCK_HANDLE_CONNECT = 2;
    private static final int XMPP_WAKELOCK_DISCONNECT = 3;
    private static final int XMPP_WAKELOCK_INCOMING_PAGE = 4;

    /**
     * Wake lock timeouts are in milliseconds; the keepalive lock at 16000 outlasts the 15000
     * keepalive ping timeout by one second.
     */
    private static final long XMPP_WAKELOCK_KEEPALIVE_TIMEOUT_TIMER = 16000L;
    private static final long XMPP_WAKELOCK_SOCKET_READ_TIMEOUT_TIMER = 500L;
    private static final long XMPP_WAKELOCK_JINGLE_CONNECT_TIMEOUT_TIMER = 20000L;
    private static final long XMPP_WAKELOCK_JINGLE_DISCONNECT_TIMEOUT_TIMER = 3000L;
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_CALL_ALERT_TIMEOUT = 3000L;
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_CROWD_CALL_TIMEOUT = 6000L;
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_PRIVATE_CALL_TIMEOUT = 6000L;

    public static final int BINDING_SUCCESS = 1;
    /**
     * Binding state values are ordered idle, in progress, valid; BINDING_SUCCESS shares the value
     * 1 with BINDING_STATE_IN_PROGRESS, so the two must not be compared against each other.
     */
    public static final int BINDING_STATE_IDLE = 0;
    public static final int BINDING_STATE_IN_PROGRESS = 1;
    public static final int BINDING_STATE_VALID = 2;

    public static final int MO_CALL_ALERT_STATE_IDLE = 0;
    public static final int MO_CALL_ALERT_STATE_ACTIVE = 1;

    final ArrayList<RelayHostData> mRelayHosts;
    private XmppState mXmppState = XmppState.NONE;
    private boolean mBlockNotificationToUi = false;
    /**
     * Indexed by the XMPP_WAKELOCK_* constants 0 to 4, so the array length must stay one past the
     * highest index when a new wake lock kind is added.
     */
    private final PowerManager.WakeLock[] mXmppWakeLock = new PowerManager.WakeLock[5];

    private int mNumAuthenticationFailures = 0;

    /**
     * Volatile because attempt counts and the retry flag are read and written from more than one
     * thread without a shared lock.
     */
    private volatile int mXmppConnectionAttempts = 0;
    private volatile boolean mIsXmppAttachingOrRetrying = false;
    private final Random mRandomGenerator = new Random();

    private PacketManager mPacketManager;

    private int mAudioTransportType = 1;
    private String mActiveSignalingSid = null;
    private String mActivePrivateCallAddress = null;
    private Long mOriginatedP2pSid = null;
    private String mOriginatedP2pTarget = null;
    private boolean mIsFirstFloor = true;
    private boolean mOriginatedCallInP2pChannel = false;
    private boolean mIsP2pAllowed;
    private Map<String, Boolean> mP2pConnections = new HashMap();
    /**
     * Keyed by a long call id; LongSparseArray avoids boxing the key that a HashMap would need.
     */
    private LongSparseArray<String> mP2pReceivedCallIdToJingleId = new LongSparseArray();
    private Runnable mCrowdContentRunnable;
    private Handler mCrowdContentHandler;
    private String mReflexiveAddress;
    private VoiceClient mTuentiClient;
    private final CallManager mCallManager;

    private HashMap<String, Long> mCapabilityRequestTimes;

    private final PacketListener mKeepAlivePacketListener;
    private final ConnectionManager mConnectionManager;
    private Handler mJingleHandler;
    private boolean mQcRilClassLoaded;
    private Method mQcRilGoDormantMethod;
    private Object mQcRilHookObject;
    private Class mQcRilHookClass;

    private final String QCRIL_HOOK_JAR_PATH;
    private final String QCRIL_HOOK_CLASS_NAME_1;
    private final String QCRIL_HOOK_CLASS_NAME_2;
    private final String QCRIL_GO_DORMANT_METHOD_NAME;

    private boolean mFastDormancyCapable;
    private long mRxPkts;
    private Timer mPresenceTimeoutTimer;
    private CrowdDAO mCrowdDAO;
    private boolean mPrivateFleet;
    private long mTxPkts;
    private final int MONITOR_RXTX_PKTS_INTERVAL_MILLIS;

    private int mVocoder;
    private HashMap<String, Integer> mVocoderOptions;
    private boolean mCallQualityTargetCapable;
    private boolean mCallQualitySelfCapable;
    private final Object mVoiceStreamLock;
    private final Object mOmicronStateUpdateLock;
    private final Object mP2pCallLock;

    public final NdmClientListener mAudioClientListener;
    private final Object mCQITimerLock;
    private Timer mCallQualityIndicationTimer;
    private AudioQuality mLastReceivedCallQuality;
    private boolean mDidHangup;
    /**
     * Volatile so a request to stop or start connecting made on one thread is seen by the connect
     * loop on another.
     */
    private volatile boolean mShouldXmppConnect;

    private int mBindingState;

    private final NdmClient mAudioClient;
    private String mActiveRelayHostAddress;

    private List<String> mSentMsgIds;

    private int mCallAlertState;
    private IQ mPendingCallRequest;
    private OmicronPageIq mPendingPageRequest;
    private ModifyPageIq mPendingModifyPageRequest;
    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;
    private String mPendingModifyPageIqId;
    /**
     * Volatile so a timestamp written on one thread is seen by a watchdog check running on
     * another.
     */
    private volatile long mWatchDogTimestamp;

    /**
     * Value 29 is the Android SDK level for Q, kept as a boxed Integer, so compare it by value and
     * not by reference.
     */
    public static final Integer BUILD_VERSION_Q = 29;

    /**
     * Defaults to an empty address and a non-failed state until a relay host is filled in.
     */
    private class RelayHostData {
        String relayServerAddress = "";
        boolean relayServerFailed = false;
    }
}
