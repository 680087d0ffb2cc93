package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentCapReqIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PingIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ReleaseFloor;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.RequestFloor;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.UpgradeToFullDuplex;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.AndFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTokenFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTypeFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.motorola.ptt.util.PttUtils;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppState;
import java.util.HashMap;
import java.util.Map;

public class XmppRil extends DispatchBaseCommands {
    private final PowerManager.WakeLock[] mXmppWakeLock = new PowerManager.WakeLock[5];
    private boolean mBlockNotificationToUi = false;
    private XmppState mXmppState = XmppState.NONE;
    private HashMap<String, Long> mCapabilityRequestTimes;
    private final PacketListener mKeepAlivePacketListener;
    private PacketManager mPacketManager;
    private int mAudioTransportType = 1;
    private AudioQuality mLastReceivedCallQuality;
    
    private VoiceClient mTuentiClient;
    private String mReflexiveAddress;
    private Handler mJingleHandler;
    private String mActiveRelayHostAddress;
    private int mBindingState;
    
    private String mActiveSignalingSid = null;
    private boolean mIsP2pAllowed;
    private String mActivePrivateCallAddress = null;
    private boolean mOriginatedCallInP2pChannel = false;
    private Map<String, Boolean> mP2pConnections = new HashMap<String, Boolean>();
    private final Object mP2pCallLock;
    private IQ mPendingCallRequest;
    private String mPendingModifyPageIqId;
    private OmicronPageIq mPendingPageRequest;
    private final Object mOmicronStateUpdateLock;
    private final NdmClient mAudioClient;
    
    private boolean connectionIsOpen() {
        return mXmppState == XmppState.OPEN;
    }
    
    private void scheduleKeepalive(long delta) {
        setAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM", delta);
    }
    
    private void keepAlive(boolean now) {
        // Both the alarm and pending message 4 are cleared first so only one keepalive path stays
        // scheduled after this call.
        cancelAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM");
        mJingleHandler.removeMessages(4);
        boolean needsWakeUnlock = false;
        if (connectionIsOpen()) {
            long currentTimestamp = System.currentTimeMillis();
            long lastPacketTimestamp = mTuentiClient.getNonKeepalivePacketActivityTime();
            long lastKeepAliveTimestamp = mTuentiClient.getLastKeepalivePacketSentTime();
            long latestAnytimeActivity = Math.max(lastPacketTimestamp, lastKeepAliveTimestamp);
            // With now=true idleness counts only from the last non-keepalive packet, so a recent
            // keepalive does not postpone the ping; otherwise the later of the two timestamps is
            // used.
            long latestIdleTime = currentTimestamp - (now ? lastPacketTimestamp : latestAnytimeActivity);
            long latestAnyActivityTime = currentTimestamp - latestAnytimeActivity;
            // Ping only when idle for more than 3 s and within 3 s of the keep-alive interval
            if (((latestAnyActivityTime / 1000) > 3)
                    && latestIdleTime >= (XmppAccount.getXmppKeepAliveInterval() - 3000)) {
                sendKeepAlivePing();
                needsWakeUnlock = true;
            } else {
                // Reschedules for the time left in the interval; with a 60000 ms interval and
                // 20000 ms since any activity, the alarm fires in 40000 ms.
                scheduleKeepalive(XmppAccount.getXmppKeepAliveInterval() - latestAnyActivityTime);
            }
        }
        // The wake lock of type 0 is kept only when a ping was just sent, so the device stays
        // awake until the reply or the timeout message arrives.
        if (!needsWakeUnlock) {
            releaseWakeLock(0);
        }
    }
    
    private void sendKeepAlivePing() {
        int packetToken = mPacketManager.nextPacketToken();
        PingIq pingIq = new PingIq();
        pingIq.setType(IQ.Type.GET);
        pingIq.setTo(XmppAccount.getServiceName());
        pingIq.setPacketToken(packetToken);
        AndFilter filter = new AndFilter(new PacketTokenFilter(pingIq.getPacketToken()), new PacketTypeFilter(
                IQ.class));
        // The listener is matched on the ping's packet token and IQ type, so only the reply to
        // this ping reaches it.
        mPacketManager.addPacketListener(mKeepAlivePacketListener, filter);
        mTuentiClient.sendPingIq(packetToken, pingIq.getType().toString(), pingIq.getTo(), pingIq.getChildElementXML());
        // Message 5 fires after 15 s as the ping reply timeout.
        mJingleHandler.sendEmptyMessageDelayed(5, 15000L);
        StatisticsLogger.getInstance().checkToPushLogToServer();
    }

