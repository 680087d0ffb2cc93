package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import androidx.preference.PreferenceManager;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.contentdata.ContentStatusData;
import com.motorola.ptt.contentdata.ContentTypes;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallEnd;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CapabilityIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContactDiscoveryResultPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationIQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationAckIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationMessageTarget;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationNotificationIQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallReceivedIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.NotificationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronCommandsPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronError;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorRequestLocationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.RejoinCrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.ProviderManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.vn.VoiceNotePlayer;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppState;
import com.tuenti.voice.core.data.Connection;
import com.tuenti.voice.core.manager.CallManager;
import com.tuenti.voice.core.manager.ConnectionManager;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

public class XmppRil extends DispatchBaseCommands {
	private int mAudioTransportType = 0x01;
	private int mBindingState;

	private final Object mVoiceStreamLock;

	private List<String> mSentMsgIds;

	// audio client related
    private final NdmClient mAudioClient;
	private String mActiveRelayHostAddress;

    private final CallManager mCallManager;
    private volatile boolean mShouldXmppConnect;

    private long mTxPkts;
    private long mRxPkts;

    private OmicronPageIq mPendingPageRequest;

    /** Last Xmpp state.*/
    private XmppState mXmppState = XmppState.NONE;

    private volatile boolean mIsXmppAttachingOrRetrying = false;

    /** Watchdog timestamp, set while the handler dispatches a message.*/
    private volatile long mWatchDogTimestamp;

    private final ConnectionManager mConnectionManager;

    private HashMap<String, Long> mCapabilityRequestTimes;

    private PacketManager mPacketManager;
    private VoiceClient mTuentiClient;

    private final PacketListener mKeepAlivePacketListener;

    private Method mQcRilGoDormantMethod;
    private Object mQcRilHookObject;

    private Handler mJingleHandler;

    class MyAudioClientListener implements NdmClientListener, MediaPlayer.OnCompletionListener {

