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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.HandlerThread;
import android.text.TextUtils;
import androidx.preference.PreferenceManager;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.WatchDogTask;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Omicron;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PendingContentRequestPacketExtension;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.util.AccountUtils;
import com.tuenti.voice.core.CallError;
import com.tuenti.voice.core.CallState;
import com.tuenti.voice.core.XmppError;
import com.tuenti.voice.core.XmppStreamError;
import java.io.IOException;
import android.os.Message;
import com.motorola.ptt.MainService;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAbort;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.motorola.ptt.util.PowerManagerUtils;
import com.motorola.ptt.util.PttUtils;
import java.math.BigInteger;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ReleaseFloor;
import android.location.Location;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.contentdata.ContentStatusData;
import com.motorola.ptt.contentdata.ContentTypes;
import com.motorola.ptt.contentdata.ImageContentRemoteData;
import com.motorola.ptt.contentdata.LocationContentRemoteData;
import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryResponseData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CapabilityIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContactDiscoveryResultPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIqResult;
import com.motorola.ptt.frameworks.os.AsyncResult;
import org.json.JSONException;
import org.json.JSONObject;
import android.util.Base64;
import com.motorola.ptt.contentdata.AbstractContentRemoteData;
import com.motorola.ptt.contentdata.ContactContentRemoteData;
import com.motorola.ptt.contentdata.FileContentRemoteData;
import com.motorola.ptt.contentdata.VoiceNoteRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SandPinger;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MulticastMessageExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageStatus;
import java.nio.charset.StandardCharsets;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentCapReqIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PingIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.RequestFloor;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.UpgradeToFullDuplex;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.AndFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTokenFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTypeFilter;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;
import com.motorola.ptt.frameworks.dispatch.internal.OslConstants;
import com.motorola.ptt.frameworks.dispatch.internal.RILConstants;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.DispatchCallFailCauseNetworkTerm;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIq;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.TelephonyUtils;
import dalvik.system.PathClassLoader;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.motorola.ptt.cdr.OmegaCdr;
import com.motorola.ptt.cdr.OmegaCdrUtils;
import com.motorola.ptt.contentdata.OmicronMessageRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdUpdateMessageData;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.RejoinCrowdCallPageIqResult;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.presence.PresenceInfo;
import com.tuenti.voice.core.data.Connection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.motorola.ptt.contentdata.LiveLocationContentRemoteData;
import com.motorola.ptt.contentdata.OmicronMessageRequestData;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationIQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationIQResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationAckIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationAckIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationMessageTarget;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationNotificationIQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationNotificationIQResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.NotificationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.NotificationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorRequestLocationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorRequestLocationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIqResult;
import com.motorola.ptt.model.livelocation.LiveLocation;
import java.util.Objects;
import java.util.TimerTask;
import android.media.MediaPlayer;
import com.motorola.ptt.frameworks.dispatch.internal.missedcalls.MissedCallInfo;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ClearFirebaseToken;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallReceivedIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallResultIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronCommandsPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIq;
import com.motorola.ptt.frameworks.logger.EndUserLogger;
import java.util.Set;
import android.os.Looper;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallEnd;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronError;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.RejoinCrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.ProviderManager;
import com.motorola.ptt.vn.VoiceNotePlayer;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketExtension;



/**
 * XMPP radio interface used for connection, wake lock, call and page handling.
 */
public class XmppRil extends DispatchBaseCommands {
    //****** Constants

    private static final long BINDING_TIMEOUT_TIMER = 15000L;
    /**
     * Delay in milliseconds before scheduleCallQualityIndicationTimer steps the reported call
     * quality down one level when no fresher score has come in; for example 1500 ms after a GOOD
     * report with nothing new, the listener is told FAIR.
     */
    private static final long CALL_QUALITY_INDICATION_TIMER = 1500L;

    private static final int CROWD_CALL_HANG_TIMER = 15000;
    /**
     * Comma-prefixed app and device summary built in the constructor and appended to the
     * registration KPI line by logRegistrationKpi; being static, it holds whatever the most
     * recently constructed instance wrote.
     */
    private static String sAppInfo;
    /**
     * Static so initSPListener registers one preference listener per process; the listener it
     * creates writes into the mRelayHosts of the instance that built it, and releaseSPListener
     * unregisters it.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener spListener = null;
    /**
     * Alarm actions; setAlarm and cancelAlarm build their PendingIntent from the action string
     * alone, so this string is what ties an armed alarm, its cancellation and the matching
     * receiver branch together.
     */
    private static final String INTENT_XMPP_RECONNECT_ALARM = "com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM";
    private static final String INTENT_BINDING_EXPIRED_ALARM = "com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM";
    public static final String INTENT_XMPP_KEEP_ALIVE_ALARM = "com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM";

    private static final boolean MASKING_DEBUG = true;

    /**
     * Back-off thresholds that scheduleXmppReconnection compares with mXmppConnectionAttempts:
     * below 3 attempts the delay is 10 s, from 3 to 8 it is 30 s, from 9 to 1000 it is 10 s plus a
     * random 0 to 300 s, and past 1000 reconnection stops. Setting the counter to LEAST_AGGRESSIVE
     * jumps straight to the randomized delay. The authorization limit of 3 means the fourth
     * failure stops reconnecting and makes attachInternal ignore attach requests until
     * resetNumAuthenticationFailures.
     */
    private static final int MAX_XMPP_CONNECTION_ATTEMPTS = 1000;
    private static final int MAX_XMPP_AUTHENTICATION_ATTEMPTS = 3;
    private static final int MOST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS = 3;
    private static final int LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS = 9;

    /**
     * Time allowed for the reply to a keep-alive ping; sendKeepAlivePing posts
     * XMPP_EVENT_KEEPALIVE_TIMEOUT with this delay and mKeepAlivePacketListener removes it when
     * the reply arrives, so a missing reply leads to a fresh attach.
     */
    private static final long KEEPALIVE_PING_TIMEOUT = 15000L;
    /**
     * Debounce for sendPendingContentRequest: each call pushes the single pending-content request
     * back by 10 s, so a burst of calls results in one request 10 s after the last of them.
     */
    private static final long REQUEST_PENDING_CONTENT_DELAY = 10000L;

    /**
     * Call watchdog delays in ms for OMICRON_CALL_STATE_EXPIRED_EVENT: 22 s while a full-duplex
     * call rings or an upgrade waits, 10 s for other signalling steps. The two IQ timers below
     * drive OMICRON_MSG_IQ_EXPIRED_EVENT and OMICRON_CONTENT_IQ_EXPIRED_EVENT with 10 s each.
     */
    private static final int OMICRON_FD_RINGING_EXPIRED_TIMER = 22000;
    private static final int OMICRON_CALL_STATE_EXPIRED_TIMER = 10000;
    private static final int OMICRON_MSG_IQ_EXPIRED_TIMER = 10000;
    private static final int OMICRON_CONTENT_IQ_EXPIRED_TIMER = 10000;

    // Allow self-signed SSL certs. This variable should NOT be true for deployment code!!
    private static final boolean ALLOW_SELF_SIGNED_SSL_CERTS = false;

    /**
     * Condition strings compared with equals against the condition of incoming IQ errors, in
     * OmicronPacketListener to pick the call fail cause and in handlePresenceIqError to pick a
     * presence state.
     */
    private static final String XMPP_ERROR_UNDEFINED_CONDITION =
        XMPPError.Condition.undefined_condition.toString();

    private static final String XMPP_ERROR_FEATURE_NOT_IMPLEMENTED =
        XMPPError.Condition.feature_not_implemented.toString();

    private static final String XMPP_ERROR_INTERNAL_SERVER_ERROR =
        XMPPError.Condition.interna_server_error.toString();

    private static final String XMPP_ERROR_ITEM_NOT_FOUND =
        XMPPError.Condition.item_not_found.toString();

    private static final String XMPP_ERROR_SERVICE_UNAVAILABLE =
        XMPPError.Condition.service_unavailable.toString();
    private static final String TAG = "XmppRil";

    /**
     * Wake lock kinds; their values equal the *_WAKELOCK_INDEX constants further down, which are
     * the ones passed to acquireWakeLock and releaseWakeLock.
     */
    private static final int XMPP_WAKELOCK_KEEPALIVE = 0;
    private static final int XMPP_WAKELOCK_SOCKET_READ = 1;
    private static final int XMPP_WAKELOCK_HANDLE_CONNECT = 2;
    private static final int XMPP_WAKELOCK_DISCONNECT = 3;
    private static final int XMPP_WAKELOCK_INCOMING_PAGE = 4;

    /**
     * Timeouts given to WakeLock.acquire(long), so each lock lets go by itself after this time
     * even if no release call comes: 16 s for a keep-alive round, 0.5 s per socket read, 20 s for
     * a login, 3 s for a disconnect, and 3 or 6 s for an incoming page depending on its kind.
     */
    private static final long XMPP_WAKELOCK_KEEPALIVE_TIMEOUT_TIMER = 16000L;
    private static final long XMPP_WAKELOCK_SOCKET_READ_TIMEOUT_TIMER = 500L;
    private static final long XMPP_WAKELOCK_JINGLE_CONNECT_TIMEOUT_TIMER = 20000L;
    private static final long XMPP_WAKELOCK_JINGLE_DISCONNECT_TIMEOUT_TIMER = 3000L;
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_CALL_ALERT_TIMEOUT = 3000L;
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_CROWD_CALL_TIMEOUT = 6000L;
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_PRIVATE_CALL_TIMEOUT = 6000L;

    /**
     * Status value the audio client reports for a completed binding; notifyBindingRequestComplete
     * compares the status with it.
     */
    public static final int BINDING_SUCCESS = 1;
    /**
     * mBindingState values: IDLE until CREATE_AUDIOSTREAM asks the audio client for a voice
     * stream, IN_PROGRESS until the binding result comes back, VALID after handleBindingSuccess.
     * Binding expiry, invalidation, destroyAudioStream and a page naming another relay send it
     * back to IDLE.
     */
    public static final int BINDING_STATE_IDLE = 0;
    public static final int BINDING_STATE_IN_PROGRESS = 1;
    public static final int BINDING_STATE_VALID = 2;

    /**
     * mCallAlertState values: ACTIVE from dialCallAlert until handleCallAlertEnded, which the call
     * alert result, an IQ error, an XMPP error or the call watchdog can invoke.
     */
    public static final int MO_CALL_ALERT_STATE_IDLE = 0;
    public static final int MO_CALL_ALERT_STATE_ACTIVE = 1;

    /**
     * Holds two entries after the constructor, index 0 the primary and index 1 the secondary
     * relay, read from preferences; initSPListener, updateHostRelayAddresses and
     * selectNextRelayServer index them directly, so both slots must stay present.
     */
    final ArrayList<RelayHostData> mRelayHosts = new ArrayList<>(2);
    /**
     * mXmppState denotes the state of the XMPP channel.
     * Last Xmpp state.
     */
    private XmppState mXmppState = XmppState.NONE;
    /**
     * Set when an incoming page takes over an outgoing call that was not yet answered;
     * handleBindingSuccess then skips the incoming-call notification and clears the flag, and
     * handleBindingFailure also clears it.
     */
    private boolean mBlockNotificationToUi = false;
    /**
     * Indexed by the *_WAKELOCK_INDEX constants 0 to 4, so the array size must match them.
     * Indexed by the XMPP_WAKELOCK_* constants 0 to 4, so the array length must stay one past the
     * highest index when a new wake lock kind is added.
     */
    private final PowerManager.WakeLock[] mXmppWakeLock = new PowerManager.WakeLock[5];

    /**
     * Counts authorization failures seen in handleXmppError; compared with
     * MAX_XMPP_AUTHENTICATION_ATTEMPTS there and in attachInternal, and zeroed by
     * resetNumAuthenticationFailures.
     */
    private int mNumAuthenticationFailures = 0;

    /**
     * Login attempts since the last successful login; handleLogin increments it, handleLoggedIn
     * zeroes it, and some stream errors set it to LEAST_AGGRESSIVE to slow the next reconnect.
     * Volatile because connection callbacks and the jingle thread both touch it.
     */
    private volatile int mXmppConnectionAttempts = 0;
    /**
     * True from an accepted attach until login succeeds, reconnection gives up, detach runs,
     * CONNECT finds no wish to connect, or login is skipped for lack of telephony permission;
     * attachInternal ignores requests while it is set, and the keep-alive timeout re-attaches only
     * when it is clear.
     */
    private volatile boolean mIsXmppAttachingOrRetrying = false;
    private final Random mRandomGenerator = new Random();

    /**
     * Set by the INIT message on the jingle thread; tokens for outgoing IQs and reply-listener
     * registration both go through it.
     */
    private PacketManager mPacketManager;

	/**
	 * Audio transport type passed when setting the voice stream state.
	 */
    // 1 = relay channel, 128 = p2p channel
    private int mAudioTransportType = OslConstants.TRANSPORT_TYPE_RELAY;
	/**
	 * Session id of the call currently being signaled.
	 */
    /*
     *  This is the sid of the current call.
     */
    private String mActiveSignalingSid = null;
    /*
     * This is the address of the private call that is in progress
     */
    private String mActivePrivateCallAddress = null;
    /*
     * This is the sid of the originated p2p call.
     */
    private Long mOriginatedP2pSid = null;
    /**
     * Bare address of the peer we asked for a peer-to-peer channel, set by openP2pChannel before
     * mTuentiClient.call; a SENT_INITIATE callback arriving while this is null ends the new
     * channel at once.
     */
    private String mOriginatedP2pTarget = null;
    /**
     * True until the first floor status of the active call is handled; recording state reaches the
     * listener only on that first floor, and handleOmicronDispatchCallEnded sets it back for the
     * next call.
     */
    private boolean mIsFirstFloor = true;
    /**
     * Set by dialPrivate when the start request asked for the peer-to-peer channel; if the first
     * floor status then still names relay, the floor handler clears the stalled peer-to-peer
     * state.
     */
    private boolean mOriginatedCallInP2pChannel = false;
    /**
     * Whether the current call may use peer-to-peer media, taken from page and result IQs or from
     * isSelfP2PAllowed when dialing; false makes getFloorChannel and floor statuses fall back to
     * relay.
     */
    private boolean mIsP2pAllowed;
  // Peer-to-peer connections, guarded by mP2pCallLock.
    private Map<String, Boolean> mP2pConnections = new HashMap();
    /**
     * Keyed by a long call id; LongSparseArray avoids boxing the key that a HashMap would need.
     */
  // Map of P2P received calls call_id x jingle_id.
    private LongSparseArray<String> mP2pReceivedCallIdToJingleId = new LongSparseArray();
    /**
     * Created lazily by sendPendingContentRequest with new Handler(), so it posts to the Looper of
     * whichever thread first called that method; mCrowdContentRunnable sets it back to null after
     * sending.
     */
    private Handler mCrowdContentHandler;
	// Reflexive address sent in page results
    private String mReflexiveAddress;
    /**
     * Created by the INIT message on the jingle thread; every send, login and peer-to-peer call
     * goes through it, so anything reaching it before INIT has run finds it null.
     */
    private VoiceClient mTuentiClient;
    /**
     * Send time of the latest capability request per address, used by handleCapIqResult to log the
     * request delay; the entry is removed when the result or the content IQ timeout arrives.
     */
    private HashMap<String, Long> mCapabilityRequestTimes = new HashMap<>();

    /* Handler on which the call signalling work is serialized. */
    private Handler mJingleHandler;
    /**
     * Reflection state for the fast-dormancy hook: voteToGoDormant loads it once, and
     * DETERMINE_TO_GO_DORMANT invokes mQcRilGoDormantMethod on mQcRilHookObject with an empty
     * string.
     */
    private boolean mQcRilClassLoaded = false;
    private Method mQcRilGoDormantMethod;
    private Object mQcRilHookObject;
    private Class mQcRilHookClass;

    private final String QCRIL_HOOK_JAR_PATH = "/system/framework/qcrilhook.jar";
    private final String QCRIL_HOOK_CLASS_NAME_1 = "com.android.qualcomm.qcrilhook.QcRilHook";
    private final String QCRIL_HOOK_CLASS_NAME_2 = "com.qualcomm.qcrilhook.QcRilHook";
    private final String QCRIL_GO_DORMANT_METHOD_NAME = "qcRilGoDormant";

    /**
     * Result of the one-time hook load; while false, voteToGoDormant does nothing.
     */
    private boolean mFastDormancyCapable = false;
    /**
     * Mobile packet counter sampled by voteToGoDormant; DETERMINE_TO_GO_DORMANT compares it and
     * mTxPkts with counters read MONITOR_RXTX_PKTS_INTERVAL_MILLIS later and asks for dormancy
     * only if neither changed.
     */
    private long mRxPkts = 0;
    /**
     * Replaced by each sendPresenceRequest; when it fires the target is reported offline, and a
     * presence result or error cancels it first.
     */
    private Timer mPresenceTimeoutTimer;
    /**
     * Created on first use by getCrowdDAO.
     */
    private CrowdDAO mCrowdDAO;
    // Private fleet flag
    private boolean mPrivateFleet = false;
    private long mTxPkts = 0;
    /**
     * Wait in ms between the two packet-counter samples used for the dormancy decision.
     */
    private final int MONITOR_RXTX_PKTS_INTERVAL_MILLIS = 1000;

    /**
     * Vocoder and its options from the latest floor status; revertVoiceStreamChannelToRelay reuses
     * them to restate the stream on relay without a new floor.
     */
    private int mVocoder;
    private HashMap<String, Integer> mVocoderOptions;
    /**
     * Whether the peer and this device can report audio quality, set by
     * enableCallQualityIndication; both must be true before a talking or full-duplex floor starts
     * the quality timer.
     */
    private boolean mCallQualityTargetCapable;
    private boolean mCallQualitySelfCapable;
	/**
	 * Object is used as a lock to guard against changes to the binding state.
	 */
    private final Object mVoiceStreamLock = new Object();
    /**
     * Held around each OmicronStates.setOmicronStateAndEvent call, and around some pending-page
     * bookkeeping, so state and event are written together.
     */
    private final Object mOmicronStateUpdateLock = new Object();
    /**
     * Guards mP2pConnections, mP2pReceivedCallIdToJingleId, mOriginatedP2pSid and
     * mOriginatedP2pTarget between the VoiceClient callbacks and the jingle thread.
     */
    private final Object mP2pCallLock = new Object();

    /**
     * Listener handed to the audio client in the constructor; binding results, binding loss and
     * audio quality scores come back through it.
     */
    public final NdmClientListener mAudioClientListener = new MyAudioClientListener();
    /**
     * Guards mCallQualityIndicationTimer between the timer thread, the jingle thread and audio
     * callbacks.
     */
    private final Object mCQITimerLock = new Object();
    private Timer mCallQualityIndicationTimer;
    /**
     * Last raw score from the audio client, before any smoothing; notifyListenerAudioQualityScore
     * uses it to decide how to report the next score.
     */
    private AudioQuality mLastReceivedCallQuality = AudioQuality.UNKNOWN;
    /*
     * Set when the user hangs up while an originated p2p call is present.
     */
    private boolean mDidHangup = false;
    /**
     * Whether a connection is wanted: attachInternal sets it, detachInternal and the authorization
     * failure limit clear it; CONNECT, the reconnect alarm, handleXmppError and the keep-alive
     * timeout read it before acting.
     */
    private volatile boolean mShouldXmppConnect = false;

    // 0 = no binding, 2 = binding completed
    private int mBindingState = BINDING_STATE_IDLE;

    // *** NDM client APIs access ***
	// audio client related
    private final NdmClient mAudioClient;
    /**
     * Relay used by the current or last binding; cleared when the binding is dropped, and compared
     * with a page's relay to decide whether a new binding is needed.
     */
    private String mActiveRelayHostAddress = "";

    /**
     * Ids of sent messages still awaiting a result; each has an OMICRON_MSG_IQ_EXPIRED_EVENT
     * queued whose obj is the id.
     */
    private List<String> mSentMsgIds = new ArrayList<>();

    // 0 = idle, 1 = call alert sent
    private int mCallAlertState = MO_CALL_ALERT_STATE_IDLE;
	// indicates that an outgoing request was made and response has not come yet
    private IQ mPendingCallRequest = null;
	// indicates that an incoming page was received and not processed yet
    private OmicronPageIq mPendingPageRequest = null;
    /**
     * Full-duplex upgrade request waiting for the user's answer; mPendingModifyPageIqId holds its
     * packet id, which respondToFullDuplex echoes in the ModifyPageIqResult.
     */
    private ModifyPageIq mPendingModifyPageRequest = null;
    /**
     * Crowd participant status received while a crowd page still waits for its binding;
     * handleBindingSuccess delivers it after the incoming crowd call notice.
     */
    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup = null;
    private String mPendingModifyPageIqId = "";
    /** Watchdog timestamp, set while the handler dispatches a message.*/
    private volatile long mWatchDogTimestamp = 0L;

    /**
     * API level compared with Build.VERSION.SDK_INT; below it handleLogin reads the device id for
     * the login.
     */
    public static final Integer BUILD_VERSION_Q = 29;

    /**
     * One relay server entry; relayServerFailed marks the relay whose binding failed so
     * selectNextRelayServer picks the other one next time and then clears the mark.
     */
    private class RelayHostData {
        String relayServerAddress = "";
        boolean relayServerFailed = false;
    }


    /**
     * Same action strings as the INTENT_* constants above; the receiver, keep-alive scheduling and
     * binding expiry use these names.
     */
    private static final String XMPP_KEEP_ALIVE_ALARM =
            "com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM";
    private static final String BINDING_EXPIRED_ALARM =
            "com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM";
    private static final String XMPP_RECONNECT_ALARM =
            "com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM";

    /**
     * Indices into mXmppWakeLock and the only values acquireWakeLock accepts; any other value
     * makes it throw.
     */
    private static final int KEEP_ALIVE_WAKELOCK_INDEX = 0;
    private static final int INCOMING_DATA_WAKELOCK_INDEX = 1;
    private static final int HANDLE_LOGIN_WAKELOCK_INDEX = 2;
    private static final int DISCONNECT_WAKELOCK_INDEX = 3;
    private static final int INCOMING_PAGE_WAKELOCK_INDEX = 4;

    /**
     * Tags passed to PowerManager.newWakeLock, one per wake lock kind.
     */
    private static final String WAKELOCK_KEEP_ALIVE = "XmppRil_KEEPALIVE";
    private static final String WAKELOCK_INCOMING_ACN = "XmppRil_SOCKETREAD";
    private static final String WAKELOCK_LOGIN = "XmppRil_HANDLELOGIN";
    private static final String WAKELOCK_DISCONNECT = "XmppRil_DISCONNECT";
    private static final String WAKELOCK_INCOMING_PAGE = "XmppRil_INCOMING_PAGE";

    /**
     * Sends the pending-content request once the debounce delay of sendPendingContentRequest has
     * passed.
     */
    private Runnable mCrowdContentRunnable = new Runnable() {
        @Override
        public void run() {
            OLog.v("XmppRil", "sending pending contents request");
            PendingContentRequestPacketExtension extension =
                    new PendingContentRequestPacketExtension();
            // Goes through sendRawMessage, so it is dropped silently while the XMPP stream is not
            // open.
            sendRawMessage("o1.dispatch-service.example", extension.toXML());
            // Makes the next sendPendingContentRequest build a fresh Handler instead of reusing
            // this one.
            mCrowdContentHandler = null;
        }
    };

    /**
     * Callbacks from mTuentiClient about peer-to-peer jingle calls; they keep the peer-to-peer
     * maps and originated-call fields in line with the VoiceClient's view and move media back to
     * relay when a channel ends.
     */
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

