package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.media.MediaPlayer;
import android.os.Handler;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.missedcalls.MissedCallInfo;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ClearFirebaseToken;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationMessageTarget;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallReceivedIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallResultIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronCommandsPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.EndUserLogger;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppState;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Xmpp implementation of DispatchBaseCommands.
 */
public class XmppRil extends DispatchBaseCommands {
    private VoiceClient mTuentiClient;

    private String mReflexiveAddress;

    private XmppState mXmppState = XmppState.NONE;

    private boolean mBlockNotificationToUi = false;

    private String mActiveSignalingSid = null;

    private final Object mVoiceStreamLock;

    private final Object mOmicronStateUpdateLock;

    // 0 = no binding, 2 = binding completed
    private int mBindingState;

    private String mActiveRelayHostAddress;

    private IQ mPendingCallRequest;

    private OmicronPageIq mPendingPageRequest;

    private ModifyPageIq mPendingModifyPageRequest;

    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;

    private Runnable mCrowdContentRunnable;

    private Handler mJingleHandler;

    private Handler mCrowdContentHandler;

    // Private fleet flag
    private boolean mPrivateFleet;

    @Override
    public void sendPendingContentRequest() {
        // The Handler is created lazily on the first call, so it binds to the looper of that
        // calling thread. Later calls remove the earlier runnable before posting, so only one
        // delayed content request is pending at any time.
        if (mCrowdContentHandler == null) {
            mCrowdContentHandler = new Handler();
        } else {
            mCrowdContentHandler.removeCallbacks(mCrowdContentRunnable);
        }
        // The content request fires 10 s after the most recent call. Repeated calls keep pushing
        // it back.
        mCrowdContentHandler.postDelayed(mCrowdContentRunnable, 10000L);
    }

