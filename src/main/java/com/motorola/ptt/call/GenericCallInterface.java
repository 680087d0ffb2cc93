/*
 * Base Handler for dispatch call types, parameterised by connection type. It registers with
 * Dispatch for dispatch-state and service-state messages and measures talk/listen floor time from
 * state changes. On disconnect it turns that time, or a recording's length, into a call duration
 * stored on the newest PTT event and on the current call-detail record. Subclasses call dialCall
 * and processIncomingCall through super first, and set mShouldSendAsVoiceNote and
 * mNumberOfStreamedPtts before calling super.processCallDisconnect. Incoming CDRs are saved at
 * once and later deleted by a background capability check when the caller reports non-zero
 * capabilities. A silent-join message is queued after each disconnect and cancelled when a call
 * becomes alive.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.cdr.OmegaCdr;
import com.motorola.ptt.cdr.OmegaCdrManager;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.notification.event.EventNotificationManager;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.motorola.ptt.vn.VoiceNoteUtils;

import java.io.File;
import java.math.BigInteger;

public abstract class GenericCallInterface<T extends DispatchConnection> extends Handler {
    /**
     * Message codes queued on this handler. The handleMessage here has no case for them, so they
     * fall to its default branch.
     */
    protected static final int SILENT_JOIN_TALK_GROUP = 100;

    protected static final int PROCESS_GROUP_CALL_CMD = 101;

    /**
     * Delay in milliseconds before SILENT_JOIN_TALK_GROUP is delivered after a disconnect.
     */
    protected static final int SILENT_JOIN_TALK_GROUP_DURATION = 6000; // 6s

    private static final String TAG = "GenericCallInterface";

    protected final Context mContext;

    protected final MainService.MainServiceBinder mBinder;

    protected MainServiceMaskHandler mMainServiceMaskHandler;

    protected final Dispatch mIpDispatch;

    /**
     * Guards mIdenCheckThread, which the calling thread and the check threads both read and
     * replace.
     */
    private final Object mIdenCheckThreadLock = new Object();

    private Thread mIdenCheckThread;

    /**
     * mCallDuration sums floor time in milliseconds and is reset only on CONNECTING.
     * mFloorDuration holds the wall-clock start of the current talk or listen period, with 0
     * meaning no period is open.
     */
    private long mCallDuration = 0;
    private long mFloorDuration = 0;

    /**
     * Set by subclasses just before super.processCallDisconnect. They decide there whether the
     * recording is sent as a voice note and which streamed-PTT count goes with it.
     */
    protected boolean mShouldSendAsVoiceNote = false;
    protected long mNumberOfStreamedPtts = 0;

    /**
     * Null until createCdrData runs, and set back to null when the capability check aborts
     * collection.
     */
    protected OmegaCdr mCurrentOmegaCdrData;

    /**
     * Registers this handler for dispatch-state and service-state changes, which arrive as
     * AsyncResult objects in msg.obj. onDestroy undoes this.
     */
    GenericCallInterface(Context c, Dispatch ip, MainService.MainServiceBinder binder) {
        super();

        this.mContext = c;
        this.mBinder = binder;
        this.mIpDispatch = ip;
        ip.registerForDispatchStateChanged(this, MainService.DISPATCH_STATE_CHANGED, null);
        ip.registerForDispatchServiceStateChanged(this, MainService.SERVICE_STATE_CHANGED,
                null);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MainService.SERVICE_STATE_CHANGED: {
                onServiceStateChanged((AsyncResult) msg.obj);
                break;
            }
            case MainService.DISPATCH_STATE_CHANGED: {
                OLog.v(TAG, "handleMessage, DISPATCH_STATE_CHANGED");
                onDispatchStateChanged((AsyncResult) msg.obj);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Also passes null to updateCurrentRecordedPtt, so the recorder's target event id becomes -1.
     */
    public void onDestroy() {
        mIpDispatch.unregisterForDispatchDisconnect(this);
        mIpDispatch.unregisterForDispatchStateChanged(this);
        mIpDispatch.unregisterForDispatchServiceStateChanged(this);
        updateCurrentRecordedPtt(null);
    }

    public void setServiceMaskHander(MainServiceMaskHandler maskHandler) {
        this.mMainServiceMaskHandler = maskHandler;
    }

    /**
     * Precondition for subclasses: shows an error and returns false while a telephony call is
     * active. Overrides dial only when this returns true.
     */
    public boolean dialCall(String address) throws DispatchCallStateException {
        if (mBinder.isTelephonyCallActive()) {
            PttErrorMessage.showErrorMessageFromApp(mContext,
                    PttErrorType.MESSAGE_ALREADY_IN_VOICE_CALL);
            return false;
        }
        return true;
    }

    /**
     * Empty hook that the overrides call first.
     */
    public void processIncomingCall(T connection) {
    }

    protected Dispatch.DispatchState getDispatchState() {
        return mIpDispatch.getDispatchState();
    }

    protected void onDispatchStateChanged(AsyncResult ar) {
        // ar.result must be a DispatchCall.State, otherwise the cast throws ClassCastException.
        DispatchCall.State dispatchState = (DispatchCall.State) ar.result;

        // Once the call is alive, cancel the pending silent join timer.
        if (dispatchState.isAlive()) {
            // Cancels the silent-join message queued by processCallDisconnect, so that message
            // fires only if no call came alive within the delay.
            this.removeMessages(SILENT_JOIN_TALK_GROUP);
        }

        // measure call duration
        DispatchCall.State state = (DispatchCall.State) ar.result;
        // Example: TALKING at t=10000 ms sets mFloorDuration to 10000, and LISTEN_INHIBIT at
        // t=13500 adds 3500 to mCallDuration and closes the period. A TALKING or LISTENING that
        // arrives before the period closes overwrites the start time.
        switch (state) {
            case CONNECTING:
                mCallDuration = 0;
                break;
            case TALKING:
            case LISTENING:
                mFloorDuration = System.currentTimeMillis();
                break;
            case TALK_INHIBIT:
            case LISTEN_INHIBIT:
            case IDLE_OR_DISCONNECTED:
                // The guard stops a state with no open period from adding the whole current epoch
                // time.
                if (mFloorDuration != 0) {
                    mCallDuration += (System.currentTimeMillis() - mFloorDuration);
                    mFloorDuration = 0;
                }
                break;
            default:
                break;
        }
    }

    protected void onServiceStateChanged(AsyncResult ar) {
        // Nothing to do
    }

    public void processCallDisconnect(final T connection) {
        // Recording is stopped before its last file path is read below.
        CallRecorderManager.getInstance().stop();

        String voiceNoteFilePath;

        // Applies only when the subclass opts in. A recorded file's measured length replaces the
        // floor-time sum. With no file, the time since the connection started is used, but only if
        // no floor time was measured.
        if (mustUpdateCallDuration()) {
            voiceNoteFilePath = CallRecorderManager.getInstance().getLastFilePath();

            if (!TextUtils.isEmpty(voiceNoteFilePath)) {
                mCallDuration = VoiceNoteUtils.calculateDuration(new File(voiceNoteFilePath));
                CallRecorderManager.getInstance().clear();

                ContentManager manager = ContentManager.getInstance();
                // Sending needs a ContentManager instance, the subclass flag and a positive
                // length. The subclass's streamed-PTT count is passed along.
                if (manager != null && mShouldSendAsVoiceNote && mCallDuration > 0) {
                    manager.sendVoiceNote(voiceNoteFilePath,
                            connection.getAddress(), true, mNumberOfStreamedPtts, false, false);
                }
            } else if (mCallDuration == 0 && connection.getStartCallTime() > 0) {
                mCallDuration = (System.currentTimeMillis() - connection.getStartCallTime());
            }
        }

        // A zero duration leaves the newest PTT event unchanged.
        if (mCallDuration > 0) {
            updateLastEventDuration(connection.getAddress(), mCallDuration);
        }

        DispatchConnection.DisconnectCause disconnectCause = connection.getDisconnectCause();
        int detailedDisconnectCause = connection.getDetailedDisconnectCause();

        // Runs whether or not a duration was found. It does nothing when no CDR is current.
        processCurrentCdrData(mCallDuration, connection.getRemoteDisconnectCause());

        // outgoing call alerts report no disconnect message
        boolean playTone = !(connection instanceof CallAlertConnection)
                || connection.isIncoming();

        // Only GENERAL_ERROR passes the detailed cause, and other causes pass null. Outgoing call
        // alerts skip this message entirely.
        if (playTone) {
            if (disconnectCause == DispatchConnection.DisconnectCause.GENERAL_ERROR) {
                PttErrorMessage.showErrorMessageFromService(mContext,
                        disconnectCause, detailedDisconnectCause, true);
            } else {
                PttErrorMessage.showErrorMessageFromService(mContext,
                        disconnectCause, null, true);
            }
        }

        boolean isAlertCall = connection instanceof CallAlertConnection;
        // Call alerts leave the wake state as it is. Every other call requests WAKE_STATE_SLEEP.
        if (!isAlertCall) {
            MainApp.requestWakeState(MainApp.WAKE_STATE_SLEEP);
        }

        // Restart the silent join timer.
        this.removeMessages(SILENT_JOIN_TALK_GROUP);
        this.sendMessageDelayed(obtainMessage(SILENT_JOIN_TALK_GROUP), SILENT_JOIN_TALK_GROUP_DURATION);

        CallNotificationManager.INSTANCE.clearPendingPttNotification();
    }

    /**
     * Runs the database lookup and update on a new thread. If the contact has no PTT event,
     * nothing is written.
     */
    private void updateLastEventDuration(final String contactAddress, final long callDuration) {
        Thread updateConversationEventDuration = new Thread(() -> {
            ConversationEventDAO eventDao = new ConversationEventDAO();
            ConversationEvent lastPttEvent = eventDao.getNewestPttEvent(mContext, contactAddress);
            if (lastPttEvent != null) {
                lastPttEvent.setDuration(callDuration);
                eventDao.updateEvent(mContext, lastPttEvent);
            }
        });
        updateConversationEventDuration.start();
    }

    /**
     * Shows the share option in the notification whenever call recording is allowed.
     */
    void handlePttHeadsUpNotification(String contactAddress) {
        handlePttHeadsUpNotification(contactAddress, CallRecorderManager.canRecordCalls(mContext));
    }

    /*
     * Display the Ptt Heads up Notification. This notification will only be displayed in case
     * conversation view associated to passed contact ID is not active.
     */
    void handlePttHeadsUpNotification(String contactAddress, boolean showShareNotification) {
        // No notification is shown while the conversation for this contact is active.
        if (!ConversationControllerFactory
                .getInstance().isConversationActive(contactAddress)) {
                CallNotificationManager.INSTANCE.showIncomingPttNotification(mContext, contactAddress, showShareNotification);
        }
    }

    /**
     * Replaces any previous CDR with a new one whose created and start times are now. Originator
     * and target follow the direction, with the local dispatch id on the local side, and the CDR
     * is saved at once. Incoming records then go through the capability check, which may delete
     * them.
     */
    void createCdrData(String address, ServerCallType serverCall, ConversationEvent.EventDirection direction) {
        mCurrentOmegaCdrData = new OmegaCdr();
        mCurrentOmegaCdrData.setCreatedTimestamp(System.currentTimeMillis());
        mCurrentOmegaCdrData.setStartTimestamp(System.currentTimeMillis());
        mCurrentOmegaCdrData.setInitialCallType(serverCall);

        if (direction == ConversationEvent.EventDirection.Outgoing) {
            mCurrentOmegaCdrData.setDirection(OmegaCdr.CdrDirection.Outgoing);
            mCurrentOmegaCdrData.setOriginatorAddress(mIpDispatch.getDispatchId());
            mCurrentOmegaCdrData.setTargetAddress(address);
        } else {
            // The check starts after the fields are filled in and the CDR is saved. The
            // abort works on a copy of the current CDR.
            mCurrentOmegaCdrData.setDirection(OmegaCdr.CdrDirection.Incoming);
            mCurrentOmegaCdrData.setOriginatorAddress(address);
            mCurrentOmegaCdrData.setTargetAddress(mIpDispatch.getDispatchId());
        }

        OmegaCdrManager.getInstance().saveCdrData(mCurrentOmegaCdrData);

        if (direction != ConversationEvent.EventDirection.Outgoing) {
            checkIncomingCdrNeededAsync(address);
        }
    }

    /**
     * Only the newest check counts: the previous check thread is interrupted and replaced under
     * the lock. The new thread uses cached capabilities when they are valid for
     * CapabilitiesIndex.All, and otherwise requests an update and handles the result in the
     * listener.
     */
    private void checkIncomingCdrNeededAsync(final String address) {
        // Interrupt the previous check thread, if any.
        synchronized (mIdenCheckThreadLock) {
            if (mIdenCheckThread != null) {
                mIdenCheckThread.interrupt();
            }

            mIdenCheckThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    CapabilityManager capManager = CapabilityManager
                            .getInstance(mContext);
                    Capabilities capabilities = capManager
                            .getCapabilitiesForAddress(address);

                    if (capManager.areCapabilitiesValid(capabilities,
                            CapabilitiesIndex.All)) {
                        processTargetCapabilities(capabilities);
                    } else {
                        capManager
                                .updateTargetCapabilities(
                                        address,
                                        new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
                                            @Override
                                            public void onCapabilitiesUpdate(
                                                    Capabilities capabilities) {
                                                processTargetCapabilities(capabilities);
                                            }

                                            @Override
                                            public void onFail(
                                                    CapabilityManager.TargetCapabilitiesUpdateError error) {
                                                // One fail comes after an
                                                // interruption, if it is not
                                                // the case, clean interface
                                                if (!Thread.interrupted()) {
                                                    // Clears the field only if it still points at the
                                                    // thread running this callback, so a newer check is
                                                    // not forgotten.
                                                    synchronized (mIdenCheckThreadLock) {
                                                        if (mIdenCheckThread == Thread
                                                                .currentThread()) {
                                                            mIdenCheckThread = null;
                                                        }
                                                    }
                                                }
                                            }
                                        });
                    }
                }

                private void processTargetCapabilities(
                        Capabilities capabilities) {
                    // Thread.interrupted also clears the flag. A superseded, interrupted check
                    // leaves the CDR alone.
                    if (Thread.interrupted()) {
                        return;
                    }

                    // Any non-zero capability value aborts the CDR. A zero value keeps the CDR and
                    // leaves the thread field set.
                    if (capabilities.getValue().compareTo(BigInteger.ZERO) != 0) {
                        abortCdrDataCollect();

                        synchronized (mIdenCheckThreadLock) {
                            if (mIdenCheckThread == Thread.currentThread()) {
                                mIdenCheckThread = null;
                            }
                        }
                    }
                }
            });

            mIdenCheckThread.start();
        }
    }

    private void abortCdrDataCollect() {
        // Deletion runs on a new thread, while the field is nulled at once so a later
        // processCurrentCdrData returns early.
        final OmegaCdr lastCdr = new OmegaCdr(mCurrentOmegaCdrData);
        new Thread(() -> OmegaCdrManager.getInstance().deleteCdrData(lastCdr)).start();
        mCurrentOmegaCdrData = null;
    }

    /**
     * Fills in the duration and the remote termination reason, then saves a snapshot and sends
     * pending CDRs on a new thread. The field itself is not cleared here.
     */
    private void processCurrentCdrData(long duration, int terminationReason) {
        if (mCurrentOmegaCdrData == null) {
            return;
        }

        mCurrentOmegaCdrData.setCallDuration(duration);
        mCurrentOmegaCdrData.setTerminationReason(terminationReason);

        final OmegaCdr lastCdr = new OmegaCdr(mCurrentOmegaCdrData);
        new Thread(() -> {
            OmegaCdrManager cdr = OmegaCdrManager.getInstance();
            cdr.saveCdrData(lastCdr);
            cdr.sendPendingData();
        }).start();
    }

    /**
     * Starts recording for the contact only when call recording is allowed; otherwise returns
     * null.
     */
    Media createRecordPttMedia(String ptt) {
        return (CallRecorderManager.canRecordCalls(mContext))
                ? CallRecorderManager.getInstance().start(mContext, ptt)
                : null;
    }

    /*
     * Depending on which chat is active, set the records with the proper
     * information.
     */
    void updateCurrentRecordedPtt(ConversationEvent event) {
        // A null event, as passed from onDestroy, yields -1. Analytics are logged only for an
        // event with an id other than -1 and with media.
        long id = -1;
        if (event != null) {
            id = event.getId();
        }

        CallRecorderManager.getInstance().setTargetConversationEventId(id);

        if (id != -1 && event.getMedia() != null) {
            AnalyticsWrapper.logRecordedPttCall(event);
        }
    }

    /**
     * Connection of the foreground call. Subclasses test its type before handling any message.
     */
    DispatchConnection getConnection() {
        return mIpDispatch.getForegroundDispatchCall().getConnection();
    }

    /*
     * Updates the missed event notification unless the conversation with
     * the given contact is currently visible.
     */
    void addMissedNotification(String contactAddress) {
        if (!ConversationControllerFactory.getInstance().isConversationVisible(contactAddress)) {
            EventNotificationManager.INSTANCE.updateNotification();
        }
    }

    /**
     * True makes processCallDisconnect take the duration from the recording file or the start time
     * and possibly send a voice note. False keeps only the floor-time sum.
     */
    protected abstract boolean mustUpdateCallDuration();
}
