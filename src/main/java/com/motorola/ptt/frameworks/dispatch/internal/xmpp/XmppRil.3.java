package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.os.Handler;
import android.os.Message;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAbort;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.motorola.ptt.util.PowerManagerUtils;
import com.motorola.ptt.util.PttUtils;
import com.tuenti.voice.core.VoiceClient;
import java.math.BigInteger;
import java.util.Map;

public class XmppRil extends DispatchBaseCommands {
	private VoiceClient mTuentiClient;

	private boolean mBlockNotificationToUi = false;

	private int mBindingState;

	/**
	 * Object is used as a lock to guard against changes to the binding state.
	 */
	private final Object mVoiceStreamLock;

	private final Object mOmicronStateUpdateLock;

	/**
	 * Audio transport type passed when setting the voice stream state.
	 */
	private int mAudioTransportType = 1;

	/**
	 * Session id of the call currently being signaled.
	 */
	private String mActiveSignalingSid = null;
	private String mActiveRelayHostAddress;
	private String mActivePrivateCallAddress = null;

	// Reflexive address sent in page results
	private String mReflexiveAddress;

	private boolean mPrivateFleet;

	private boolean mIsP2pAllowed;

	// indicates that an outgoing request was made and response has not come yet
	private IQ mPendingCallRequest;

	// indicates that an incoming page was received and not processed yet
	private OmicronPageIq mPendingPageRequest;

	private final NdmClient mAudioClient;

	private Handler mJingleHandler;

	private void destroyVoiceStream() {
		mAudioClient.destroyVoiceStream();
	}

	/**
	 * Capabilities are stored only for ids that pass the UFMI check; others are dropped silently.
	 */
	private void addCapabilities(String id, BigInteger capabilities) {
		if (DispatchNumberUtils.isValidUfmi(id)) {

			OLog.d("XmppRil", "addCapabilities: " + capabilities);
			CapabilityManager capMgr = CapabilityManager.getInstance(mContext);
			capMgr.setTargetCapabilities(id, capabilities);
		}
	}

	private void addCapabilities(Map<String, BigInteger> caps) {
		CapabilityManager capMgr = CapabilityManager.getInstance(mContext);
		capMgr.setTargetCapabilities(caps);
	}

	private void abortCall(String sid, boolean clearFromOmicron) {
		CallAbort abort = new CallAbort(sid);
		mTuentiClient.sendRawMessage("o1.ptt-server.example", abort.toXML());

		if(clearFromOmicron) {
			// Clearing locally uses reason code 128 for the same sid that was aborted.
			handleOmicronDispatchCallEnded(128, sid);
		}
	}

	private void handleStartOneToOneIqResult(final StartOneToOneIqResult resultIq) {
		mJingleHandler.post(new Runnable() {
			@Override
			public void run() {
				// State 1 means idle: a result arriving then belongs to a request that is already
				// gone, so the call is aborted and cleared instead of set up.
				if(OmicronStates.getOmicronCurrentState() == 1) {
					OLog.d("XmppRil", "Received start-one-to-one-result in IDLE state, send Abort to clear up the stale state in the plugin");
					abortCall(resultIq.getSid(), true);
					return;
				}

				// this indicates the call request was answered
				StatisticsLogger.getInstance().update(0, resultIq.getSid(), resultIq.getTrackId(), Dispatch.Technology.OMICRON);
				MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
				if (mainServiceBinder != null) {
					mainServiceBinder.setTrackId(resultIq.getTrackId());
				}

				// The sid is taken from the result in state 3, or when no sid is set yet outside
				// idle; otherwise the existing sid is kept.
				if(OmicronStates.getOmicronCurrentState() == 3
						|| (mActiveSignalingSid == null && OmicronStates.getOmicronCurrentState() != 1)) {
					if (mActiveSignalingSid != null) {
						OLog.w("XmppRil", "unexpected session id already assigned");
					}
					mActiveSignalingSid = resultIq.getSid();
				}
				// getRid() must parse as a long or the runnable throws.
				mAudioClient.setCallID(Long.parseLong(resultIq.getRid()));
				// For half duplex calls only, the 10000 ms connection timeout is restarted; full
				// duplex results leave the existing timer as it is.
				if(!resultIq.getFD()) {
					// restart the connection timeout
					mJingleHandler.removeMessages(8);
					mJingleHandler.sendEmptyMessageDelayed(8, 10000L);
				}

				updateP2pChannelState(resultIq.isP2pAllowed());

				setEncryptionKey(resultIq.getEncryptionKey());
			}
		});
	}

	/**
	 * Stores the latest P2P permission; when it is withdrawn, the outgoing P2P channel is closed
	 * right away.
	 */
	private void updateP2pChannelState(boolean newActiveValue) {
		// Close the outgoing p2p channel when p2p is not allowed.
		mIsP2pAllowed = newActiveValue;
		if (!mIsP2pAllowed) {
			closeOutgoingP2pChannel();
		}
	}

