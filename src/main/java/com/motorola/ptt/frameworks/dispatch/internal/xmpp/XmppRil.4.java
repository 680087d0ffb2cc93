package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.os.Handler;

import androidx.collection.LongSparseArray;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ReleaseFloor;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.tuenti.voice.core.VoiceClient;
import java.util.HashMap;
import java.util.Map;

public class XmppRil extends DispatchBaseCommands {
    private int mBindingState;
    private boolean mIsP2pAllowed;
    private Handler mJingleHandler;
    private String mActiveRelayHostAddress;
    private int mAudioTransportType = 1;
    private String mReflexiveAddress;
    private VoiceClient mTuentiClient;
    private String mActiveSignalingSid = null;
    private String mActivePrivateCallAddress = null;
    private int mVocoder;
    private HashMap<String, Integer> mVocoderOptions;
    private final NdmClient mAudioClient;
    private final Object mVoiceStreamLock;
    private final Object mOmicronStateUpdateLock;
    private IQ mPendingCallRequest;
    private OmicronPageIq mPendingPageRequest;
    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;
    private boolean mBlockNotificationToUi = false;
    private String mOriginatedP2pTarget = null;
    private boolean mIsFirstFloor = true;
    private boolean mOriginatedCallInP2pChannel = false;
    private boolean mCallQualityTargetCapable;
    private boolean mCallQualitySelfCapable;
    private AudioQuality mLastReceivedCallQuality;
    private Map<String, Boolean> mP2pConnections = new HashMap<String, Boolean>();
    private LongSparseArray<String> mP2pReceivedCallIdToJingleId = new LongSparseArray<String>();
    private final Object mP2pCallLock;


    /**
     * Handles a crowd call page request.
     */
    private void handleCrowdCallPageRequest(final CrowdCallPageIq page) {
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
                    // Pages are declined here when the state machine cannot take event 13, or when
                    // crowd calls are masked, except while in state 10. State 10 gets its own
                    // rejection below, so the missed-call notice is raised only by this branch.
                    if (!OmicronStates.canHandleEventInCurrentState(13) ||
                            (mServiceMaskTracker.isMasked(64)
                                    && OmicronStates.getOmicronCurrentState() != 10)) {
                        OLog.w("XmppRil", "Dropping crowdcall page: crowdcalls are masked or wrong state: " +
                                OmicronStates.getOmicronCurrentState());

                        // The server always receives an explicit negative result carrying
                        // "user-busy", so the originator is not left waiting for a reply.
                        CrowdCallPageIqResult crowdCallPageIqResult =
                                new CrowdCallPageIqResult(page, false, "", "user-busy",
                                        isSelfEncryptionCapable, canRecordCalls);
                        mTuentiClient.sendIq(-1, crowdCallPageIqResult.getType().toString(),
                                crowdCallPageIqResult.getTo(),
                                crowdCallPageIqResult.getChildElementXML(),
                                crowdCallPageIqResult.getPacketID());

                        // The originator address is normalized before it is used as the caller of
                        // the missed-call notice, while the crowd address is passed as received.
                        String callerId = normalizeAddress(page.originator);
                        String targetId = page.getCrowdAddress();
                        notifyMissedCrowdCall(callerId, targetId);
                        return;
                    }

                    // State 10 is reached only past the mask check above. A page arriving then
                    // conflicts with an outgoing crowd call and is refused without a missed-call
                    // notice.
                    if (OmicronStates.getOmicronCurrentState() == 10) {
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
                        // After rejecting for a version mismatch, the page is replayed as a
                        // crowd-updated indication so the local crowd data can be brought up to
                        // the paged version.
                        handleCrowdUpdatedIndication(new CrowdUpdatedIndicationIq(
                                        page.getCrowdAddress(), page.getCrowdVersion()),
                                        false);
                        return;
                    }
                    // From here on the page is being accepted, so incoming dispatch calls on the
                    // other technology are masked first.
                    sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON,
                            true);

                    // Leftovers of any previous call are discarded: the pending participant
                    // status, the outgoing p2p channel and the private call target. This keeps
                    // them from leaking into the crowd call.
                    mPendingParticipantStatusGroup = null;
                    closeOutgoingP2pChannel();
                    mActivePrivateCallAddress = null;