            // Every branch reads or writes the peer-to-peer maps or originated-call fields, so the
            // whole switch runs under mP2pCallLock.
            synchronized (mP2pCallLock) {
                switch (callState) {
                    // Our own channel request went out; its id is adopted unless the target was
                    // cleared in the meantime, in which case the new channel is ended right away.
                    case SENT_INITIATE:
                        if (mOriginatedP2pTarget == null) {
                            mTuentiClient.endCall(callId);
                        } else {
                            mOriginatedP2pSid = callId;
                        }
                        break;
                    // A peer offers a channel; it is declined when isSelfP2PAllowed says this
                    // device may not use peer-to-peer on its current network.
                    case RECEIVED_INITIATE:
                        if (!isSelfP2PAllowed()) {
                            mTuentiClient.declineCall(callId, false);
                            break;
                        }

                        // True only when a channel with this peer has already finished gathering
                        // candidates, so a second offer from the same peer is declined rather than
                        // replacing a working channel.
                        boolean areCandidatesReady = mP2pConnections
                                .containsKey(remoteJid) &&
                                mP2pConnections.get(remoteJid);

                        if (areCandidatesReady) {
                            // candidates for this peer are already in place
                            mTuentiClient.declineCall(callId, false);
                        } else {
                            OLog.d("XmppRil",
                                    "handleCallStateChanged, accepting the P2P call");
                            // The accepted channel is recorded as not yet ready and indexed by
                            // call id, so the terminate branch can find the peer address later
                            // even when that callback carries none.
                            mP2pConnections.remove(remoteJid);
                            mTuentiClient.acceptCall(callId);
                            mP2pConnections.put(remoteJid, false);
                            mP2pReceivedCallIdToJingleId.put(callId, remoteJid);
                        }

                        break;
                    // The peer refused or is busy; our originated channel is cleared only when the
                    // refusal comes from the peer we called.
                    case RECEIVED_REJECT:
                    case RECEIVED_BUSY:
                        if (mOriginatedP2pTarget == null) {
                            break;
                        }
                        if (remoteJid.equals(
                                bareJidToJingleJid(mOriginatedP2pTarget))) {
                            mOriginatedP2pTarget = null;
                            mOriginatedP2pSid = null;
                        }
                        break;
                    // Any end of a channel removes its map entries and, if it carried the active
                    // private call's media, switches the voice stream back to relay.
                    case SENT_TERMINATE:
                    case RECEIVED_TERMINATE:
                    case DE_INIT:
                        // Use the jingle JID stored for a received call, otherwise
                        // fall back to the remote JID.
                        String jingleJid = mP2pReceivedCallIdToJingleId.get(callId);
                        if (TextUtils.isEmpty(jingleJid)) {
                            jingleJid = TextUtils.isEmpty(remoteJid) ? null : remoteJid;
                        }

                        // mOriginatedP2pSid is a boxed Long that the comparison unboxes, hence the
                        // null check before it.
                        if (mOriginatedP2pSid != null &&
                                callId == mOriginatedP2pSid) {
                            mOriginatedP2pSid = null;
                            mOriginatedP2pTarget = null;
                        }

                        mP2pConnections.remove(jingleJid);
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

        // Forwards a missed private call reported by the VoiceClient to the listeners.
        @Override
        public void handleMissedPrivateCall(String targetJid) {
            notifyMissedPrivateCall(targetJid);
        }
    };

    /**
     * One-shot listener for the keep-alive ping reply, registered by sendKeepAlivePing with a
     * token filter; a timed-out reply is logged but otherwise handled like a normal one.
     */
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

            // A reply shows the link works, so the radio is allowed to go dormant now.
            sApp.getIpDispatch().setRadioDormant();
            // Removes the queued timeout so XMPP_EVENT_KEEPALIVE_TIMEOUT does not force a
            // re-attach.
            mJingleHandler.removeMessages(JingleHandler.XMPP_EVENT_KEEPALIVE_TIMEOUT);
            // Unregisters itself; the next sendKeepAlivePing registers it again.
            mPacketManager.removePacketListener(this);

            // schedule the next keep alive
            scheduleKeepalive(XmppAccount.getXmppKeepAliveInterval());
            // The keep-alive wake lock taken when the alarm fired is released only now that the
            // round trip is over.
            releaseWakeLock(KEEP_ALIVE_WAKELOCK_INDEX);
        }
    };

    /**
     * Connection callbacks from mTuentiClient: stream errors, socket close, state changes, wake
     * lock requests and peer-to-peer candidate status.
     */
    private final ConnectionManager mConnectionManager = new ConnectionManager() {

        @Override
        public void handleXmppError(int error, String errorData) {
            OLog.d("XmppRil",
                    "handleXmppError, " +
                    error + " (" + XmppError.fromInteger(error) + "), " +
                    "data=" + errorData);

            // Any XMPP error marks the stream closed first, so connectionIsOpen turns false for
            // every later send.
            mXmppState = XmppState.CLOSED;

            // Defaults: reconnect, no activation, reason code 0 for notifyServiceChanged; the
            // switch below changes them for particular errors.
            boolean shouldReconnect = true;
            boolean activationNeeded = false;
            int serviceState = 0;

            switch (XmppError.fromInteger(error)) {
                case STREAM:
                    switch (XmppStreamError.fromString(errorData)) {
                        // Another login took over the session, so reconnection is turned off and a
                        // distinct reason code is reported.
                        case conflict:
                            shouldReconnect = false;
                            serviceState = 2;
                            break;
                        case not_authorized:
                            activationNeeded = true;
                            break;
                        // A server shutdown, like a closed document below, sets the attempt
                        // counter so the next reconnect uses the randomized 10 to 310 s delay of
                        // scheduleXmppReconnection.
                        case system_shutdown:
                            mXmppConnectionAttempts = LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS;
                            break;
                        default:
                            break;
                    }
                    break;
                case UNAUTHORIZED:
                    activationNeeded = true;
                    break;
                case DOCUMENT_CLOSED:
                    mXmppConnectionAttempts = LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS;
                    break;
                default:
                    break;
            }

            // Any call or call alert in progress is torn down, since its signalling depended on
            // the stream that just closed.
            if (OmicronStates.getOmicronCurrentState() != OmicronStates.PC_OMICRON_IDLE_STATE) {
                handleOmicronDispatchCallEnded(
                    DispatchCallFailCauseNetworkTerm.NORMAL_END_OF_CALL, mActiveSignalingSid);
            }
            if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                handleCallAlertEnded(DispatchCallFailCauseNetworkTerm.NORMAL_END_OF_CALL);
            }

            // On an authorization failure the subscription decides the
            // reported state, and no reconnection is scheduled
            if (activationNeeded) {
                // The activator is cleaned up before the subscription is read again.
                OmegaAccountActivator activator =
                    MainApp.getInstance().mOmegaAccountActivator;
                if (activator != null) {
                    activator.cleanup();
                }

                // An IOException from the lookup leaves result null, which falls through to the
                // failure count below.
                SubscriptionLoginRetrieval.SubscriptionLoginResult result = null;
                try {
                    result = new SubscriptionLoginRetrieval().
                            getSubAccount(mContext,
                                    AccountHelper.getNIIAccount(mContext));
                } catch (IOException e) {
                    OLog.e("XmppRil", "Error when trying to validate user account");
                }

                // Reason codes: a stored subscription error wins; an ACTIVE subscription reports
                // no failure; otherwise the failure counts toward the limit. For example, with the
                // limit of 3, failures one to three may force activation and the fourth stops
                // connecting.
                if (AccountUtils.hasSubscriptionError(mContext)) {
                    serviceState = 5;
                } else if (result != null && result.Status.equalsIgnoreCase("ACTIVE")) {
                    serviceState = 0;
                } else {
                    mNumAuthenticationFailures++;
                    if(mNumAuthenticationFailures > MAX_XMPP_AUTHENTICATION_ATTEMPTS) {
                        OLog.w("XmppRil", "Authorization Failure, reached max retries");
                        mShouldXmppConnect = false;
                    } else {
                        // Activation is forced only outside simple login mode and only while
                        // failures are within the limit.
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
                shouldReconnect = false;
            }

            // Reconnects only if a connection is still wanted and the error allows it; otherwise
            // the attach cycle ends so a later attach is accepted.
            if (mShouldXmppConnect && shouldReconnect) {
                scheduleXmppReconnection();
            } else {
                mIsXmppAttachingOrRetrying = false;
            }

            // Reports the service down with the chosen reason, then releases every XMPP wake lock
            // except the socket-read one, which expires by itself after 0.5 s.
            notifyServiceChanged(false, serviceState);
            releaseWakeLock(DISCONNECT_WAKELOCK_INDEX);
            releaseWakeLock(HANDLE_LOGIN_WAKELOCK_INDEX);
            releaseWakeLock(KEEP_ALIVE_WAKELOCK_INDEX);
            releaseWakeLock(INCOMING_PAGE_WAKELOCK_INDEX);
        }

        @Override
        public void handleXmppSocketClose(int error) {
            OLog.d("XmppRil","handleXmppSocketClose, state=" + error);

	        // An error value of 0 is logged as a FIN from the server and moves the attempt counter
	        // to the least aggressive back-off for the reconnect that follows.
	        if (error == 0) {
               OLog.e("XmppRil", "handleXmppSocketClose, detected FIN");
               mXmppConnectionAttempts = LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS;
	        }
        }

        @Override
        public void handleXmppStateChanged(int state) {
            XmppState xmppState = XmppState.fromInteger(state);

            OLog.d("XmppRil", "handleXmppStateChanged, state=" + xmppState);

            // Stored before the switch so handleLoggedIn and every send check already see OPEN.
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
            // Only socket-read requests are honoured: a 0.5 s wake lock covers the read, and
            // incoming data pushes the next keep-alive a full interval away.
            if (type == INCOMING_DATA_WAKELOCK_INDEX) {
                acquireWakeLock(type, XMPP_WAKELOCK_SOCKET_READ_TIMEOUT_TIMER);
                scheduleKeepalive(XmppAccount.getXmppKeepAliveInterval());
            }
        }

        @Override
        public void handleP2pCandidatesReady(boolean isReady, String jid,
                long callId) {

            // An empty jid cannot key mP2pConnections, so the callback is dropped.
            if (TextUtils.isEmpty(jid)) {
                return;
            }

            synchronized (mP2pCallLock) {
                OLog.v("XmppRil", "handleCandidatesReady, "
                        + "candidates with remote: " + jid + " call id: "
                        + callId + " ready: " + isReady);

                // The containsKey check avoids unboxing a missing entry.
                boolean wasReady = mP2pConnections.containsKey(jid) ?
                        mP2pConnections.get(jid) : false;

                mP2pConnections.put(jid, isReady);

                // A channel that was ready and is no longer ready counts as lost: the originated
                // call is forgotten, the channel ended while the stream is up, and media moved
                // back to relay. A channel that never became ready only has its flag updated.
                if (!isReady && wasReady) {
                    if (mOriginatedP2pSid != null && mOriginatedP2pSid == callId) {
                        OLog.v("XmppRil",
                                "handleCandidatesReady, originated call is not valid, removing");
                        mOriginatedP2pSid = null;
                        mOriginatedP2pTarget = null;
                    }

                    if (isConnected()) {
                        OLog.v("XmppRil", "handleCandidatesReady, killing call");
                        mTuentiClient.endCall(callId);
                    }
                    revertVoiceStreamChannelToRelay(jid);
                }
            }
        }
    };

    /**
     * Wires the shared audio client, registers the alarm receiver, creates the five wake locks,
     * starts the jingle thread and queues INIT, then reads app info, relay addresses and message
     * padding size from preferences.
     */
    public XmppRil(Context context) {
        super(context);
        XmppAccount.initialize(context);

        // Audio client interface
        mAudioClient = NdmRil.mNdmClient;

        // The audio client instance is the one NdmRil holds; it is initialized here in XMPP mode
        // with this class's listener.
        mAudioClient.init(mAudioClientListener, XMPP_MODE);

        // receive the keep-alive, binding-expired and reconnect alarms

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(XMPP_KEEP_ALIVE_ALARM);
        intentFilter.addAction("ALARM_ASG_CONN_MGR_KEEP_ALIVE");
        intentFilter.addAction(BINDING_EXPIRED_ALARM);
        intentFilter.addAction(XMPP_RECONNECT_ALARM);

        // Runs on the main thread and hands work to mJingleHandler, taking a wake lock first so
        // the device stays awake until the handler runs; every alarm also feeds the watchdog.
        BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // feed dog to check for watch dog task
                WatchDogTask.checkWatchDog();

                String action = intent.getAction();
                if (XMPP_KEEP_ALIVE_ALARM.equals(action)) {
                    /* XMPP keep-alive timer expires only once */
                    if (!mJingleHandler.hasMessages(JingleHandler.XMPP_EVENT_KEEPALIVE)) {
                        // The wake lock stays held until keepAlive or the ping listener releases
                        // it, or its 16 s timeout passes.
                        acquireWakeLock(KEEP_ALIVE_WAKELOCK_INDEX, XMPP_WAKELOCK_KEEPALIVE_TIMEOUT_TIMER);
                        mJingleHandler.sendEmptyMessage(JingleHandler.XMPP_EVENT_KEEPALIVE);
                    }
                } else if ("ALARM_ASG_CONN_MGR_KEEP_ALIVE".equals(action)) {
                    /* XMPP keep-alive timer expires only once */
                    if (!mJingleHandler.hasMessages(JingleHandler.XMPP_EVENT_KEEPALIVE)) {
                        // The external keep-alive broadcast passes Boolean true, which makes
                        // keepAlive measure idle time from the last non-keepalive packet instead
                        // of from any activity.
                        acquireWakeLock(KEEP_ALIVE_WAKELOCK_INDEX, XMPP_WAKELOCK_KEEPALIVE_TIMEOUT_TIMER);
                        mJingleHandler.sendMessage(mJingleHandler.obtainMessage(JingleHandler.XMPP_EVENT_KEEPALIVE, Boolean.valueOf(true)));
                    }
                } else if (BINDING_EXPIRED_ALARM.equals(action)) {
                    // Binding expiry drops the reflexive address and relay so the next call binds
                    // again; while a full-duplex call rings the binding is still needed, so the
                    // alarm is re-armed for another 15 s instead.
                    OLog.v("XmppRil", "INTENT_BINDING_EXPIRED_ALARM");
                    if (OmicronStates.getOmicronCurrentState() != OmicronStates.PC_OMICRON_RINGING_STATE) {
                        synchronized (mVoiceStreamLock) {
                            mBindingState = BINDING_STATE_IDLE;
                        }

                        mReflexiveAddress = null;
                        mActiveRelayHostAddress = "";
                    } else {
                        OLog.v("XmppRil", "Resetting binding-expired alarm since we're currently in ringing (fd) state");
                        // while ringing, check the binding again later
                        setAlarm(BINDING_EXPIRED_ALARM, BINDING_TIMEOUT_TIMER);
                    }
                } else if (XMPP_RECONNECT_ALARM.equals(action)) {
                    // The 20 s login wake lock is taken before the checks; when they return early,
                    // the lock is left to time out.
                    acquireWakeLock(HANDLE_LOGIN_WAKELOCK_INDEX, XMPP_WAKELOCK_JINGLE_CONNECT_TIMEOUT_TIMER);

                    if (!mShouldXmppConnect ||
                           mXmppState == XmppState.OPEN || mXmppState == XmppState.OPENING) {
                        return;
                    }

                    // CONNECT runs on the jingle thread and checks mShouldXmppConnect again there.
                    mJingleHandler.sendEmptyMessage(JingleHandler.CONNECT);
                }
            }
        };

        // From TIRAMISU on, a receiver registered at runtime must state whether it is exported; it
        // is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(alarmReceiver, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(alarmReceiver, intentFilter);
        }

        // Partial wake locks keep the CPU running with the screen off. With reference counting
        // off, a single release frees a lock however often it was acquired, and each
        // acquire(timeout) restarts its timeout.
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // WakeLock for XMPP keep-alive
            mXmppWakeLock[KEEP_ALIVE_WAKELOCK_INDEX] =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEEP_ALIVE);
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

        // Dedicated thread for the handler: posted Runnables and handler messages run here one at
        // a time in queue order.
        HandlerThread jingleThread = new HandlerThread("JingleHandler");
        jingleThread.start();
        mJingleHandler = new JingleHandler(jingleThread.getLooper());

        // INIT is queued first, so mTuentiClient, the packet providers and OmicronPacketListener
        // exist before any later message runs.
        mJingleHandler.sendEmptyMessage(JingleHandler.INIT);

        String versionName = "";
        int versionCode = 0;

        // A missing package leaves version name empty and version code 0 in sAppInfo.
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
        // Primary relay goes in slot 0 and secondary in slot 1; selectNextRelayServer and the
        // preference listener depend on that order.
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

        // Keeps relay addresses and message padding size in step with later preference edits.
        initSPListener();
        //retrieve and set initial bloat value
        Omicron.sBloatedOmicronMsgLength =
                sharedPreferences.getInt("preference_omicron_bloat_size", 0);
    }


	/**
	 * Called with mVoiceStreamLock held, from destroyAudioStream.
	 */
	private void destroyVoiceStream() {
		mAudioClient.destroyVoiceStream();
	}

	/**
	 * Stores a single target's capabilities only when the id is a valid individual ufmi; crowd or
	 * malformed addresses are dropped here.
	 */
	private void addCapabilities(String id, BigInteger capabilities) {
		if (DispatchNumberUtils.isValidUfmi(id)) {

			OLog.d("XmppRil", "addCapabilities: " + capabilities);
			CapabilityManager capMgr = CapabilityManager.getInstance(mContext);
			capMgr.setTargetCapabilities(id, capabilities);
		}
	}

	/**
	 * Bulk form used for crowd members; zero values have already been filtered out by
	 * handleCapIqResult.
	 */
	private void addCapabilities(Map<String, BigInteger> caps) {
		CapabilityManager capMgr = CapabilityManager.getInstance(mContext);
		capMgr.setTargetCapabilities(caps);
	}

	/**
	 * Tells the server to abort session sid. With clearFromOmicron the local call is also ended
	 * with a normal cause; hangupDispatch and the timeout path pass false because they manage
	 * local state themselves.
	 */
	private void abortCall(String sid, boolean clearFromOmicron) {
		CallAbort abort = new CallAbort(sid);
		mTuentiClient.sendRawMessage("o1.ptt-server.example", abort.toXML());

		if(clearFromOmicron) {
			handleOmicronDispatchCallEnded(DispatchCallFailCauseNetworkTerm.NORMAL_END_OF_CALL, sid);
		}
	}

	/**
	 * Handles the server's answer to our StartOneToOneIq on the jingle thread: adopts the session
	 * id, passes the relay call id to the audio client, restarts the call watchdog for half-duplex
	 * calls, and applies the peer-to-peer decision and encryption key.
	 */
	private void handleStartOneToOneIqResult(final StartOneToOneIqResult resultIq) {
		mJingleHandler.post(new Runnable() {
			@Override
			public void run() {
				// An answer arriving with no call in progress belongs to a call already ended
				// here, so the server session is aborted and cleared.
				if(OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) {
					OLog.d("XmppRil", "Received start-one-to-one-result in IDLE state, send Abort to clear up the stale state in the plugin");
					abortCall(resultIq.getSid(), true);
					return;
				}

				// this indicates the call request was answered
				StatisticsLogger.getInstance().update(StatisticsLogger.OP_SERIAL_NUM, resultIq.getSid(), resultIq.getTrackId(), Dispatch.Technology.OMICRON);
				MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
				if (mainServiceBinder != null) {
					mainServiceBinder.setTrackId(resultIq.getTrackId());
				}

				// The sid is taken while our start request is outstanding, or in any non-idle
				// state when no sid is set yet; a page that took over keeps its own sid.
				if(OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_SENT_STATE
						|| (mActiveSignalingSid == null && OmicronStates.getOmicronCurrentState() != OmicronStates.PC_OMICRON_IDLE_STATE)) {
					if (mActiveSignalingSid != null) {
						OLog.w("XmppRil", "unexpected session id already assigned");
					}
					mActiveSignalingSid = resultIq.getSid();
				}
				// rid is parsed as a decimal long and becomes the audio client's call id.
				mAudioClient.setCallID(Long.parseLong(resultIq.getRid()));
				// A full-duplex request keeps the 22 s ring watchdog set when it was sent;
				// half-duplex restarts the 10 s watchdog while waiting for the first floor.
				if(!resultIq.getFD()) {
					// restart the connection timeout
					mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
					mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
				}

				// The server's peer-to-peer decision replaces the value dialPrivate assumed.
				updateP2pChannelState(resultIq.isP2pAllowed());

				setEncryptionKey(resultIq.getEncryptionKey());
			}
		});
	}

	/**
	 * Stores the server's peer-to-peer decision; when it is false, closeOutgoingP2pChannel ends
	 * any originated channel while the stream is open.
	 */
	private void updateP2pChannelState(boolean newActiveValue) {
		// Close the outgoing p2p channel when p2p is not allowed.
		mIsP2pAllowed = newActiveValue;
		if (!mIsP2pAllowed) {
			closeOutgoingP2pChannel();
		}
	}

	/**
	 * Crowd counterpart of handleStartOneToOneIqResult: the same idle abort, sid adoption and
	 * track id, but no watchdog restart and no peer-to-peer handling.
	 */
	private void handleStartCrowdCallIqResult(StartCrowdCallIqResult rcvResultIq) {
		final StartCrowdCallIqResult resultIq = rcvResultIq;
		mJingleHandler.post(new Runnable() {
			@Override
			public void run() {
				if(OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) {
					OLog.d("XmppRil", "Received start-cc-result in IDLE state, send Abort to clear up the stale state in the plugin");
					abortCall(resultIq.getSid(), true);
					return;
				}
				// this indicates the call request was answered

				if(OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_SENT_STATE
						|| (mActiveSignalingSid == null && OmicronStates.getOmicronCurrentState() != OmicronStates.PC_OMICRON_IDLE_STATE)) {
					if (mActiveSignalingSid != null) {
						OLog.w("XmppRil", "unexpected session id already assigned");
					}
					mActiveSignalingSid = resultIq.getSid();
				}
				mAudioClient.setCallID(Long.parseLong(resultIq.getRid()));
				MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
				if (mainServiceBinder != null) {
					mainServiceBinder.setTrackId(resultIq.getTrackId());
				}
				setEncryptionKey(resultIq.getEncryptionKey());
			}
		});
	}

	/**
	 * Decides what to do with an incoming private or full-duplex page, on the jingle thread.
	 * Refusals answer with a failure result. Accepted pages either wait for a new binding, take
	 * over a binding in progress, or, with a valid binding in idle state, are answered at once.
	 * Pages that cannot be taken now are answered busy and reported missed, except a full-duplex
	 * page during another dispatch call, which may be kept pending behind a notification.
	 */
	private void handleOneToOnePageRequest(final OneToOnePageIq aPage) {
		mJingleHandler.post(new Runnable() {
			@Override
			public void run() {
				OLog.v("OMICRON_INT_KPI", "XMPP_RIL_PC_PAGE");
				OneToOnePageIq page = aPage;
				int currentState = OmicronStates.getOmicronCurrentState();
				// parseName gives the local part of the originator's JID, used below as the
				// caller's ufmi.
				String otherName = StringUtils.parseName(page.originator);
				boolean selfEncrypt = CapabilityManager.getInstance(mContext)
						.isSelfEncryptionCapable();
				// In a private fleet, callers outside the fleet are refused with the not-allowed
				// cause.
				if (mPrivateFleet
						&& !PttUtils.isSameFleet(otherName)) {
					OneToOnePageIqResult resultIq = new OneToOnePageIqResult(page,
							false,
							"",
							"", DispatchCallFailCauseNetworkTerm.TARGET_NOT_OMICRON_ALLOWED,
							"target-not-omicron-allowed", selfEncrypt, CallRecorderManager.canRecordCalls(mContext));
					// Token -1 because a result needs no reply listener; the page's packet id is
					// echoed so the server can match the answer.
					mTuentiClient.sendIq(
							-1,
							resultIq.getType().toString(),
							resultIq.getTo(),
							resultIq.getChildElementXML(),
							resultIq.getPacketID());
					return;
				}

				// Log the page KPI
				if (!page.fullDuplex) {
					// Only half-duplex pages reset the caller's failure count.
					OLog.customerKpi("PTT_PAGE_PRIVATE, " + sApp.ipDispatch.getIpDispatchNetworkDescription(),
							Dispatch.Technology.OMICRON);
					// Valid Omicron page received, reset the Omicron failure count of the originator
					CapabilityManager capMgr = CapabilityManager.getInstance(mContext);
					capMgr.resetOmicronFailCount(otherName);
				} else {
					OLog.customerKpi("PAGE_FULL_DUPLEX, " + sApp.ipDispatch.getIpDispatchNetworkDescription(),
							Dispatch.Technology.OMICRON);
				}

				if (!MainApp.getInstance().isOmicronAllowed()) {
					OLog.w("XmppRil", "Rejecting private call page, not allowed");
					OneToOnePageIqResult resultIq = new OneToOnePageIqResult(
							page,
							false,
							"",
							"",
							DispatchCallFailCauseNetworkTerm.TARGET_NOT_OMICRON_ALLOWED, "target-not-omicron-allowed", selfEncrypt, CallRecorderManager.canRecordCalls(mContext));
					mTuentiClient.sendIq(-1, resultIq.getType()
							.toString(), resultIq.getTo(), resultIq
							.getChildElementXML(), resultIq.getPacketID());
					return;
				}

				// Accept conditions: the state machine takes a page now, incoming private calls
				// are unmasked or we are ourselves dialing, the microphone is free, and no
				// full-duplex page is already pending.
				if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT)
						&& ((!mServiceMaskTracker.isMasked(ServiceMask.INCOMING_PRIVATE_CALL))
						|| currentState == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE)
						&& MDTAudioSystem.getInstance().isMicAvailable()
						&& !(mPendingPageRequest instanceof OneToOnePageIq
						&& ((OneToOnePageIq)mPendingPageRequest).fullDuplex)) {

					if (currentState == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE) {
						// In START_CALL_REQ the pending request is the StartOneToOneIq stored by
						// dialPrivate.
						StartOneToOneIq outgoingCallRequest = (StartOneToOneIq) mPendingCallRequest;
						// An outgoing call is pending: only a half-duplex page from the
						// half-duplex call's own target is accepted
						if (!otherName.equals(StringUtils
								.parseName(outgoingCallRequest.target)) ||
								page.fullDuplex || outgoingCallRequest.fullDuplex) {
							OLog.w("XmppRil", "Rejecting private call page due to conflicting outgoing private call");
							OneToOnePageIqResult resultIq = new OneToOnePageIqResult(
									page,
									false,
									"",
									"",
									DispatchCallFailCauseNetworkTerm.TARGET_BUSY_IN_ANOTHER_CALL,
									"target-busy-in-another-call", selfEncrypt, CallRecorderManager.canRecordCalls(mContext));
							mTuentiClient.sendIq(-1, resultIq.getType().toString(),
									resultIq.getTo(), resultIq
											.getChildElementXML(), resultIq
											.getPacketID());
							return;
						}
					}

					// Ignore full duplex pages if this end can not do full duplex
					if (page.fullDuplex) {
						// No result is sent for a page ignored here.
						if (!CapabilityManager.getInstance(mContext).isSelfFullDuplexCapable()
								|| "pc-page-omg".equals(page.name)) {
							OLog.d("XmppRil", "Ignoring full duplex pages, not allowed");
							return;
						}
					}

					// Mask incoming dispatch calls on the alternative technology
					sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, true);

					// create stats stub
					StatisticsLogger.getInstance().update(StatisticsLogger.OP_PC_PAGE, otherName, page.getTrackId(), Dispatch.Technology.OMICRON);
					StatisticsLogger.getInstance().update(StatisticsLogger.OP_SERIAL_NUM, page.sid, page.getTrackId(), Dispatch.Technology.OMICRON);


					// The caller becomes the active peer before binding, so getFloorChannel and
					// closeOutgoingP2pChannel treat it as the current call.
					mActivePrivateCallAddress = DispatchNumberUtils.getUfmiFromJid(page.originator);

					// Close outgoing P2P channel.
					closeOutgoingP2pChannel();
					// A new binding is needed when none exists or the page names a different relay
					// from the one bound.
					if (mBindingState == BINDING_STATE_IDLE
							|| !page.omicronRelayServer.equals(mActiveRelayHostAddress)) {
						// An unanswered outgoing call is dropped without notifying the UI
						// when the page comes over another relay
						if (!page.omicronRelayServer.equals(mActiveRelayHostAddress)
								&& currentState == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE) {
							mPendingCallRequest = null;
							mBlockNotificationToUi = true;
						}

						// Reset the binding state
						synchronized (mVoiceStreamLock) {
							mBindingState = BINDING_STATE_IDLE;
						}
						mReflexiveAddress = null;
						mActiveRelayHostAddress = "";

						// The page waits in mPendingPageRequest until notifyBindingRequestComplete
						// answers it.
						mPendingPageRequest = page;

						mActiveSignalingSid = page.sid;
						synchronized (mOmicronStateUpdateLock) {
							OmicronStates.setOmicronStateAndEvent(
									OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE, OmicronStates.PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT);
						}

						// Any queued CREATE_AUDIOSTREAM is dropped first so a single binding
						// starts, with this page's parameters.
						mJingleHandler.removeMessages(JingleHandler.CREATE_AUDIOSTREAM);

						// Start the media stream; pc-page-omg pages carry no audio quality indication
						if (!"pc-page-omg".equals(page.name)) {
							AudioQualityIndicationParams params = new AudioQualityIndicationParams(
									page.fullDuplex ? AudioQualityIndicationParams.CallType.FullDuplex :
											AudioQualityIndicationParams.CallType.Private,
											otherName);
							Message msgConnectedNative = mJingleHandler.obtainMessage(
									JingleHandler.CREATE_AUDIOSTREAM, params);
							mJingleHandler.sendMessage(msgConnectedNative);
						} else {
							mJingleHandler.sendEmptyMessage(JingleHandler.CREATE_AUDIOSTREAM);
						}

						// The audio client learns the relay call id and the caller's jingle JID
						// now, before the binding completes.
						mAudioClient.setCallID((Long.parseLong(page.rid)));
						mAudioClient.setCallJid(bareJidToJingleJid(page.originator));

					} else {
						if (mBindingState == BINDING_STATE_IN_PROGRESS) {
							// Voice stream already bound on the same relay, take over the page
							synchronized (mOmicronStateUpdateLock) {
								mPendingPageRequest = page;
								mActiveSignalingSid = page.sid;
								if (currentState == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE) {
									mPendingCallRequest = null;
									mBlockNotificationToUi = true;
								}
								OmicronStates.setOmicronStateAndEvent(
										OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE, OmicronStates.PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT);
							}

							// Half-duplex starts in listening; for a full-duplex page the stream
							// state waits for the user's answer.
							if (!page.fullDuplex) {
								mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_LISTENING, mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
							}
							mAudioClient.setCallID(Long.parseLong(page.rid));
							mAudioClient.setCallJid(bareJidToJingleJid(page.originator));

						} else if (currentState == OmicronStates.PC_OMICRON_IDLE_STATE) {
							// Binding valid on the same relay and state idle: no binding step is
							// needed, so the page is answered right here.
							mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);

							// we were ready to accept incoming pages ...
							mActiveSignalingSid = page.sid;
							mAudioClient.setCallID(Long.parseLong(page.rid));
							mAudioClient.setCallJid(bareJidToJingleJid(page.originator));
							// A full-duplex page rings for up to 22 s while the user decides;
							// respondToFullDuplex sends the answer.
							if (page.fullDuplex) {
								mPendingPageRequest = page;
								synchronized (mOmicronStateUpdateLock) {
									OmicronStates.setOmicronStateAndEvent(
											OmicronStates.PC_OMICRON_RINGING_STATE, OmicronStates.EVENT_NONE);
								}
								mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_FD_RINGING_EXPIRED_TIMER);
							} else {
								// A half-duplex page is accepted at once with our reflexive
								// address and the page's relay.
								OneToOnePageIqResult resultIq = new OneToOnePageIqResult(
										page, true, mReflexiveAddress,
										page.omicronRelayServer, 0,
										"", selfEncrypt, CallRecorderManager.canRecordCalls(mContext));
								mTuentiClient.sendIq(-1, resultIq.getType()
										.toString(),
										resultIq.getTo(),
										resultIq.getChildElementXML(),
										resultIq.getPacketID());

								synchronized (mOmicronStateUpdateLock) {
									OmicronStates.setOmicronStateAndEvent(
											OmicronStates.PC_OMICRON_PAGE_RESPONSE_SENT_STATE, OmicronStates.EVENT_NONE);
								}
								mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_LISTENING, mAudioTransportType, FloorStatus.DEFAULT_VOCODER);

								// restart the connection timeout
								mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
								mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
							}

							MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
							if (mainServiceBinder != null) {
								mainServiceBinder.setTrackId(page.getTrackId());
							}

							// page.isPending() is true for a page replayed from the pending
							// full-duplex notification.
							notifyIncomingPrivateCall(otherName, page.fullDuplex, page.isPending());
						} else if (currentState == OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE) {
							// we should never be in this state at this point
							OLog.e("XmppRil", "should never be in this state: " + currentState);
						}
					}

					// Update P2P channels states
					updateP2pChannelState(page.isP2pAllowed());

					// Applied on every accepted path, including those still waiting for a binding.
					setEncryptionKey(page.getEncryptionKey());
				} else {
					// this is an omicron page and we either are masked, in the wrong state,
					// the microphone is not available or a full duplex page is pending
					if (page.fullDuplex && PttUtils.isDispatchCallActive()) {
						// A full-duplex page during another dispatch call is kept pending behind a
						// notification only with the screen on, no other pending page, and a state
						// that allows it; otherwise it is answered busy like any other missed
						// page.
						if (PowerManagerUtils.isScreenOn()
								&& (mPendingPageRequest == null)
								&& (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_RECEIVE_PENDING_FULL_DUPLEX_EVENT)
								|| (currentState == OmicronStates.PC_OMICRON_IDLE_STATE))) {
							CallNotificationManager.INSTANCE.showIncomingFullDuplexNotification(mContext, otherName);
							page.setPending(true);
							mPendingPageRequest = page;
						} else {
							OLog.w("XmppRil", "Dropping private call page due to masked or wrong state (" + currentState + ")");
							respondToMissedCall(page);
						}
					} else {
						respondToMissedCall(page);
					}
				}
			}
		});
	}



    /**
     * Handles a crowd call page request.
     */
    private void handleCrowdCallPageRequest(final CrowdCallPageIq page) {
        // Crowd counterpart of handleOneToOnePageRequest. Refusals: busy plus a missed-call notice
        // when masked or in the wrong state, busy without a notice while we dial a crowd
        // ourselves, bad-crowd-version when the local version differs, and not-allowed when
        // isOmicronAllowed is false or this device cannot do crowd calls.
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.customerKpi("PTT_PAGE_CROWD," + page.getCrowdAddress() + ","
                        + sApp.ipDispatch.getIpDispatchNetworkDescription(), Dispatch.Technology.OMICRON);

                boolean isOmicronAllowed = MainApp.getInstance().isOmicronAllowed();
                boolean isSelfCrowdCallCapable =
                        CapabilityManager.getInstance(mContext).isSelfCrowdCallCapable();
                boolean isSelfEncryptionCapable =
                        CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();
                boolean canRecordCalls =
                        CallRecorderManager.canRecordCalls(mContext);

                if (isOmicronAllowed && isSelfCrowdCallCapable) {
                    // A masked crowd page is still let through while we are dialing a crowd; the
                    // conflict check right after then rejects it without a missed-call notice.
                    if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT) ||
                            (mServiceMaskTracker.isMasked(ServiceMask.INCOMING_CROWD_CALL)
                                    && OmicronStates.getOmicronCurrentState() != OmicronStates.CC_OMICRON_START_CALL_REQ_STATE)) {
                        OLog.w("XmppRil", "Dropping crowdcall page: crowdcalls are masked or wrong state: " +
                                OmicronStates.getOmicronCurrentState());

                        CrowdCallPageIqResult crowdCallPageIqResult =
                                new CrowdCallPageIqResult(page, false, "", "user-busy",
                                        isSelfEncryptionCapable, canRecordCalls);
                        mTuentiClient.sendIq(-1, crowdCallPageIqResult.getType().toString(),
                                crowdCallPageIqResult.getTo(),
                                crowdCallPageIqResult.getChildElementXML(),
                                crowdCallPageIqResult.getPacketID());

                        String callerId = normalizeAddress(page.originator);
                        String targetId = page.getCrowdAddress();
                        notifyMissedCrowdCall(callerId, targetId);
                        return;
                    }

                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_STATE) {
                        OLog.w("XmppRil",
                                "Rejecting crowd call page due to conficting outgoing crowd call");
                        CrowdCallPageIqResult crowdCallPageIqResult =
                                new CrowdCallPageIqResult(page, false, "", "user-busy",
                                        isSelfEncryptionCapable, canRecordCalls);
                        mTuentiClient.sendIq(-1, crowdCallPageIqResult.getType().toString(),
                                crowdCallPageIqResult.getTo(),
                                crowdCallPageIqResult.getChildElementXML(),
                                crowdCallPageIqResult.getPacketID());
                        return;
                    }

                    /* reject pages whose crowd version differs from the local one */
                    if (getCrowdDAO().getCrowdVersion(mContext, page.getCrowdAddress()) !=
                            page.getCrowdVersion()) {
                        // Versions must match exactly: a local version 4 against a page version 5
                        // rejects the page.
                        OLog.w("XmppRil", "Rejecting crowd call page due to crowd version mismatch");
                        CrowdCallPageIqResult crowdCallPageIqResult =
                                new CrowdCallPageIqResult(page, false, "",
                                "bad-crowd-version", isSelfEncryptionCapable, canRecordCalls);
                        mTuentiClient.sendIq(
                                -1,
                                crowdCallPageIqResult.getType().toString(),
                                crowdCallPageIqResult.getTo(),
                                crowdCallPageIqResult.getChildElementXML(),
                                crowdCallPageIqResult.getPacketID());
                        // sendsIqResult is false because this update is built here from the page,
                        // not received from the server.
                        handleCrowdUpdatedIndication(new CrowdUpdatedIndicationIq(
                                        page.getCrowdAddress(), page.getCrowdVersion()),
                                        false);
                        return;
                    }
                    sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON,
                            true);

                    // Participant statuses from an earlier call must not carry over into this one.
                    mPendingParticipantStatusGroup = null;
                    closeOutgoingP2pChannel();
                    mActivePrivateCallAddress = null;

                    // Same binding decision as for private pages; crowd calls pass a null call JID
                    // because there is no single peer.
                    if ((mBindingState == BINDING_STATE_IDLE) ||
                            !page.omicronRelayServer.equals(mActiveRelayHostAddress)) {
                        synchronized (mVoiceStreamLock) {
                            mBindingState = BINDING_STATE_IDLE;
                        }
                        mReflexiveAddress = null;
                        mActiveRelayHostAddress = "";
                        mPendingPageRequest = page;
                        mActiveSignalingSid = page.sid;
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_PAGE_REQUEST_RCV_STATE, OmicronStates.CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT);
                        }
                        mJingleHandler.removeMessages(JingleHandler.CREATE_AUDIOSTREAM);
                        mJingleHandler.sendEmptyMessage(JingleHandler.CREATE_AUDIOSTREAM);
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(null);
                    } else if (mBindingState == BINDING_STATE_IN_PROGRESS) {
                        // binding still in progress: queue the page until it completes
                        synchronized (mOmicronStateUpdateLock) {
                            mPendingPageRequest = page;
                            mActiveSignalingSid = page.sid;
                            if (OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_STATE) {
                                mPendingCallRequest = null;
                                mBlockNotificationToUi = true;
                            }
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_PAGE_REQUEST_RCV_STATE, OmicronStates.CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT);
                        }
                        mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_LISTENING, mAudioTransportType,
                                FloorStatus.DEFAULT_VOCODER);
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(null);
                    } else {
                        // Binding valid on the same relay: the page is answered at once when idle.
                        if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) {
                            mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                            mActiveSignalingSid = page.sid;

                            mAudioClient.setCallID(Long.parseLong(page.rid));
                            mAudioClient.setCallJid(null);

                            CrowdCallPageIqResult crowdCallPageIqResult =
                                    new CrowdCallPageIqResult(page, true, mReflexiveAddress, "",
                                            isSelfEncryptionCapable, canRecordCalls);
                            mTuentiClient.sendIq(-1,
                                    crowdCallPageIqResult.getType().toString(),
                                    crowdCallPageIqResult.getTo(),
                                    crowdCallPageIqResult.getChildElementXML(),
                                    crowdCallPageIqResult.getPacketID());

                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_PAGE_RESPONSE_SENT_STATE, OmicronStates.EVENT_NONE);
                            }
                            mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_LISTENING,
                                    mAudioTransportType, FloorStatus.DEFAULT_VOCODER);

                            mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                            mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);

                            MainService.MainServiceBinder binder = MainApp.getInstance()
                                    .getMainServiceBinder();
                            if (binder != null) {
                                binder.setTrackId(page.getTrackId());
                            }
                            notifyIncomingCrowdCall(page.originator, page.getCrowdAddress());
                        } else if (OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_PAGE_REQUEST_RCV_STATE) {
                            OLog.e("XmppRil",
                                    "should never be in this state: " +
                                            OmicronStates.getOmicronCurrentState());
                        }
                    }

                    // Applied on every accepted path, including those waiting for a binding.
                    setEncryptionKey(page.getEncryptionKey());
                } else {
                    // isOmicronAllowed false or no crowd call capability: refused with the
                    // not-allowed reason.
                    OLog.w("XmppRil",
                            "Rejecting crowd call page, omicron-allowed: "
                                    + isOmicronAllowed + ", crowdcall-capable: "
                                    + isSelfCrowdCallCapable);
                    CrowdCallPageIqResult crowdCallPageIqResult =
                            new CrowdCallPageIqResult(page, false, "",
                                    "target-not-omicron-allowed",
                                    isSelfEncryptionCapable, canRecordCalls);
                    mTuentiClient.sendIq(-1,
                            crowdCallPageIqResult.getType().toString(),
                            crowdCallPageIqResult.getTo(),
                            crowdCallPageIqResult.getChildElementXML(),
                            crowdCallPageIqResult.getPacketID());
                }
            }
        });
    }

    /**
     * Encryption is on only with a key and self capability; the audio client gets the key only
     * then, and the service binder is told the outcome either way, so a call without a key shows
     * as unencrypted.
     */
    private void setEncryptionKey(byte[] key) {
        MainService.MainServiceBinder binder = MainApp.getInstance().getMainServiceBinder();
        boolean encryptionEnabled =
                (key != null) && CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();
        if (encryptionEnabled) {
            mAudioClient.setEncryptionKey(key);
        }

        if (binder != null) {
            binder.updateEncryption(encryptionEnabled);
        }
    }

    /**
     * Lazily created and reused afterwards.
     */
    private CrowdDAO getCrowdDAO() {
        if (mCrowdDAO == null) {
            mCrowdDAO = new CrowdDAO();
        }
        return mCrowdDAO;
    }

    /**
     * Answers the server's in-call heartbeat for the active session; heartbeats for any other
     * session get no reply.
     */
    private void handleInCallHeartBeat(final InCallHeartBeatIq heartBeat) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((heartBeat.sid != null) && heartBeat.sid.equals(mActiveSignalingSid)) {
                    InCallHeartBeatIqResult iqres = new InCallHeartBeatIqResult(heartBeat.sid);
                    mTuentiClient.sendIq(-1, "result", heartBeat.getFrom(),
                            iqres.getChildElementXML(),
                            heartBeat.getPacketID());
                } else {
                    OLog.i("XmppRil", "ignoring heartbeat for invalid sid=" + heartBeat.sid);
                }
            }
        });
    }

    /**
     * Returns the packet loss rate from the vocoder options, or -1 when options are absent or
     * empty or the vocoder is neither 1 nor EVRC; for EVRC it also passes RR and PT to the audio
     * client.
     */
    private int parseAndConfigureVocoderOptions(int vocoder, HashMap<String, Integer> options) {
        int packetLossRate = -1;

        if (options != null && options.size() > 0) {
            if (vocoder == 1) {
                packetLossRate = options.get("PL");
            } else if (vocoder == OslConstants.VOCODER_EVRC) {
                packetLossRate = options.get("PL");
                int rr = options.get("RR");
                int pt = options.get("PT");
                mAudioClient.setEvrcParams(rr, pt);
            }
        }

        return packetLossRate;
    }

    /**
     * Applies a floor status from the server on the jingle thread: picks the media transport,
     * checks the session, then moves the voice stream and OmicronStates to talking, listening,
     * full duplex or open, and sets or clears the call watchdog.
     */
    private void handleOmicronFloorStatusMessage(final FloorStatus floorStatus) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                String sid = floorStatus.getSid();
                String state = floorStatus.getState();
                String talker = floorStatus.getTalker();
                mVocoder = floorStatus.getVocoder();
                mVocoderOptions = floorStatus.getVocoderOptions();

                // Without peer-to-peer permission media stays on relay whatever the floor names.
                if (!mIsP2pAllowed) {
                    mAudioTransportType = OslConstants.TRANSPORT_TYPE_RELAY;
                } else {
                    // first floor of a p2p private call arriving on the default channel
                    if (mActivePrivateCallAddress != null && mOriginatedCallInP2pChannel
                            && floorStatus.getCallChannelTarget() == OslConstants.TRANSPORT_TYPE_RELAY && mIsFirstFloor) {
                        // If the stalled channel is ours to this peer it is closed and opened
                        // again; otherwise the peer's incoming channel entries are dropped.
                        if (mOriginatedP2pTarget != null
                                && mOriginatedP2pTarget.equals(mActivePrivateCallAddress)) {
                            OLog.d("XmppRil", "handleOmicronFloorStatusMessage, closing stalled originated p2p call");
                            closeOutgoingP2pChannel(true);
                            openP2pChannel(mActivePrivateCallAddress);
                        } else {
                            synchronized (mP2pCallLock) {
                                OLog.d("XmppRil", "handleOmicronFloorStatusMessage, clearing stalled incoming p2p call");
                                mP2pConnections.remove(mActivePrivateCallAddress);
                                int index = mP2pReceivedCallIdToJingleId.indexOfValue(mActivePrivateCallAddress);
                                if (index >= 0) {
                                    mP2pReceivedCallIdToJingleId.removeAt(index);
                                }
                            }
                        }
                    }
                    // The floor status names the channel used from now on.
                    mAudioTransportType = floorStatus.getCallChannelTarget();
                }

                // A floor status in idle state is stale; the server session is aborted and local
                // state cleared.
                if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) {
                    OLog.d("XmppRil",
                            "Got floorStatus in IDLE state, send Abort to clear up the stale state in the plugin");
                    abortCall(sid, true);
                    return;
                }

                // Only a floor for the active session changes state; the binder learns the channel
                // first.
                if (mActiveSignalingSid != null && mActiveSignalingSid.equals(sid)) {
                    MainService.MainServiceBinder binder = MainApp.getInstance().getMainServiceBinder();
                    if (binder != null) {
                        binder.updateCallChannel(mAudioTransportType);
                    }
                    switch (state) {
                        case "talking":
                            if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT)) {
                                // A non-default vocoder passes through the open state with vocoder
                                // 0 before talking is set with that vocoder.
                                if (mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                    mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_OPEN, mAudioTransportType, 0);
                                }
                                mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_TALKING, mAudioTransportType, mVocoder,
                                        parseAndConfigureVocoderOptions(mVocoder, mVocoderOptions));
                                notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_TALKING, DEFAULT_DISPATCH_CALL_ID);
                                Boolean callRecording = floorStatus.isCallRecording();
                                if (mIsFirstFloor && callRecording != null) {
                                    notifyRecordingInfoChanged(callRecording);
                                }
                                synchronized (mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_TALKING_STATE, OmicronStates.EVENT_NONE);
                                }
                                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                                // The quality timer starts only when both ends can report audio
                                // quality.
                                if (mCallQualitySelfCapable && mCallQualityTargetCapable) {
                                    scheduleCallQualityIndicationTimer(AudioQuality.UNKNOWN);
                                }
                                break;
                            }
                            // The state cannot accept talking; in in-call idle the late floor
                            // grant is handed back with releaseFloor.
                            if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE) {
                                releaseFloor();
                            }
                            break;
                        case "listening":
                            if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT)) {
                                if (mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                    mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_OPEN, mAudioTransportType, 0);
                                }
                                mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_LISTENING, mAudioTransportType, mVocoder,
                                        parseAndConfigureVocoderOptions(mVocoder, mVocoderOptions));
                                notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_LISTENING, DEFAULT_DISPATCH_CALL_ID);
                                Boolean callRecording = floorStatus.isCallRecording();
                                if (mIsFirstFloor && callRecording != null) {
                                    notifyRecordingInfoChanged(callRecording);
                                }
                                // The talker's ufmi without domain tells listeners who holds the
                                // floor.
                                if (talker != null) {
                                    notifyDispatchCallStatus(normalizeAddress(talker));
                                }
                                synchronized (mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_LISTENING_STATE, OmicronStates.EVENT_NONE);
                                }
                                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                            }
                            break;
                        case "fd":
                            if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT)) {
                                if (mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                    mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_OPEN, mAudioTransportType, 0);
                                }
                                mAudioClient.setVoiceStreamStateDuplex(OslConstants.VS_STATE_FULL_DUPLEX, mAudioTransportType,
                                        mVocoder, MainApp.getInstance().getApplicationContext());
                                if (binder != null) {
                                    binder.updateCallChannel(mAudioTransportType);
                                }
                                notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_OMICRON_STATE_FULL_DUPLEX, DEFAULT_DISPATCH_CALL_ID);
                                synchronized (mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_FULL_DUPLEX_STATE, OmicronStates.EVENT_NONE);
                                }
                                if (mCallQualitySelfCapable && mCallQualityTargetCapable) {
                                    scheduleCallQualityIndicationTimer(AudioQuality.UNKNOWN);
                                }
                                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                            }
                            break;
                        // Floor open: the stream idles and the UI learns whether we were listening
                        // or talking before.
                        case "open":
                            if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT)) {
                                mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_OPEN, mAudioTransportType, 0);
                                if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_LISTENING_STATE) {
                                    notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_LISTEN_OPEN, DEFAULT_DISPATCH_CALL_ID);
                                } else {
                                    notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_TALK_OPEN, DEFAULT_DISPATCH_CALL_ID);
                                }
                                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                                synchronized (mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE, OmicronStates.EVENT_NONE);
                                }
                                // crowd calls get a longer idle floor timeout
                                int timeout = MainApp.getCurrentDispatchConnection() instanceof CrowdCallConnection
                                        ? 19000 : OMICRON_CALL_STATE_EXPIRED_TIMER;
                                // After 19 s idle in a crowd call or 10 s otherwise,
                                // handleOmicronTimeout aborts the session.
                                mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, timeout);
                                // Quality indication stops while nobody talks.
                                cancelCallQualityTimer();
                                mLastReceivedCallQuality = AudioQuality.UNKNOWN;
                            }
                            break;
                        default:
                            OLog.w("XmppRil", "Unknown floor status (" + state + ")");
                            break;
                    }
                    // Any floor for the active session closes the first-floor window.
                    mIsFirstFloor = false;
                    return;
                }

                OLog.d("XmppRil",
                        "Got floorStatus for a different call session, send Abort to clear up the stale state in the plugin");
                // A floor for another session is aborted on the server; locally
                // handleOmicronDispatchCallEnded clears only pending pages of that sid while a
                // different session is active.
                abortCall(sid, true);
            }
        });
    }

    /**
     * Sends a release for the active session without touching local state or the watchdog; the
     * floor handler uses it to give back a floor in in-call idle.
     */
    public void releaseFloor() {
        ReleaseFloor releaseFloor = new ReleaseFloor(mActiveSignalingSid);
        mTuentiClient.sendRawMessage("o1.dispatch.example",
                releaseFloor.toXML());
    }


    /**
     * Logs a KPI per participant status, then hands the group to listeners for the active session;
     * while a crowd page still waits for binding the group is stored or merged instead, and
     * handleBindingSuccess delivers it.
     */
    private void handleOmicronParticipantStatusMessage(
            final CrowdCallParticipantStatusGroup statusGroup) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, CrowdCallParticipantStatus> e :
                    statusGroup.getStatuses().entrySet()) {
                    CrowdCallParticipantStatus st = e.getValue();
                    OLog.customerKpi("CROWD-PARTICIPANT-STATUS," + st.status +
                            (st.droppedReason.code ==
                            CrowdCallParticipantStatus.DroppedReason.NOT_DROPPED.code ?
                                    "" : "," + st.droppedReason.code),
                            Dispatch.Technology.OMICRON);
                }
                
                if (mActiveSignalingSid == null) {
                    OLog.w("XmppRil", "Participant status received while idle");
                    return;
                }
                
                if (!mActiveSignalingSid.equals(statusGroup.getSid())) {
                    OLog.w("XmppRil", "Participant status received does not match the current call");
                    return;
                }
                
                if (mPendingPageRequest != null && 
                        mPendingPageRequest instanceof CrowdCallPageIq) {
                    // Upgraded from simple crowd call, hence this is indeed a 
                    // full-duplex crowd call, store the latest participant status
                    if (mPendingParticipantStatusGroup != null && 
                            mPendingParticipantStatusGroup.getSid().equals(statusGroup.getSid())) {
                        mPendingParticipantStatusGroup.update(statusGroup);
                    } else {
                        mPendingParticipantStatusGroup = statusGroup;
                    }
                } else {
                    notifyCrowdCallParticipantStatusRegistrants(statusGroup);                    
                }
            }
        });
    }

    /**
     * Listener payload: the status map plus a call-identifier entry fixed at "1".
     */
    private void notifyCrowdCallParticipantStatusRegistrants(
            CrowdCallParticipantStatusGroup statusGroup) {
        
        ArrayList<CallStatusData> result = new ArrayList<CallStatusData>(2);
        CallStatusData statu = new CallStatusData();
        statu.data = statusGroup.getStatuses();
        statu.type = CallStatusData.STATUS_TYPE_CROWDCALL_PARTICIPANT_STATUS;
        result.add(statu);
        // add onlyforme parameter, since in omicron it is only for me call
        CallStatusData onlyForMe = new CallStatusData();
        onlyForMe.data = Integer.valueOf(1).toString();
        onlyForMe.type = CallStatusData.STATUS_SUBTYPE_CALL_IDENTIFIER;
        result.add(onlyForMe);
        if (mCallStatusRegistrant != null) {
            mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, result, null));
        }
    }
    
    /**
     * Only conf-update-check is implemented: it clears the stored config registration, starts a
     * new one and answers success; any other command is answered as failed with
     * command-not-implemented.
     */
    private void handleAdminConfigUpdate(AdminConfigUpdateIq iq) {
        OLog.d("XmppRil", "received a admin-config-update with command:" + iq.command);
        
        boolean isFullSuccess = false;
        String errorMessage = "command-not-implemented";
        String id = iq.getExecutionId();
        
        if (iq.command.equals("conf-update-check")) {
            OmicronConfigRegistration.clearConfigRegistration();
            NotificationBoss.getInstance().initConfigRegistration(false);
            isFullSuccess = true; 
            errorMessage = "";
        }
        
        AdminConfigUpdateIqResult adminConfigUpdateIqResult = 
              new AdminConfigUpdateIqResult(iq, isFullSuccess, errorMessage, id);
        
        mTuentiClient.sendIq(-1, 
                adminConfigUpdateIqResult.getType().toString(), 
                adminConfigUpdateIqResult.getTo(), 
                adminConfigUpdateIqResult.getChildElementXML(), 
                adminConfigUpdateIqResult.getPacketID());
    }

    /**
     * Call alert pages are answered at once on the packet thread, not posted. When allowed, the
     * alert rings only if unmasked, idle in both call state and dispatch state, and no voice note
     * is being recorded; otherwise it is reported as missed.
     */
    private void handleCallAlertPage(CallAlertPageIq page) {
        OLog.customerKpi("CALL_ALERT_PAGE, " + 
                sApp.ipDispatch.getIpDispatchNetworkDescription(), Dispatch
                .Technology.OMICRON);
        boolean isTargetAllowed = true;
        String errorType = "";
        
        if (!MainApp.getInstance().isOmicronAllowed()) {
            isTargetAllowed = false;
            errorType = "target-not-omicron-allowed";
            OLog.w("XmppRil", "Rejecting call alert page, not allowed");
        } else {
            // The 3 s page wake lock is taken only when the alert is allowed.
            acquireWakeLock(INCOMING_PAGE_WAKELOCK_INDEX, XMPP_WAKELOCK_INCOMING_PAGE_CALL_ALERT_TIMEOUT);
        }
               
        // Set tracking id on service
        MainService.MainServiceBinder msb = MainApp.getInstance().getMainServiceBinder();
        if (msb != null) {
            msb.setTrackId(page.getTrackId());
        }
        
        CallAlertPageIqResult response = new CallAlertPageIqResult(page, isTargetAllowed, errorType);
        mTuentiClient.sendIq(-1, 
                response.getType().toString(), 
                response.getTo(), 
                response.getChildElementXML(), 
                response.getPacketID());
        
        if (isTargetAllowed) {
            String ufmi = StringUtils.parseName(page.originator);

            if (!mServiceMaskTracker.isMasked(ServiceMask.INCOMING_CALL_ALERT) && (OmicronStates
                    .getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) &&
                    sApp.ipDispatch.getDispatchState() == 
                    Dispatch.DispatchState.IDLE && 
                    !ConversationControllerFactory.getInstance().isVoiceNoteRecording()) {
                // An incoming alert is a single ring, so it is notified and ended straight away.
                notifyIncomingCallAlert(ufmi);
                handleCallAlertEnded(DispatchCallFailCauseNetworkTerm.NORMAL_END_OF_CALL);
            } else {
                OLog.w("XmppRil", "Accepted call alert page, however due to masked or wrong state ("
                        + OmicronStates.getOmicronCurrentState()
                        + ") results in a missed call alert");
                notifyMissedCACall(ufmi);
            }
        }
    }
    
    /**
     * Stores capabilities from a capability result and notifies listeners. Crowd results carry one
     * value per member; individual results carry a 64-bit and a shorter capability string.
     */
    private void handleCapIqResult(CapabilityIqResult iqResult) {
        // Clears the content IQ watchdog; sendCapabilityReq keeps only one armed at a time.
        mJingleHandler.removeMessages(JingleHandler.OMICRON_CONTENT_IQ_EXPIRED_EVENT);
        
        String addr = iqResult.getAddress();
        
        // Log time required to get cap string from server.
        Long requestTimestamp = mCapabilityRequestTimes.get(addr);
        if (requestTimestamp != null) {
            // Clamped at 0 so a clock change cannot log a negative delay.
            long reqDuration = Math.max(System.currentTimeMillis() - requestTimestamp, 0);
            OLog.v("XmppRil", "Capability request delay " + reqDuration + " ms.");
            AnalyticsWrapper.logCapabilityRequestDelay(reqDuration);
            mCapabilityRequestTimes.remove(addr);
        }
        
        // Members with zero capability are skipped: {"a":"0","b":"12"} stores only b with 12.
        if (PttUtils.isValidCrowdAddress(addr)) {
            Map<String, String> memberCapabilities = iqResult.getCrowdMembersCap();
            // Keep only members whose capabilities are not zero
            Map<String, BigInteger> memberFeatureCapabilities = new HashMap<String, BigInteger>(memberCapabilities.size());
            for (Map.Entry<String, String> entry : memberCapabilities.entrySet()) {
                BigInteger featureCapabilities = new BigInteger(entry.getValue());
                if (!featureCapabilities.equals(BigInteger.ZERO)) {
                    memberFeatureCapabilities.put(entry.getKey(), featureCapabilities);
                }
            }
            addCapabilities(memberFeatureCapabilities);
        } else {
            addr = StringUtils.parseName(addr);
            String featureCapabilitiesValue;
            // prefer to receive cap 64 bits string
            if (iqResult.getCap64().equals("0")) {
                // A cap64 of "0" falls back to the cap value; otherwise cap64 is used.
                featureCapabilitiesValue = iqResult.getCap();
            } else {
                featureCapabilitiesValue = iqResult.getCap64();
            }
            // BigInteger parses decimal strings of any length; a non-numeric value throws
            // NumberFormatException.
            BigInteger featureCapabilities = new BigInteger(featureCapabilitiesValue);
            addCapabilities(addr, featureCapabilities);
        }
        
        notifyCapabilityRequestStatus(new CapbilityRequestStatus(
                CapbilityRequestStatus.CapbilityRequestState.CAPABILITY_UPDATED,
                addr));
    }

    /**
     * A message result marks the message Sent and removes its pending timer.
     */
    private void handleOmicronMsgResult(OmicronMessageIqResult iqResult) {
        String cid = iqResult.getId();
        removeOmicronMessageResultTimer(cid);
        ContentStatusData statusData = new ContentStatusData();
        statusData.setId(iqResult.getId());
        statusData.setType(ContentTypes.MESSAGE);
        statusData.setStatus(EventStatus.Status.Sent);

        notifyContentStatus(statusData);
    }
    
    /**
     * Copies the contact discovery page into response data for listeners, on the jingle thread.
     */
    private void handleContactDiscoveryPacketExtension(
            final ContactDiscoveryResultPacketExtension result) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactDiscoveryResponseData responseData = new ContactDiscoveryResponseData();
                responseData.setContacts(result.getContacts());
                responseData.setCount(result.getCount());
                responseData.setPage(result.getPage());
                responseData.setOrig(result.getOrig());
                notifyContactDiscoveryResponse(responseData);
            }
        });
    }

    /**
     * Reports delivery or failure of content we sent and echoes a result back, even when the
     * content type is not supported.
     */
    private void handleContentStatusIq(ContentStatusIq contentStatusIq) {

        try {
            ContentStatusData data = new ContentStatusData();
            data.setId(contentStatusIq.getCid());
            data.setType(ContentTypes.Converter.toContentTypes(contentStatusIq.ctype));
            data.setAddressJid(contentStatusIq.getForUser());
            data.setServerCurrentDate(contentStatusIq.serverCurrentDate);
            data.setServerReceivingDate(contentStatusIq.serverReceivingDate);

            String status = contentStatusIq.status;
            // Other status values leave the status unset but still notify.
            switch (status) {
                case "dlvr":
                    data.setStatus(EventStatus.Status.Delivered);
                    break;
                case "fail":
                    data.setStatus(EventStatus.Status.Failed);
                    break;
                default:
                    OLog.e("XmppRil", "Unexpected Content status!");
                    break;
            }
            notifyContentStatus(data);
        } catch (IllegalArgumentException ex) {
            OLog.e("XmppRil", "Content Type not supported: " + contentStatusIq.ctype);
        }

        sendContentStatusIqResult(contentStatusIq.getPacketID(),
                contentStatusIq.status, contentStatusIq.cid,
                contentStatusIq.ctype, contentStatusIq.forUser);
    }

    /**
     * Routes a content page by type; pages for an unknown crowd are dropped without a result, and
     * unknown types are only logged.
     */
    private void handleContentPage(ContentPageIq iq) {
        if (canHandleCrowdContent(iq.getCrowdId())) {
            if (iq.ctype.equals(ContentTypes.VOICE_NOTE_OPUS.getValue()) || iq.ctype.equals(ContentTypes.VOICE_NOTE_VSELP.getValue())) {
                handleVoiceNoteContent(iq);
            } else if (iq.ctype.equals(ContentTypes.LOCATION.getValue())) {
                handleLocationContent(iq);
            } else if (iq.ctype.equals(ContentTypes.IMAGE.getValue())) {
                handleImageContent(iq);
            } else if (iq.ctype.equals(ContentTypes.FILE.getValue())) {
                handleFileContent(iq);
            } else if (iq.ctype.equals(ContentTypes.CONTACT.getValue())) {
                handleContactContent(iq);
            } else {
                OLog.e("XmppRil", "Not Supported Content Type: " + iq.ctype);
            }
        }
    }

    /**
     * Handles the server's request to upgrade the current call to full duplex. If we asked for the
     * upgrade ourselves it is accepted at once; otherwise the call rings for up to 22 s and waits
     * for respondToFullDuplex. Half-duplex modify pages are ignored.
     */
    private void handleModifyPageIq(final ModifyPageIq modifyPage) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                if (modifyPage.fullDuplex) {
                    OLog.customerKpi("UPGRADE_FULL_DUPLEX_PAGE", Dispatch.Technology.OMICRON);
                    if (OmicronStates.getOmicronCurrentState() 
                            == OmicronStates.PC_OMICRON_IDLE_STATE){
                        // Idle: abort to clear any stale call state in the plugin
                        OLog.d("XmppRil", "Got ModifyPageIq in IDLE state, send Abort " +
                                "to clear up the stale state in the plugin");
                        abortCall(modifyPage.sid, true);
                        return;
                    }
                    if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT)) {
                        /* Put audio on hold and plugin on listening mode */
                        mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_OPEN, mAudioTransportType, 0);
                        // The packet id is kept to echo it in the ModifyPageIqResult.
                        mPendingModifyPageIqId = modifyPage.getPacketID();
                        mPendingModifyPageRequest = modifyPage;
                        if (!TextUtils.isEmpty(mActivePrivateCallAddress)) {
                            AudioQualityIndicationParams params = new AudioQualityIndicationParams(
                                    AudioQualityIndicationParams.CallType.FullDuplex, mActivePrivateCallAddress);
                            enableCallQualityIndication(params);
                        }
                        // WAIT_FOR_FULL_DUPLEX means we requested the upgrade, so the request is
                        // accepted without asking the user.
                        if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE) {
                            respondToFullDuplex(mPendingModifyPageIqId, true);
                        } else {
                            notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_OMICRON_STATE_RINGING, DEFAULT_DISPATCH_CALL_ID);
                            
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_RINGING_STATE, OmicronStates.EVENT_NONE);
                            }

                            mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                            mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_FD_RINGING_EXPIRED_TIMER);

                        }
                    } else {
                        OLog.w("XmppRil", "rejecting modify page due to unexpected state ("
                                + OmicronStates.getOmicronCurrentState() + ")");
                        // Any state that cannot take the upgrade answers bad-call-state.
                        respondToFullDuplex(modifyPage, false, DispatchCallFailCauseNetworkTerm.BAD_CALL_STATE, "bad-call-state");
                    }
                }
            }
        });
    }

    /**
     * Runs when OMICRON_CALL_STATE_EXPIRED_EVENT fires. An active call alert ends as not
     * responding; otherwise the call is torn down: session aborted if idle in call, audio stream
     * destroyed, listeners told, a ringing full-duplex page reported missed, and pending state
     * cleared to idle.
     */
    private void handleOmicronTimeout() {

        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.e("XmppRil", "handleOmicronTimeout: OmicronState: " +
                        OmicronStates.getOmicronStateName(OmicronStates.getOmicronCurrentState()));

                // a call alert is in progress: end it with a timeout cause
                if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                    handleCallAlertEnded(DispatchCallFailCauseNetworkTerm.CALL_TARGET_NOT_RESPONDING);
                } else {
                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE && mActiveSignalingSid != null) {
                        abortCall(mActiveSignalingSid, false);
                    }

                    DispatchBaseCommands.sApp.getIpDispatch().stopSandPing(SandPinger.SRC_EARLY_WAKEUP_TARGET);
                    // Send only rrcause, phyResult has no sense in this case
                    int[] rrcause = new int[]{DEFAULT_DISPATCH_CALL_ID, ERR_NORMAL_RELEASE};
                    // An unanswered start request reports ERR_OMICRON_CALL_TIMEOUT; any other
                    // state reports ERR_NORMAL_RELEASE.
                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_SENT_STATE ||
                        OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_SENT_STATE) {
                        rrcause = new int[]{DEFAULT_DISPATCH_CALL_ID, ERR_OMICRON_CALL_TIMEOUT};
                    }

                    // Remove then send, so one DESTROY_AUDIOSTREAM is queued.
                    mJingleHandler.removeMessages(JingleHandler.DESTROY_AUDIOSTREAM);
                    mJingleHandler.sendEmptyMessage(JingleHandler.DESTROY_AUDIOSTREAM);
                    if (mCallEndedRegistrants != null) {
                        mCallEndedRegistrants.notifyRegistrants(new AsyncResult(null, rrcause, null));
                    }
                    // notify application of a failed duplex upgrade request
                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_RINGING_STATE) {
                        // Only a ringing full-duplex page counts as missed.
                        if (mPendingPageRequest != null) {
                            notifyMissedFullDuplex(StringUtils.parseName(mPendingPageRequest.originator));
                        }
                    }
                    // Pending state is cleared after the notifications so they can still read it.
                    mPendingPageRequest = null;
                    mPendingParticipantStatusGroup = null;
                    mPendingCallRequest = null;
                    mActiveSignalingSid = null;
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }
            }
        });
    }
    
    /**
     * Turns an application error from the server into call teardown. The not-compatible-with-state
     * code is ignored; the kill-switch code also disables the server-allowed flag before falling
     * into the default; every other code ends the call alert or the dispatch call with the
     * server's cause.
     */
    private void handleOmicronApplicationErrorMessage(int errorCode, String message, String sid) {
        OLog.d("XmppRil", "handleOmicronApplicationErrorMessage: " + errorCode + " omicronErrorReason: " + message);
        
        boolean isHandled = false;
        switch (errorCode) {
            case DispatchCallFailCauseNetworkTerm.MESSAGE_TYPE_NOT_COMPATIBLE_WITH_STATE_OR_NOT_IMPLEMENTED:
                isHandled = false;
                break;

            case DispatchCallFailCauseNetworkTerm.EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED:
                CapabilityManager.getInstance(mContext).disableSelfOmicronServerAllowed();
                // no break here we want the default behavior now
            default:
                isHandled = true;
                break;
        }
        
        if (isHandled) {
            if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                handleCallAlertEnded(errorCode);
            } else {
                handleOmicronDispatchCallEnded(errorCode, sid);
            }
        }
    }

    /**
     * Builds location content from the metadata JSON and notifies it only when a location object
     * with numeric latitude and longitude is present; the result reports an error otherwise.
     * Nothing is sent when the originator is invalid.
     */
    private void handleLocationContent(final ContentPageIq iq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                LocationContentRemoteData data = null;
                try {
                    data = new LocationContentRemoteData(iq.getOrig());
                } catch (InvalidUserException e1) {
                    OLog.e("XmppRil", "Error creating location remote data", e1);
                }
                
                if (data != null) {
                    data.setId(iq.getCid());
                    Location mLoc = new Location(mContext.getPackageName());
                    data.setLocation(mLoc);
                    data.setServerCurrentDate(iq.getServerCurrentDate());
                    data.setServerReceivingDate(iq.getServerReceivingDate());
                    data.setCrowdId(iq.getCrowdId());
                    // Stays true unless the coordinates parse.
                    boolean error = true;
                    String meta = iq.getJsonMetaData();
                    if (meta != null) {
                        try {
                            JSONObject json = new JSONObject(meta);
                            handleIsForwarded(data, iq, json);
                            if (json.has("location")) {
                                JSONObject jsonLocation = json.getJSONObject("location");
                                String lat = jsonLocation.getString("latitude");
                                String lon = jsonLocation.getString("longitude");
                                mLoc.setLatitude(Double.parseDouble(lat));
                                mLoc.setLongitude(Double.parseDouble(lon));
                                notifyContent(data);
                                error = false;
                            }
                        } catch (JSONException | NumberFormatException e) {
                            OLog.e("XmppRil", "Error getting location data", e);
                        }
                    }
                    // Sent whenever data was created, with or without an error.
                    sendContentPageIqResult(iq, error);
                }
            }
        });
    }

    /**
     * Image content: the metadata's dimension "WxH" and payloadSize are optional; a bad value
     * marks the result as error but the image is still notified.
     */
    private void handleImageContent(final ContentPageIq iq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageContentRemoteData imageData = null;
                boolean error = true;
                try {
                    imageData = new ImageContentRemoteData(iq.getOrig(), iq.getCrowdId(), iq.getTo(),
                            iq.getCid());
                    error = false;
                } catch (InvalidUserException e1) {
                    OLog.e("XmppRil", "Error creating image remote data", e1);
                }
                
                if (imageData != null) {
                    imageData.setServerCurrentDate(iq.getServerCurrentDate());
                    imageData.setServerReceivingDate(iq.getServerReceivingDate());
                    String meta = iq.getJsonMetaData();
                    if (meta != null) {
                        try {
                            JSONObject json = new JSONObject(meta);
                            handleIsForwarded(imageData, iq, json);
                            if (json.has("dimension")) {
                                String dimension = json.getString("dimension");
                                // "640x480" gives width 640 and height 480; "640" splits into one
                                // part and is rejected.
                                String[] s = dimension.split("x");
                                if (s.length < 2) {
                                    throw new NumberFormatException("Invalid dimension: " + dimension);
                                }
                                int width = Integer.parseInt(s[0]);
                                int height = Integer.parseInt(s[1]);
                                imageData.setWidth(width);
                                imageData.setHeight(height);
                            }
                            if (json.has("payloadSize")) {
                                imageData.setPayloadSize(json.getLong("payloadSize"));
                            }
                            error = false;
                        } catch (JSONException | NumberFormatException e) {
                            error = true;
                            OLog.e("XmppRil", "Error getting dimension or payload size from image receiving",
                                    e);
                        }
                    }
                    // The image is notified even when metadata parsing failed.
                    notifyContent(imageData);
                    sendContentPageIqResult(iq, error);
                }
            }
        });
    }
    

  private static final String TAG_IDC  = "XmppRil";
  private static final String TUENTI_HOSTNAME = "content.dispatch.example";

  /**
   * Voice note: reads optional size, duration, auto-voice-note flag and streamed count from the
   * metadata, copying the last two onto the IQ. The note is notified only when construction and
   * JSON parsing both succeeded, and the result reports the outcome either way.
   */
  private void handleVoiceNoteContent(final ContentPageIq iq) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        boolean hasErrors = false;
        String jsonMetaData;
        JSONObject jsonObject;
        VoiceNoteRemoteData vn = null;

        try {
          vn = new VoiceNoteRemoteData(iq.getOrig(), iq.getTo(), iq.getCrowdId(), iq.getCid(),
                                       ContentTypes.Converter.toContentTypes(iq.getContentType()));
          vn.setServerCurrentDate(iq.getServerCurrentDate());
          vn.setServerReceivingDate(iq.getServerReceivingDate());
        } catch (InvalidUserException e) {
          hasErrors = true;
          OLog.e(TAG_IDC, "Error creating voice note remote data", e);
        }

        // Without metadata a note that was created is notified with no size or duration.
        jsonMetaData = iq.getJsonMetaData();
        if (jsonMetaData != null) {
          try {
            jsonObject = new JSONObject(jsonMetaData);
            if ((vn != null) && jsonObject.has("payloadSize")) {
              vn.setPayloadSize(jsonObject.getLong("payloadSize"));
            }
            if ((vn != null) && jsonObject.has("duration")) {
              vn.setDuration(jsonObject.getLong("duration"));
            }
            if ((vn != null) && jsonObject.has("isAutoVoiceNotes")) {
              vn.setAutoVoiceNotes(jsonObject.getString("isAutoVoiceNotes"));
              iq.isAutoVoiceNotes = jsonObject.getString("isAutoVoiceNotes");
            }
            if ((vn != null) && jsonObject.has("numberOfStreamedPTTs")) {
              vn.setNumberOfStreamedPtt(jsonObject.getLong("numberOfStreamedPTTs"));
              iq.numberOfStreamedPtts = jsonObject.getLong("numberOfStreamedPTTs");
            }
            handleIsForwarded(vn, iq, jsonObject);
          } catch (JSONException je) {
            hasErrors = true;
            OLog.e(TAG_IDC, "Error reading JSON while receiving voice note", je);
          }
        }

        if (!hasErrors) {
          notifyContent(vn);
        }

        sendContentPageIqResult(iq, hasErrors);
      }
    });
  }

  /**
   * Copies the isForwarded flag onto the content and the IQ; an absent flag or null content leaves
   * both untouched.
   */
  private void handleIsForwarded(AbstractContentRemoteData aContentRemote, final ContentPageIq iq, final JSONObject jsonObject)
          throws JSONException {
    if ((aContentRemote != null) && jsonObject.has("isForwarded")) {
      aContentRemote.setForwarded(jsonObject.getString("isForwarded"));
      iq.setForwarded(jsonObject.getString("isForwarded"));
    }
  }

  /**
   * Contact card content requires metadata with a Base64 file name and payloadSize; a missing key
   * throws JSONException and the result reports an error.
   */
  private void handleContactContent(final ContentPageIq iq) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        boolean hasErrors = true;
        ContactContentRemoteData contact = null;

        try {
          String jsonMetaData = iq.getJsonMetaData();
          if (jsonMetaData != null) {
            JSONObject jsonObject = new JSONObject(jsonMetaData);
            // The Base64-decoded file name is read as UTF-8.
            String transientFile = new String(Base64.decode(jsonObject.getString("fileName"), Base64.DEFAULT),
                    StandardCharsets.UTF_8);
            contact = new ContactContentRemoteData(iq.getOrig(), iq.getCrowdId(), iq.getTo(),
                                                   iq.getCid(), transientFile);
            contact.setPayloadSize(jsonObject.getLong("payloadSize"));
            hasErrors = false;
            handleIsForwarded(contact, iq, jsonObject);
          } else {
            hasErrors = true;
            OLog.e(TAG_IDC, "No metadata found in contact content page");
          }
        } catch (InvalidUserException e) {
          hasErrors = true;
          OLog.e(TAG_IDC, "Error creating contact remote data", e);
        } catch (JSONException e) {
          hasErrors = true;
          OLog.e(TAG_IDC, "Error parsing metadata Json", e);
        }

        if (!hasErrors) {
          notifyContent(contact);
        }

        sendContentPageIqResult(iq, hasErrors);
      }
    });
  }

  /**
   * File content follows the same rules as contact cards.
   */
  private void handleFileContent(final ContentPageIq iq) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        boolean hasErrors = true;
        FileContentRemoteData file = null;

        try {
          String jsonMetaData = iq.getJsonMetaData();
          if (jsonMetaData != null) {
            JSONObject jsonObject = new JSONObject(jsonMetaData);
            String transientFile = new String(Base64.decode(jsonObject.getString("fileName"), Base64.DEFAULT),
                    StandardCharsets.UTF_8);
            file = new FileContentRemoteData(iq.getOrig(), iq.getCrowdId(), iq.getTo(),
                                             iq.getCid(), transientFile);
            file.setPayloadSize(jsonObject.getLong("payloadSize"));
            hasErrors = false;
            handleIsForwarded(file, iq, jsonObject);
          } else {
            hasErrors = true;
            OLog.e(TAG_IDC, "No metadata found in file content page");
          }
        } catch (InvalidUserException e) {
          hasErrors = true;
          OLog.e(TAG_IDC, "Error creating file remote data", e);
        } catch (JSONException e) {
          hasErrors = true;
          OLog.e(TAG_IDC, "Error parsing metadata Json", e);
        }

        if (!hasErrors) {
          notifyContent(file);
        }

        sendContentPageIqResult(iq, hasErrors);
      }
    });
  }

  /**
   * A status from the recipient marks our message Delivered, then a re-ack goes back to that
   * sender.
   */
  private void handleOmicronMessageAck(final OmicronMessageStatus packet) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        ContentStatusData contentStatus = new ContentStatusData();
        contentStatus.setId(packet.getCid());
        contentStatus.setType(ContentTypes.MESSAGE);
        contentStatus.setStatus(EventStatus.Status.Delivered);
        contentStatus.setAddressJid(packet.getFrom());
        contentStatus.setServerCurrentDate(packet.getServerCurrentDate());
        contentStatus.setServerReceivingDate(packet.getServerReceivingDate());
        notifyContentStatus(contentStatus);

        OmicronMessageStatus ackPacket = new OmicronMessageStatus();
        ackPacket.setCid(contentStatus.getId());
        ackPacket.setFrom(getDispatchId());
        ackPacket.setTarget(packet.getFrom());
        ackPacket.setAckType("re-ack");
        mTuentiClient.sendRawMessage("omsg.dispatch.example",
                ackPacket.toXML());
      }
    });
  }

  /**
   * Content without a crowd is handled; crowd content only when the crowd is known locally,
   * getCrowdId returning -1 otherwise.
   */
  private boolean canHandleCrowdContent(String crowdId) {
    return TextUtils.isEmpty(crowdId)
            || (new CrowdDAO()).getCrowdId(MainApp.getInstance(), crowdId) != -1L;
  }

  /**
   * Registers one preference listener for relay addresses and padding size; a relay address change
   * also clears that relay's failed mark so it can be selected again.
   */
  private void initSPListener() {
    if (spListener == null) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

      spListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
          // A null key arrives when preferences are cleared; nothing is refreshed then.
          if (key == null) {
            return;
          }
          switch (key) {
            case "preference_primary_relay_server_address":
              mRelayHosts.get(0).relayServerAddress =
                      sharedPreferences.getString("preference_primary_relay_server_address", "");
              mRelayHosts.get(0).relayServerFailed = false;
              OLog.v(TAG_IDC, "onSharedPreferenceChanged,  mRelayHostAddress Primary = "
                             + mRelayHosts.get(0).relayServerAddress);
              break;

            case "preference_secondary_relay_server_address":
              mRelayHosts.get(1).relayServerAddress =
                      sharedPreferences.getString("preference_secondary_relay_server_address", "");
              mRelayHosts.get(1).relayServerFailed = false;
              OLog.v(TAG_IDC, "onSharedPreferenceChanged,  mRelayHostAddress Secondary = "
                             + mRelayHosts.get(1).relayServerAddress);
              break;

            case "preference_omicron_bloat_size":
              Omicron.sBloatedOmicronMsgLength = sharedPreferences
                      .getInt("preference_omicron_bloat_size", 0);
              break;
            default:
          }
        }
      };
      sp.registerOnSharedPreferenceChangeListener(spListener);
    }
  }

  public void releaseSPListener() {
    PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(spListener);
  }

  /**
   * Starts a connection if XMPP is configured, no attach or retry cycle is running and
   * authorization failures are within the limit; the login itself runs as CONNECT on the jingle
   * thread under the login wake lock. jingleOnly is only logged.
   */
  public void attachInternal(boolean jingleOnly) {
    boolean performAttach = true;

    SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(mContext);

    long lastXMPPDetach = sp.getLong("preference_last_xmpp_detach", 0);
    long threshold = sp.getLong("preference_all_crowds_time_threshold", CapabilityManager.DEFAULT_QUERY_ALL_CROWDS_TIME_THRESHOLD);
    // Every crowd is queried when the stored detach time is older than the threshold; the stored
    // time is then renewed.
    if ((System.currentTimeMillis() - lastXMPPDetach) > threshold) {
      sp.edit().putLong("preference_last_xmpp_detach", System.currentTimeMillis()).apply();
      CrowdManager.getInstance().queryAllCrowds();
    }

    acquireWakeLock(HANDLE_LOGIN_WAKELOCK_INDEX, XMPP_WAKELOCK_JINGLE_CONNECT_TIMEOUT_TIMER); // 20 secs
    boolean isXmppConfigured = XmppAccount.isXmppConfigured();

    OLog.d(TAG_IDC, "attach, forceAttach=" + jingleOnly + ", isXmppConfigured=" + isXmppConfigured);

    if (!isXmppConfigured) {
      OLog.w(TAG_IDC, "attach request failed, xmpp not configured");
      // An unconfigured account reports the service as unavailable.
      notifyServiceChanged(false, 3);
      performAttach = false;
    } else if (mIsXmppAttachingOrRetrying || (mNumAuthenticationFailures > MAX_XMPP_AUTHENTICATION_ATTEMPTS)) {
      OLog.w(TAG_IDC, "ignoring attach request");
      performAttach = false;
    } else {
      mShouldXmppConnect = true;
      mIsXmppAttachingOrRetrying = true;
      mJingleHandler.sendEmptyMessage(JingleHandler.CONNECT);
    }

    // Released here only when no CONNECT was queued; otherwise CONNECT or the login callbacks
    // release it.
    if (!performAttach) {
      releaseWakeLock(HANDLE_LOGIN_WAKELOCK_INDEX);
    }
  }

  /**
   * Stops wanting a connection and queues DISCONNECT under a 3 s wake lock.
   */
  private void detachInternal() {
    SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(mContext);

    long lastXMPPDetach = sp.getLong("preference_last_xmpp_detach", 0);
    long threshold = sp.getLong("preference_all_crowds_time_threshold", CapabilityManager.DEFAULT_QUERY_ALL_CROWDS_TIME_THRESHOLD);
    // The stored time is renewed only while within the threshold, so once it ages past the
    // threshold it stays old and the next attach queries all crowds.
    if ((System.currentTimeMillis() - lastXMPPDetach) < threshold) {
      sp.edit().putLong("preference_last_xmpp_detach", System.currentTimeMillis()).apply();
    }

    acquireWakeLock(DISCONNECT_WAKELOCK_INDEX, XMPP_WAKELOCK_JINGLE_DISCONNECT_TIMEOUT_TIMER);
    mShouldXmppConnect = false;
    mIsXmppAttachingOrRetrying = false;
    mJingleHandler.sendEmptyMessage(JingleHandler.DISCONNECT);
  }

  /**
   * Drops the voice stream and all binding state under mVoiceStreamLock: quality timer, reflexive
   * address, relay, binding state and expiry alarm.
   */
  private void destroyAudioStream() {
    OLog.d(TAG_IDC, "DESTROY_AUDIOSTREAM");
    synchronized (mVoiceStreamLock) {
      destroyVoiceStream();
      cancelCallQualityTimer();
      mLastReceivedCallQuality = AudioQuality.UNKNOWN;
      mBindingState = BINDING_STATE_IDLE;
      mReflexiveAddress = null;
      mActiveRelayHostAddress = "";
      cancelAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM");
    }
  }

  /***************
   * For Tuenti Jingle
   **************/

  private void updateHostRelayAddresses() {
    // Reloads both relay addresses at each CONNECT; unlike the preference listener it leaves the
    // failed marks alone.
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

    mRelayHosts.get(0).relayServerAddress =
            sp.getString("preference_primary_relay_server_address", "");
    mRelayHosts.get(1).relayServerAddress =
            sp.getString("preference_secondary_relay_server_address", "");

    OLog.v(TAG_IDC, "mRelayHostAddress Primary=" + mRelayHosts.get(0).relayServerAddress
                   + ", mRelayHostAddress Secondary" + mRelayHosts.get(1).relayServerAddress);
  }

  /**
   * After the login details reach the VoiceClient, the audio client connects in XMPP mode.
   */
  public void processPostLogin() {
    mAudioClient.connectXmpp();
  }

  /**
   * Sends a padded message before signalling a target. With nrOfBytes above zero the padding is
   * nrOfBytes minus an overhead of the destination length plus 55, at least 1: a 20-character
   * destination and 200 bytes give 125 random characters, 50 bytes give 1. Zero sends an empty
   * body.
   */
  @Override
  public void sendEarlyWakeup(final String dest, int nrOfBytes) {
    StringBuilder buffer = new StringBuilder();
    if (nrOfBytes > 0) {
      int messageSize = dest.length() + 32 + 23;
      int remSize = (nrOfBytes <= messageSize) ? 1 : (nrOfBytes - messageSize);
      buffer.append("<z xmlns='omic1' z='").append(StringUtils.randomString(remSize))
              .append("'/>");
    }
    sendRawMessage(dest, buffer.toString());
  }

  /**
   * Bulk form: the multicast extension naming the targets, then padding sized against the
   * extension XML length plus 68; nothing is sent when isOmicronAllowed is false.
   */
  @Override
  public void sendBulkEarlyWakeup(String dest, int nrOfBytes) {
    if (!MainApp.getInstance().isOmicronAllowed()) {
      return;
    }

    // This first extension is built only to measure its XML length.
    MulticastMessageExtension msgExtn = new MulticastMessageExtension(dest);
    String extnXml = msgExtn.toXML();

    StringBuilder buffer = new StringBuilder();
    if (nrOfBytes > 0) {
      int messageSize = extnXml.length() + 45 + 23;
      int remSize = (nrOfBytes <= messageSize) ? 1 : (nrOfBytes - messageSize);
      buffer.append("<z xmlns='omic1' z='").append(StringUtils.randomString(remSize))
              .append("'/>");
    }

    msgExtn = new MulticastMessageExtension(dest);
    extnXml = msgExtn.toXML();
    extnXml += buffer.toString();

    sendRawMultiElementMessage("dispatch.example", extnXml);
  }

  /**
   * Echoes the page's packet id, content id, type and originator with the error flag.
   */
  private void sendContentPageIqResult(final ContentPageIq iq, final boolean hasErrors) {
    ContentPageIqResult response = new ContentPageIqResult();
    response.setPacketID(iq.getPacketID());
    response.setTo(TUENTI_HOSTNAME);
    response.setCid(iq.getCid());
    response.setCtype(iq.getContentType());
    response.setOrig(iq.getOrig());
    response.setHasErrors(hasErrors);

    mTuentiClient.sendIq(-1, response.getType().toString(),
                         response.getTo(), response.getChildElementXML(), response.getPacketID());
  }

  /**
   * Generic sends are dropped silently while the stream is not open.
   */
  public void sendGenericIq(IQ iq) {
    if (connectionIsOpen()) {
      mTuentiClient.sendIq(-1, iq.getType().toString(), iq.getTo(),
                           iq.getChildElementXML(), iq.getPacketID());
    }
  }

  private void sendRawMessage(String dest, String message) {
    if (connectionIsOpen()) {
      mTuentiClient.sendRawMessage(dest, message);
    }
  }
  public void sendRawMultiElementMessage(String dest, String message) {
    if (connectionIsOpen()) {
      mTuentiClient.sendRawMultiElementMessage(dest, message);
    }
  }
  public void sendChatMessage(String dest, String message) {
    sendChatMessage(dest, XmppMessageState.XMPP_CHAT_NONE, message);
  }

  public void sendChatMessage(String dest, XmppMessageState state, String message) {
    if (connectionIsOpen()) {
      mTuentiClient.sendChatMessage(dest, state.ordinal(), message);
    }
  }

  /**
   * Picks the relay for a new binding. Each failed relay loses its mark, and the last relay
   * without a mark becomes active. With no failure, one of the two is picked at random; an empty
   * result falls back to the primary. For example, primary failed and secondary not: the secondary
   * is chosen and the primary's mark cleared.
   */
  private void selectNextRelayServer() {
    String failedRelayHostAddress = "";

    for (RelayHostData relayHost : mRelayHosts) {
      if (relayHost.relayServerFailed) {
        failedRelayHostAddress = relayHost.relayServerAddress;
        relayHost.relayServerFailed = false;
      } else {
        mActiveRelayHostAddress = relayHost.relayServerAddress;
      }
    }
    if (failedRelayHostAddress.equals("")) {
      int relayHostIndex = mRandomGenerator.nextInt(2);
      mActiveRelayHostAddress = mRelayHosts.get(relayHostIndex).relayServerAddress;
    }

    if (mActiveRelayHostAddress.equals("")) {
      mActiveRelayHostAddress = mRelayHosts.get(0).relayServerAddress;
    }
  }

  /**
   * Marks every relay entry whose address matches the relay of the failed binding.
   */
  private void setFailedRelayHost() {
    for (RelayHostData relayHost : mRelayHosts) {
      if (relayHost.relayServerAddress.equals(mActiveRelayHostAddress)) {
        relayHost.relayServerFailed = true;
      }
    }
  }

  /**
   * Strips the resource for logging: "u@d/r" becomes "u@d"; null gives an empty string, and a
   * leading '/' leaves the string as it is.
   */
  private String cleanJid(String jid) {
    if (jid == null) {
      return "";
    }

    int i = jid.indexOf('/');
    if (i > 0) {
      return jid.substring(0, i);
    }

    return jid;
  }

  /**
   * Check if tuenti connection is authenticated.
   *
   * @return authenticated
   */
  @Override
  public boolean isAuthenticated() {
    // Authenticated and connected both mean the stream state is OPEN.
    return isConnected();
  }

  /**
   * Check if tuenti connected to server.
   *
   * @return true if connected
   */
  public boolean isConnected() {
    return connectionIsOpen();
  }

  /**
   * Wraps availability and reason into the network state info listeners expect, other fields
   * fixed.
   */
  public void notifyServiceChanged(boolean isServiceAvailable, int serviceChangeReason) {
    notifyServiceStateChanged(new IpDispatchNetworkStateInfo(isServiceAvailable, 0, false,
        false, serviceChangeReason));
  }

  /**
   * An incoming alert is a ring plus the caller's ufmi as call status.
   */
  private void notifyIncomingCallAlert(String ufmi) {
    super.notifyRing(RILConstants.RIL_CALL_TYPE_CALL_ALERT);
    notifyDispatchCallStatus(ufmi);
  }

  @Override
  public void resetNumAuthenticationFailures() {
    mNumAuthenticationFailures = 0;
  }

  /**
   * User answer to a full-duplex offer from the given ufmi. Accepting a pending page of another
   * session replays it through handleOneToOnePageRequest, after hanging up any active call;
   * accepting the page of this session or an upgrade sends the acceptance. Rejecting answers the
   * pending page when it is from this caller, else the modify page.
   */
  @Override
  public void respondToFullDuplex(String fdFromTarget, boolean accept) {
    String clearJidFromUfmi = DispatchNumberUtils.getJidFromUfmi(fdFromTarget);

    if (accept) {
      OneToOnePageIq pageIq = null;
      if (mPendingPageRequest != null && mPendingPageRequest instanceof OneToOnePageIq) {
        pageIq = (OneToOnePageIq)mPendingPageRequest;
      }
      if (pageIq != null && pageIq.originator.equals(clearJidFromUfmi)) {
        // A pending page not yet tied to the active session has to go through the page handler
        // again to bind and answer.
        if (pageIq.isPending() && !pageIq.sid.equals(mActiveSignalingSid)) {
          pageIq.setAccepted(true);

          if (mActiveSignalingSid == null) {
            mPendingPageRequest = null;
            handleOneToOnePageRequest(pageIq);
          } else {
            final OneToOnePageIq pendingPage = pageIq;
            // The page is replayed only after hangupDispatch has ended the current call, as its
            // post-execute step.
            hangupDispatch(null, new Runnable() {
              @Override
              public void run() {
                mPendingPageRequest = null;
                handleOneToOnePageRequest(pendingPage);
              }
            });
          }
        } else {
          respondToFullDuplex(pageIq, true, -1, null);
        }
      } else if (mPendingModifyPageRequest != null
              && mPendingModifyPageRequest.sid.equals(mActiveSignalingSid)) {
        // An upgrade of the active call: a pending page from someone else is rejected and the
        // upgrade accepted.
        if (pageIq != null) {
          respondToFullDuplex(pageIq, false, DispatchCallFailCauseNetworkTerm.CALL_TARGET_REJECTED, "call-target-rejected");
        }
        respondToFullDuplex(mPendingModifyPageRequest, true, -1, null);
      }
    } else {
      respondToFullDuplex(mPendingPageRequest != null && mPendingPageRequest.originator.equals(clearJidFromUfmi) ?
              mPendingPageRequest : mPendingModifyPageRequest, false, DispatchCallFailCauseNetworkTerm.CALL_TARGET_REJECTED, "call-target-rejected");
    }
  }

  /**
   * Opens the pending full-duplex page from its notification: replayed directly when no call is
   * active or the page already is the active session, otherwise after hanging up the different
   * active call.
   */
  public void openPendingFullDuplex() {
    final OneToOnePageIq pendingOneToOnePage = (OneToOnePageIq)mPendingPageRequest;
    if (pendingOneToOnePage != null && pendingOneToOnePage.isPending()) {
      if (mActiveSignalingSid == null) {
        mPendingPageRequest = null;
        handleOneToOnePageRequest(pendingOneToOnePage);
      } else if (!mPendingPageRequest.sid.equals(mActiveSignalingSid)) {
        hangupDispatch(null, new Runnable() {
          @Override
          public void run() {
            mPendingPageRequest = null;
            handleOneToOnePageRequest(pendingOneToOnePage);
          }
        });
      } else {
        handleOneToOnePageRequest(pendingOneToOnePage);
      }
    }
  }

    private boolean connectionIsOpen() {
        return mXmppState == XmppState.OPEN;
    }
    
    /**
     * Keep-alive goes through setAlarm, so a new schedule replaces the previous alarm.
     */
    private void scheduleKeepalive(long delta) {
        setAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM", delta);
    }
    
    /**
     * Runs on the jingle thread for the keep-alive alarm. Pings only when the link has been silent
     * over 3 s and idle at least the keep-alive interval minus 3 s; otherwise reschedules for the
     * rest of the interval. With interval 60 s and last activity 20 s ago, the next alarm is in 40
     * s; at 58 s a ping goes out.
     */
    private void keepAlive(boolean now) {
        cancelAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM");
        mJingleHandler.removeMessages(JingleHandler.XMPP_EVENT_KEEPALIVE);
        boolean needsWakeUnlock = false;
        if (connectionIsOpen()) {
            long currentTimestamp = System.currentTimeMillis();
            long lastPacketTimestamp = mTuentiClient.getNonKeepalivePacketActivityTime();
            long lastKeepAliveTimestamp = mTuentiClient.getLastKeepalivePacketSentTime();
            long latestAnytimeActivity = Math.max(lastPacketTimestamp, lastKeepAliveTimestamp);
            // With now true only non-keepalive packets count as activity, so earlier keep-alives
            // do not delay the ping.
            long latestIdleTime = currentTimestamp - (now ? lastPacketTimestamp : latestAnytimeActivity);
            long latestAnyActivityTime = currentTimestamp - latestAnytimeActivity;
            // Ping only when idle for more than 3 s and within 3 s of the keep-alive interval
            if (((latestAnyActivityTime / 1000) > 3)
                    && latestIdleTime >= (XmppAccount.getXmppKeepAliveInterval() - 3000)) {
                sendKeepAlivePing();
                needsWakeUnlock = true;
            } else {
                scheduleKeepalive(XmppAccount.getXmppKeepAliveInterval() - latestAnyActivityTime);
            }
        }
        // The wake lock stays held while a ping is in flight; the ping listener or the timeout
        // releases it.
        if (!needsWakeUnlock) {
            releaseWakeLock(KEEP_ALIVE_WAKELOCK_INDEX);
        }
    }
    
    /**
     * Builds a ping with a fresh token, registers the one-shot reply listener filtered by that
     * token and IQ type, sends it and arms the 15 s timeout.
     */
    private void sendKeepAlivePing() {
        int packetToken = mPacketManager.nextPacketToken();
        PingIq pingIq = new PingIq();
        pingIq.setType(IQ.Type.GET);
        pingIq.setTo(XmppAccount.getServiceName());
        pingIq.setPacketToken(packetToken);
        AndFilter filter = new AndFilter(new PacketTokenFilter(pingIq.getPacketToken()), new PacketTypeFilter(
                IQ.class));
        mPacketManager.addPacketListener(mKeepAlivePacketListener, filter);
        mTuentiClient.sendPingIq(packetToken, pingIq.getType().toString(), pingIq.getTo(), pingIq.getChildElementXML());
        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.XMPP_EVENT_KEEPALIVE_TIMEOUT, KEEPALIVE_PING_TIMEOUT);
        // Pending statistics logs are pushed under the same keep-alive wake lock.
        StatisticsLogger.getInstance().checkToPushLogToServer();
    }

    /**
     * Individual ufmis are turned into JIDs, crowd addresses go as they are; while closed,
     * listeners get NO_XMPP_CONNECTION at once.
     */
    @Override
    public void sendCapabilityReq(String uSer) {
        if (connectionIsOpen()) {
            if (!PttUtils.isValidCrowdAddress(uSer)) {
                uSer = DispatchNumberUtils.getJidFromUfmi(uSer);
            }
            mCapabilityRequestTimes.put(uSer, System.currentTimeMillis());
            int packetToken = mPacketManager.nextPacketToken();
            ContentCapReqIq capReq = new ContentCapReqIq();
            capReq.setType(IQ.Type.GET);
            capReq.setTo("content.ptt-service.example");
            capReq.setForUser(uSer);
            capReq.setPacketToken(packetToken);
            mTuentiClient.sendIq(packetToken, capReq.getType().toString(), capReq.getTo(), capReq.getChildElementXML());
            // One content IQ timeout is armed at a time; a new request replaces the previous one,
            // so only the latest address can time out.
            this.mJingleHandler.removeMessages(JingleHandler.OMICRON_CONTENT_IQ_EXPIRED_EVENT);
            this.mJingleHandler.sendMessageDelayed(this.mJingleHandler.obtainMessage(JingleHandler.OMICRON_CONTENT_IQ_EXPIRED_EVENT, uSer),
                    OMICRON_CONTENT_IQ_EXPIRED_TIMER);
        } else {
            notifyCapabilityRequestStatus(new CapbilityRequestStatus(
                    CapbilityRequestStatus.CapbilityRequestState.NO_XMPP_CONNECTION, uSer));
        }
    }
    
    /**
     * Sent only while the stream is open; id echoes the server's content-status packet id.
     */
    private void sendContentStatusIqResult(String id, String status, String cid, String cType, String orig) {
        if (connectionIsOpen()) {
            ContentStatusIqResult contentStatusIqResult = new ContentStatusIqResult();
            contentStatusIqResult.setType(IQ.Type.RESULT);
            contentStatusIqResult.setPacketID(id);
            contentStatusIqResult.setTo("content.ptt-service.example");
            contentStatusIqResult.setStatus(status);
            contentStatusIqResult.setCtype(cType);
            contentStatusIqResult.setStatus(status);
            contentStatusIqResult.setCid(cid);
            contentStatusIqResult.setForUser(orig);
            mTuentiClient.sendIq(-1, contentStatusIqResult.getType().toString(), contentStatusIqResult.getTo(),
                    contentStatusIqResult.getChildElementXML(), contentStatusIqResult.getPacketID());
        }
    }

    /**
     * Synchronized with releaseWakeLock so acquire and release of a lock do not interleave;
     * unknown types throw IllegalArgumentException.
     */
    public synchronized void acquireWakeLock(int type, long duration) {
        switch (type) {
            case KEEP_ALIVE_WAKELOCK_INDEX:
            case INCOMING_DATA_WAKELOCK_INDEX:
            case HANDLE_LOGIN_WAKELOCK_INDEX:
            case DISCONNECT_WAKELOCK_INDEX:
            case INCOMING_PAGE_WAKELOCK_INDEX:
                this.mXmppWakeLock[type].acquire(duration);
                return;
            default:
                throw new IllegalArgumentException("invalid wakelockType" + ": " + type);
        }
    }

    /**
     * An unheld lock is not released again; an index outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public synchronized void releaseWakeLock(int type) {
        if (mXmppWakeLock[type].isHeld()) {
            mXmppWakeLock[type].release();
        }
    }

    public void fetchAddresses(boolean sync) {
        mTuentiClient.fetch(sync);
    }
    
    /**
     * Posts the full-duplex answer. A OneToOnePageIq is answered with a page result, any other IQ
     * with a ModifyPageIqResult for the active session. Acceptance then waits up to 10 s for full
     * duplex; rejecting an upgrade ends the call locally. Ignored in states that cannot accept.
     */
    private void respondToFullDuplex(final IQ page, final boolean isOkay, final int code, final String reason) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_ACCEPT_FULL_DUPLEX_EVENT)) {
                    mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                    if (page instanceof OneToOnePageIq) {
                        if (isOkay) {
                            respondToPendingPageRequest();
                        } else {
                            respondToPendingPageRequest(false, code, reason);
                        }
                        // The page is consumed once answered.
                        mPendingPageRequest = null;
                    } else {
                        int packetToken = mPacketManager.nextPacketToken();
                        ModifyPageIqResult result = isOkay ? new ModifyPageIqResult(mActiveSignalingSid, true)
                                : new ModifyPageIqResult(mActiveSignalingSid, false, code, reason);
                        mTuentiClient.sendIq(packetToken, "result", "o1.ptt-service.example",
                                result.getChildElementXML(), mPendingModifyPageIqId);
                    }
                    // Accepted: waits for the server's full-duplex floor under the 10 s watchdog.
                    if (isOkay) {
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE, OmicronStates.EVENT_NONE);
                        }
                        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
                    } else if (page == null || page instanceof ModifyPageIq) {
                        // A rejected upgrade ends the active call here, since the call cannot
                        // continue unanswered.
                        handleOmicronDispatchCallEnded(DispatchCallFailCauseNetworkTerm.CALL_TARGET_REJECTED_LOCAL, mActiveSignalingSid);
                    }
                } else {
                    OLog.d("XmppRil", "acceptFullDuplex request cannot be processed in "
                            + OmicronStates.getOmicronStateName() + ", ignoring");
                }
            }
        });
    }
    
    /**
     * Starts a private call from the jingle thread. Errors go back through result and stop the
     * call; otherwise the state moves to START_CALL_REQ and the StartOneToOneIq is sent now with a
     * valid binding, joins or displaces a pending page, or waits for a binding.
     */
    @Override
    public void dialPrivate(final java.lang.String address, final Message result,
            final boolean isFullDuplexRequest) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                CommandException e = null;
                if (!connectionIsOpen()) {
                    OLog.w("XmppRil", "cannot send, xmpp is not connected ("
                            + mXmppState + ")");
                    e = CommandException.fromRilErrno(100, ERR_OUT_OF_SERVICE);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }
               
                // A later failed check overwrites the error of an earlier one, so the last failing
                // check is reported.
                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_START_CALL_REQUEST_EVENT)) {
                    OLog.d("XmppRil",
                            "dialPrivate request cannot be processed in the current state: "
                                    + OmicronStates.getOmicronCurrentState());
                    e = CommandException.fromRilErrno(100, ERR_UNSUPPORTED);
                }
                
                // The peer-to-peer attempt and the call JID are set before the error is checked.
                openP2pChannel(address);
                mActivePrivateCallAddress = address;
                mAudioClient.setCallJid(bareJidToJingleJid(address));   
                if (result != null) {
                    AsyncResult.forMessage(result, null, e);
                    result.sendToTarget();
                }
                
                if (e == null) {
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_START_CALL_REQ_STATE, OmicronStates.PC_OMICRON_START_CALL_REQUEST_EVENT);
                    }
                    notifyDispatchCallSent(address, 1, DEFAULT_DISPATCH_CALL_ID);
                    // The target JID is the dialed ufmi plus the account domain.
                    final String target = address + "@" + XmppAccount.getDomain();
                    StartOneToOneIq startOneToOneIq = new StartOneToOneIq();
                    startOneToOneIq.setType(IQ.Type.SET);
                    startOneToOneIq.setTo("o1.ptt-service.example");
                    startOneToOneIq.setPacketToken(mPacketManager.nextPacketToken());
                    startOneToOneIq.setP2pCapable(isSelfP2PAllowed());
                    // The device's own permission stands in until the server's result brings its
                    // decision.
                    mIsP2pAllowed = isSelfP2PAllowed();
                    int callChannel = getFloorChannel();
                    startOneToOneIq.setCallChannel(callChannel);
                    mOriginatedCallInP2pChannel = (callChannel == OslConstants.TRANSPORT_TYPE_P2P);
                    startOneToOneIq.setTarget(target);
                    startOneToOneIq.setFullDuplex(isFullDuplexRequest);
                    startOneToOneIq.setEncryptionCapable(CapabilityManager.getInstance(mContext).isSelfEncryptionCapable());
                    startOneToOneIq.setRecordingCall(CallRecorderManager.canRecordCalls(mContext));
                    // With a valid binding the start request goes out now with the current
                    // reflexive address and relay.
                    if (mBindingState == BINDING_STATE_VALID) {
                        sApp.getIpDispatch().stopSandPing(SandPinger.SRC_EARLY_WAKEUP_TARGET);
                        startOneToOneIq.setReflexiveAddress(mReflexiveAddress);
                        startOneToOneIq.setRelayServer(mActiveRelayHostAddress);
                        mTuentiClient.sendIq(startOneToOneIq.getPacketToken(), startOneToOneIq.getType().toString(),
                                "o1.ptt-service.example", startOneToOneIq.getChildElementXML());
                       
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_START_CALL_REQ_SENT_STATE, OmicronStates.EVENT_NONE);
                        }
                        
                        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                        // A full-duplex request waits 22 s for an answer, a half-duplex one 10 s.
                        long timeout_period = isFullDuplexRequest ? OMICRON_FD_RINGING_EXPIRED_TIMER
                                                                    : OMICRON_CALL_STATE_EXPIRED_TIMER;
                        mJingleHandler.sendEmptyMessageDelayed(
                                JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                                timeout_period);
                    } else if (mPendingPageRequest != null) {
                        // A page is pending while we dial: dialing the same caller joins that page
                        // and hides the UI notice; dialing someone else rejects the page busy,
                        // keeps our request, and starts a binding if none exists.
                        synchronized (mOmicronStateUpdateLock) {
                            if (StringUtils.parseName(mPendingPageRequest.originator)
                                    .equals(StringUtils.parseName(target))) {
                                mBlockNotificationToUi = true;
                                OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE, OmicronStates.EVENT_NONE);              
                            } else {
                                mPendingCallRequest = startOneToOneIq;
                                respondToPendingPageRequest(false,
                                        DispatchCallFailCauseNetworkTerm.TARGET_BUSY_IN_ANOTHER_CALL,
                                        "target-busy-in-another-call");
                                mPendingPageRequest = null;
                                mActiveSignalingSid = null;
                                if (mBindingState == BINDING_STATE_IDLE) {
                                    mJingleHandler.removeMessages(JingleHandler.CREATE_AUDIOSTREAM);
                                    AudioQualityIndicationParams params = new AudioQualityIndicationParams(
                                            isFullDuplexRequest ? AudioQualityIndicationParams.CallType.FullDuplex
                                                    : AudioQualityIndicationParams.CallType.Private, address);
                                    mJingleHandler.sendMessage(mJingleHandler.obtainMessage(
                                            JingleHandler.CREATE_AUDIOSTREAM, params));
                                }
                            }
                        }
                    } else {
                        // No pending page: the request is queued and a binding started if none
                        // exists; with a binding in progress it is only queued.
                        if (mBindingState == BINDING_STATE_IDLE) {
                            mPendingCallRequest = startOneToOneIq;
                            mJingleHandler.removeMessages(JingleHandler.CREATE_AUDIOSTREAM);
                            AudioQualityIndicationParams params = new AudioQualityIndicationParams(
                                    isFullDuplexRequest ? AudioQualityIndicationParams.CallType.FullDuplex
                                            : AudioQualityIndicationParams.CallType.Private, address);
                            mJingleHandler.sendMessage(mJingleHandler.obtainMessage(
                                    JingleHandler.CREATE_AUDIOSTREAM, params));
                        } else if (mBindingState == BINDING_STATE_IN_PROGRESS) {
                            mPendingCallRequest = startOneToOneIq;
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Turns an ufmi or bare JID into the full jingle JID by appending the service domain and the
     * fixed resource when missing; an already full JID comes back unchanged. bareJid must not be
     * null.
     */
    private String bareJidToJingleJid( String bareJid) {
        String jingleJid;

        jingleJid = bareJid;
        if (!jingleJid.contains("@ptt-service.example"))
            jingleJid += "@ptt-service.example";

        if (!jingleJid.endsWith("/omicron-1"))
            jingleJid += "/omicron-1";

        return jingleJid;
    }
    
    /**
     * Relay unless there is an active private call, peer-to-peer is allowed, and a channel to that
     * peer has finished gathering candidates.
     */
    private int getFloorChannel() {
        if (TextUtils.isEmpty(mActivePrivateCallAddress) || !mIsP2pAllowed) {
            return OslConstants.TRANSPORT_TYPE_RELAY;
        } else {
            String jingleJid = bareJidToJingleJid(mActivePrivateCallAddress);
            synchronized (mP2pCallLock) {
                if (mP2pConnections.containsKey(jingleJid)) {
                    final boolean isP2pCallEstablished = mP2pConnections.get(jingleJid);
                    return isP2pCallEstablished ? OslConstants.TRANSPORT_TYPE_P2P : OslConstants.TRANSPORT_TYPE_RELAY;
                } else {
                    return OslConstants.TRANSPORT_TYPE_RELAY;
                }
            }
        }
    }

    /**
     * Requests the floor for the active session on the jingle thread; each failed check overwrites
     * the error, so the last one is reported. On success the state moves to WAIT_FOR_FLOOR with a
     * 10 s watchdog.
     */
    @Override
    public void requestFloor(final Message result) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                CommandException e = null;
                if (!connectionIsOpen()) {
                    e = CommandException.fromRilErrno(100, ERR_OUT_OF_SERVICE);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }                
                
                if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    e = CommandException.fromRilErrno(100, ERR_INVALID_TARGET);
                }
                
                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_REQUEST_FLOOR_EVENT)) {
                    OLog.d("XmppRil",
                            "requestFloor request cannot be processed in the current state .. rejecting the request");
                    e = CommandException.fromRilErrno(100, ERR_UNSUPPORTED);
                }
                if (result != null) {
                    AsyncResult.forMessage(result, null, e);
                    result.sendToTarget();
                }
                
                if (e == null) {
                    RequestFloor request = new RequestFloor(mActiveSignalingSid);
                    // The request names the channel the floor should use, peer-to-peer or relay.
                    int messageChannel = getFloorChannel();
                    request.setCallChannel(messageChannel);
                    mTuentiClient.sendRawMessage("o1.ptt-service.example", request.toXML());
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_WAIT_FOR_FLOOR_STATE, OmicronStates.EVENT_NONE);
                    }
                    mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                    mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                            OMICRON_CALL_STATE_EXPIRED_TIMER);
                }
            }
        });
    }
    
    /**
     * Releases the floor: the stream goes to open, quality indication stops and the release goes
     * out on the current channel; the state moves to in-call idle with a 19 s crowd or 10 s
     * private watchdog.
     */
    @Override
    public void releaseFloor(final Message result) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                CommandException e = null;
                if (!connectionIsOpen()) {
                    e = CommandException.fromRilErrno(100, ERR_OUT_OF_SERVICE);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }
                
                if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    e = CommandException.fromRilErrno(100, ERR_INVALID_TARGET);
                }
                
                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_RELEASE_FLOOR_EVENT)) {
                    OLog.d("XmppRil",
                            "releaseFloor request cannot be processed in the current state .. rejecting the request");
                    e = CommandException.fromRilErrno(100, ERR_UNSUPPORTED);
                }
                if (result != null) {
                    AsyncResult.forMessage(result, null, e);
                    result.sendToTarget();
                }
                
                if (e == null) {
                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_TALKING_STATE) {
                        notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_TALK_OPEN,DEFAULT_DISPATCH_CALL_ID);
                    }
                    cancelCallQualityTimer();
                    mLastReceivedCallQuality = AudioQuality.UNKNOWN;
                    mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_OPEN, mAudioTransportType, 0);
                    ReleaseFloor release = new ReleaseFloor(mActiveSignalingSid);
                    int messageChannel = getFloorChannel();
                    release.setCallChannel(messageChannel);
                    mTuentiClient.sendRawMessage("o1.ptt-service.example", release.toXML());
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                    mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                    int timeout;
                    if (MainApp.getCurrentDispatchConnection() instanceof CrowdCallConnection) {
                        timeout = 19000;
                    } else {
                        timeout = OMICRON_CALL_STATE_EXPIRED_TIMER;
                    }
                    mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                            timeout);
                }
            }
        });
    }
    
    /**
     * Asks the server to upgrade the active call to full duplex; the UI sees remote ringing and
     * the request may wait 22 s.
     */
    @Override
    public void upgradeToFullDuplex(final Message result) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                CommandException e = null;
                if (!connectionIsOpen()) {
                    e = CommandException.fromRilErrno(100, ERR_OUT_OF_SERVICE);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }
              
                if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    e = CommandException.fromRilErrno(100, ERR_INVALID_TARGET);
                }
                
                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT)) {
                    OLog.d("XmppRil",
                            "upgradeToFulDuplex request cannot be processed in the current state .. rejecting the request");
                    e = CommandException.fromRilErrno(100, ERR_UNSUPPORTED);
                }
                if (result != null) {
                    AsyncResult.forMessage(result, null, e);
                    result.sendToTarget();
                }
                
                if (e == null) {
                    mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_OPEN, mAudioTransportType, 0);
                    UpgradeToFullDuplex request = new UpgradeToFullDuplex(mActiveSignalingSid);
                    mTuentiClient.sendRawMessage("o1.ptt-service.example", request.toXML());
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE, OmicronStates.EVENT_NONE);
                    }
                    // Remote ringing lasts until the full-duplex floor or the watchdog.
                    notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_OMICRON_STATE_REMOTE_RINGING,DEFAULT_DISPATCH_CALL_ID);
                    mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                    mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                            OMICRON_FD_RINGING_EXPIRED_TIMER);
                }
            }
        });
    }





    /**
     * Plain hang-up with no follow-up action.
     */
    @Override
    public void hangupDispatch(final Message result) {
        hangupDispatch(result, null);
    }

    /**
     * Ends the active call on the jingle thread: aborts the server session and tears the call down
     * locally, then posts postExecute, which runs after the teardown Runnable posted before it.
     */
    private void hangupDispatch(final Message result, final Runnable postExecute) {
        mJingleHandler.post(
                new Runnable() {
                    public void run() {
                        Exception ex = null;

                        // With the stream closed the error is reported and the state reset to idle
                        // without teardown or postExecute.
                        if (!connectionIsOpen()) {
                            OLog.d("XmppRil", "cannot send, mTuentiClient is not connected, state="
                                    + mXmppState);
                            ex = CommandException.fromRilErrno(100, ERR_OUT_OF_SERVICE);

                            if (result != null) {
                                AsyncResult.forMessage(result, null, ex);
                                result.sendToTarget();
                            }
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                            }
                            return;
                        }

                        // States that cannot abort ignore the request without replying to result.
                        if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_ABORT_CALL_EVENT)) {
                            OLog.d("XmppRil", "hangupDispatch request cannot be processed in the current state .. ignoring the request");
                            return;
                        }

                        // Without a session id no abort can be sent, so only local state is reset.
                        if (mActiveSignalingSid == null) {
                            OLog.d("XmppRil", "mActiveSignalingSid is null, end the call since cannot send Abort");
                            ex = CommandException.fromRilErrno(100, ERR_ABORTED_NORMAL_RELEASE);
                            if (result != null) {
                                AsyncResult.forMessage(result, null, ex);
                                result.sendToTarget();
                            }
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                            }
                            return;
                        }

                        abortCall(mActiveSignalingSid, false);

                        // Records that the user hung up while an originated peer-to-peer channel
                        // exists.
                        if (mOriginatedP2pSid != null) {
                            mDidHangup = true;
                        }

                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE, OmicronStates.EVENT_NONE);
                        }   

                        // cancel any pending call alert timeout
                        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);

                        handleOmicronDispatchCallEnded(DispatchCallFailCauseNetworkTerm.NORMAL_END_OF_CALL, mActiveSignalingSid);

                        // postExecute is posted after the teardown Runnable, so it sees the call
                        // already ended.
                        if (postExecute != null) {
                            mJingleHandler.post(postExecute);
                        }
                    }

                });

    }

    /**
     * Ends a call with the audio stream destroyed through a queued message.
     */
    private void handleOmicronDispatchCallEnded(final int rrcause, final String SID) {
        // destroy the audio stream gracefully, wait for the default time.
        handleOmicronDispatchCallEnded(rrcause, SID, false);
    }

    // this method cancels notifications
    private void handleOmicronDispatchCallEnded(final int rrcause, 
            final String SID,
            final boolean destroyAudioStreamImmediately) {
        // Runs on the jingle thread. Pending pages of SID are cleared and the alternate-technology
        // mask lifted; the rest runs only if SID is the active session or none is active. A
        // non-idle call destroys its audio stream, queued or at once, and notifies listeners; all
        // session fields then return to idle.
        mJingleHandler.post(
                new Runnable() {
                    public void run() {
                            
                        // clear the pending full duplex notification of this session
                        if ((mPendingPageRequest != null && mPendingPageRequest.sid.equals(SID))
                        || (mPendingModifyPageRequest != null && mPendingModifyPageRequest.sid.equals(SID))) {
                            CallNotificationManager.INSTANCE.clearPendingFullDuplexNotification();
                        }

                        OLog.d("XmppRil", "Call End:  code=" + rrcause + " in: "
                              + OmicronStates.getOmicronStateName(OmicronStates.getOmicronCurrentState()));
                        OLog.d("XmppRil", "Call End:  reason= "
                              + DispatchCallFailCauseNetworkTerm.rrcauseToString(rrcause));


                        // cancel any pending call alert timeout
                        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                        
                        // Only a page of the ending session is dropped.
                        if (mPendingPageRequest != null && mPendingPageRequest.sid.equals(SID)) {                            
                                mPendingPageRequest = null;
                                mPendingParticipantStatusGroup = null;                            
                                sApp.ipDispatch
                                    .maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, false);
                        } 
                      
                        // ignore the end of a session other than the active one
                        if (mActiveSignalingSid != null && !mActiveSignalingSid.equals(SID)) {                           
                            // Another session is active, so its state is left alone.
                            return;
                        }                       

                        // A call already idle skips teardown; the cause handed to notifyCallEnded
                        // is narrowed to a char.
                        if (OmicronStates.getOmicronCurrentState() != OmicronStates.PC_OMICRON_IDLE_STATE) {
                            // stop media
                            mJingleHandler.removeMessages(JingleHandler.DESTROY_AUDIOSTREAM);
                            if (!destroyAudioStreamImmediately) {
                                mJingleHandler.sendEmptyMessage(JingleHandler.DESTROY_AUDIOSTREAM);
                            } else {
                                destroyAudioStream();
                            }
                            // notify end of call
                            notifyCallEnded((char)rrcause);                                           
                        } 

                        // Clear the session parameters
                        mActiveSignalingSid = null;

                        // Idle state is set even when teardown was skipped.
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                        }
                        
                        mActivePrivateCallAddress = null;
                        mAudioClient.setCallID(0L);
                        mAudioClient.setCallJid(null);
                        mIsFirstFloor = true;
                        mOriginatedCallInP2pChannel = false;

                    }
                });
    }

    /**
     * Ends the call alert with the cause and stops its watchdog.
     */
    protected void handleCallAlertEnded(int rrcause) {
        // back to idle
        mCallAlertState = MO_CALL_ALERT_STATE_IDLE;
        notifyCallEnded((char)rrcause);
        // remove any pending timers
        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
    }

    /**
     * Elapsed-realtime start of the message the jingle handler is running, or 0 between messages,
     * so a watchdog can see how long the current message has taken.
     */
    public long getWatchDogTimestamp() {
        return mWatchDogTimestamp;
    }

    /**
     * Configured when the account is set up and the initial config registration stored "true".
     */
    @Override
    public boolean isInterfaceConfigured() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        String isInitialConfigRegComplete =
                sp.getString("preference_config_reg_initial_complete", "");

        OLog.v("XmppRil", "isInterfaceConfigured, isInitialConfigRegComplete="
                + isInitialConfigRegComplete + ", isXmppConfigured="
                + XmppAccount.isXmppConfigured());
        return (XmppAccount.isXmppConfigured() &&
                isInitialConfigRegComplete.equals("true"));
    }

    @Override
    public void attach(int reason, boolean incomingMessageAlertsEnabled, boolean attachBack,
            int ranType) {
        // Only attachBack is passed on, and attachInternal only logs it.
        attachInternal(attachBack);
    }

    /**
     * Reconnects only when a stream exists or is starting; queues DISCONNECT then CONNECT.
     */
    public void reattach() {
        if (mXmppState == XmppState.OPEN || mXmppState == XmppState.OPENING ||
                mXmppState == XmppState.START) {
            detachInternal();
            attachInternal(false);
        }

    }

    @Override
    public Dispatch.Technology getDispatchTechnology() {
        return Dispatch.Technology.OMICRON;
    }

    @Override
    public void affiliateGroup(String groupId, Message result) {
        throw new UnsupportedOperationException("API is currently unsupported for non-NDM technologies!");
    }

    @Override
    public String getDispatchId() {
        return XmppAccount.getUsername();
    }

    @Override
    public void maskService(int service, boolean state) {
        OLog.d("XmppRil", "maskService, "+(state?"mask ":"unmask ")+"service="+ServiceMask.serviceToString(service));
    }

    @Override
    public void setTalkgroupSilent(boolean silent) {
        OLog.e("XmppRil", "setTalkgroupSilent API is currently unsupported for non-NDM technologies!");
    }

    @Override
    public void dialGroup(final int areaType, final int area, Message result) {
        unsupported(result);
    }

    /**
     * Starts a crowd call on the jingle thread: checks connection, state and crowd id, reports
     * through result, then sends a StartCrowdCallIq carrying the local crowd version once a
     * binding is valid.
     */
    @Override
    public void dialCrowd(final String crowdId, final Message result) {        
        mJingleHandler.post(
            new Runnable() {
                public void run() {
                    Exception ex = null;

                    // The checks are exclusive, so the first failing one decides the error.
                    if (!connectionIsOpen()) {
                        OLog.w("XmppRil", "dialCrowd, Not connected; state: " + mXmppState);
                        ex = CommandException.fromRilErrno(100, ERR_OUT_OF_SERVICE);
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                        }
                    } else if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_START_CALL_REQUEST_EVENT)) {
                        OLog.e("XmppRil", "Invalid state: " + OmicronStates.getOmicronCurrentState());
                        ex = CommandException.fromRilErrno(100, ERR_UNSUPPORTED);
                    } else if (TextUtils.isEmpty(crowdId)) {
                        OLog.e("XmppRil", "Invalid parameter crowdId (empty)");
                        ex = CommandException.fromRilErrno(100, ERR_UNSUPPORTED);
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                        }
                    }
            
                    if (result != null) {
                        AsyncResult.forMessage(result, null, ex);
                        result.sendToTarget();
                    }

                    // check if we have received an exception
                    if (ex != null) {
                        return;
                    }

                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_START_CALL_REQ_STATE, OmicronStates.CC_OMICRON_START_CALL_REQUEST_EVENT);
                    }
                    notifyDispatchCallSent(crowdId, 100, DEFAULT_DISPATCH_CALL_ID);

                    // reset the participant status tracking before starting the crowd call
                    mPendingParticipantStatusGroup = null;

                    final StartCrowdCallIq iq = new StartCrowdCallIq();

                    int packetToken = mPacketManager.nextPacketToken();

                    iq.setTo("o1.dispatch-server.example");
                    iq.setType(IQ.Type.SET);
                    iq.setCrowdId(crowdId);

                    // The local crowd version lets the server detect a stale member list.
                    iq.setCrowdVersion(
                            getCrowdDAO().getCrowdVersion(XmppRil.this.mContext, crowdId));

                    iq.setRelayServer(mActiveRelayHostAddress);
                    iq.setPacketToken(packetToken);
                    iq.setEncryptionCapable(
                            CapabilityManager.getInstance(mContext).isSelfEncryptionCapable());

                    // The call is marked as recorded when call recording or auto voice notes for
                    // this crowd are enabled.
                    boolean isRecordingCall = CallRecorderManager.canRecordCalls(mContext) ||
                            CallRecorderManager.canRecordAutoVoiceNote(mContext, crowdId);
                    iq.setRecordingCall(isRecordingCall);

                    // binding state 0: queue the request and trigger its processing,
                    // 1: queue the request, otherwise send it right away
                    if (mBindingState == BINDING_STATE_IDLE) {
                        // Queued until handleBindingSuccess fills in the address and relay.
                        mPendingCallRequest = iq;
                        mJingleHandler.removeMessages(JingleHandler.CREATE_AUDIOSTREAM);
                        mJingleHandler.sendEmptyMessage(JingleHandler.CREATE_AUDIOSTREAM);
                    } else if (mBindingState == BINDING_STATE_IN_PROGRESS) {
                        mPendingCallRequest = iq;
                    } else {
                        // With a valid binding the request goes out now.
                        iq.setReflexiveAddress(mReflexiveAddress);
                        iq.setRelayServer(mActiveRelayHostAddress);
                        sendStartCrowdCallIq(iq);
                    }
                }
            });
    }

    /**
     * Runs on the caller's thread, not the jingle thread. One call alert at a time; when both
     * checks fail the later error code is reported.
     */
    @Override
    public void dialCallAlert(String number, Message result) {
        Exception ex = null;

        if (!connectionIsOpen()) {
            OLog.w("XmppRil", "cannot send, xmpp is not connected (" + mXmppState + ")");
            ex = CommandException.fromRilErrno(100, ERR_OUT_OF_SERVICE);
        }

        // reject the request while a call alert is in progress
        if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
            OLog.d("XmppRil", "dialCallAlert request cannot be processed in the current state: "
                       + mCallAlertState);
            ex = CommandException.fromRilErrno(100, ERR_UNSUPPORTED);
        }

        if (result != null) {
            AsyncResult.forMessage(result, null, ex);
            result.sendToTarget();
        }

        // check if we have received an exception
        if (ex != null) {
            return;
        }

        // The target JID is the number plus the account domain.
        final String jid = number+"@"+XmppAccount.getDomain();

        // format and send call alert request
        StartCallAlertIq iq = new StartCallAlertIq();

        int packetToken = mPacketManager.nextPacketToken();

        iq.setTo("o1.dispatch-server.example");
        iq.setType(IQ.Type.SET);
        iq.setTarget(jid);
        iq.setPacketToken(packetToken);

        // The state, the sent call and the timer are set before the IQ is sent, so a reply that
        // comes back at once (its handleCallAlertEnded) ends them. The 10000 ms message 8 is the
        // fallback when no reply comes back.
        mCallAlertState = MO_CALL_ALERT_STATE_ACTIVE;

        notifyDispatchCallSent(jid, 2, DEFAULT_DISPATCH_CALL_ID);

        // time out if no response comes from the server
        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
        // A 10 s watchdog ends the alert as not responding when no reply arrives.
        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);

        mTuentiClient.sendIq(packetToken, iq.getType().toString(), iq.getTo(),
                iq.getChildElementXML());
    }

    @Override
    public void requestFloor(int priority, Message result) {
        requestFloor(result);
    }


    @Override
    public void releaseFloor(int priority, Message result) {
        releaseFloor(result);
    }

    @Override
    public void hangupDispatch(int mbtsCallId, Message result) {
        OLog.v("XmppRil", "hangupDispatch");
        hangupDispatch(result);
    }

    @Override
    public void detach(Message result, boolean maskAndUnmaskDBIfNeeded) {
        detachInternal();
        if (result != null) {
            AsyncResult.forMessage(result, null, null);
            result.sendToTarget();
        }
    }

    @Override
    public boolean isAuthorized() {
        return this.isConnected();
    }


    @Override
    public void setNativeLogLevel(int nativeLogLevel) {
        mAudioClient.setNativeLogLevel(nativeLogLevel);
    }

    /**
     * Loads the dormancy hook once: checks device compatibility, tries the first class name, then
     * the second.
     */
    private boolean loadQcRilClass() {
        boolean compatibleWithManufacture = checkManufactureCompatibility();
        boolean isSet1QcRilMethod = false; 
        boolean isSet2QcRilMethod = false;

        if (compatibleWithManufacture) {
            isSet1QcRilMethod = loadQcRilClassAttempt1();
            if (!isSet1QcRilMethod) {
                isSet2QcRilMethod = loadQcRilClassAttempt2();
            }
        }

        boolean isQcRilMethodSuccess = (isSet1QcRilMethod || isSet2QcRilMethod);

        if (isQcRilMethodSuccess) {
            OLog.d("XmppRil", "QcRilHook class loaded successfully. Set1 =" + isSet1QcRilMethod
                    + ", Set2 = " + isSet2QcRilMethod);
        } else {
            OLog.d("XmppRil", "QcRilHook class loading failed. Fast dormancy disabled.");
        }

        return isQcRilMethodSuccess;

    }

    /**
     * First form: a no-argument constructor.
     */
    private boolean loadQcRilClassAttempt1() {
        boolean loadStatus = false;

        try {
            mQcRilHookClass = Class.forName("com.android.qualcomm.qcrilhook.QcRilHook", true,
                     new PathClassLoader("/system/framework/qcrilhook.jar",
                                        ClassLoader.getSystemClassLoader()));
            mQcRilGoDormantMethod = mQcRilHookClass.getDeclaredMethod("qcRilGoDormant", String.class);
            mQcRilGoDormantMethod.setAccessible(true);
            mQcRilHookObject = mQcRilHookClass.newInstance();
            loadStatus = true;
        } catch (Exception e) {
            OLog.e("XmppRil","loadQcRilClassAttemp1(): " + e.toString());
        }
        return loadStatus;
    }

    /**
     * Second form: a constructor taking a Context.
     */
    private boolean loadQcRilClassAttempt2() {
        boolean loadStatus = true;

        try {
            mQcRilHookClass = Class.forName("com.qualcomm.qcrilhook.QcRilHook", true,
                            new PathClassLoader("/system/framework/qcrilhook.jar",
                            ClassLoader.getSystemClassLoader()));
            mQcRilGoDormantMethod = mQcRilHookClass.getDeclaredMethod("qcRilGoDormant", String.class);
            mQcRilGoDormantMethod.setAccessible(true);
            Class[] args = new Class[1];
            args[0] = Context.class;
            mQcRilHookObject = mQcRilHookClass.getConstructor(args).newInstance(mContext);
        } catch (Exception e) {
            OLog.e("XmppRil","loadQcRilClassAttemp2():" + e.toString());
            loadStatus = false;
        }
        return loadStatus;
    }

    /**
     * For one manufacturer a further class has to load from the same jar; all other devices pass.
     */
    private boolean checkManufactureCompatibility() {
        boolean compatibleStatus = true;

        if (DeviceProfile.getManufacturer().equalsIgnoreCase("sony")) {
            try {
                Class.forName("com.sonyericsson.android.semcrilextension.IQcSemcService", true,
                    new PathClassLoader("/system/framework/qcrilhook.jar",
                                        ClassLoader.getSystemClassLoader()));
            } catch (Exception e) {
                compatibleStatus = false;
                OLog.d("XmppRil", "Sony fails check: " + e.toString());
            }
        }
        OLog.d("XmppRil", "checkManufactureCompatiability():" + compatibleStatus);
        return compatibleStatus;
    }

    /**
     * Votes to let the mobile radio go dormant: on UMTS and HSPA network types without a phone
     * call, packet counters are sampled and DETERMINE_TO_GO_DORMANT checks them after 1 s.
     */
    @Override
    public synchronized void voteToGoDormant() {
        // load the fast dormancy classes only once
        if (!mQcRilClassLoaded) {
            // The load result is cached, so a failed load is not retried.
            mFastDormancyCapable = loadQcRilClass();
            mQcRilClassLoaded = true;
        }

        if (mFastDormancyCapable) {
            if (sApp.ipDispatch.getIpDispatchNetworkType() == ConnectivityManager.TYPE_MOBILE) {
                int networkType = TelephonyUtils.getNetworkType(mContext);
                if (networkType == TelephonyManager.NETWORK_TYPE_UMTS
                         || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
                         || networkType == TelephonyManager.NETWORK_TYPE_HSUPA
                         || networkType == TelephonyManager.NETWORK_TYPE_HSPA
                         || networkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    // A phone call in progress keeps the radio active.
                    if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                        mJingleHandler.sendMessageDelayed(
                                mJingleHandler.obtainMessage(JingleHandler.DETERMINE_TO_GO_DORMANT),
                                MONITOR_RXTX_PKTS_INTERVAL_MILLIS);
                        mTxPkts = TrafficStats.getMobileTxPackets();
                        mRxPkts = TrafficStats.getMobileRxPackets();
                    } else OLog.d("XmppRil", "QcRilGoDormant NOT sent due to concurrent voice call");
                }
            }
        }

    }

    /**
     * Moves the active private call's voice stream back to relay when its peer-to-peer channel
     * dies, restating the current talking, listening or full-duplex state on relay; does nothing
     * for other peers or when the stream is not on peer-to-peer.
     */
    private void revertVoiceStreamChannelToRelay(String inviteSender) {
        // only applies to the active private call while it runs over p2p
        if (mActivePrivateCallAddress == null ||
            !inviteSender.equals(bareJidToJingleJid(mActivePrivateCallAddress)) ||
            mAudioTransportType != OslConstants.TRANSPORT_TYPE_P2P) {
            return;
        }

        OLog.w("XmppRil", "P2p channel died. Reverting back to relay");

        // Set before restating so the stream calls below use relay.
        mAudioTransportType = OslConstants.TRANSPORT_TYPE_RELAY;

        switch(OmicronStates.getOmicronCurrentState()) {
        case OmicronStates.PC_OMICRON_TALKING_STATE:
            mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_TALKING,
                mAudioTransportType,
                mVocoder,
                parseAndConfigureVocoderOptions(mVocoder, mVocoderOptions));
            break;
        case OmicronStates.PC_OMICRON_LISTENING_STATE:
            mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_LISTENING,
                mAudioTransportType,
                mVocoder,
                parseAndConfigureVocoderOptions(mVocoder, mVocoderOptions));
            break;
        case OmicronStates.PC_OMICRON_FULL_DUPLEX_STATE:
            mAudioClient.setVoiceStreamStateDuplex(OslConstants.VS_STATE_FULL_DUPLEX,
                mAudioTransportType,
                mVocoder,
                MainApp.getInstance().getApplicationContext());
            break;
        }

        // The UI is told the channel changed.
        MainService.MainServiceBinder binder = MainApp.getInstance().getMainServiceBinder();
        if (binder != null) {
            binder.updateCallChannel(mAudioTransportType);
        }
    }


  /**
   * Runs when the stream reaches OPEN: ends the attach cycle, logs registration, arms keep-alive,
   * reports service up, releases the login wake lock and ends the peer-to-peer channels recorded
   * before this login.
   */
  private void handleLoggedIn() {
    mIsXmppAttachingOrRetrying = false;
    mXmppConnectionAttempts = 0;

    OLog.customerKpi("Successfully registered with Omega server", Dispatch.Technology.NDM);

    logRegistrationKpi(XmppAccount.getUsername());
    setAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM",
      XmppAccount.getXmppKeepAliveInterval());

    notifyServiceChanged(true, 0);
    releaseWakeLock(HANDLE_LOGIN_WAKELOCK_INDEX);

    // P2P calls opened before this login are dropped.
    closeOutgoingP2pChannel(true);

    // Call ids are copied under the lock and the calls ended after it is released.
    List<Long> clearedCalls = new ArrayList<>();
    synchronized (mP2pCallLock) {
      for (int i = 0; i < mP2pReceivedCallIdToJingleId.size(); ++i) {
        clearedCalls.add(mP2pReceivedCallIdToJingleId.keyAt(i));
      }
      mP2pConnections.clear();
      mP2pReceivedCallIdToJingleId.clear();

      mOriginatedP2pSid = null;
      mOriginatedP2pTarget = null;
    }

    OLog.d("XmppRil", "handleLoggedIn. Clearing opened p2p calls: " + clearedCalls);
    for (Long callId : clearedCalls) {
      mTuentiClient.endCall(callId);
    }
  }

  /**
   * Logs in to the XMPP server when the telephony permission is granted,
   * passing the Firebase token when Google Play services are available.
   */
  private void handleLogin(final Connection connection) {
    // A pending reconnect alarm is cancelled because a login is now starting.
    cancelAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM");
    if (mXmppState == XmppState.OPEN
      || mXmppState == XmppState.OPENING) {
      OLog.d("XmppRil", "handleLogin, already opening or open, connecting anyway");
    }
    // Counts toward back-off until handleLoggedIn zeroes it.
    mXmppConnectionAttempts++;

    int portAllocatorFlags = 0;
    try {
      portAllocatorFlags = Integer.parseInt("0");
    } catch (NumberFormatException e) {
      OLog.e("XmppRil", "handleLogin, invalid int for portAllocatorFlagsString, "
        + "0");
    }

    // Without telephony permission no login runs and the attach cycle ends.
    if (PermissionManager.hasTelephonyPermission(mContext)) {
      TelephonyManager devicePhone = (android.telephony.TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

      String deviceId = "";
      if (Build.VERSION.SDK_INT < BUILD_VERSION_Q) {
        // The device id is only read below Android Q.
        deviceId = devicePhone.getDeviceId();
      }

      int finalPortAllocatorFlags = portAllocatorFlags;
      // The token request is asynchronous; nativeLogin runs from its success or failure listener,
      // by default on the main thread, with an empty token on failure.
      if (isGooglePlayServicesAvailable(mContext)) {
        final TelephonyManager finalDevicePhone = devicePhone;
        final String finalDeviceId = deviceId;
        FirebaseMessaging.getInstance().getToken()
          .addOnSuccessListener(firebaseToken ->
            nativeLogin(connection, finalPortAllocatorFlags, finalDeviceId, finalDevicePhone, firebaseToken))
          .addOnFailureListener(exception -> nativeLogin(connection, finalPortAllocatorFlags, finalDeviceId, finalDevicePhone, ""));
      } else {
        nativeLogin(connection, finalPortAllocatorFlags, deviceId, devicePhone, "");
      }
    } else {
      mIsXmppAttachingOrRetrying = false;
    }
  }

  // Passes the connection settings and device details to the Tuenti client login,
  // then runs the post-login steps.
  public void nativeLogin(Connection connection, int finalPortAllocatorFlags, String deviceId, TelephonyManager devicePhone, String firebaseToken) {
    // Passes account, relay and server settings plus device, network and app details and the push
    // token to the VoiceClient login.
    mTuentiClient.login(connection.getUsername(), connection.getPassword(),
      connection.getResource(), connection.getStunHost(), connection.getRelayHost(),
      connection.getTurnHost(), connection.getTurnUsername(), connection.getTurnPassword(),
      connection.getXmppHost(), connection.getXmppPort(), connection.getXmppUseSsl(),
      finalPortAllocatorFlags, false,
      deviceId,
      String.valueOf(OmegaCdrUtils.getNetworkTechnologyType(mContext).ordinal()), devicePhone.getNetworkOperator(),
      devicePhone.isNetworkRoaming(), OmegaCdrUtils.getCurrentTimezoneOffset(),
      String.valueOf(OmegaCdr.OperatingSystem.ANDROID.ordinal()), "OMEGA-7-0-0-15", "com.motorola.ptt", firebaseToken, "production");

    processPostLogin();
  }

  /**
   * True only when Play services report SUCCESS.
   */
  public boolean isGooglePlayServicesAvailable(Context context) {
    return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
  }

  /**
   * Arms the reconnect alarm with back-off from mXmppConnectionAttempts: attempt 2 waits 10 s,
   * attempt 5 waits 30 s, attempt 20 waits between 10 and 310 s; beyond 1000 attempts the cycle
   * ends without an alarm.
   */
  void scheduleXmppReconnection() {
    int delayInSecs = 0;
    if (mXmppConnectionAttempts < MOST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS) {
      delayInSecs = 10;
    } else if (mXmppConnectionAttempts < LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS) {
      delayInSecs = 30;
    } else if (mXmppConnectionAttempts <= MAX_XMPP_CONNECTION_ATTEMPTS) {
      delayInSecs = 10 + mRandomGenerator.nextInt(10 * 30 + 1);
    }

    if (delayInSecs > 0) {
      OLog.d("XmppRil", "scheduling reconnection to XMPP Server in "
        + delayInSecs + " seconds (numAttempts=" + mXmppConnectionAttempts + ")");
      setAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM", 1000 * delayInSecs);
    } else {
      OLog.w("XmppRil", "reached max connections attempts (" + mXmppConnectionAttempts + "), giving up!");
      mIsXmppAttachingOrRetrying = false;
    }
  }

  /**
   * One-shot exact alarm repeatMs from now on the elapsed-realtime clock, allowed while idle from
   * API M. The PendingIntent depends only on the action, so arming the same action again replaces
   * the earlier alarm.
   */
  public void setAlarm(String action, long repeatMs) {
    Intent i = new Intent(action);
    PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, i,
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    if (mgr != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + repeatMs, pIntent);
      } else {
        mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + repeatMs, pIntent);
      }
    }
  }

  /**
   * Cancels both the alarm and the PendingIntent; a later setAlarm creates a new one.
   */
  public void cancelAlarm(String action) {
    Intent i = new Intent(action);
    PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i,
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

    if (alarmManager != null) {
      alarmManager.cancel(pi);
    }
    pi.cancel();
  }

  public XmppState getState() {
    return mXmppState;
  }

  /**
   * KPI line: OMICRON_REGISTERED, user, network description or UNKNOWN, operator name, then
   * sAppInfo.
   */
  public void logRegistrationKpi(String username) {
    StringBuilder sb = new StringBuilder();
    sb.append("OMICRON_REGISTERED,").append(username);
    if (sApp.ipDispatch != null) {
      String description = sApp.ipDispatch.getIpDispatchNetworkDescription();
      sb.append(",").append(description);
    } else {
      sb.append(",").append("UNKNOWN");
      OLog.e("XmppRil", "ipDispatch is NULL, cannot get network description");
    }
    sb.append(",").append(TelephonyUtils.getNetworkOperatorName(mContext)).append(sAppInfo);
    OLog.customerKpi(sb.toString(), Dispatch.Technology.OMICRON);
  }

  /**
   * Sends the crowd start request and arms the 10 s watchdog for its answer.
   */
  private void sendStartCrowdCallIq(StartCrowdCallIq iq) {
    mTuentiClient.sendIq(iq.getPacketToken(), iq.getType().toString(),
      iq.getTo(), iq.getChildElementXML());

    synchronized (mOmicronStateUpdateLock) {
      OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_START_CALL_REQ_SENT_STATE, OmicronStates.EVENT_NONE);
    }

    // Restart the alive check for the outgoing crowd call.
    mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
    mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
  }

  private void respondToPendingPageRequest() {
    respondToPendingPageRequest(true, 0, "");
  }

  /**
   * Answers the pending page; the reflexive address and floor channel go only into an acceptance.
   * Crowd pages that were rejoin pages get the rejoin result. Nothing is sent when no page is
   * pending.
   */
  private void respondToPendingPageRequest(boolean accepted, int pageResponseCode, String pageResponseText) {
    String address = "";
    if (accepted) {
      // the reflexive address is only sent when the page is accepted
      address = mReflexiveAddress;
    }

    IQ iq = null;
    boolean selfEncryptionCapable =
      CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();

    boolean recordingCapable = CallRecorderManager.canRecordCalls(mContext);

    // A rejection names no channel.
    int sourceadr = accepted ? getFloorChannel() : OslConstants.TRANSPORT_TYPE_NONE;

    if (mPendingPageRequest instanceof OneToOnePageIq) {
      iq = new OneToOnePageIqResult((OneToOnePageIq) mPendingPageRequest,
        accepted, address, /* rtpPort */"", pageResponseCode,
        pageResponseText, sourceadr, selfEncryptionCapable,
        CallRecorderManager.canRecordCalls(mContext));
    } else if (mPendingPageRequest instanceof CrowdCallPageIq) {
      CrowdCallPageIq crowdCallPage = (CrowdCallPageIq) mPendingPageRequest;
      if (!crowdCallPage.isRejoin()) {
        iq = new CrowdCallPageIqResult((CrowdCallPageIq) mPendingPageRequest,
          accepted, address, pageResponseText, selfEncryptionCapable, recordingCapable);
      } else {
        iq = new RejoinCrowdCallPageIqResult((CrowdCallPageIq) mPendingPageRequest,
          accepted, address, pageResponseText, selfEncryptionCapable, recordingCapable);
      }
    }

    if (iq != null) {
      mTuentiClient.sendIq(-1, iq.getType().toString(),
        iq.getTo(), iq.getChildElementXML(), iq.getPacketID());
    }
  }

  /**
   * Rings, then hands listeners the originator, its originator role, the call identifier "1" and
   * the crowd id.
   */
  protected void notifyIncomingCrowdCall(String sourceAddress, String crowdAddress) {
    notifyRing(RILConstants.RIL_CALL_TYPE_CROWDCALL);

    List<CallStatusData> list = new ArrayList<CallStatusData>(6);
    CallStatusData source = new CallStatusData();
    source.data = sourceAddress;
    source.type = CallStatusData.STATUS_TYPE_UFMI;
    list.add(source);

    CallStatusData alert = new CallStatusData();
    alert.data = sourceAddress;
    alert.type = CallStatusData.STATUS_SUBTYPE_CROWDCALL_ORIGINATOR;
    list.add(alert);

    CallStatusData type = new CallStatusData();
    type.data = Integer.valueOf(1).toString();
    type.type = CallStatusData.STATUS_SUBTYPE_CALL_IDENTIFIER;
    list.add(type);

    CallStatusData crowd = new CallStatusData();
    crowd.data = crowdAddress;
    crowd.type = CallStatusData.STATUS_SUBTYPE_CROWD_ID;
    list.add(crowd);

    // notify Crowd caller
    if (mCallStatusRegistrant != null) {
      mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, list, null));
    }
  }

  /**
   * Smooths the reported audio quality: after UNKNOWN or GOOD any score shows as GOOD, after FAIR
   * a POOR shows as FAIR, after POOR the score passes as is. The raw score is kept for next time,
   * so POOR then POOR shows GOOD then POOR.
   */
  @Override
  public void notifyListenerAudioQualityScore(AudioQuality overallScore) {
    if (!mCallQualitySelfCapable) {
      return;
    }

    AudioQuality newScore = overallScore;

    switch (mLastReceivedCallQuality) {
      case UNKNOWN:
      case GOOD:
        /* After an unknown or good score, report good. */
        newScore = AudioQuality.GOOD;
        break;

      case FAIR:
        /* After a fair score, report poor as fair. */
        if (overallScore == AudioQuality.POOR) {
          newScore = AudioQuality.FAIR;
        }
        break;
    }

    /* Store the received score, not the adjusted one,
     * for the next comparison.
     */
    mLastReceivedCallQuality = overallScore;

    // The timer is rescheduled from the reported score, so quality steps down if no new score
    // follows.
    scheduleCallQualityIndicationTimer(newScore);

    super.notifyListenerAudioQualityScore(newScore);
  }

  /**
   * Turns a crowd-created indication into update data with member and owner addresses stripped of
   * their domain, notifies listeners and acknowledges the IQ.
   */
  private void handleCrowdCreatedIndication(final CrowdCreatedIndicationIq indication) {

    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        CrowdUpdateMessageData data;
        String address = indication.getCrowdId();
        String owner = normalizeAddress(indication.getOwner());
        List<String> members =  indication.getMembers();
        normalizeParticipantAddresses(members);
        data = new CrowdUpdateMessageData();
        data.setAddress(address);
        data.setAlias(indication.getAlias());
        data.setMembers(members);
        data.setVersion(indication.getCrowdVersion());
        data.setOwnerAddress(owner);
        data.setServerReceivingDate(indication.getServerReceivingDate());
        data.setServerCurrentDate(indication.getServerCurrentDate());
        data.setBroadcast(indication.isBroadcast());
        data.setExitRestricted(indication.isExitRestricted());
        data.setEnterprise(indication.isEnterprise());
        data.setIsFromPortal(indication.isFromPortal());
        data.setPttFeatureDisabled(indication.isPttFeatureDisabled());

        notifyCrowdCreated(data);

        CrowdCreatedIqResult result = new CrowdCreatedIqResult(indication);

        mTuentiClient.sendIq(-1,
          result.getType().toString(), result.getTo(), result.getChildElementXML(),
          result.getPacketID());
      }
    });
  }

  private void handleCrowdUpdatedIndication(final CrowdUpdatedIndicationIq indication) {
    handleCrowdUpdatedIndication(indication, true);
  }

  /**
   * sendsIqResult is false when the indication was built locally.
   */
  private void handleCrowdUpdatedIndication(final CrowdUpdatedIndicationIq indication,
                                            final boolean sendsIqResult) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        CrowdUpdateMessageData data;
        String address = indication.getCrowdId();
        String owner = normalizeAddress(indication.getOwner());
        List<String> membersAdded = indication.getMembersToAdd();
        List<String> membersRemoved = indication.getMembersToRemove();
        normalizeParticipantAddresses(membersAdded);
        normalizeParticipantAddresses(membersRemoved);

        data = new CrowdUpdateMessageData();
        data.setAddress(address);
        data.setAlias(indication.getNewAlias());
        data.setMembersToAdd(membersAdded);
        data.setMembersToRemove(membersRemoved);
        data.setVersion(indication.getCrowdVersion());
        data.setOwnerAddress(owner);
        data.setServerReceivingDate(indication.getServerReceivingDate());
        data.setServerCurrentDate(indication.getServerCurrentDate());
        data.setExitRestricted(indication.isExitRestricted());
        data.setBroadcast(indication.isBroadcast());
        data.setIsFromPortal(indication.isFromPortal());
        data.setPttFeatureDisabled(indication.isPttFeatureDisabled());

        notifyCrowdUpdated(data);

        if (sendsIqResult) {
          CrowdUpdatedIqResult result = new CrowdUpdatedIqResult(indication);

          mTuentiClient.sendIq(-1,
            result.getType().toString(), result.getTo(), result.getChildElementXML(),
            result.getPacketID());
        }
      }
    });
  }

  /**
   * Notifies the deleted crowd, then acknowledges the IQ.
   */
  private void handleCrowdDeletedIndication(CrowdDeletedIndicationIq indication) {
    final CrowdDeletedIndicationIq finalIndication = indication;
    mJingleHandler.post(() -> {
      CrowdUpdateMessageData data = new CrowdUpdateMessageData();
      data.setAddress(finalIndication.getCrowdId());
      data.setIsFromPortal(finalIndication.isFromPortal());

      notifyCrowdDeleted(data);

      CrowdDeletedIqResult result = new CrowdDeletedIqResult(finalIndication);

      mTuentiClient.sendIq(-1,
        result.getType().toString(), result.getTo(), result.getChildElementXML(),
        result.getPacketID());
    });
  }

  /**
   * Decodes a Base64 message, notifies it and acks the originator.
   */
  private void handleOmicronMessage(final OmicronMessageIq msgPacket) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        OmicronMessageRemoteData data = new OmicronMessageRemoteData();
        data.setOriginatorJid(msgPacket.getOriginator());
        data.setId(msgPacket.getCid());
        data.setTarget(msgPacket.getTarget());
        // new String(byte[]) uses the platform default charset.
        data.setMessage(new String(Base64.decode(msgPacket.getMessage(),
          Base64.DEFAULT)));
        data.setForwarded(msgPacket.isForwarded());
        data.setCrowdId(msgPacket.getCrowdId());
        data.setServerCurrentDate(msgPacket.getServerCurrentDate());
        data.setServerReceivingDate(msgPacket.getServerReceivingDate());
        notifyContent(data);

        // send ack back to sender
        OmicronMessageStatus messageStatus = new OmicronMessageStatus();
        messageStatus.setCid(data.getId());
        messageStatus.setFrom(getDispatchId());
        messageStatus.setTarget(msgPacket.getOriginator());
        messageStatus.setAckType("ack");

        sendRawMessage("omsg.pttservice.example", messageStatus.toXML());
      }
    });
  }

  /**
   * Answers a presence query with the current time.
   */
  private void handlePresenceIq(final PresenceIq iq) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        PresenceIqResult result = new PresenceIqResult();
        result.setType(IQ.Type.RESULT);
        result.setPresenceResponseDate(System.currentTimeMillis());
        result.setTo(iq.getFrom());
        result.setPacketID(iq.getPacketID());

        mTuentiClient.sendIq(-1, result.getType().toString(), result.getTo(),
          result.getChildElementXML(), result.getPacketID());
      }
    });
  }

  /**
   * A presence result means the sender is online; the timeout timer is cancelled.
   */
  private void handlePresenceIqResult(final PresenceIqResult iq) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        String from = DispatchNumberUtils.getUfmiFromJid(iq.getFrom());
        PresenceInfo presenceInfo = new PresenceInfo(from, 0L, PresenceInfo.ONLINE);
        notifyPresenceState(presenceInfo);
        mPresenceTimeoutTimer.cancel();
      }
    });
  }


    /**
     * Errors from other senders: service unavailable on a presence IQ gives offline with the last
     * logout time, or unknown when that time is -1; feature not implemented counts as online. The
     * timeout timer is cancelled either way.
     */
    private void handlePresenceIqError(final IQ iq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                String address = DispatchNumberUtils.getUfmiFromJid(iq.getFrom());
                String errorCondition = iq.getError().getCondition();

                if (iq instanceof PresenceIq && errorCondition.equals(XMPP_ERROR_SERVICE_UNAVAILABLE)) {
                    long lastLogoutTime = ((PresenceIq) iq).getLastLogoutTime();
                    int presenceStatus = lastLogoutTime == -1L ? PresenceInfo.UNKNOWN : PresenceInfo.OFFLINE;
                    notifyPresenceState(new PresenceInfo(address, lastLogoutTime, presenceStatus));
                } else if (errorCondition.equals(XMPP_ERROR_FEATURE_NOT_IMPLEMENTED)) {
                    notifyPresenceState(new PresenceInfo(address, 0, PresenceInfo.ONLINE));
                }

                if (mPresenceTimeoutTimer != null) {
                    mPresenceTimeoutTimer.cancel();
                }
            }
        });
    }

    /**
     * Three notification types are stored as subscription status; any other type re-reads the
     * subscription and cleans the activator. The IQ is acknowledged, and a subscription error then
     * disconnects.
     */
    private void handleNotificationIq(final NotificationIq notificationIq) {
        mJingleHandler.post(() -> {
            OLog.d("XmppRil", "received notification iq");
            String notificationType = notificationIq.getNotificationType();
            if (notificationType != null && (notificationType.equals("carrierAccountRemoved")
                    || notificationType.equals("naturalPersonUnsubscribed")
                    || notificationType.equals("naturalPersonBillingIssue"))) {
                PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                        .putString("preference_subscription_status", notificationType).apply();
            } else {
                try {
                    new SubscriptionLoginRetrieval().getSubAccount(mContext, AccountHelper.getNIIAccount(mContext));
                    OmegaAccountActivator omegaAccountActivator = MainApp.getInstance().mOmegaAccountActivator;
                    if (omegaAccountActivator != null) {
                        omegaAccountActivator.cleanup();
                    }
                } catch (IOException e) {
                    OLog.e("XmppRil", "error trying to validate user account");
                }
            }
            NotificationIqResult notificationIqResult = new NotificationIqResult(notificationIq);
            mTuentiClient.sendIq(-1, notificationIqResult.getType().toString(), notificationIqResult.getTo(), notificationIqResult.getChildElementXML(), notificationIqResult.getPacketID());
            if (AccountUtils.hasSubscriptionError(mContext)) {
                detachInternal();
            }
        });
    }

    /**
     * The server accepted our live location: listeners get the session id and our own JID, and the
     * local content is marked Sent.
     */
    private void handleStartLocationIqResult(final StartLocationIqResult startLocationIqResult) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v("XmppRil", "Received Start Location IQ");

                long localId = startLocationIqResult.getId();
                LiveLocationContentRemoteData liveLocationContentRemoteData = new LiveLocationContentRemoteData();

                liveLocationContentRemoteData.setOriginatorJid(DispatchNumberUtils.getJidFromUfmi(MainApp.getInstance()
                        .getIpDispatch().getDispatchId()));
                liveLocationContentRemoteData.setLiveLocationSession(startLocationIqResult.getSessionId());
                liveLocationContentRemoteData.setId(startLocationIqResult.getSessionId());
                liveLocationContentRemoteData.setLocationId(localId);
                liveLocationContentRemoteData.setLastUpdated(System.currentTimeMillis());

                notifyUpdateLiveLocation(liveLocationContentRemoteData);

                ContentStatusData contentStatusData = new ContentStatusData();

                contentStatusData.setId(Long.toString(localId));
                contentStatusData.setType(ContentTypes.LIVE_LOCATION);
                contentStatusData.setStatus(EventStatus.Status.Sent);

                notifyContentStatus(contentStatusData);
            }
        });
    }

    /**
     * A live location update from another user, acknowledged after listeners see it.
     */
    private void handleLocationNotificationIQ(final LocationNotificationIQ locationNotificationIQ) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v("XmppRil", "received location notification iq");

                LiveLocationContentRemoteData liveLocationContentRemoteData = new LiveLocationContentRemoteData();

                liveLocationContentRemoteData.setOriginatorJid(
                        DispatchNumberUtils.getUfmiFromJid(Objects.requireNonNull(locationNotificationIQ.getOriginator())));
                liveLocationContentRemoteData.setCrowdId(locationNotificationIQ.getCrowdId());
                liveLocationContentRemoteData.setLiveLocationSession(locationNotificationIQ.getSid());
                liveLocationContentRemoteData.setId(locationNotificationIQ.getSid());
                liveLocationContentRemoteData.setCoordinates(locationNotificationIQ.getLatestLocation());
                liveLocationContentRemoteData.setLastUpdated(System.currentTimeMillis());
                liveLocationContentRemoteData.setDuration(locationNotificationIQ.getDuration());

                notifyContent(liveLocationContentRemoteData);

                LocationNotificationIQResult locationNotificationIQResult = new LocationNotificationIQResult(locationNotificationIQ);
                mTuentiClient.sendIq(-1, locationNotificationIQResult.getType().toString(), locationNotificationIQResult.getTo(),
                        locationNotificationIQResult.getChildElementXML(), locationNotificationIQResult.getPacketID());
            }
        });
    }

    /**
     * Marks our live location as delivered to the target.
     */
    private void handleLocationAckIq(final LocationAckIq locationAckIq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v("XmppRil", "received Location ACK IQ");

                String sid = locationAckIq.getSessionId();
                String target = locationAckIq.getTarget();

                ContentStatusData contentStatusData = new ContentStatusData();
                contentStatusData.setType(ContentTypes.LIVE_LOCATION);
                contentStatusData.setStatus(EventStatus.Status.Delivered);
                contentStatusData.setLiveLocationSession(sid);
                contentStatusData.setAddressJid(target);

                notifyContentStatus(contentStatusData);

                LocationAckIqResult locationAckIqResult = new LocationAckIqResult(locationAckIq);
                mTuentiClient.sendIq(-1, locationAckIqResult.getType().toString(), "oloc.dispatch-host.example",
                        locationAckIqResult.getChildElementXML(), locationAckIqResult.getPacketID());
            }
        });
    }

    /**
     * End of another user's live location session, with its location list.
     */
    private void handleEndLiveLocationIq(final EndLocationIQ endLocationIQ) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v("XmppRil", "received EndLocationIQ");

                LiveLocationContentRemoteData liveLocationContentRemoteData = new LiveLocationContentRemoteData();

                liveLocationContentRemoteData.setOriginatorJid(endLocationIQ.getOriginator());
                liveLocationContentRemoteData.setLiveLocationSession(endLocationIQ.getSid());
                liveLocationContentRemoteData.setId(endLocationIQ.getSid());
                liveLocationContentRemoteData.setEnded(true);
                liveLocationContentRemoteData.setLastUpdated(System.currentTimeMillis());
                liveLocationContentRemoteData.setLocationList(endLocationIQ.getLocationList());

                notifyUpdateLiveLocation(liveLocationContentRemoteData);

                EndLocationIQResult endLocationIQResult = new EndLocationIQResult(endLocationIQ);

                mTuentiClient.sendIq(-1, endLocationIQResult.getType().toString(), endLocationIQResult.getTo(),
                        endLocationIQResult.getChildElementXML(), endLocationIQResult.getPacketID());
            }
        });
    }

    /**
     * A status in the result ends the session; a result without status carries location changes.
     */
    private void handleTargetLocationRequestIqResult(final TargetLocationRequestIqResult targetLocationRequestIqResult) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v("XmppRil", "received TargetLocationRequest IQ Result");

                if (targetLocationRequestIqResult.getStatus() != null) {
                    LiveLocationContentRemoteData liveLocationContentRemoteData = new LiveLocationContentRemoteData();

                    liveLocationContentRemoteData.setEnded(true);
                    liveLocationContentRemoteData.setLiveLocationSession(targetLocationRequestIqResult.getSessionId());
                    liveLocationContentRemoteData.setId(targetLocationRequestIqResult.getSessionId());

                    notifyUpdateLiveLocation(liveLocationContentRemoteData);

                    notifyMapFragmentLiveLocationEnded();
                } else {
                    notifyLiveLocationChanges(targetLocationRequestIqResult);
                }
            }
        });
    }

    /**
     * Replies with our last location for the session as Base64 "lat,lon"; nothing is sent when no
     * location is known.
     */
    private void handleOriginatorRequestLocationIq(final OriginatorRequestLocationIq originatorRequestLocationIq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {

                OLog.v("XmppRil", "Received request location IQ response");

                String concatLatLong;

                LiveLocation liveLocation = MainApp.getInstance().getMainServiceBinder().getLastLocation(originatorRequestLocationIq.getSid());
                if (liveLocation != null) {
                    concatLatLong = String.valueOf(liveLocation.getLatitude()) + "," + String.valueOf(liveLocation.getLongitude());
                    String coordinatesEncoded = Base64.encodeToString(concatLatLong.getBytes(), Base64.NO_WRAP);

                    OriginatorRequestLocationIqResult originatorRequestLocationIqResult = new OriginatorRequestLocationIqResult(originatorRequestLocationIq);
                    originatorRequestLocationIqResult.setLatestLocation(coordinatesEncoded);

                    mTuentiClient.sendIq(-1, originatorRequestLocationIqResult.getType().toString(), originatorRequestLocationIqResult.getTo(),
                            originatorRequestLocationIqResult.getChildElementXML(), originatorRequestLocationIqResult.getPacketID());
                }
            }
        });
    }

    private void handleLocationMessageTarget(final LocationMessageTarget locationMessageTarget) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v("XmppRil", "receveid location message target");
                locationMessageTarget.getSid();
                locationMessageTarget.getCurrentLocation();
                locationMessageTarget.getServerReceivingDate();
                locationMessageTarget.getOriginator();
                locationMessageTarget.getTarget();
            }
        });
    }

    public String getActivePrivateCallAddress() {
        return mActivePrivateCallAddress;
    }

    /**
     * Returns false before INIT has created the client.
     */
    public boolean ignoreBadSslCertificates(boolean ignore) {
        if (mTuentiClient == null) {
            OLog.e("XmppRil", "ignoreBadSslCertifiates: Tuenti client not yet initialized");
            return false;
        }

        if (ignore) {
            OLog.w("XmppRil", "Allowing self-signed SSL certificates");
        } else {
            OLog.i("XmppRil", "Blocking self-signed SSL certificates");
        }

        mTuentiClient.ignoreBadSslCertificates(ignore);
        return true;
    }

    /**
     * Strips the domain: "123@host" becomes "123"; null stays null.
     */
    public static String normalizeAddress(String addr) {
        if (addr != null) {
            int iIndx = addr.indexOf("@");
            if (iIndx != -1) {
                addr = addr.substring(0, iIndx);
            }
        }

        return addr;
    }

    /**
     * Normalizes in place; null entries are skipped.
     */
    public static void normalizeParticipantAddresses(List<String> participants) {
        if (participants == null) {
            return;
        }

        int iIdx = 0;
        for (String participant : participants) {
            if (participant != null) {
                participants.set(iIdx, normalizeAddress(participant));
            }

            iIdx++;
        }
    }

    /**
     * Resets both capability flags, then sets them for the call type from self and target
     * capabilities. Quality indication is turned on in the audio client and its state reset
     * whether or not both ends are capable.
     */
    private void enableCallQualityIndication(AudioQualityIndicationParams audioQualityIndicationParams) {
        mCallQualitySelfCapable = false;
        mCallQualityTargetCapable = false;

        if (audioQualityIndicationParams != null) {
            CapabilityManager capabilityManager = CapabilityManager.getInstance(mContext);
            switch (audioQualityIndicationParams.getCallType()) {
                case Private:
                    mCallQualitySelfCapable = capabilityManager.isSelfPcAudioQualityCapable();
                    mCallQualityTargetCapable = capabilityManager.isTargetPcAudioQualityCapable(audioQualityIndicationParams.getAddress());
                    break;
                case FullDuplex:
                    mCallQualitySelfCapable = capabilityManager.isSelfFdAudioQualityCapable();
                    mCallQualityTargetCapable = capabilityManager.isTargetFdAudioQualityCapable(audioQualityIndicationParams.getAddress());
                    break;
                default:
                    break;
            }
        }

        mAudioClient.enableQualityInd(true);
        mLastReceivedCallQuality = AudioQuality.UNKNOWN;
        cancelCallQualityTimer();
    }

    private void cancelCallQualityTimer() {
        synchronized (mCQITimerLock) {
            if (mCallQualityIndicationTimer != null) {
                OLog.v("XmppRil", "cancelCallQualityTimer");

                mCallQualityIndicationTimer.cancel();
                mCallQualityIndicationTimer = null;
            }
        }
    }

    /**
     * Replaces any pending timer. Unless the quality is already POOR, a daemon timer steps the
     * reported quality down after 1.5 s with no new score: UNKNOWN or GOOD to FAIR, FAIR to POOR.
     */
    private void scheduleCallQualityIndicationTimer(final AudioQuality currentQuality) {
        cancelCallQualityTimer();

        if (currentQuality == AudioQuality.POOR) {
            return;
        }

        OLog.v("XmppRil", "setCallQualityIndicationTimer, current quality is: " + currentQuality);

        synchronized (mCQITimerLock) {
            mCallQualityIndicationTimer = new Timer("CallQualityIndicationTimer", true);
            mCallQualityIndicationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    AudioQuality desiredQuality;
                    switch (currentQuality) {
                        case UNKNOWN:
                        case GOOD:
                            desiredQuality = AudioQuality.FAIR;
                            break;
                        default:
                            desiredQuality = AudioQuality.POOR;
                            break;
                    }

                    if (desiredQuality != currentQuality) {
                        // Goes through the smoothing override, which reschedules the timer for the
                        // next step.
                        notifyListenerAudioQualityScore(desiredQuality);
                    }

                    OLog.v("XmppRil", "CallQualityIndicationTimer, Call Quality score timer expired. Previous score: "
                            + currentQuality + " new score: " + desiredQuality);
                }
            }, CALL_QUALITY_INDICATION_TIMER);
        }
    }

    /**
     * Opens an outgoing peer-to-peer channel when allowed, connected, the target is capable, and
     * no channel with this peer exists from either side; otherwise does nothing.
     */
    public void openP2pChannel(String target) {
        String jingleId = bareJidToJingleJid(target);

        synchronized (mP2pCallLock) {
            boolean channelOriginatedByUs = mOriginatedP2pTarget != null && mOriginatedP2pTarget.equals(target);
            boolean channelOriginatedByThem = mP2pConnections.containsKey(jingleId) && mP2pConnections.get(jingleId);
            boolean p2pAlreadyInProgress = channelOriginatedByUs || channelOriginatedByThem;

            if (isSelfP2PAllowed() && isConnected() && !p2pAlreadyInProgress
                    && CapabilityManager.getInstance(mContext).isTargetP2pCapable(target)) {
                mOriginatedP2pTarget = target;
                mTuentiClient.call(bareJidToJingleJid(target));
            }
        }
    }

    public void closeOutgoingP2pChannel() {
        closeOutgoingP2pChannel(false);
    }

    /**
     * Ends our originated channel while connected when forced, or when it no longer serves the
     * active call: no active call, another peer, or peer-to-peer not allowed.
     */
    public void closeOutgoingP2pChannel(boolean force) {
        synchronized (mP2pCallLock) {

            boolean activeOutOfRangePeer = mOriginatedP2pSid != null && isConnected();
            boolean currentChatForPeerToPeer = TextUtils.isEmpty(mActivePrivateCallAddress)
                    || !mActivePrivateCallAddress.equals(mOriginatedP2pTarget) || !mIsP2pAllowed;

            if (activeOutOfRangePeer && (force || currentChatForPeerToPeer)) {
                mTuentiClient.endCall(mOriginatedP2pSid);
                mP2pConnections.remove(bareJidToJingleJid(mOriginatedP2pTarget));
                mP2pReceivedCallIdToJingleId.remove(mOriginatedP2pSid);
                mOriginatedP2pSid = null;
                mOriginatedP2pTarget = null;
            }
        }
    }

    /**
     * Mobile capability applies off Wi-Fi, Wi-Fi capability on a connected Wi-Fi network.
     */
    private boolean isSelfP2PAllowed() {
        CapabilityManager capabilityManager = CapabilityManager.getInstance(mContext);
        boolean capableOnMobileNetwork = capabilityManager.isSelfP2pCapableMobileNetwork();
        boolean capableOnWiFi = capabilityManager.isSelfP2pCapableWiFi();
        // Without a connectivity manager the connection is treated as Wi-Fi
        boolean activeConnectionState = true;

        if (!capableOnMobileNetwork && !capableOnWiFi) {
            OLog.d("XmppRil", "Not capable of peer-to-peer calls");
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            activeConnectionState = (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && networkInfo.isConnected());
        }

        // Example: a device capable only on Wi-Fi and on a mobile network is not allowed.
        return (capableOnMobileNetwork && !activeConnectionState) || (capableOnWiFi && activeConnectionState);
    }

    @Override
    public void sendOmicronMessage(OmicronMessageRequestData omicronMessageRequestData) {
        OLog.v("XmppRil", "sendOmicronMessage");

        OmicronMessageIq omicronMessageIq = new OmicronMessageIq();
        omicronMessageIq.setTo("omsg.dispatch-host.example");
        omicronMessageIq.setCid(omicronMessageRequestData.getId());
        // The text is Base64 encoded from its bytes in the platform charset.
        omicronMessageIq.setMessage(Base64.encodeToString(omicronMessageRequestData.getMessage().getBytes(), Base64.NO_WRAP));
        omicronMessageIq.setOriginator(omicronMessageRequestData.getOriginatorJid());
        omicronMessageIq.setForwarded(omicronMessageRequestData.isForwarded());
        omicronMessageIq.setTarget(omicronMessageRequestData.getTarget());
        if (omicronMessageRequestData.getTarget() != null) {
            omicronMessageIq.setTarget(omicronMessageRequestData.getTarget());
        }
        if (omicronMessageRequestData.getCrowdId() != null) {
            omicronMessageIq.setCrowdId(omicronMessageRequestData.getCrowdId());
        }

        // The result timer is armed before the IQ goes out, so a fast result finds it to stop.
        createOmicronMessageResultTimer(omicronMessageRequestData.getId());

        mTuentiClient.sendIq(-1, omicronMessageIq.getType().toString(),
                omicronMessageIq.getTo(),
                omicronMessageIq.getChildElementXML());
    }

    @Override
    public void sendPresenceRequest(String ufmi) {
        // Presence is asked directly of the user's JID.
        PresenceIq presenceIq = new PresenceIq();
        presenceIq.setType(IQ.Type.SET);
        presenceIq.setPresenceRequestDate(System.currentTimeMillis());
        presenceIq.setTo(DispatchNumberUtils.getJidFromUfmi(ufmi));

        // The timer is set before sending, so a reply that comes back at once finds it to cancel.
        schedulePresenceStatusTimeoutTimer(ufmi);
        mTuentiClient.sendIq(-1, presenceIq.getType().toString(), presenceIq.getTo(), presenceIq.getChildElementXML());
    }

    /**
     * Timeout comes from preferences, 30 s by default; a new request cancels the previous timer.
     */
    private void schedulePresenceStatusTimeoutTimer(final String ufmi) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        long timeOutMillis = sp.getLong("preference_presence_status_timeout", 30_000L);

        if (mPresenceTimeoutTimer != null) {
            mPresenceTimeoutTimer.cancel();
        }

        mPresenceTimeoutTimer = new Timer();
        mPresenceTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                notifyPresenceState(new PresenceInfo(ufmi, 0, PresenceInfo.OFFLINE));
            }
        }, timeOutMillis);
    }

    /**
     * Sending the same id again replaces its timer.
     */
    public void createOmicronMessageResultTimer(String msgId) {
        removeOmicronMessageResultTimer(msgId);
        mSentMsgIds.add(msgId);

        mJingleHandler.sendMessageDelayed(mJingleHandler.obtainMessage(JingleHandler.OMICRON_MSG_IQ_EXPIRED_EVENT, msgId), OMICRON_MSG_IQ_EXPIRED_TIMER);
    }

    /**
     * Removes the timeout message whose obj is the stored id object.
     */
    public void removeOmicronMessageResultTimer(String msgId) {
        if (mSentMsgIds.indexOf(msgId) != - 1) {
            mJingleHandler.removeMessages(JingleHandler.OMICRON_MSG_IQ_EXPIRED_EVENT, mSentMsgIds.get(mSentMsgIds.indexOf(msgId)));
            mSentMsgIds.remove(msgId);
        }
    }

    /**
     * Debounces the pending-content request on the calling thread's Looper.
     */
    @Override
    public void sendPendingContentRequest() {
        if (mCrowdContentHandler == null) {
            mCrowdContentHandler = new Handler();
        } else {
            mCrowdContentHandler.removeCallbacks(mCrowdContentRunnable);
        }
        mCrowdContentHandler.postDelayed(mCrowdContentRunnable, REQUEST_PENDING_CONTENT_DELAY);
    }

    /**
     * Posted so it follows sends already queued on the jingle thread.
     */
    @Override
    public void sendClearFirebaseTokenMessage() {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                ClearFirebaseToken clearFirebaseToken = new ClearFirebaseToken();
                mTuentiClient.sendRawMessage("commands.service.example", clearFirebaseToken.toXML());
                OLog.d("XmppRil", "Message sent " + clearFirebaseToken.toXML());
            }
        });
    }

    /**
     * Audio client callbacks; binding results, binding loss, quality scores, pre-NAT page resets,
     * missing audio and end-user logs are acted on, the rest are empty.
     */
    class MyAudioClientListener implements NdmClientListener, MediaPlayer.OnCompletionListener {
        @Override
        public void notifyNoAudioPacketsReceived(final int seconds){
            OLog.e("XmppRil", "notifyNoAudioPacketsReceived, " + seconds);
            //hangup ongoing call
            hangupDispatch(null);
        }

        @SuppressWarnings("unused")
        @Override
        public void printEndUserLogNative(String area, String message) {
            EndUserLogger.logNative( area, message );
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyPreNatPCPagingRequest(final String ufmi) {
            // A pre-NAT page resets the binding so the next call binds again.
            synchronized (mVoiceStreamLock) {
                /* Reset Binding resp */
                mBindingState = BINDING_STATE_IDLE;
                mReflexiveAddress = null;
            }
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyPreNatGCPagingRequest(char ms_status_code) {
            synchronized (mVoiceStreamLock) {
                /* Reset Binding resp */
                mBindingState = BINDING_STATE_IDLE;
                mReflexiveAddress = null;
            }
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyGCChannelLockedRemote(String txt, char status) {
            //Not implemented
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyGCChannelLockedLocal() {
            //Not implemented
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyGCEot() {
           //Not implemented

        }

        @SuppressWarnings("unused")
        @Override
        public void notifyGCOpenChannel(char ms_status_code) {
            //Not implemented
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyGCMsgTimeout() {
            //Not implemented
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyCallAlertMsgTimeout() {
            //Not implemented
        }

        @SuppressWarnings("unused")
        @Override
        public void cancelNdmAlarmManagerTimer(int timer) {
            //Not implemented
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyGCComplete(char result) {
            // Not implemented
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyCallAlertPagingResponse(String team_member_url) {
            // Not implemented
        }

        @SuppressWarnings("unused")
        @Override
        public void acquireTimedWakeLock(int duration, int timer) {
            // Not implemented
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyCallAlertRequest(String talker_id) {
            // Not implemented
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyCallAlertComplete(char result) {
            // Not implemented
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyCallAlertPagingRequest(String talker_id,
                char ms_status_code) {
            // Not implemented
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyGCPagingResponse() {
            // Not implemented
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyGCReceivePagingRequest(char ms_status_code) {
            // Not implemented
        }

        @SuppressWarnings("unused")
        @Override
        public int getMaxKeepAliveWaitTime() {
            return 0;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Not implemented
        }

        /**
         * Binding result from the audio client, under mVoiceStreamLock. The reflexive address is
         * stored as "address:port" first. A closed stream counts as failure; otherwise success or
         * failure is applied only in states that accept a binding result.
         */
        @Override
        public void notifyBindingRequestComplete(int status, int rflx_port, String rflx_addr) {
            OLog.d("XmppRil", "+notifyAddressUpdateComplete" +
                    " rflx_port" + rflx_port + " rflx_addr" + rflx_addr +
                    " status=" + status);

            synchronized(mVoiceStreamLock) {
                mReflexiveAddress = rflx_addr + ":" + rflx_port;
                if (!connectionIsOpen()) {
                    OLog.d("XmppRil", "cannot send, mTuentiClient is not connected, state=" + mXmppState);
                    handleBindingFailure();
                } else if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_BINDING_COMPLETE_EVENT)) {
                    // status 1 means the binding completed
                    if (status == BINDING_SUCCESS) {
                        handleBindingSuccess();
                    } else {
                        handleBindingFailure();
                    }
                }
            }

        }

        /**
         * Arms 15 s binding expiry and marks the binding valid, then serves what waited: a private
         * start request, a crowd start request, or a pending page. A half-duplex page is answered
         * now; a full-duplex page rings, or is accepted if the user already accepted it. The UI is
         * told unless blocked, and held participant statuses are delivered.
         */
        private void handleBindingSuccess() {
            OLog.d("XmppRil", "Binding success");
            setAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM", BINDING_TIMEOUT_TIMER);
            mBindingState = BINDING_STATE_VALID;

            if( OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE
                    && mPendingCallRequest instanceof StartOneToOneIq ) {

                // Update our Omicron state
                synchronized( mOmicronStateUpdateLock ){
                    OmicronStates.setOmicronStateAndEvent( OmicronStates.PC_OMICRON_START_CALL_REQ_SENT_STATE, OmicronStates.EVENT_NONE );
                }

                // Do the pending call request
                StartOneToOneIq startPrivateCallReq = (StartOneToOneIq) mPendingCallRequest;
                startPrivateCallReq.setReflexiveAddress(mReflexiveAddress);
                startPrivateCallReq.setRelayServer(mActiveRelayHostAddress);
                mTuentiClient.sendIq(startPrivateCallReq.getPacketToken(),
                        startPrivateCallReq.getType().toString(), startPrivateCallReq.getTo(),
                        startPrivateCallReq.getChildElementXML());
                mPendingCallRequest = null;
                // Restart the pending timeout message
                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                        (!startPrivateCallReq.fullDuplex ? OMICRON_CALL_STATE_EXPIRED_TIMER
                                                         : OMICRON_FD_RINGING_EXPIRED_TIMER));
            } else if(OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_STATE
                    && mPendingCallRequest instanceof StartCrowdCallIq ){
                // Do the pending call request
                StartCrowdCallIq startCallReq = (StartCrowdCallIq) mPendingCallRequest;
                startCallReq.setReflexiveAddress(mReflexiveAddress);
                startCallReq.setRelayServer(mActiveRelayHostAddress);
                sendStartCrowdCallIq(startCallReq);
                mPendingCallRequest = null;

            } else if (mPendingPageRequest != null){
                // Remove the pending timeout message from the queue
                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);

                // A private page is in PC_OMICRON_PAGE_REQUEST_RCV_STATE and a crowd page in
                // CC_OMICRON_PAGE_REQUEST_RCV_STATE.
                int omicronCurrentState = OmicronStates.getOmicronCurrentState();
                if(omicronCurrentState == OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE){

                    OneToOnePageIq privateCallPageIq = (OneToOnePageIq) mPendingPageRequest;

                    // Update our Omicron state
                    synchronized( mOmicronStateUpdateLock ){
                        if( privateCallPageIq.fullDuplex ){
                            OmicronStates.setOmicronStateAndEvent( OmicronStates.PC_OMICRON_RINGING_STATE, OmicronStates.EVENT_NONE );
                        } else {
                            OmicronStates.setOmicronStateAndEvent( OmicronStates.PC_OMICRON_PAGE_RESPONSE_SENT_STATE, OmicronStates.EVENT_NONE );
                        }
                    }

                    // Do the pending PrivateCallPage response
                    if ( privateCallPageIq.fullDuplex ) {
                        // wasAccepted is set by respondToFullDuplex(String, boolean) for a page
                        // replayed from pending.
                        if (((OneToOnePageIq)mPendingPageRequest).wasAccepted()) {
                            // Update our Omicron state
                            synchronized( mOmicronStateUpdateLock ){
                                OmicronStates.setOmicronStateAndEvent( OmicronStates.PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE, OmicronStates.EVENT_NONE );
                            }
                            respondToFullDuplex(mPendingPageRequest, true, -1, null);
                        }

                        // Set a timeout timer for the full duplex request
                        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_FD_RINGING_EXPIRED_TIMER);
                    } else {
                        respondToPendingPageRequest();
                        mPendingPageRequest = null;

                        // Set a timeout timer for the private Call request
                        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
                    }

                    // Notify the UI
                    if( !mBlockNotificationToUi ) {
                        String originator = StringUtils.parseName(privateCallPageIq.originator);
                        notifyIncomingPrivateCall( originator,
                                                   privateCallPageIq.fullDuplex,
                                                   privateCallPageIq.isPending() );
                    }
                } else if (omicronCurrentState == OmicronStates.CC_OMICRON_PAGE_REQUEST_RCV_STATE){

                    // Update our Omicron state
                    synchronized( mOmicronStateUpdateLock ){
                        // The crowd page is answered before the UI notice and participant
                        // statuses.
                        OmicronStates.setOmicronStateAndEvent( OmicronStates.CC_OMICRON_PAGE_RESPONSE_SENT_STATE, OmicronStates.EVENT_NONE );
                    }

                    // Do the pending CrowdCallPage response
                    respondToPendingPageRequest();


                    if( !mBlockNotificationToUi ) {
                        CrowdCallPageIq crowdCallPageIq = (CrowdCallPageIq) mPendingPageRequest;
                        notifyIncomingCrowdCall(crowdCallPageIq.originator, crowdCallPageIq.getCrowdAddress());
                    }
                    // Reset pending page request
                    mPendingPageRequest = null;

                    // Set a timeout timer for the crowd call request
                    mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);

                    if( mPendingParticipantStatusGroup != null ){
                        notifyCrowdCallParticipantStatusRegistrants(mPendingParticipantStatusGroup);
                        mPendingParticipantStatusGroup = null;
                    }

                }
                // The block applies to one binding only.
                mBlockNotificationToUi = false;
            } else {
                OLog.d("XmppRil", "Got a binding rsp but no pending messages ");
            }
        }

        /**
         * Drops the stream, marks the relay failed so the next binding picks the other one, and
         * ends what waited: an outgoing start with BINDING_PROCEDURE_TIMEOUT, or a pending page
         * with a rejection. The alternate-technology mask is lifted and pending requests cleared.
         */
        private void handleBindingFailure() {
            OLog.e("XmppRil", "got BindingRsp failure");

            AnalyticsWrapper.logBindingFailure();

            // Drop any queued message 7 and post it right away
            mJingleHandler.removeMessages(JingleHandler.DESTROY_AUDIOSTREAM);
            mJingleHandler.sendEmptyMessage(JingleHandler.DESTROY_AUDIOSTREAM);

            setFailedRelayHost();

            if( OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE
                    || OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_STATE ){
                //Update our Omicron state
                synchronized( mOmicronStateUpdateLock ){
                    OmicronStates.setOmicronStateAndEvent( OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE );
                }

                notifyCallEnded( (char) DispatchCallFailCauseNetworkTerm.BINDING_PROCEDURE_TIMEOUT );
                sApp.getIpDispatch().stopSandPing( SandPinger.SRC_EARLY_WAKEUP_TARGET );
            } else if ( mPendingPageRequest != null ) {
                // Only handle the case where we are in a part of a call
                if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE
                        || OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_PAGE_REQUEST_RCV_STATE){

                    OLog.d("XmppRil", "Binding procedure failed, send IQ error to XMPP server");

                    // Update our Omicron state
                    synchronized( mOmicronStateUpdateLock ){
                        OmicronStates.setOmicronStateAndEvent( OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE );
                    }

                    // Do the pending CrowdCall/PrivateCall response
                    respondToPendingPageRequest(false, DispatchCallFailCauseNetworkTerm.BINDING_PROCEDURE_TIMEOUT, "binding-request-failed");

                    if( mBlockNotificationToUi ) {
                        mBlockNotificationToUi = false;
                    }
                    notifyCallEnded( (char) DispatchCallFailCauseNetworkTerm.BINDING_PROCEDURE_TIMEOUT );
                }
            }

            sApp.ipDispatch
                    .maskIncomingDispatchCallOnAlternativeTech(
                            Dispatch.Technology.OMICRON, false);
            mPendingPageRequest = null;
            mPendingParticipantStatusGroup=null;
            mPendingCallRequest=null;
        }

        /**
         * Binding lost: cleared like an expiry, and pings not tied to a call are stopped.
         */
        @Override
        public void notifyBindingInvalidated() {
            if (mBindingState != BINDING_STATE_IDLE) {
                OLog.d("XmppRil", "notifyBindingInvalidated");
                synchronized(mVoiceStreamLock) {
                    mBindingState = BINDING_STATE_IDLE;
                    mReflexiveAddress = null;
                    mActiveRelayHostAddress = "";
                    cancelAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM");

                }
                sApp.getIpDispatch().stopNonInCallSandPings();
            }
        }

        /**
         * The score indexes AudioQuality.values(); an out-of-range or UNKNOWN score is dropped.
         * Score 2 maps to the third enum value.
         */
        @Override
        public void notifyListenerAudioQualityScore(int score) {
            OLog.v("XmppRil", "notifyListenerAudioQualityScore, Call Quality score received: " + score);
            AudioQuality quality = AudioQuality.UNKNOWN;
            if (score < AudioQuality.values().length) {
                quality = AudioQuality.values()[score];
            }
            if (quality != AudioQuality.UNKNOWN) {
                XmppRil.this.notifyListenerAudioQualityScore(quality);
            }
        }


        @Override
        public void notifyPCMsgTimeout() {
        }

        @Override
        public void notifyPCEot() {
        }

        @Override
        public void notifyPCPagingResponse() {
        }

        @Override
        public void notifyGCRequest() {
        }

        @Override
        public void notifyGCUpdateRequest() {
        }

        @Override
        public void notifyUpdRegistrationRequest(String usrname, char TG_mode) {
        }

        @Override
        public void notifyPCRequest(String targetUFMI) {
        }

        @Override
        public void notifyPCUpdateRequest() {
        }

        @Override
        public void notifyUpdRegistrationAccept(String ufmi, char TG_mode,
                String service_config_version, String Asg2Ip, String Asg1Ip) {
        }

        @Override
        public void notifyUpdRegistrationReject(char Reject_Cause) {
        }

        @Override
        public void notifyUpdRegistrationTimeout() {
        }

        @Override
        public void notifyNatTimeoutOnPageReq() {
        }

        @Override
        public void notifyNatProcedureComplete() {
        }

        @Override
        public void notifyMissedGCReceived() {
        }

        @Override
        public void notifyMissedPCReceived(String callerUFMI) {
        }

        @Override
        public void notifyRSDisabled() {
        }

        @Override
        public void notifyPCOpenChannel() {
        }

        @Override
        public void notifyPCChannelLockedRemote() {
        }

        @Override
        public void notifyPCChannelLockedLocal() {
        }

        @Override
        public void notifyPCReceivePagingRequest(String callerUFMI) {
        }

        @Override
        public void notifyPCComplete(char call_clear_cause) {
        }

        @Override
        public void stateChangeEvent(int accessIndication, int floorIndication,
            int transmissionModeIndication) {
        }

        @Override
        public void scheduleNdmAlarmManagerTimer(int timerType, int seconds) {
        }

        @Override
        public void releaseTimedWakeLock(int timerType) {
        }
    }

    @Override
    public void startBindingRequest() {
    }

    @Override
    public void setPrivateFleet( boolean privateFleet ){
        mPrivateFleet=privateFleet;
    }

    @Override
    public void sendStartLocationIq(StartLocationIq startLocationIq) {
        mTuentiClient.sendIq(-1, startLocationIq.getType().toString(), "location.service.example", startLocationIq.getChildElementXML());

    }

    @Override
    public void sendEndLocationMessage(EndLocationMessage endLocationMessage) {
        mTuentiClient.sendRawMessage("location.service.example", endLocationMessage.toXML());
        OLog.v("XmppRil", "Message sent " + endLocationMessage.toXML());
        // After the end message live location updates stop.
        MainApp.getInstance().getMainServiceBinder().unregisterLiveLocationUpdates(false);
    }

    public void sendTargetLocationRequestIq (TargetLocationRequestIq targetLocationRequestIq) {
        mTuentiClient.sendIq(-1, targetLocationRequestIq.getType().toString(), "location.service.example", targetLocationRequestIq.getChildElementXML());
    }

    public void sendLocationMessageTarget(LocationMessageTarget locationMessageTarget) {
        mTuentiClient.sendRawMessage(locationMessageTarget.getTarget(), locationMessageTarget.toXML(), "location.service.example");
        OLog.v("XmppRil", "Message sent " + locationMessageTarget.toXML());
    }

    public void sendOriginatorLocationMessage(OriginatorLocationMessage originatorLocationMessage) {
        mTuentiClient.sendRawMessage("location.service.example", originatorLocationMessage.toXML());
        OLog.v("XmppRil", "Message sent " + originatorLocationMessage.toXML());
    }

    /**
     * Server commands: only RECONNECT is acted on, through reattach; other values and failures are
     * logged.
     */
    private void handleOmicronCommandsPacketExtension(
            final OmicronCommandsPacketExtension command) {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    OmicronCommandsPacketExtension.CommandTypes commandType =
                            OmicronCommandsPacketExtension.CommandTypes.fromValue(command.getCommandType());
                    if(OmicronCommandsPacketExtension.CommandTypes.RECONNECT == commandType) {
                        // Reconnect on server command
                        reattach();
                        OLog.i("XmppRil", "Command " + command.getCommandType() + " sent by server at "
                                + command.getServerCommandTimestamp());
                    } else {
                        OLog.w("XmppRil", "Command " + command.getCommandType() + " is not implemented");
                    }
                } catch (Exception e) {
                    OLog.e("XmppRil", "Error executing command " + command.getCommandType(), e);
                }

            }
        });
    }

    /**
     * The missed-call extension is handled without a reply.
     */
    private void handleMissedCallPacketExtension(
            final MissedCallPacketExtension missedCallPacketExtension) {
        handleMissedCall(missedCallPacketExtension.getData(),
                missedCallPacketExtension.getServerCurrentDate());
    }

    /**
     * A missed-call IQ is handled, then answered with the conversation id of its first entry.
     */
    private void handleMissedCallIq(MissedCallReceivedIq missedCallReceived) {
        String conversationId = handleMissedCall(missedCallReceived.getData(),
                missedCallReceived.getServerCurrentDate());
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.accumulate("conversationId", conversationId);
            MissedCallResultIq missedCallReturned = new MissedCallResultIq(
                    missedCallReceived, jsonData.toString());

            mTuentiClient.sendIq(-1,
                    missedCallReturned.getType().toString(),
                    missedCallReturned.getTo(),
                    missedCallReturned.getChildElementXML(),
                    missedCallReturned.getPacketID());
        } catch (JSONException e) {
            OLog.e("XmppRil", "Could't send answer to server", e);
        }
    }

    /**
     * Parses the JSON into missed-call entries, posts a notification per entry by type, and
     * returns the conversation id of the first entry in the set's iteration order, so the set must
     * hold at least one entry.
     */
    private String handleMissedCall(final String data,
            final long serverCurrentDate) {
        final Set<MissedCallInfo> missedCalls = MissedCallInfo.buildFromJson(data);
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                for (final MissedCallInfo missedCall : missedCalls) {
                    String originaterUfmi = DispatchNumberUtils.getUfmiFromJid(missedCall.getOriginator());
                    long eventTime = getEventTimestamp(missedCall,
                            serverCurrentDate);
                    switch (missedCall.getEventType()) {
                        case PRIVATE_CALL:
                            notifyMissedPrivateCall(originaterUfmi,
                                    eventTime);
                            break;
                        case CALL_ALERT:
                            notifyMissedCACall(originaterUfmi,
                                    eventTime);
                            break;
                        case OMICRON_GROUP_CALL:
                            notifyMissedCrowdCall(originaterUfmi, missedCall.getAddress(),
                                    eventTime);
                            break;
                        case FULL_DUPLEX:
                            notifyMissedFullDuplex(originaterUfmi, eventTime);
                            break;
                    }
                }
            }
        });
        return missedCalls.iterator().next().getConversationId();
    }

    /**
     * Shifts the server event time by the local-minus-server clock difference: event 800, server
     * now 1000, local now 1500 gives 1300; a serverCurrentDate of 0 leaves it unshifted.
     */
    private long getEventTimestamp(MissedCallInfo missedCall,
            long serverCurrentDate) {
        long missedCallData = missedCall.getEventTime();
        if (serverCurrentDate != 0) {
            long timeDiff = System.currentTimeMillis() - serverCurrentDate;
            missedCallData = missedCallData + timeDiff;
        }
        return missedCallData;
    }

    /**
     * Rejects the pending full-duplex offer: a pending page of the active session hangs up the
     * call, another session's page is rejected and reported, and an upgrade of the active call
     * hangs up.
     */
    public void rejectPendingFullDuplex() {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                if(mPendingPageRequest != null) {
                    if(mPendingPageRequest.sid.equals(mActiveSignalingSid)) {
                        MainApp.getInstance().getMainServiceBinder().hangup();
                    } else {
                        respondToPendingPageRequest(false, DispatchCallFailCauseNetworkTerm.CALL_TARGET_REJECTED, "call-target-rejected");
                        notifyRejectedPendingCall(DispatchNumberUtils.getUfmiFromJid(mPendingPageRequest.originator));
                    }
                    mPendingPageRequest = null;
                } else if(mPendingModifyPageRequest != null) {
                    if(mPendingModifyPageRequest.sid.equals(mActiveSignalingSid)) {
                        MainApp.getInstance().getMainServiceBinder().hangup();
                    }
                }

            }
        });
    }

    /**
     * Answers the page busy and records it as a missed full-duplex or private call.
     */
    private void respondToMissedCall(OneToOnePageIq pageRsp) {
        boolean isSelfEncryptionCapable = CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();
        OneToOnePageIqResult privateCallPageResult = new OneToOnePageIqResult(
                pageRsp, false, "", "", DispatchCallFailCauseNetworkTerm.TARGET_BUSY_IN_ANOTHER_CALL,
                "call-target-rejected", isSelfEncryptionCapable, CallRecorderManager.canRecordCalls(mContext));
        mTuentiClient.sendIq(-1,
                privateCallPageResult.getType().toString(),
                privateCallPageResult.getTo(),
                privateCallPageResult.getChildElementXML(),
                privateCallPageResult.getPacketID());

        if (pageRsp.fullDuplex) {
            notifyMissedFullDuplex(
                    DispatchNumberUtils.getUfmiFromJid(pageRsp.originator));
        } else {
            notifyMissedPrivateCall(
                    DispatchNumberUtils.getUfmiFromJid(pageRsp.originator));
        }
    }



    /**
     * Handler on the jingle thread; its what codes cover connection lifecycle, dormancy,
     * keep-alive, audio stream and watchdog timeouts.
     */
    class JingleHandler extends Handler {
        public static final int INIT = 0;
        public static final int CONNECT = 1;
        public static final int DISCONNECT = 2;
        public static final int DETERMINE_TO_GO_DORMANT = 3;
        public static final int XMPP_EVENT_KEEPALIVE = 4;
        public static final int XMPP_EVENT_KEEPALIVE_TIMEOUT = 5;
        public static final int CREATE_AUDIOSTREAM = 6;
        public static final int DESTROY_AUDIOSTREAM = 7;
        public static final int OMICRON_CALL_STATE_EXPIRED_EVENT = 8;
        public static final int OMICRON_CONTENT_IQ_EXPIRED_EVENT = 9;
        public static final int OMICRON_MSG_IQ_EXPIRED_EVENT = 10;

        public JingleHandler(Looper looper) {
            super(looper);
        }

        /**
         * The timestamp is set while a message runs and reset to 0 after, for
         * getWatchDogTimestamp.
         */
        @Override
        public void dispatchMessage(Message msg) {
            mWatchDogTimestamp = SystemClock.elapsedRealtime();
            super.dispatchMessage(msg);
            mWatchDogTimestamp = 0;
        }

        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what) {
            // Creates the VoiceClient and wires its callbacks, registers IQ and extension
            // providers by element and namespace, and adds OmicronPacketListener with a null
            // filter so every packet reaches it.
            case INIT:
                mTuentiClient = new VoiceClient();
                mTuentiClient.setConnectionManager(mConnectionManager);
                mPacketManager = PacketManager.getInstance();
                mTuentiClient.setCallManager(mCallManager);
                mTuentiClient.init(mContext);
                // OneToOnePageIq
                ProviderManager.getInstance().addIQProvider("pc-page", "omic1", new OneToOnePageIq.Provider());
                // OneToOnePageIq, omg variant
                ProviderManager.getInstance().addIQProvider("pc-page-omg", "omic1", new OneToOnePageIq.Provider());
                // CallAlert
                ProviderManager.getInstance().addIQProvider("ca-page", "omic1", new CallAlertPageIq.Provider());
                // CallAlert, omg variant
                ProviderManager.getInstance().addIQProvider("ca-page-omg", "omic1", new CallAlertPageIq.Provider());
                // CrowdCall
                ProviderManager.getInstance().addIQProvider("cc-page2", "omic1", new CrowdCallPageIq.Provider());
                // StartOneToOne
                ProviderManager.getInstance().addIQProvider("pc", "omic1", new StartOneToOneIqResult.Provider());
                // StartCallAlert
                ProviderManager.getInstance().addIQProvider("ca", "omic1", new StartCallAlertIqResult.Provider());
                // StartCrowdCall
                ProviderManager.getInstance().addIQProvider("cc", "omic1", new StartCrowdCallIqResult.Provider());
                // AdminConfigUpdate
                ProviderManager.getInstance().addIQProvider("admin-config-update", "omic1", new AdminConfigUpdateIq.Provider());
                // Capability result
                ProviderManager.getInstance().addIQProvider("content-cap", "ocontent1", new CapabilityIqResult.Provider());
                // Content page
                ProviderManager.getInstance().addIQProvider("content-page", "ocontent1", new ContentPageIq.Provider());
                // Content status
                ProviderManager.getInstance().addIQProvider("content-status", "ocontent1", new ContentStatusIq.Provider());
                // Heartbeat
                ProviderManager.getInstance().addIQProvider("ping", "omic1", new InCallHeartBeatIq.Provider());
                // Crowd created
                ProviderManager.getInstance().addIQProvider("crowd-create", "omic1", new CrowdCreatedIndicationIq.Provider());
                // Crowd updated
                ProviderManager.getInstance().addIQProvider("crowd-update", "omic1", new CrowdUpdatedIndicationIq.Provider());
                // Crowd deleted
                ProviderManager.getInstance().addIQProvider("crowd-delete", "omic1", new CrowdDeletedIndicationIq.Provider());
                // modify page
                ProviderManager.getInstance().addIQProvider("modify-page", "omic1", new ModifyPageIq.Provider());
                //omicron result
                ProviderManager.getInstance().addIQProvider("omicron-message-result", "omic1", new OmicronMessageIqResult.Provider());
                // cc-page-rejoin
                ProviderManager.getInstance().addIQProvider("cc-page-rejoin", "omic1", new RejoinCrowdCallPageIq.Provider());
                // missed calls list
                ProviderManager.getInstance().addIQProvider("missed-calls", "missedcallhandler", new MissedCallReceivedIq.Provider());

                // Omicron Message
                ProviderManager.getInstance().addIQProvider("omicron-message", "omic1", new OmicronMessageIq.Provider());

                //xmpp presence
                ProviderManager.getInstance().addIQProvider("presence", "omic1", new PresenceIq.Provider());

                //presence iq result
                ProviderManager.getInstance().addIQProvider("presence-result", "omic1", new PresenceIqResult.Provider());

                //notification
                ProviderManager.getInstance().addIQProvider("notification", "omic1", new NotificationIq.Provider());

                //location S2S InOut
                ProviderManager.getInstance().addIQProvider("start-location", "omic1", new StartLocationIqResult.Provider());
                ProviderManager.getInstance().addIQProvider("location-notification", "omic1", new LocationNotificationIQ.Provider());
                ProviderManager.getInstance().addIQProvider("location-ack", "omic1", new LocationAckIq.Provider());
                ProviderManager.getInstance().addIQProvider("end-location", "omic1", new EndLocationIQ.Provider());
                // location pull
                ProviderManager.getInstance().addIQProvider("target-location-request", "omic1", new TargetLocationRequestIqResult.Provider());
                ProviderManager.getInstance().addIQProvider("originator-location-request", "omic1", new OriginatorRequestLocationIq.Provider());

                // FloorStatus
                ProviderManager.getInstance().addExtensionProvider("floor", "omic1", new FloorStatus.Provider());
                ProviderManager.getInstance().addExtensionProvider("cc-status-group2", "omic1", new CrowdCallParticipantStatusGroup.Provider());
                // CallEnd
                ProviderManager.getInstance().addExtensionProvider("end", "omic1", new CallEnd.Provider());
                // OmicronError
                ProviderManager.getInstance().addExtensionProvider("omicron-error", "omic1", new OmicronError.Provider());
                // Contact Discovery
                ProviderManager.getInstance().addExtensionProvider("contact-provider", "contactprovider", new ContactDiscoveryResultPacketExtension.Provider());
                //omicron message status
                ProviderManager.getInstance().addExtensionProvider("omicron-message-status", "omic1", new OmicronMessageStatus.Provider());
                // Omicron command
                ProviderManager.getInstance().addExtensionProvider("omicron-commands", "omic1", new OmicronCommandsPacketExtension.Provider());

                //missed calls
                ProviderManager.getInstance().addExtensionProvider("missed-calls", "missedcallhandler", new MissedCallPacketExtension.Provider());

                //location
                ProviderManager.getInstance().addExtensionProvider("location", "omic1", new LocationMessageTarget.Provider());

                mPacketManager.addPacketListener(new OmicronPacketListener(), null);
                break;

            // Builds connection settings from the account and preferences and logs in; the
            // resource depends on isOmicronAllowed.
            case CONNECT:
                if (mShouldXmppConnect) {
                    if ((mXmppState == XmppState.OPEN) || (mXmppState == XmppState.OPENING)) {
                        OLog.d("XmppRil", "XMPP already open or opening, connecting anyway");
                    }

                        String stunHostAddress = PreferenceManager.getDefaultSharedPreferences(mContext).getString("preference_stun_server_address",
                                "");
                        Connection connection = new Connection();
                        connection.setUsername(XmppAccount.getUsername());
                        if (MainApp.getInstance().isOmicronAllowed()) {
                            connection.setResource("omicron-1");
                        } else {
                            connection.setResource("omega");
                        }
                        connection.setPassword(XmppAccount.getPassword());
                        if (!TextUtils.isEmpty(stunHostAddress)) {
                            connection.setStunHost(stunHostAddress);
                        } else {
                            OLog.e("XmppRil", "Stun Host address is not available");
                        }

                        //Get Relay Host Address
                        updateHostRelayAddresses();

                        connection.setXmppHost(XmppAccount.getServerAddr());
                        connection.setXmppPort(XmppAccount.getServerPort());
                        connection.setXmppUseSsl(XmppAccount.getEncryptionType());

                        handleLogin(connection);

                } else {
                    // No connection wanted: the attach cycle ends and the login wake lock is
                    // released.
                    OLog.w("XmppRil", "ignoring connect request");
                    mIsXmppAttachingOrRetrying = false;
                    releaseWakeLock(HANDLE_LOGIN_WAKELOCK_INDEX);
                }
                break;

            // Clears every pending timeout message and alarm, logs out, reports service down, and
            // releases all wake locks except socket-read.
            case DISCONNECT:
                mJingleHandler.removeMessages(XMPP_EVENT_KEEPALIVE_TIMEOUT);
                mJingleHandler.removeMessages(OMICRON_CALL_STATE_EXPIRED_EVENT);
                mJingleHandler.removeMessages(OMICRON_CONTENT_IQ_EXPIRED_EVENT);
                mJingleHandler.removeMessages(OMICRON_MSG_IQ_EXPIRED_EVENT);

                cancelAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM");
                cancelAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM");

                mTuentiClient.logout();
                notifyServiceChanged(false, 0);

                releaseWakeLock(KEEP_ALIVE_WAKELOCK_INDEX);
                releaseWakeLock(HANDLE_LOGIN_WAKELOCK_INDEX);
                releaseWakeLock(DISCONNECT_WAKELOCK_INDEX);
                releaseWakeLock(INCOMING_PAGE_WAKELOCK_INDEX);
                break;

            case DETERMINE_TO_GO_DORMANT:
                OLog.d("XmppRil", "DETERMINE_TO_GO_DORMANT");
                long txPkts = TrafficStats.getMobileTxPackets();
                long rxPkts = TrafficStats.getMobileRxPackets();
                // -1 means the packet counters are unavailable
                if (!((txPkts == TrafficStats.UNSUPPORTED) && (rxPkts == TrafficStats.UNSUPPORTED)) &&
                        ((mTxPkts == txPkts) && (mRxPkts == rxPkts))) {
                    // Dormancy is asked only when at least one counter is supported and neither
                    // changed during the interval.
                    try {
                        mQcRilGoDormantMethod.invoke(mQcRilHookObject, "");
                        OLog.d("XmppRil", "QcRilGoDormant sent");
                    } catch (Exception e) {
                        OLog.e("XmppRil", e.toString());
                    }
                } else {
                    OLog.d("XmppRil", "QcRilGoDormant NOT sent due to concurrent data traffic");
                }
                break;

            // obj is Boolean true when the external keep-alive broadcast triggered it.
            case XMPP_EVENT_KEEPALIVE:
                boolean considerLastNonKeepalive = false;
                if (msg != null && msg.obj != null) {
                    considerLastNonKeepalive = ((Boolean) msg.obj).booleanValue();
                }
                keepAlive(considerLastNonKeepalive);
                break;

            // No ping reply: re-attach if a connection is wanted and no attach is running.
            case XMPP_EVENT_KEEPALIVE_TIMEOUT:
                OLog.w("XmppRil","xmpp keep alive timeout; restablish connection");
                mPacketManager.removePacketListener(mKeepAlivePacketListener);
                if (mShouldXmppConnect && !mIsXmppAttachingOrRetrying) {
                    attachInternal(true);
                }
                releaseWakeLock(KEEP_ALIVE_WAKELOCK_INDEX);
                break;

            // Starts a binding: for a pending page on the page's relay, otherwise on the relay
            // chosen by selectNextRelayServer, with quality indication set up from params; the
            // state becomes IN_PROGRESS until notifyBindingRequestComplete.
            case CREATE_AUDIOSTREAM:
				OLog.v("OMICRON_INT_KPI", "XMPP_START_BINDING");

				AudioQualityIndicationParams params = (msg != null) && (msg.obj instanceof AudioQualityIndicationParams) ?
				        (AudioQualityIndicationParams) msg.obj : null;

                synchronized (mVoiceStreamLock) {
                	// A pending page stops any page tone and binds on the relay the page names.
                	if (mPendingPageRequest != null) {
                		//stop page notification
                		VoiceNotePlayer.getInstance().stop();
                		mActiveRelayHostAddress = mPendingPageRequest.omicronRelayServer;
                		mAudioClient.createVoiceStream(mActiveRelayHostAddress, 1);
                		enableCallQualityIndication(params);
                		if (!((mPendingPageRequest instanceof OneToOnePageIq) && ((OneToOnePageIq)mPendingPageRequest).fullDuplex))
                		{
	                		mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_LISTENING, mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                		}
                    } else {
						selectNextRelayServer();
						OLog.d("XmppRil", "createVoiceStream with RelayHostAddress:" + mActiveRelayHostAddress);
						mAudioClient.createVoiceStream(mActiveRelayHostAddress, 1);
						enableCallQualityIndication(params);
						mAudioClient.setVocoder(FloorStatus.DEFAULT_VOCODER);
                    }
                    mBindingState = BINDING_STATE_IN_PROGRESS;
                }
                break;

            case DESTROY_AUDIOSTREAM:
                destroyAudioStream();
                break;

            case OMICRON_CALL_STATE_EXPIRED_EVENT:
                handleOmicronTimeout();
                break;

            // A capability request timed out; obj is the address.
            case OMICRON_CONTENT_IQ_EXPIRED_EVENT:
                OLog.d("XmppRil", "OMICRON_CONTENT_IQ_EXPIRED_EVENT");
                if (msg != null && msg.obj != null) {
                    String packetId = (String) msg.obj;
                    if (mCapabilityRequestTimes.get(packetId) != null) {
                        mCapabilityRequestTimes.remove(packetId);
                    }
                    notifyCapabilityRequestStatus(new CapbilityRequestStatus(CapbilityRequestStatus.CapbilityRequestState.CAP_REQUEST_TIMEOUT, packetId));
                }
                break;

            // A message with no result within 10 s is reported Pending.
            case OMICRON_MSG_IQ_EXPIRED_EVENT:
				OLog.d("XmppRil", "OMICRON_MSG_IQ_EXPIRED_EVENT");
				mSentMsgIds.remove(msg.obj);
				ContentStatusData csd = new ContentStatusData();
				csd.setId((String) msg.obj);
				csd.setType(ContentTypes.MESSAGE);
				csd.setStatus(EventStatus.Status.Pending);
				notifyContentStatus(csd);
				break;

            default:
                break;
        }
    }
    }


    /**
     * Routes each parsed packet by IQ type and class, or by message extension element name, to the
     * handlers; most handlers post their work to the jingle thread.
     */
    class OmicronPacketListener implements PacketListener {

        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof IQ) {
                IQ iq = (IQ) packet;
                IQ.Type type = iq.getType();

                if (type == IQ.Type.RESULT) {
                    if (iq instanceof StartCallAlertIqResult) {
                        StartCallAlertIqResult resultIq = (StartCallAlertIqResult) iq;
                        // The call alert result ends the alert with the server's code, parsed as a
                        // decimal int.
                        handleCallAlertEnded(Integer.parseInt(resultIq.code));
                    }

                    else if (iq instanceof StartOneToOneIqResult) {
                        // handle acknowledgement of start one to one call
                        StartOneToOneIqResult resultIq = (StartOneToOneIqResult) iq;
                        handleStartOneToOneIqResult(resultIq);

                    }
                    // Start Crowd call acknowledgement
                    else if (iq instanceof StartCrowdCallIqResult) {
                        StartCrowdCallIqResult rcvResultIq = (StartCrowdCallIqResult) iq;
                        handleStartCrowdCallIqResult(rcvResultIq);

                    } else if (iq instanceof CapabilityIqResult) {

                        CapabilityIqResult resultIq = (CapabilityIqResult) iq;
                        handleCapIqResult(resultIq);
                    } else if (iq instanceof OmicronMessageIqResult) {

                        OmicronMessageIqResult resultIq = (OmicronMessageIqResult) iq;
                        handleOmicronMsgResult(resultIq);

                    } else if (packet instanceof PresenceIqResult) {
                        final PresenceIqResult presenceIqResult =
                                (PresenceIqResult) packet;
                        handlePresenceIqResult(presenceIqResult);

                    } else if (packet instanceof StartLocationIqResult) {
                        final StartLocationIqResult resultIq =
                                (StartLocationIqResult) packet;
                        handleStartLocationIqResult(resultIq);
                    } else if (packet instanceof TargetLocationRequestIqResult) {
                        final TargetLocationRequestIqResult resultIq =
                                (TargetLocationRequestIqResult) packet;
                        handleTargetLocationRequestIqResult(resultIq);
                    }

                }

                else if (type == IQ.Type.SET) {

                    // Incoming One to one page
                    if (packet instanceof OneToOnePageIq) {
                        // Acquire Wakelock
                        acquireWakeLock(INCOMING_PAGE_WAKELOCK_INDEX, XMPP_WAKELOCK_INCOMING_PAGE_PRIVATE_CALL_TIMEOUT);

                        // Handle One to One page request

                        final OneToOnePageIq page = (OneToOnePageIq) packet;
                        // The private page wake lock of 6 s is taken just before; crowd pages take
                        // one of the same length.
                        handleOneToOnePageRequest(page);

                    } else if (packet instanceof CallAlertPageIq) {

                        // Handle Call Alert page request
                        final CallAlertPageIq page = (CallAlertPageIq) packet;
                        handleCallAlertPage(page);

                    }
                    // Incoming Crowd call page
                    else if (packet instanceof CrowdCallPageIq) {
                        // Acquire Wakelock
                        acquireWakeLock(INCOMING_PAGE_WAKELOCK_INDEX, XMPP_WAKELOCK_INCOMING_PAGE_CROWD_CALL_TIMEOUT);
                        // Handle Crowd Call page request

                        final CrowdCallPageIq page = (CrowdCallPageIq) packet;
                        // A rejoin page while the current state is 13 first ends the existing call
                        // with cause 128 and the active sid, so the new crowd call page is handled
                        // after that teardown.
                        if (page.isRejoin() && OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_SENT_STATE) {
                            handleOmicronDispatchCallEnded(DispatchCallFailCauseNetworkTerm.NORMAL_END_OF_CALL, mActiveSignalingSid, true);
                        }
                        handleCrowdCallPageRequest(page);

                    } else if (packet instanceof ModifyPageIq) {
                        handleModifyPageIq((ModifyPageIq) packet);

                    }

                    else if (packet instanceof AdminConfigUpdateIq) {

                        final AdminConfigUpdateIq adminConfigUpdate =
                                (AdminConfigUpdateIq) packet;
                        handleAdminConfigUpdate(adminConfigUpdate);

                    } else if (packet instanceof ContentPageIq) {
                        final ContentPageIq page = (ContentPageIq) packet;
                        handleContentPage(page);

                    } else if (packet instanceof ContentStatusIq) {
                        final ContentStatusIq statusIq = (ContentStatusIq) packet;
                        handleContentStatusIq(statusIq);

                    } else if (packet instanceof CrowdCreatedIndicationIq) {

                        final CrowdCreatedIndicationIq createdIndication =
                                (CrowdCreatedIndicationIq) packet;
                        handleCrowdCreatedIndication(createdIndication);

                    } else if (packet instanceof CrowdUpdatedIndicationIq) {
                        final CrowdUpdatedIndicationIq updatedIndication =
                                (CrowdUpdatedIndicationIq) packet;
                        handleCrowdUpdatedIndication(updatedIndication);

                    } else if (packet instanceof CrowdDeletedIndicationIq) {
                        final CrowdDeletedIndicationIq deletedIndication =
                                (CrowdDeletedIndicationIq) packet;
                        handleCrowdDeletedIndication(deletedIndication);

                    } else if (packet instanceof OmicronMessageIq) {
                        final OmicronMessageIq msgPacket = (OmicronMessageIq) packet;

                        final String crowdId = msgPacket.getCrowdId();
                        // Messages for an unknown crowd are dropped without an ack.
                        if (canHandleCrowdContent(crowdId)) {
                            handleOmicronMessage(msgPacket);
                        }
                    }

                    else if (packet instanceof PresenceIq) {

                        final PresenceIq presenceIq = (PresenceIq) packet;
                        handlePresenceIq(presenceIq);

                    }

                    else if (packet instanceof MissedCallReceivedIq) {
                        handleMissedCallIq((MissedCallReceivedIq) packet);

                    }

                    else if (packet instanceof NotificationIq) {

                        final NotificationIq notificationIq = (NotificationIq) packet;
                        handleNotificationIq(notificationIq);

                    }

                    else if (packet instanceof LocationNotificationIQ) {

                        final LocationNotificationIQ locationNotificationIQ =
                                (LocationNotificationIQ) packet;

                        final String crowdId = locationNotificationIQ.getCrowdId();

                        // Only handled without a crowd or for an active crowd
                        if (TextUtils.isEmpty(crowdId)
                                || new CrowdDAO().getCrowd(mContext, crowdId, false).isActive()) {
                            // Location updates are handled without a crowd or for an active crowd.
                            handleLocationNotificationIQ(locationNotificationIQ);
                        }

                    } else if (packet instanceof LocationAckIq) {

                        final LocationAckIq locationAckIq = (LocationAckIq) packet;
                        handleLocationAckIq(locationAckIq);
                    } else if (packet instanceof EndLocationIQ) {

                        final EndLocationIQ endLocationIQ = (EndLocationIQ) packet;
                        handleEndLiveLocationIq(endLocationIQ);
                    } else if (packet instanceof OriginatorRequestLocationIq) {

                        final OriginatorRequestLocationIq locationRequestIQ =
                                (OriginatorRequestLocationIq) packet;
                        handleOriginatorRequestLocationIq(locationRequestIQ);
                    }

                } else if (type == IQ.Type.GET) {
                    // Only in-call heartbeats are answered among GET requests.
                    if (packet instanceof InCallHeartBeatIq) {
                        final InCallHeartBeatIq heartBeat = (InCallHeartBeatIq) packet;
                        handleInCallHeartBeat(heartBeat);
                    }
                } else if (type == IQ.Type.ERROR) {
                    final XMPPError xmppError = iq.getError();
                    final String errorCondition = xmppError.getCondition();

                    String fromAddr = iq.getFrom();
                    // Errors from the call-signalling sender map to call fail causes; errors from
                    // any other sender go to handlePresenceIqError.
                    if (fromAddr.equals("o1.dispatch.example")) {

                        // An undefined condition with the omicron-error extension carries the
                        // server's own cause code.
                        if (errorCondition.equals(XMPP_ERROR_UNDEFINED_CONDITION)) {
                            final OmicronError omicronError =
                                    (OmicronError) xmppError.getExtension(
                                            "omicron-error",
                                            "omic1");
                            if (omicronError != null) {

                                final String code = omicronError.getCode();
                                final String reason = omicronError.getReason();
                                final String SID = omicronError.getSid();

                                // The code is parsed as a decimal int.
                                final int rrcause = Integer.parseInt(code);

                                // Code 240 needs no action
                                if (rrcause != DispatchCallFailCauseNetworkTerm.CROWD_BUSY_IN_ANOTHER_CALL) {
                                    handleOmicronApplicationErrorMessage(
                                            rrcause, reason, SID);
                                }
                            } else {
                                // No extension: treated as an unspecified protocol error.
                                int callFailCause = DispatchCallFailCauseNetworkTerm.PROTOCOL_ERROR_UNSPECIFIED;
                                if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                                    handleCallAlertEnded(callFailCause);

                                } else {
                                    handleOmicronDispatchCallEnded(callFailCause, null);
                                }

                            }
                        } else if (errorCondition.equals(
                                XmppRil.XMPP_ERROR_FEATURE_NOT_IMPLEMENTED)
                                || errorCondition.equals(
                                        XmppRil.XMPP_ERROR_INTERNAL_SERVER_ERROR)
                                || errorCondition.equals(
                                        XmppRil.XMPP_ERROR_SERVICE_UNAVAILABLE)) {

                            // Feature not implemented, internal server error and service
                            // unavailable all mean the requested service is not available.
                            int callFailCause = DispatchCallFailCauseNetworkTerm.REQUESTED_SERVICE_NOT_AVAILABLE;

                            if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                                handleCallAlertEnded(callFailCause);
                            } else {
                                handleOmicronDispatchCallEnded(callFailCause, null);
                            }
                        } else if (errorCondition.equals(XMPP_ERROR_ITEM_NOT_FOUND)) {
                            // Item not found means the target is not allowed.
                            int callFailCause = DispatchCallFailCauseNetworkTerm.TARGET_NOT_OMICRON_ALLOWED;
                            if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                                handleCallAlertEnded(callFailCause);
                            } else {
                                handleOmicronDispatchCallEnded(callFailCause, null);
                            }

                        } else {
                            int callFailCause = DispatchCallFailCauseNetworkTerm.PROTOCOL_ERROR_UNSPECIFIED;
                            if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                                handleCallAlertEnded(callFailCause);
                            } else {
                                handleOmicronDispatchCallEnded(callFailCause, null);
                            }
                        }

                    } else {
                        // Errors from other senders
                        handlePresenceIqError(iq);
                    }

                }
            }

            else if (packet instanceof com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message) {
                final com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message message =
                        (com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message) packet;
                // Extensions in this namespace are routed by element name.
                PacketExtension observablePK = message.getExtension("omic1");
                if (observablePK != null) {

                    String nodeName = observablePK.getElementName();
                    if ("floor".equals(nodeName)) {
                        final FloorStatus floorStatus = (FloorStatus) observablePK;
                        handleOmicronFloorStatusMessage(floorStatus);
                    } else if ("end".equals(nodeName)) {
                        final CallEnd end = (CallEnd) observablePK;
                        // The end code is parsed as a decimal cause for
                        // handleOmicronDispatchCallEnded.
                        int rrCause = Integer.parseInt(end.getCode());

                        final String SID = end.getSid();

                        handleOmicronDispatchCallEnded(rrCause, SID);
                    } else if ("cc-status-group2".equals(nodeName)) {
                        final CrowdCallParticipantStatusGroup statusGroup =
                                (CrowdCallParticipantStatusGroup) observablePK;
                        handleOmicronParticipantStatusMessage(statusGroup);
                    } else if ("contact-provider".equals(nodeName)) {
                        final ContactDiscoveryResultPacketExtension result =
                                (ContactDiscoveryResultPacketExtension) observablePK;
                        handleContactDiscoveryPacketExtension(result);
                    } else if ("omicron-message-status".equals(nodeName)) {
                        final OmicronMessageStatus status =
                                (OmicronMessageStatus) observablePK;
                        handleOmicronMessageAck(status);

                    } else if ("omicron-commands".equals(nodeName)) {
                        final OmicronCommandsPacketExtension command =
                                (OmicronCommandsPacketExtension) observablePK;
                        handleOmicronCommandsPacketExtension(command);
                    } else if ("missed-calls".equals(nodeName)) {
                        final MissedCallPacketExtension missedCallPacketExtension =
                                (MissedCallPacketExtension) observablePK;
                        handleMissedCallPacketExtension(missedCallPacketExtension);

                    } else if ("location".equals(nodeName)) {
                        final LocationMessageTarget locationMessageTarget =
                                (LocationMessageTarget) observablePK;
                        handleLocationMessageTarget(locationMessageTarget);
                    }
                } else if (message.getExtensions().size() == 0) {
                    // legacy EW packet
                    OLog.d("XmppRil", "legacy EW packets");
                } else {
                    // Messages with other extensions are only logged.
                    OLog.d("XmppRil", "unknown message: " + packet.toXML());
                }
            }
        }

    }

}