	private void handleStartCrowdCallIqResult(StartCrowdCallIqResult rcvResultIq) {
		final StartCrowdCallIqResult resultIq = rcvResultIq;
		mJingleHandler.post(new Runnable() {
			@Override
			public void run() {
				if(OmicronStates.getOmicronCurrentState() == 1) {
					OLog.d("XmppRil", "Received start-cc-result in IDLE state, send Abort to clear up the stale state in the plugin");
					abortCall(resultIq.getSid(), true);
					return;
				}
				// this indicates the call request was answered

				if(OmicronStates.getOmicronCurrentState() == 13
						|| (mActiveSignalingSid == null && OmicronStates.getOmicronCurrentState() != 1)) {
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

	private void handleOneToOnePageRequest(final OneToOnePageIq aPage) {
		mJingleHandler.post(new Runnable() {
			@Override
			public void run() {
				OLog.v("OMICRON_INT_KPI", "XMPP_RIL_PC_PAGE");
				OneToOnePageIq page = aPage;
				int currentState = OmicronStates.getOmicronCurrentState();
				String otherName = StringUtils.parseName(page.originator);
				boolean selfEncrypt = CapabilityManager.getInstance(mContext)
						.isSelfEncryptionCapable();
				// In a private fleet, pages from other fleets are rejected with code 230 before
				// any KPI or state change.
				if (mPrivateFleet
						&& !PttUtils.isSameFleet(otherName)) {
					OneToOnePageIqResult resultIq = new OneToOnePageIqResult(page,
							false,
							"",
							"", 230,
							"target-not-omicron-allowed", selfEncrypt, CallRecorderManager.canRecordCalls(mContext));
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
					OLog.customerKpi("PTT_PAGE_PRIVATE, " + sApp.ipDispatch.getIpDispatchNetworkDescription(),
							Dispatch.Technology.OMICRON);
					// Valid Omicron page received, reset the Omicron failure count of the originator
					CapabilityManager capMgr = CapabilityManager.getInstance(mContext);
					capMgr.resetOmicronFailCount(otherName);
				} else {
					OLog.customerKpi("PAGE_FULL_DUPLEX, " + sApp.ipDispatch.getIpDispatchNetworkDescription(),
							Dispatch.Technology.OMICRON);
				}

				// Rejected with the same code 230 when Omicron is not allowed, after the KPI has
				// been logged.
				if (!MainApp.getInstance().isOmicronAllowed()) {
					OLog.w("XmppRil", "Rejecting private call page, not allowed");
					OneToOnePageIqResult resultIq = new OneToOnePageIqResult(
							page,
							false,
							"",
							"",
							230, "target-not-omicron-allowed", selfEncrypt, CallRecorderManager.canRecordCalls(mContext));
					mTuentiClient.sendIq(-1, resultIq.getType()
							.toString(), resultIq.getTo(), resultIq
							.getChildElementXML(), resultIq.getPacketID());
					return;
				}

				// Accepted only if the state machine takes event 5, the service mask bit 4 is
				// clear or an outgoing call is pending (state 2), the microphone is free, and no
				// full duplex page is already waiting; anything else falls to the reject/notify
				// branch below.
				if (OmicronStates.canHandleEventInCurrentState(5)
						&& ((!mServiceMaskTracker.isMasked(4))
						|| currentState == 2)
						&& MDTAudioSystem.getInstance().isMicAvailable()
						&& !(mPendingPageRequest instanceof OneToOnePageIq
						&& ((OneToOnePageIq)mPendingPageRequest).fullDuplex)) {

					if (currentState == 2) {
						// State 2 means an outgoing request is pending; it is taken to be a
						// StartOneToOneIq here, so a different pending request type would throw on
						// this cast.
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
									227,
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
						// A pc-page-omg page is never taken as full duplex, even on a capable
						// device.
						if (!CapabilityManager.getInstance(mContext).isSelfFullDuplexCapable()
								|| "pc-page-omg".equals(page.name)) {
							OLog.d("XmppRil", "Ignoring full duplex pages, not allowed");
							return;
						}
					}

					// Mask incoming dispatch calls on the alternative technology
					sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, true);

					// create stats stub
					StatisticsLogger.getInstance().update(10, otherName, page.getTrackId(), Dispatch.Technology.OMICRON);
					StatisticsLogger.getInstance().update(0, page.sid, page.getTrackId(), Dispatch.Technology.OMICRON);


					mActivePrivateCallAddress = DispatchNumberUtils.getUfmiFromJid(page.originator);

					// Close outgoing P2P channel.
					closeOutgoingP2pChannel();
					// A fresh binding is needed when nothing is bound yet or the page names a
					// different relay than the active one; the same relay with a live binding is
					// reused in the else branch.
					if (mBindingState == 0
							|| !page.omicronRelayServer.equals(mActiveRelayHostAddress)) {
						// An unanswered outgoing call is dropped without notifying the UI
						// when the page comes over another relay
						if (!page.omicronRelayServer.equals(mActiveRelayHostAddress)
								&& currentState == 2) {
							mPendingCallRequest = null;
							// Suppresses UI notification for the dropped outgoing request so the
							// user does not see it fail while the incoming call takes over.
							mBlockNotificationToUi = true;
						}

						// Reset the binding state
						synchronized (mVoiceStreamLock) {
							mBindingState = 0;
						}
						mReflexiveAddress = null;
						mActiveRelayHostAddress = "";

						mPendingPageRequest = page;

						mActiveSignalingSid = page.sid;
						synchronized (mOmicronStateUpdateLock) {
							OmicronStates.setOmicronStateAndEvent(
									4, 5);
						}

						// Any queued message 6 is removed before one is posted, so the stream is
						// started once for this page.
						mJingleHandler.removeMessages(6);

						// Start the media stream; pc-page-omg pages carry no audio quality indication
						if (!"pc-page-omg".equals(page.name)) {
							AudioQualityIndicationParams params = new AudioQualityIndicationParams(
									page.fullDuplex ? AudioQualityIndicationParams.CallType.FullDuplex :
											AudioQualityIndicationParams.CallType.Private,
											otherName);
							Message msgConnectedNative = mJingleHandler.obtainMessage(
									6, params);
							mJingleHandler.sendMessage(msgConnectedNative);
						} else {
							mJingleHandler.sendEmptyMessage(6);
						}

						// page.rid must parse as a long; a non-numeric value throws
						// NumberFormatException and aborts the runnable.
						mAudioClient.setCallID((Long.parseLong(page.rid)));
						mAudioClient.setCallJid(bareJidToJingleJid(page.originator));

					} else {
						// Binding states other than 0 and 1 reach none of the branches below and
						// leave the call untouched except for the P2P and key updates.
						if (mBindingState == 1) {
							// Voice stream already bound on the same relay, take over the page
							synchronized (mOmicronStateUpdateLock) {
								// Page, session id and state are switched together under the state
								// lock so readers never see the new page with the old state.
								mPendingPageRequest = page;
								mActiveSignalingSid = page.sid;
								if (currentState == 2) {
									mPendingCallRequest = null;
									mBlockNotificationToUi = true;
								}
								OmicronStates.setOmicronStateAndEvent(
										4, 5);
							}

							if (!page.fullDuplex) {
								// Only half duplex pages drive the stream to state 2 here; full
								// duplex leaves it for later signalling.
								mAudioClient.setVoiceStreamState(2, mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
							}
							mAudioClient.setCallID(Long.parseLong(page.rid));
							mAudioClient.setCallJid(bareJidToJingleJid(page.originator));

						} else if (currentState == 1) {
							// Cancels the pending connection timeout before one is restarted
							// below.
							mJingleHandler.removeMessages(8);

							// we were ready to accept incoming pages ...
							mActiveSignalingSid = page.sid;
							mAudioClient.setCallID(Long.parseLong(page.rid));
							mAudioClient.setCallJid(bareJidToJingleJid(page.originator));
							if (page.fullDuplex) {
								// A full duplex page is held pending (state 15, event 12) rather
								// than answered, with a 22000 ms timeout to wait for the user.
								mPendingPageRequest = page;
								synchronized (mOmicronStateUpdateLock) {
									OmicronStates.setOmicronStateAndEvent(
											15, 12);
								}
								mJingleHandler.sendEmptyMessageDelayed(8, 22000L);
							} else {
								// A half duplex page is accepted at once, returning the reflexive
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
											5, 12);
								}
								mAudioClient.setVoiceStreamState(2, mAudioTransportType, FloorStatus.DEFAULT_VOCODER);

								// restart the connection timeout
								mJingleHandler.removeMessages(8);
								// Restarts the 10000 ms connection timeout from the moment the
								// accept result is sent.
								mJingleHandler.sendEmptyMessageDelayed(8, 10000L);
							}

							MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
							if (mainServiceBinder != null) {
								mainServiceBinder.setTrackId(page.getTrackId());
							}

							notifyIncomingPrivateCall(otherName, page.fullDuplex, page.isPending());
						} else if (currentState == 4) {
							// we should never be in this state at this point
							OLog.e("XmppRil", "should never be in this state: " + currentState);
						}
					}

					// Update P2P channels states
					updateP2pChannelState(page.isP2pAllowed());

					setEncryptionKey(page.getEncryptionKey());
				} else {
					// this is an omicron page and we either are masked, in the wrong state,
					// the microphone is not available or a full duplex page is pending
					if (page.fullDuplex && PttUtils.isDispatchCallActive()) {
						// Offered only with the screen on, no page already pending, and a state
						// that allows event 19 or is idle (state 1).
						if (PowerManagerUtils.isScreenOn()
								&& (mPendingPageRequest == null)
								&& (OmicronStates.canHandleEventInCurrentState(19)
								|| (currentState == 1))) {
							CallNotificationManager.INSTANCE.showIncomingFullDuplexNotification(mContext, otherName);
							// Marked pending so a later accept knows the page came through the
							// notification; the page passes isPending() to the UI.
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

}