                    // A new relay binding is started when none exists or when the page names a
                    // different relay server than the active one. Note that equals is called on
                    // the page's relay server, so that field must not be null.
                    if ((mBindingState == 0) ||
                            !page.omicronRelayServer.equals(mActiveRelayHostAddress)) {
                        synchronized (mVoiceStreamLock) {
                            // The binding state is shared with the voice stream path, so it is
                            // reset under the voice stream lock.
                            mBindingState = 0;
                        }
                        mReflexiveAddress = null;
                        // The relay host is cleared to the empty string rather than null, so the
                        // equals comparison above stays well defined until binding completes.
                        mActiveRelayHostAddress = "";
                        // The page is parked in mPendingPageRequest and answered once binding
                        // finishes, instead of being answered here.
                        mPendingPageRequest = page;
                        mActiveSignalingSid = page.sid;
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(11, 13);
                        }
                        // The pending message 6 is removed before sending again, so at most one
                        // binding request is queued.
                        mJingleHandler.removeMessages(6);
                        mJingleHandler.sendEmptyMessage(6);
                        // The page rid must be a decimal long; otherwise parseLong throws
                        // NumberFormatException and the rest of this runnable is skipped.
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(null);
                    } else if (mBindingState == 1) {
                        // binding still in progress: queue the page until it completes
                        synchronized (mOmicronStateUpdateLock) {
                            // Queuing the page and moving the state happen under the state lock so
                            // the binding completion sees a consistent pair.
                            mPendingPageRequest = page;
                            mActiveSignalingSid = page.sid;
                            // Queuing a page while in state 10 drops the pending outgoing call
                            // request and stops UI notifications for it.
                            if (OmicronStates.getOmicronCurrentState() == 10) {
                                mPendingCallRequest = null;
                                mBlockNotificationToUi = true;
                            }
                            OmicronStates.setOmicronStateAndEvent(11, 13);
                        }
                        mAudioClient.setVoiceStreamState(2, mAudioTransportType,
                                FloorStatus.DEFAULT_VOCODER);
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(null);
                    } else {
                        // The page is answered immediately only from state 1. Any other state,
                        // besides the logged state 11, is ignored silently.
                        if (OmicronStates.getOmicronCurrentState() == 1) {
                            // Message 8 is cleared before answering, so a timeout left over from
                            // the previous call cannot fire against this one.
                            mJingleHandler.removeMessages(8);
                            mActiveSignalingSid = page.sid;

                            mAudioClient.setCallID(Long.parseLong(page.rid));
                            mAudioClient.setCallJid(null);

                            // The acceptance carries the reflexive address learned during binding,
                            // so media can reach this device.
                            CrowdCallPageIqResult crowdCallPageIqResult =
                                    new CrowdCallPageIqResult(page, true, mReflexiveAddress, "",
                                            isSelfEncryptionCapable, canRecordCalls);
                            mTuentiClient.sendIq(-1,
                                    crowdCallPageIqResult.getType().toString(),
                                    crowdCallPageIqResult.getTo(),
                                    crowdCallPageIqResult.getChildElementXML(),
                                    crowdCallPageIqResult.getPacketID());

                            synchronized (mOmicronStateUpdateLock) {
                                // The state moves to 12 only after the acceptance has been sent.
                                OmicronStates.setOmicronStateAndEvent(12, 12);
                            }
                            mAudioClient.setVoiceStreamState(2,
                                    mAudioTransportType, FloorStatus.DEFAULT_VOCODER);

                            mJingleHandler.removeMessages(8);
                            // Message 8 fires after 10 s if no floor status clears it. The floor
                            // handlers remove it when talking, listening or full-duplex is
                            // reached.
                            mJingleHandler.sendEmptyMessageDelayed(8, 10000L);

                            MainService.MainServiceBinder binder = MainApp.getInstance()
                                    .getMainServiceBinder();
                            if (binder != null) {
                                binder.setTrackId(page.getTrackId());
                            }
                            notifyIncomingCrowdCall(page.originator, page.getCrowdAddress());
                        } else if (OmicronStates.getOmicronCurrentState() == 11) {
                            OLog.e("XmppRil",
                                    "should never be in this state: " +
                                            OmicronStates.getOmicronCurrentState());
                        }
                    }

                    // The key is applied for every accepted branch, including a queued page, so it
                    // is in place before media starts.
                    setEncryptionKey(page.getEncryptionKey());
                } else {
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

    private void setEncryptionKey(byte[] key) {
        MainService.MainServiceBinder binder = MainApp.getInstance().getMainServiceBinder();
        // Encryption is enabled only when a key is present and this device is encryption capable.
        // The binder is told the result either way, so the UI reflects an unencrypted call too.
        boolean encryptionEnabled =
                (key != null) && CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();
        if (encryptionEnabled) {
            mAudioClient.setEncryptionKey(key);
        }

        if (binder != null) {
            binder.updateEncryption(encryptionEnabled);
        }
    }

    private CrowdDAO mCrowdDAO;

    /**
     * The DAO is created lazily on first use. There is no synchronization, so this relies on calls
     * coming from the Jingle handler thread.
     */
    private CrowdDAO getCrowdDAO() {
        if (mCrowdDAO == null) {
            mCrowdDAO = new CrowdDAO();
        }
        return mCrowdDAO;
    }

    private void handleInCallHeartBeat(final InCallHeartBeatIq heartBeat) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                // Heartbeats are answered only for the active session. A null or stale sid gets no
                // reply, which lets the server detect that the session has ended here.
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

    private int parseAndConfigureVocoderOptions(int vocoder, HashMap<String, Integer> options) {
        // -1 is returned when no packet loss option applies, that is, for other vocoders or for
        // empty or null options.
        int packetLossRate = -1;

        if (options != null && options.size() > 0) {
            if (vocoder == 1) {
                // get() returns a boxed Integer and is auto-unboxed. A missing "PL", "RR" or "PT"
                // key throws NullPointerException.
                packetLossRate = options.get("PL");
            } else if (vocoder == 4) {
                packetLossRate = options.get("PL");
                int rr = options.get("RR");
                int pt = options.get("PT");
                // For vocoder 4 the RR and PT options are pushed to the audio client as a side
                // effect. Vocoder 1 only yields the loss rate.
                mAudioClient.setEvrcParams(rr, pt);
            }
        }

        return packetLossRate;
    }

    private void handleOmicronFloorStatusMessage(final FloorStatus floorStatus) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                String sid = floorStatus.getSid();
                String state = floorStatus.getState();
                String talker = floorStatus.getTalker();
                mVocoder = floorStatus.getVocoder();
                mVocoderOptions = floorStatus.getVocoderOptions();

                if (!mIsP2pAllowed) {
                    mAudioTransportType = 1;
                } else {
                    // first floor of a p2p private call arriving on the default channel
                    if (mActivePrivateCallAddress != null && mOriginatedCallInP2pChannel
                            && floorStatus.getCallChannelTarget() == 1 && mIsFirstFloor) {
                        // If this device originated the p2p call to that address, the channel is
                        // closed forcibly and a fresh one is opened to the same target.
                        if (mOriginatedP2pTarget != null
                                && mOriginatedP2pTarget.equals(mActivePrivateCallAddress)) {
                            OLog.d("XmppRil", "handleOmicronFloorStatusMessage, closing stalled originated p2p call");
                            closeOutgoingP2pChannel(true);
                            openP2pChannel(mActivePrivateCallAddress);
                        } else {
                            // Otherwise the stale incoming p2p entry is dropped from both maps
                            // under the p2p lock, so the two maps stay consistent.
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
                    // The transport type follows the channel the server reports, and applies only
                    // when p2p is allowed; otherwise it stays at 1.
                    mAudioTransportType = floorStatus.getCallChannelTarget();
                }

                // A floor status in idle state means the plugin still holds a session, so it is
                // aborted.
                if (OmicronStates.getOmicronCurrentState() == 1) {
                    OLog.d("XmppRil",
                            "Got floorStatus in IDLE state, send Abort to clear up the stale state in the plugin");
                    abortCall(sid, true);
                    return;
                }

                if (mActiveSignalingSid != null && mActiveSignalingSid.equals(sid)) {
                    MainService.MainServiceBinder binder = MainApp.getInstance().getMainServiceBinder();
                    if (binder != null) {
                        binder.updateCallChannel(mAudioTransportType);
                    }
                    switch (state) {
                        case "talking":
                            if (OmicronStates.canHandleEventInCurrentState(6)) {
                                // For a non-default vocoder the stream is first reset to state 0,
                                // so the new codec takes effect on restart.
                                if (mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                    mAudioClient.setVoiceStreamState(0, mAudioTransportType, 0);
                                }
                                mAudioClient.setVoiceStreamState(1, mAudioTransportType, mVocoder,
                                        parseAndConfigureVocoderOptions(mVocoder, mVocoderOptions));
                                notifyDispatchCallStateChanged(1031, 1);
                                Boolean callRecording = floorStatus.isCallRecording();
                                // Recording info is reported only on the first floor of a call
                                // that carries the flag.
                                if (mIsFirstFloor && callRecording != null) {
                                    notifyRecordingInfoChanged(callRecording);
                                }
                                synchronized (mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(7, 12);
                                }
                                mJingleHandler.removeMessages(8);
                                if (mCallQualitySelfCapable && mCallQualityTargetCapable) {
                                    scheduleCallQualityIndicationTimer(AudioQuality.UNKNOWN);
                                }
                                break;
                            }
                            // If talking could not be accepted because the state is still 6, the
                            // floor is given back so the server does not hold it for this device.
                            if (OmicronStates.getOmicronCurrentState() == 6) {
                                releaseFloor();
                            }
                            break;
                        case "listening":
                            if (OmicronStates.canHandleEventInCurrentState(7)) {
                                if (mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                    mAudioClient.setVoiceStreamState(0, mAudioTransportType, 0);
                                }
                                mAudioClient.setVoiceStreamState(2, mAudioTransportType, mVocoder,
                                        parseAndConfigureVocoderOptions(mVocoder, mVocoderOptions));
                                notifyDispatchCallStateChanged(1033, 1);
                                Boolean callRecording = floorStatus.isCallRecording();
                                if (mIsFirstFloor && callRecording != null) {
                                    notifyRecordingInfoChanged(callRecording);
                                }
                                if (talker != null) {
                                    notifyDispatchCallStatus(talker);
                                }
                                synchronized (mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(8, 12);
                                }
                                mJingleHandler.removeMessages(8);
                            }
                            break;
                        case "fd":
                            if (OmicronStates.canHandleEventInCurrentState(16)) {
                                if (mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                    mAudioClient.setVoiceStreamState(0, mAudioTransportType, 0);
                                }
                                mAudioClient.setVoiceStreamStateDuplex(3, mAudioTransportType,
                                        mVocoder, MainApp.getInstance().getApplicationContext());
                                if (binder != null) {
                                    binder.updateCallChannel(mAudioTransportType);
                                }
                                notifyDispatchCallStateChanged(1102, 1);
                                synchronized (mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(16, 12);
                                }
                                if (mCallQualitySelfCapable && mCallQualityTargetCapable) {
                                    scheduleCallQualityIndicationTimer(AudioQuality.UNKNOWN);
                                }
                                mJingleHandler.removeMessages(8);
                            }
                            break;
                        case "open":
                            if (OmicronStates.canHandleEventInCurrentState(8)) {
                                mAudioClient.setVoiceStreamState(0, mAudioTransportType, 0);
                                // The UI event differs by the state being left: 1034 from state 8
                                // (listening) and 1032 otherwise.
                                if (OmicronStates.getOmicronCurrentState() == 8) {
                                    notifyDispatchCallStateChanged(1034, 1);
                                } else {
                                    notifyDispatchCallStateChanged(1032, 1);
                                }
                                mJingleHandler.removeMessages(8);
                                synchronized (mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(6, 12);
                                }
                                // crowd calls get a longer idle floor timeout
                                int timeout = MainApp.getCurrentDispatchConnection() instanceof CrowdCallConnection
                                        ? 19000 : 10000;
                                mJingleHandler.sendEmptyMessageDelayed(8, timeout);
                                cancelCallQualityTimer();
                                mLastReceivedCallQuality = AudioQuality.UNKNOWN;
                            }
                            break;
                        default:
                            OLog.w("XmppRil", "Unknown floor status (" + state + ")");
                            break;
                    }
                    // This is cleared after any floor for the active sid, even an unknown state,
                    // so first-floor handling runs once per call.
                    mIsFirstFloor = false;
                    return;
                }

                OLog.d("XmppRil",
                        "Got floorStatus for a different call session, send Abort to clear up the stale state in the plugin");
                // A floor status for a session other than the active one is aborted to clear
                // plugin state.
                abortCall(sid, true);
            }
        });
    }

    public void releaseFloor() {
        ReleaseFloor releaseFloor = new ReleaseFloor(mActiveSignalingSid);
        mTuentiClient.sendRawMessage("o1.dispatch.example",
                releaseFloor.toXML());
    }

}