    @Override
    public void sendClearFirebaseTokenMessage() {
        // The message is sent on the jingle handler thread, together with the other client
        // traffic.
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                ClearFirebaseToken clearFirebaseToken = new ClearFirebaseToken();
                mTuentiClient.sendRawMessage("commands.service.example", clearFirebaseToken.toXML());
                OLog.d("XmppRil", "Message sent " + clearFirebaseToken.toXML());
            }
        });
    }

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
            synchronized (mVoiceStreamLock) {
                /* Reset Binding resp */
                mBindingState = 0;
                mReflexiveAddress = null;
            }
        }

        @SuppressWarnings("unused")
        @Override
        public void notifyPreNatGCPagingRequest(char ms_status_code) {
            synchronized (mVoiceStreamLock) {
                /* Reset Binding resp */
                mBindingState = 0;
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
            // Returns 0 for the maximum keep-alive wait time.
            return 0;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Not implemented
        }

        @Override
        public void notifyBindingRequestComplete(int status, int rflx_port, String rflx_addr) {
            OLog.d("XmppRil", "+notifyAddressUpdateComplete" +
                    " rflx_port" + rflx_port + " rflx_addr" + rflx_addr +
                    " status=" + status);

            synchronized(mVoiceStreamLock) {
                mReflexiveAddress = rflx_addr + ":" + rflx_port;
                // With no open XMPP connection the pending request cannot be sent, so the failure
                // path runs whatever the status was. When the connection is open but the current
                // state cannot handle event 2, nothing happens and the pending requests stay
                // queued.
                if (!connectionIsOpen()) {
                    OLog.d("XmppRil", "cannot send, mTuentiClient is not connected, state=" + mXmppState);
                    handleBindingFailure();
                } else if (OmicronStates.canHandleEventInCurrentState(2)) {
                    // status 1 means the binding completed
                    if (status == 1) {
                        handleBindingSuccess();
                    } else {
                        handleBindingFailure();
                    }
                }
            }

        }

        private void handleBindingSuccess() {
            OLog.d("XmppRil", "Binding success");
            // The binding-expired alarm is armed for 15 s, and notifyBindingInvalidated cancels
            // it. The binding state is marked complete (2) only after the alarm is armed.
            setAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM", 15000L);
            mBindingState = 2;

            // The pending request's type must match the state. Only a StartOneToOneIq in state 2
            // or a StartCrowdCallIq in state 10 is sent. Any other combination falls through to
            // the pending page check.
            if( OmicronStates.getOmicronCurrentState() == 2
                    && mPendingCallRequest instanceof StartOneToOneIq ) {

                // Update our Omicron state
                synchronized( mOmicronStateUpdateLock ){
                    OmicronStates.setOmicronStateAndEvent( 3, 12 );
                }

                // Do the pending call request
                StartOneToOneIq startPrivateCallReq = (StartOneToOneIq) mPendingCallRequest;
                // The reflexive address and relay server are filled in only now, because neither
                // is known until binding completes.
                startPrivateCallReq.setReflexiveAddress(mReflexiveAddress);
                startPrivateCallReq.setRelayServer(mActiveRelayHostAddress);
                mTuentiClient.sendIq(startPrivateCallReq.getPacketToken(),
                        startPrivateCallReq.getType().toString(), startPrivateCallReq.getTo(),
                        startPrivateCallReq.getChildElementXML());
                mPendingCallRequest = null;
                // Restart the pending timeout message
                mJingleHandler.removeMessages(8);
                mJingleHandler.sendEmptyMessageDelayed(8,
                        (!startPrivateCallReq.fullDuplex ? 10000L
                                                         : 22000L));
            } else if(OmicronStates.getOmicronCurrentState() == 10
                    && mPendingCallRequest instanceof StartCrowdCallIq ){
                // Do the pending call request
                StartCrowdCallIq startCallReq = (StartCrowdCallIq) mPendingCallRequest;
                startCallReq.setReflexiveAddress(mReflexiveAddress);
                startCallReq.setRelayServer(mActiveRelayHostAddress);
                sendStartCrowdCallIq(startCallReq);
                mPendingCallRequest = null;

            } else if (mPendingPageRequest != null){
                // Remove the pending timeout message from the queue
                mJingleHandler.removeMessages(8);

                int omicronCurrentState = OmicronStates.getOmicronCurrentState();
                if(omicronCurrentState == 4){

                    // In state 4 the pending page is assumed to be a OneToOnePageIq. In state 11
                    // it is assumed to be a CrowdCallPageIq. A page of the other type throws
                    // ClassCastException.
                    OneToOnePageIq privateCallPageIq = (OneToOnePageIq) mPendingPageRequest;

                    // Update our Omicron state
                    synchronized( mOmicronStateUpdateLock ){
                        // The state is moved to 15 for full duplex or 5 otherwise before the page
                        // response is sent.
                        if( privateCallPageIq.fullDuplex ){
                            OmicronStates.setOmicronStateAndEvent( 15, 12 );
                        } else {
                            OmicronStates.setOmicronStateAndEvent( 5, 12 );
                        }
                    }

                    // Do the pending PrivateCallPage response
                    if ( privateCallPageIq.fullDuplex ) {
                        // A full-duplex page that has not been accepted is kept in
                        // mPendingPageRequest. Only the timeout is armed for it, and no response
                        // is sent yet.
                        if (((OneToOnePageIq)mPendingPageRequest).wasAccepted()) {
                            // Update our Omicron state
                            synchronized( mOmicronStateUpdateLock ){
                                OmicronStates.setOmicronStateAndEvent( 14, 12 );
                            }
                            respondToFullDuplex(mPendingPageRequest, true, -1, null);
                        }

                        // Set a timeout timer for the full duplex request
                        mJingleHandler.sendEmptyMessageDelayed(8, 22000L);
                    } else {
                        // This must run before the request is cleared, because
                        // respondToPendingPageRequest works on mPendingPageRequest.
                        respondToPendingPageRequest();
                        mPendingPageRequest = null;

                        // Set a timeout timer for the private Call request
                        mJingleHandler.sendEmptyMessageDelayed(8, 10000L);
                    }

                    // Notify the UI
                    if( !mBlockNotificationToUi ) {
                        String originator = StringUtils.parseName(privateCallPageIq.originator);
                        notifyIncomingPrivateCall( originator,
                                                   privateCallPageIq.fullDuplex,
                                                   privateCallPageIq.isPending() );
                    }
                } else if (omicronCurrentState == 11){

                    // Update our Omicron state
                    synchronized( mOmicronStateUpdateLock ){
                        OmicronStates.setOmicronStateAndEvent( 12, 12 );
                    }

                    // Do the pending CrowdCallPage response
                    respondToPendingPageRequest();


                    if( !mBlockNotificationToUi ) {
                        // This reads mPendingPageRequest, so the notification has to come before
                        // the request is reset below.
                        CrowdCallPageIq crowdCallPageIq = (CrowdCallPageIq) mPendingPageRequest;
                        notifyIncomingCrowdCall(crowdCallPageIq.originator, crowdCallPageIq.getCrowdAddress());
                    }
                    // Reset pending page request
                    mPendingPageRequest = null;

                    // Set a timeout timer for the crowd call request
                    mJingleHandler.sendEmptyMessageDelayed(8, 10000L);

                    // Participant status that arrived while binding was in progress is delivered
                    // only after the crowd call has been accepted.
                    if( mPendingParticipantStatusGroup != null ){
                        notifyCrowdCallParticipantStatusRegistrants(mPendingParticipantStatusGroup);
                        mPendingParticipantStatusGroup = null;
                    }

                }
                // UI suppression lasts for a single pending page only. It is cleared whichever
                // state was handled.
                mBlockNotificationToUi = false;
            } else {
                OLog.d("XmppRil", "Got a binding rsp but no pending messages ");
            }
        }

        private void handleBindingFailure() {
            OLog.e("XmppRil", "got BindingRsp failure");

            AnalyticsWrapper.logBindingFailure();

            // Drop any queued message 7 and post it right away
            mJingleHandler.removeMessages(7);
            mJingleHandler.sendEmptyMessage(7);

            setFailedRelayHost();

            // An outgoing call that was waiting for binding (state 2 or 10) goes back to state 1
            // and ends. No error IQ is sent, because there is no incoming page to answer.
            if( OmicronStates.getOmicronCurrentState() == 2
                    || OmicronStates.getOmicronCurrentState() == 10 ){
                //Update our Omicron state
                synchronized( mOmicronStateUpdateLock ){
                    OmicronStates.setOmicronStateAndEvent( 1, 12 );
                }

                notifyCallEnded( '\u00ed' );
                sApp.getIpDispatch().stopSandPing( 1 );
            } else if ( mPendingPageRequest != null ) {
                // Only handle the case where we are in a part of a call
                if (OmicronStates.getOmicronCurrentState() == 4
                        || OmicronStates.getOmicronCurrentState() == 11){

                    OLog.d("XmppRil", "Binding procedure failed, send IQ error to XMPP server");

                    // Update our Omicron state
                    synchronized( mOmicronStateUpdateLock ){
                        OmicronStates.setOmicronStateAndEvent( 1, 12 );
                    }

                    // Do the pending CrowdCall/PrivateCall response
                    respondToPendingPageRequest(false, 237, "binding-request-failed");

                    if( mBlockNotificationToUi ) {
                        mBlockNotificationToUi = false;
                    }
                    notifyCallEnded( '\u00ed' );
                }
            }

            // These steps run on every failure path, including a closed connection. Omicron calls
            // stop being masked on other technologies, and all pending requests are cleared so
            // that a later binding success cannot send stale requests.
            sApp.ipDispatch
                    .maskIncomingDispatchCallOnAlternativeTech(
                            Dispatch.Technology.OMICRON, false);
            mPendingPageRequest = null;
            mPendingParticipantStatusGroup=null;
            mPendingCallRequest=null;
        }

        @Override
        public void notifyBindingInvalidated() {
            // The reset runs only when a binding exists, so repeated invalidations do not stop
            // pings again. The relay host is reset to "" rather than null.
            if (mBindingState != 0) {
                OLog.d("XmppRil", "notifyBindingInvalidated");
                synchronized(mVoiceStreamLock) {
                    mBindingState = 0;
                    mReflexiveAddress = null;
                    // The relay host is cleared together with the binding, so the next call must
                    // get a new relay before it sets one on a request.
                    mActiveRelayHostAddress = "";
                    cancelAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM");

                }
                sApp.getIpDispatch().stopNonInCallSandPings();
            }
        }

        @Override
        public void notifyListenerAudioQualityScore(int score) {
            OLog.v("XmppRil", "notifyListenerAudioQualityScore, Call Quality score received: " + score);
            AudioQuality quality = AudioQuality.UNKNOWN;
            // The score is used as an ordinal into AudioQuality. A score at or past the number of
            // constants stays UNKNOWN and is not reported. A negative score passes this check and
            // makes the array index throw.
            if (score < AudioQuality.values().length) {
                quality = AudioQuality.values()[score];
            }
            // UNKNOWN is never forwarded, whether it came from an out-of-range score or from the
            // ordinal itself.
            if (quality != AudioQuality.UNKNOWN) {
                XmppRil.this.notifyListenerAudioQualityScore(quality);
            }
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
        // A packet token of -1 is passed with this location IQ.
        mTuentiClient.sendIq(-1, startLocationIq.getType().toString(), "location.service.example", startLocationIq.getChildElementXML());

    }

    @Override
    public void sendEndLocationMessage(EndLocationMessage endLocationMessage) {
        mTuentiClient.sendRawMessage("location.service.example", endLocationMessage.toXML());
        OLog.v("XmppRil", "Message sent " + endLocationMessage.toXML());
        // Live location updates are unregistered right after the end message is sent.
        MainApp.getInstance().getMainServiceBinder().unregisterLiveLocationUpdates(false);
    }

    public void sendTargetLocationRequestIq (TargetLocationRequestIq targetLocationRequestIq) {
        mTuentiClient.sendIq(-1, targetLocationRequestIq.getType().toString(), "location.service.example", targetLocationRequestIq.getChildElementXML());
    }

    public void sendLocationMessageTarget(LocationMessageTarget locationMessageTarget) {
        // This sends to the target, with the location service passed as the extra address
        // argument.
        mTuentiClient.sendRawMessage(locationMessageTarget.getTarget(), locationMessageTarget.toXML(), "location.service.example");
        OLog.v("XmppRil", "Message sent " + locationMessageTarget.toXML());
    }

    public void sendOriginatorLocationMessage(OriginatorLocationMessage originatorLocationMessage) {
        mTuentiClient.sendRawMessage("location.service.example", originatorLocationMessage.toXML());
        OLog.v("XmppRil", "Message sent " + originatorLocationMessage.toXML());
    }

    private void handleOmicronCommandsPacketExtension(
            final OmicronCommandsPacketExtension command) {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    OmicronCommandsPacketExtension.CommandTypes commandType =
                            OmicronCommandsPacketExtension.CommandTypes.fromValue(command.getCommandType());
                    // Only RECONNECT is handled. Other known commands are logged, and an unknown
                    // value or any exception from running the command is caught and logged, so the
                    // handler thread is not affected.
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

    private void handleMissedCallPacketExtension(
            final MissedCallPacketExtension missedCallPacketExtension) {
        handleMissedCall(missedCallPacketExtension.getData(),
                missedCallPacketExtension.getServerCurrentDate());
    }

    private void handleMissedCallIq(MissedCallReceivedIq missedCallReceived) {
        String conversationId = handleMissedCall(missedCallReceived.getData(),
                missedCallReceived.getServerCurrentDate());
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.accumulate("conversationId", conversationId);
            MissedCallResultIq missedCallReturned = new MissedCallResultIq(
                    missedCallReceived, jsonData.toString());

            // The reply reuses the received packet ID, so the server can match it to the
            // missed-call IQ.
            mTuentiClient.sendIq(-1,
                    missedCallReturned.getType().toString(),
                    missedCallReturned.getTo(),
                    missedCallReturned.getChildElementXML(),
                    missedCallReturned.getPacketID());
        } catch (JSONException e) {
            OLog.e("XmppRil", "Could't send answer to server", e);
        }
    }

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
        // Only the first entry's conversation id is returned, so the set from buildFromJson must
        // hold at least one entry. An empty set makes next() throw NoSuchElementException here,
        // after the notification runnable has already been posted.
        return missedCalls.iterator().next().getConversationId();
    }

    private long getEventTimestamp(MissedCallInfo missedCall,
            long serverCurrentDate) {
        long missedCallData = missedCall.getEventTime();
        if (serverCurrentDate != 0) {
            // This shifts the server-side event time onto the device clock by the offset between
            // device and server "now". For example, an event at server time 1000, a server current
            // date of 5000 and a device time of 5200 give 1200. A server date of 0 means no offset
            // is known, and the event time is used unchanged.
            long timeDiff = System.currentTimeMillis() - serverCurrentDate;
            missedCallData = missedCallData + timeDiff;
        }
        return missedCallData;
    }

    public void rejectPendingFullDuplex() {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                if(mPendingPageRequest != null) {
                    // If the page belongs to the call already signalled, the whole call is hung
                    // up. Otherwise the page is rejected with 235.
                    if(mPendingPageRequest.sid.equals(mActiveSignalingSid)) {
                        MainApp.getInstance().getMainServiceBinder().hangup();
                    } else {
                        respondToPendingPageRequest(false, 235, "call-target-rejected");
                        notifyRejectedPendingCall(DispatchNumberUtils.getUfmiFromJid(mPendingPageRequest.originator));
                    }
                    // The pending page is cleared on both branches. A pending modify page is only
                    // hung up when its sid matches and is otherwise left in place.
                    mPendingPageRequest = null;
                } else if(mPendingModifyPageRequest != null) {
                    if(mPendingModifyPageRequest.sid.equals(mActiveSignalingSid)) {
                        MainApp.getInstance().getMainServiceBinder().hangup();
                    }
                }

            }
        });
    }

    private void respondToMissedCall(OneToOnePageIq pageRsp) {
        boolean isSelfEncryptionCapable = CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();
        // The missed call is answered as rejected with 227, and the local encryption and recording
        // capabilities are included in the result.
        OneToOnePageIqResult privateCallPageResult = new OneToOnePageIqResult(
                pageRsp, false, "", "", 227,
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

}