    @Override
    public void sendCapabilityReq(String uSer) {
        if (connectionIsOpen()) {
            // Addresses that are not crowd addresses are converted to a JID before use, so the
            // request time map and the timeout message are keyed by the JID.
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
            // Only one capability timeout is pending at a time; a new request replaces the timeout
            // of any earlier one.
            this.mJingleHandler.removeMessages(9);
            this.mJingleHandler.sendMessageDelayed(this.mJingleHandler.obtainMessage(9, uSer),
                    10000L);
        } else {
            // Without an open connection no IQ is sent and the caller is told at once with
            // NO_XMPP_CONNECTION.
            notifyCapabilityRequestStatus(new CapbilityRequestStatus(
                    CapbilityRequestStatus.CapbilityRequestState.NO_XMPP_CONNECTION, uSer));
        }
    }
    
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
            // Token -1 is passed with the incoming packet ID so the result answers the server's
            // request instead of starting a new exchange.
            mTuentiClient.sendIq(-1, contentStatusIqResult.getType().toString(), contentStatusIqResult.getTo(),
                    contentStatusIqResult.getChildElementXML(), contentStatusIqResult.getPacketID());
        }
    }

    /**
     * Only types 0 to 4 index the five wake locks; any other value throws rather than reading past
     * the array.
     */
    public synchronized void acquireWakeLock(int type, long duration) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                this.mXmppWakeLock[type].acquire(duration);
                return;
            default:
                throw new IllegalArgumentException("invalid wakelockType" + ": " + type);
        }
    }

    /**
     * Release is skipped when the lock is not held, so calling this twice is harmless; the type is
     * not range-checked here.
     */
    public synchronized void releaseWakeLock(int type) {
        if (mXmppWakeLock[type].isHeld()) {
            mXmppWakeLock[type].release();
        }
    }

    public void fetchAddresses(boolean sync) {
        mTuentiClient.fetch(sync);
    }
    
    private void respondToFullDuplex(final IQ page, final boolean isOkay, final int code, final String reason) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                // Event 18 must be allowed in the current state; otherwise the response is dropped
                // and only logged.
                if (OmicronStates.canHandleEventInCurrentState(18)) {
                    mJingleHandler.removeMessages(8);
                    // A one-to-one page is answered through the pending page request, which is
                    // then cleared; any other page, including null, gets a modify-page result tied
                    // to the stored modify-page IQ ID.
                    if (page instanceof OneToOnePageIq) {
                        if (isOkay) {
                            respondToPendingPageRequest();
                        } else {
                            respondToPendingPageRequest(false, code, reason);
                        }
                        mPendingPageRequest = null;
                    } else {
                        int packetToken = mPacketManager.nextPacketToken();
                        ModifyPageIqResult result = isOkay ? new ModifyPageIqResult(mActiveSignalingSid, true)
                                : new ModifyPageIqResult(mActiveSignalingSid, false, code, reason);
                        mTuentiClient.sendIq(packetToken, "result", "o1.ptt-service.example",
                                result.getChildElementXML(), mPendingModifyPageIqId);
                    }
                    // On acceptance the state moves to 14 and the 10 s timeout message 8 is armed;
                    // on refusal only a null page or a modify page ends the call with code 236.
                    if (isOkay) {
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(14, 12);
                        }
                        mJingleHandler.sendEmptyMessageDelayed(8, 10000L);
                    } else if (page == null || page instanceof ModifyPageIq) {
                        handleOmicronDispatchCallEnded(236, mActiveSignalingSid);
                    }
                } else {
                    OLog.d("XmppRil", "acceptFullDuplex request cannot be processed in "
                            + OmicronStates.getOmicronStateName() + ", ignoring");
                }
            }
        });
    }
    
    @Override
    public void dialPrivate(final java.lang.String address, final Message result,
            final boolean isFullDuplexRequest) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                CommandException e = null;
                // Each failed check overwrites e, so the caller sees the last failing check; the
                // state check wins over the connection check.
                if (!connectionIsOpen()) {
                    OLog.w("XmppRil", "cannot send, xmpp is not connected ("
                            + mXmppState + ")");
                    e = CommandException.fromRilErrno(100, 34050);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }
               
                if (!OmicronStates.canHandleEventInCurrentState(1)) {
                    OLog.d("XmppRil",
                            "dialPrivate request cannot be processed in the current state: "
                                    + OmicronStates.getOmicronCurrentState());
                    e = CommandException.fromRilErrno(100, 34048);
                }
                
                // The P2P channel and call address are set before the result is sent, even when e
                // is not null.
                openP2pChannel(address);
                mActivePrivateCallAddress = address;
                mAudioClient.setCallJid(bareJidToJingleJid(address));   
                if (result != null) {
                    AsyncResult.forMessage(result, null, e);
                    result.sendToTarget();
                }
                
                if (e == null) {
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(2, 1);
                    }
                    notifyDispatchCallSent(address, 1, 1);
                    // The target is the bare address plus the account domain, for example "123"
                    // becomes "123@" followed by the domain.
                    final String target = address + "@" + XmppAccount.getDomain();
                    StartOneToOneIq startOneToOneIq = new StartOneToOneIq();
                    startOneToOneIq.setType(IQ.Type.SET);
                    startOneToOneIq.setTo("o1.ptt-service.example");
                    startOneToOneIq.setPacketToken(mPacketManager.nextPacketToken());
                    startOneToOneIq.setP2pCapable(isSelfP2PAllowed());
                    // mIsP2pAllowed must be set before getFloorChannel, which reads it together
                    // with mActivePrivateCallAddress.
                    mIsP2pAllowed = isSelfP2PAllowed();
                    int callChannel = getFloorChannel();
                    startOneToOneIq.setCallChannel(callChannel);
                    // Channel 0x80 marks an established P2P connection to this address; channel 1
                    // is used otherwise.
                    mOriginatedCallInP2pChannel = (callChannel == 0x80);
                    startOneToOneIq.setTarget(target);
                    startOneToOneIq.setFullDuplex(isFullDuplexRequest);
                    startOneToOneIq.setEncryptionCapable(CapabilityManager.getInstance(mContext).isSelfEncryptionCapable());
                    startOneToOneIq.setRecordingCall(CallRecorderManager.canRecordCalls(mContext));
                    // Binding state 2 lets the IQ go out at once with the reflexive and relay
                    // addresses; a full-duplex request waits 22 s for the answer instead of 10 s.
                    if (mBindingState == 2) {
                        sApp.getIpDispatch().stopSandPing(1);
                        startOneToOneIq.setReflexiveAddress(mReflexiveAddress);
                        startOneToOneIq.setRelayServer(mActiveRelayHostAddress);
                        mTuentiClient.sendIq(startOneToOneIq.getPacketToken(), startOneToOneIq.getType().toString(),
                                "o1.ptt-service.example", startOneToOneIq.getChildElementXML());
                       
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(3, 12);
                        }
                        
                        mJingleHandler.removeMessages(8);
                        long timeout_period = isFullDuplexRequest ? 22000L
                                                                    : 10000L;
                        mJingleHandler.sendEmptyMessageDelayed(
                                8,
                                timeout_period);
                    } else if (mPendingPageRequest != null) {
                        synchronized (mOmicronStateUpdateLock) {
                            // parseName compares only the user part, so resources and domains do
                            // not affect the match.
                            if (StringUtils.parseName(mPendingPageRequest.originator)
                                    .equals(StringUtils.parseName(target))) {
                                mBlockNotificationToUi = true;
                                OmicronStates.setOmicronStateAndEvent(4, 12);              
                            } else {
                                mPendingCallRequest = startOneToOneIq;
                                respondToPendingPageRequest(false,
                                        227,
                                        "target-busy-in-another-call");
                                mPendingPageRequest = null;
                                mActiveSignalingSid = null;
                            }
                        }
                    } else {
                        // In binding state 0 the request is held and message 6 starts the audio
                        // quality check; in state 1 it is only held, to be sent once binding
                        // completes.
                        if (mBindingState == 0) {
                            mPendingCallRequest = startOneToOneIq;
                            mJingleHandler.removeMessages(6);
                            AudioQualityIndicationParams params = new AudioQualityIndicationParams(
                                    isFullDuplexRequest ? AudioQualityIndicationParams.CallType.FullDuplex
                                            : AudioQualityIndicationParams.CallType.Private, address);
                            mJingleHandler.sendMessage(mJingleHandler.obtainMessage(
                                    6, params));
                        } else if (mBindingState == 1) {
                            mPendingCallRequest = startOneToOneIq;
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Appends the service domain and the "/omicron-1" resource only when missing, so calling it
     * twice gives the same JID; "123" becomes "123@ptt-service.example/omicron-1".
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
     * Returns 0x80 only when P2P is allowed, a private call address is set and its P2P connection
     * is marked established; every other case falls back to channel 1.
     */
    private int getFloorChannel() {
        if (TextUtils.isEmpty(mActivePrivateCallAddress) || !mIsP2pAllowed) {
            return 1;
        } else {
            String jingleJid = bareJidToJingleJid(mActivePrivateCallAddress);
            synchronized (mP2pCallLock) {
                if (mP2pConnections.containsKey(jingleJid)) {
                    // The containsKey check under the lock keeps the unboxing of get from meeting
                    // a missing entry.
                    final boolean isP2pCallEstablished = mP2pConnections.get(jingleJid);
                    return isP2pCallEstablished ? 0x80 : 1;
                } else {
                    return 1;
                }
            }
        }
    }

    @Override
    public void requestFloor(final Message result) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                CommandException e = null;
                if (!connectionIsOpen()) {
                    e = CommandException.fromRilErrno(100, 34050);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }                
                
                // Without a signaling session ID no floor message can name the call, so the
                // request is rejected with 33952.
                if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    e = CommandException.fromRilErrno(100, 33952);
                }
                
                if (!OmicronStates.canHandleEventInCurrentState(3)) {
                    OLog.d("XmppRil",
                            "requestFloor request cannot be processed in the current state .. rejecting the request");
                    e = CommandException.fromRilErrno(100, 34048);
                }
                // The caller is answered before the floor message is sent, so success only means
                // the request was accepted locally.
                if (result != null) {
                    AsyncResult.forMessage(result, null, e);
                    result.sendToTarget();
                }
                
                if (e == null) {
                    RequestFloor request = new RequestFloor(mActiveSignalingSid);
                    int messageChannel = getFloorChannel();
                    request.setCallChannel(messageChannel);
                    mTuentiClient.sendRawMessage("o1.ptt-service.example", request.toXML());
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(9, 12);
                    }
                    // A floor request shares timeout message 8 with other call steps; replacing it
                    // keeps a single 10 s deadline.
                    mJingleHandler.removeMessages(8);
                    mJingleHandler.sendEmptyMessageDelayed(8,
                            10000L);
                }
            }
        });
    }
    
    @Override
    public void releaseFloor(final Message result) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                CommandException e = null;
                if (!connectionIsOpen()) {
                    e = CommandException.fromRilErrno(100, 34050);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }
                
                if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    e = CommandException.fromRilErrno(100, 33952);
                }
                
                if (!OmicronStates.canHandleEventInCurrentState(4)) {
                    OLog.d("XmppRil",
                            "releaseFloor request cannot be processed in the current state .. rejecting the request");
                    e = CommandException.fromRilErrno(100, 34048);
                }
                if (result != null) {
                    AsyncResult.forMessage(result, null, e);
                    result.sendToTarget();
                }
                
                if (e == null) {
                    // State 7 gets a 1032 call-state notification before the floor is released.
                    if (OmicronStates.getOmicronCurrentState() == 7) {
                        notifyDispatchCallStateChanged(1032,1);
                    }
                    // Quality tracking is reset and the voice stream stopped before the release is
                    // sent, so no audio follows the release.
                    cancelCallQualityTimer();
                    mLastReceivedCallQuality = AudioQuality.UNKNOWN;
                    mAudioClient.setVoiceStreamState(0, mAudioTransportType, 0);
                    ReleaseFloor release = new ReleaseFloor(mActiveSignalingSid);
                    int messageChannel = getFloorChannel();
                    release.setCallChannel(messageChannel);
                    mTuentiClient.sendRawMessage("o1.ptt-service.example", release.toXML());
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(6, 12);
                    }
                    mJingleHandler.removeMessages(8);
                    int timeout;
                    // Crowd calls wait 19 s for the release to be confirmed, other calls 10 s.
                    if (MainApp.getCurrentDispatchConnection() instanceof CrowdCallConnection) {
                        timeout = 19000;
                    } else {
                        timeout = 10000;
                    }
                    mJingleHandler.sendEmptyMessageDelayed(8,
                            timeout);
                }
            }
        });
    }
    
    @Override
    public void upgradeToFullDuplex(final Message result) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                CommandException e = null;
                if (!connectionIsOpen()) {
                    e = CommandException.fromRilErrno(100, 34050);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }
              
                if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    e = CommandException.fromRilErrno(100, 33952);
                }
                
                if (!OmicronStates.canHandleEventInCurrentState(15)) {
                    OLog.d("XmppRil",
                            "upgradeToFulDuplex request cannot be processed in the current state .. rejecting the request");
                    e = CommandException.fromRilErrno(100, 34048);
                }
                if (result != null) {
                    AsyncResult.forMessage(result, null, e);
                    result.sendToTarget();
                }
                
                if (e == null) {
                    // The voice stream is stopped before the upgrade is sent; the upgrade then has
                    // 22 s, the same as a full-duplex dial.
                    mAudioClient.setVoiceStreamState(0, mAudioTransportType, 0);
                    UpgradeToFullDuplex request = new UpgradeToFullDuplex(mActiveSignalingSid);
                    mTuentiClient.sendRawMessage("o1.ptt-service.example", request.toXML());
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(14, 12);
                    }
                    notifyDispatchCallStateChanged(1100,1);
                    mJingleHandler.removeMessages(8);
                    mJingleHandler.sendEmptyMessageDelayed(8,
                            22000L);
                }
            }
        });
    }
}