        // MediaPlayer.OnCompletionListener methods
        @Override
        public void onCompletion(MediaPlayer mp) {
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

    /**
     * Single-threaded handler for XMPP session work, keep-alive, dormancy checks and audio-stream
     * setup; messages run one at a time on the given looper, so these steps never overlap each
     * other.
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

        @Override
        public void dispatchMessage(Message msg) {
            // A nonzero timestamp marks a message as in progress, so a watchdog can see how long
            // the current dispatch has been running; it is cleared back to zero once the message
            // returns.
            mWatchDogTimestamp = SystemClock.elapsedRealtime();
            super.dispatchMessage(msg);
            // This is not in a finally block, so if a handler throws, the timestamp stays set from
            // that dispatch.
            mWatchDogTimestamp = 0;
        }

        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what) {
            // INIT has to run before any other message, because the client, the packet manager and
            // every packet provider are created here; later cases dereference mTuentiClient and
            // mPacketManager without a null check.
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

                // The listener is added only after all providers are registered, so no incoming
                // stanza is handled before its element name and namespace can be parsed into the
                // matching packet type.
                mPacketManager.addPacketListener(new OmicronPacketListener(), null);
                break;

            case CONNECT:
                // A connect request only goes ahead while mShouldXmppConnect is set; otherwise the
                // attaching flag and wake lock 2 are released, so a refused attempt does not leave
                // the device held awake or marked as retrying.
                if (mShouldXmppConnect) {
                    // An open or opening state is only logged; the login still runs, so repeated
                    // CONNECT messages each start a new login.
                    if ((mXmppState == XmppState.OPEN) || (mXmppState == XmppState.OPENING)) {
                        OLog.d("XmppRil", "XMPP already open or opening, connecting anyway");
                    }

                        // An empty preference leaves the STUN host unset on the connection, and
                        // the login still proceeds.
                        String stunHostAddress = PreferenceManager.getDefaultSharedPreferences(mContext).getString("preference_stun_server_address",
                                "");
                        Connection connection = new Connection();
                        connection.setUsername(XmppAccount.getUsername());
                        // The resource string depends on whether omicron is allowed; it is the
                        // only field here that differs between the two modes.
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
                    OLog.w("XmppRil", "ignoring connect request");
                    mIsXmppAttachingOrRetrying = false;
                    releaseWakeLock(2);
                }
                break;

            case DISCONNECT:
                // All pending timeouts are removed before logout, so no keep-alive or expiry event
                // fires against a session that has already ended.
                mJingleHandler.removeMessages(XMPP_EVENT_KEEPALIVE_TIMEOUT);
                mJingleHandler.removeMessages(OMICRON_CALL_STATE_EXPIRED_EVENT);
                mJingleHandler.removeMessages(OMICRON_CONTENT_IQ_EXPIRED_EVENT);
                mJingleHandler.removeMessages(OMICRON_MSG_IQ_EXPIRED_EVENT);

                cancelAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM");
                cancelAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM");

                // Logout comes before the service-down notice, and the wake locks are released
                // last; the same four lock ids are used by the other cases.
                mTuentiClient.logout();
                notifyServiceChanged(false, 0);

                releaseWakeLock(0);
                releaseWakeLock(2);
                releaseWakeLock(3);
                releaseWakeLock(4);
                break;

            case DETERMINE_TO_GO_DORMANT:
                OLog.d("XmppRil", "DETERMINE_TO_GO_DORMANT");
                // Dormancy is requested only when the mobile packet counters show no change since
                // the stored mTxPkts and mRxPkts. For example, tx 1200 and rx 900 matching the
                // stored values lets the request go out, while any change means other traffic is
                // running.
                long txPkts = TrafficStats.getMobileTxPackets();
                long rxPkts = TrafficStats.getMobileRxPackets();
                // -1 means the packet counters are unavailable
                if (!((txPkts == -1L) && (rxPkts == -1L)) &&
                        ((mTxPkts == txPkts) && (mRxPkts == rxPkts))) {
                    try {
                        // The dormancy call goes through a method looked up by reflection; any
                        // failure, including a missing hook, is logged and otherwise ignored.
                        mQcRilGoDormantMethod.invoke(mQcRilHookObject, "");
                        OLog.d("XmppRil", "QcRilGoDormant sent");
                    } catch (Exception e) {
                        OLog.e("XmppRil", e.toString());
                    }
                } else {
                    OLog.d("XmppRil", "QcRilGoDormant NOT sent due to concurrent data traffic");
                }
                break;

            case XMPP_EVENT_KEEPALIVE:
                boolean considerLastNonKeepalive = false;
                // msg.obj is optional here; when it is absent the keep-alive does not consider the
                // last non-keepalive traffic.
                if (msg != null && msg.obj != null) {
                    considerLastNonKeepalive = ((Boolean) msg.obj).booleanValue();
                }
                keepAlive(considerLastNonKeepalive);
                break;

            case XMPP_EVENT_KEEPALIVE_TIMEOUT:
                OLog.w("XmppRil","xmpp keep alive timeout; restablish connection");
                // The keep-alive listener is removed first, so a late reply cannot count against
                // the new connection.
                mPacketManager.removePacketListener(mKeepAlivePacketListener);
                // A reattach starts only if a connection is still wanted and none is already in
                // progress, so repeated timeouts do not stack up attempts.
                if (mShouldXmppConnect && !mIsXmppAttachingOrRetrying) {
                    attachInternal(true);
                }
                releaseWakeLock(0);
                break;

            case CREATE_AUDIOSTREAM:
				OLog.v("OMICRON_INT_KPI", "XMPP_START_BINDING");

				// Call-quality parameters are optional; any other object type in msg.obj is
				// treated as null.
				AudioQualityIndicationParams params = (msg != null) && (msg.obj instanceof AudioQualityIndicationParams) ?
				        (AudioQualityIndicationParams) msg.obj : null;

                // The stream state is changed under mVoiceStreamLock, so the pending page and the
                // binding state are read and written together with other users of the lock.
                synchronized (mVoiceStreamLock) {
                	// An incoming page brings its own relay server, and that server is used in
                	// place of the local rotation.
                	if (mPendingPageRequest != null) {
                		//stop page notification
                		VoiceNotePlayer.getInstance().stop();
                		mActiveRelayHostAddress = mPendingPageRequest.omicronRelayServer;
                		mAudioClient.createVoiceStream(mActiveRelayHostAddress, 1);
                		enableCallQualityIndication(params);
                		// Stream state 2 with the default vocoder is set only for pages that are
                		// not full duplex one-to-one calls; full duplex pages skip this step.
                		if (!((mPendingPageRequest instanceof OneToOnePageIq) && ((OneToOnePageIq)mPendingPageRequest).fullDuplex))
                		{
	                		mAudioClient.setVoiceStreamState(2, mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                		}
                    } else {
						// For calls started locally, the next relay in the rotation is chosen
						// before the stream is created.
						selectNextRelayServer();
						OLog.d("XmppRil", "createVoiceStream with RelayHostAddress:" + mActiveRelayHostAddress);
						mAudioClient.createVoiceStream(mActiveRelayHostAddress, 1);
						enableCallQualityIndication(params);
						mAudioClient.setVocoder(FloorStatus.DEFAULT_VOCODER);
                    }
                    // Binding state 1 is set after either path, marking that stream creation has
                    // been requested.
                    mBindingState = 1;
                }
                break;

            case DESTROY_AUDIOSTREAM:
                destroyAudioStream();
                break;

            case OMICRON_CALL_STATE_EXPIRED_EVENT:
                handleOmicronTimeout();
                break;

            case OMICRON_CONTENT_IQ_EXPIRED_EVENT:
                OLog.d("XmppRil", "OMICRON_CONTENT_IQ_EXPIRED_EVENT");
                if (msg != null && msg.obj != null) {
                    String packetId = (String) msg.obj;
                    // The capability request entry is dropped on timeout, and the timeout status
                    // is sent even when no entry exists.
                    if (mCapabilityRequestTimes.get(packetId) != null) {
                        mCapabilityRequestTimes.remove(packetId);
                    }
                    notifyCapabilityRequestStatus(new CapbilityRequestStatus(CapbilityRequestStatus.CapbilityRequestState.CAP_REQUEST_TIMEOUT, packetId));
                }
                break;

            case OMICRON_MSG_IQ_EXPIRED_EVENT:
				OLog.d("XmppRil", "OMICRON_MSG_IQ_EXPIRED_EVENT");
				// On message expiry the id is no longer tracked, and its status is reported as
				// Pending rather than failed. This case reads msg.obj without a null check.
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
}
