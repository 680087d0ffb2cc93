/*
 * Handles private one-to-one calls, both push-to-talk and full duplex. dialCall and
 * processIncomingCall create conversation events, and for PTT calls they attach recorded media and
 * remember the event in mLastPttEvent. onDispatchStateChanged tracks the previous call state to
 * decide whether durations are counted and whether a full-duplex call was accepted. It also spots
 * ringing on an already established call as an upgrade to full duplex. processCallDisconnect uses
 * that state to decide whether an incoming full-duplex call was missed, then resets it for the
 * next call. Several database writes run on new threads, so the values they need are captured
 * before starting them.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.fd.ui.FullDuplexActivity;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.notification.calls.CallNotificationManager;

public class PrivateCallInterface extends GenericCallInterface<PrivateCallConnection> {
    /**
     * Last PTT event created, kept so onUpgradeToFullDuplex can fill in its duration; full-duplex
     * dials never replace it.
     */
    private ConversationEvent mLastPttEvent;
    private boolean mCalculateCallDuration;
    /**
     * Previous dispatch state, compared in onDispatchStateChanged before being overwritten, and
     * reset on every disconnect.
     */
    private DispatchCall.State mCurrentState = DispatchCall.State.IDLE_OR_DISCONNECTED;
    /**
     * Set only on entering FULL_DUPLEX; it is what separates an answered incoming full-duplex call
     * from a missed one.
     */
    private boolean mDidAcceptFullDuplex;

    public PrivateCallInterface(
            final Context context,
            final Dispatch ipDispatch,
            final MainService.MainServiceBinder binder) {
        super(context, ipDispatch, binder);
        mIpDispatch.registerForRejectedPendingCall(this, MainService.PENDING_CALL_REJECTED, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mIpDispatch.unregisterForRejectedPendingCall(this);
    }

    @Override
    public void handleMessage(final Message msg) {
        // Every message, including the pending-call rejection, is ignored unless the current
        // connection is a private one.
        if (!(getConnection() instanceof PrivateCallConnection)) {
            return;
        }

        super.handleMessage(msg);

        if (MainService.PENDING_CALL_REJECTED == msg.what) {
            final String address = (String) ((AsyncResult) msg.obj).result;
            onPendingCallRejected(address);
        }
    }

    @Override
    public void processCallDisconnect(PrivateCallConnection connection) {
        // The missed flag and the address are computed before the thread starts, because the
        // fields below are reset right after the super call.
        if(connection.isIncoming() && connection.isFullDuplex()) {
            final DispatchConnection.DisconnectCause cause = connection.getDisconnectCause();

            // A call counts as missed only if full duplex was never reached and the call was not
            // ended locally. For example, a caller who hangs up while it is ringing gives missed =
            // true.
            final boolean missed = !mDidAcceptFullDuplex
                    && (cause != DispatchConnection.DisconnectCause.CALL_TARGET_REJECTED_LOCAL
                    && cause != DispatchConnection.DisconnectCause.LOCAL);

            final String address = connection.getAddress();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    addIncomingFullDuplexEvent(address, missed);

                    // Only a missed call raises a notification; its stored event is also marked
                    // new.
                    if (missed) {
                        addMissedNotification(address);
                    }
                }
            }).start();
        }

        super.processCallDisconnect(connection);

        // Always reset this state
        mCurrentState = DispatchCall.State.IDLE_OR_DISCONNECTED;
        mDidAcceptFullDuplex = false;
    }

    public boolean dialCall(final String address, final boolean isOmicron, final boolean isFullDuplex)
            throws DispatchCallStateException {
        // Nothing is dialed or stored unless the base class accepts the dial.
        final boolean dialed = super.dialCall(address);
        if (dialed) {
            Dispatch.Technology tech;

            if (isOmicron) {
                // Omicron
                tech = Dispatch.Technology.OMICRON;
            }
            else {
                // NDM
                if (isFullDuplex) {
                    // Full duplex needs Omicron; on NDM this throws after the base dial has
                    // already succeeded.
                    throw new DispatchCallStateException("Cannot initiate a full duplex call on NDM");
                }

                tech = Dispatch.Technology.NDM;
                // Call detail data is created only for NDM calls.
                createCdrData(address, ServerCallType.PRIVATE_CALL, ConversationEvent.EventDirection.Outgoing);
            }

            // If a call is already active, it is upgraded to full duplex instead of placing a
            // second call.
            if (isFullDuplex && getDispatchState() != Dispatch.DispatchState.IDLE) {
                mIpDispatch.getForegroundDispatchCall().upgradeToFullDuplex();
            }
            else {
                mIpDispatch.dialPrivate(address, tech, isFullDuplex);
            }

            if (isFullDuplex) {
                showFullDuplexActivity(address);
            }

            ConversationEvent event = new ConversationEvent();

            event.setDirection(ConversationEvent.EventDirection.Outgoing);
            event.setType(ConversationEvent.EventType.Call);
            event.setSubtype(isFullDuplex ?
                    ConversationEvent.EventCallSubtype.FullDuplex.ordinal() :
                    ConversationEvent.EventCallSubtype.Private.ordinal());

            // For full duplex, do not record media
            Media pttMedia = null;
            // Only PTT calls record media and become mLastPttEvent.
            if (!isFullDuplex) {
                mLastPttEvent = event;
                pttMedia = createRecordPttMedia(address);
            }

            new ConversationEventDAO().addEvent(mContext, address, event, pttMedia);

            updateCurrentRecordedPtt(event);
        }

        return dialed;
    }

    @Override
    protected void onDispatchStateChanged(final AsyncResult arg) {
        super.onDispatchStateChanged(arg);

        final DispatchCall.State state = (DispatchCall.State) arg.result;
        // FULL_DUPLEX and any other established state count duration. Ringing states stop it until
        // the call is answered.
        switch (state) {
            case FULL_DUPLEX:
                mCalculateCallDuration = true;
                mDidAcceptFullDuplex = true;
                break;
            case RINGING:
            case REMOTE_RINGING:
                mCalculateCallDuration = false;
                mDidAcceptFullDuplex = false;

                // Ringing that follows any state other than IDLE_OR_DISCONNECTED or CONNECTING is
                // an upgrade. RINGING means the peer upgraded (incoming) and REMOTE_RINGING means
                // this side did.
                if (mCurrentState != DispatchCall.State.IDLE_OR_DISCONNECTED &&
                        mCurrentState != DispatchCall.State.CONNECTING) {
                    // Ringing after an already established call means an upgrade to full duplex
                    onUpgradeToFullDuplex(state == DispatchCall.State.RINGING);
                }
                break;
            default:
                mCalculateCallDuration = true;
                mDidAcceptFullDuplex = false;
                break;
        }

        // Updated last so the check above compares against the previous state.
        mCurrentState = state;
    }

    @Override
    protected boolean mustUpdateCallDuration() {
        return mCalculateCallDuration;
    }

    @Override
    public void processIncomingCall(PrivateCallConnection connection) {
        super.processIncomingCall(connection);

        // Dead connections get no notification, event or capability update.
        if (connection.isAlive()) {
            String address = connection.getAddress();

            Capabilities tc = new Capabilities(address);

            if (connection.isFullDuplex()) {
                // A waiting call gets no incoming notification here.
                if (!connection.isWaiting()) {
                    CallNotificationManager.INSTANCE.showIncomingFullDuplexNotification(mContext, address);
                }
                // A full-duplex caller proves both Omicron and full-duplex support, so both
                // capabilities are recorded for that address.
                tc.enableCapabilities(CapabilitiesIndex.Omicron, CapabilitiesIndex.FullDuplex);

            }
            else {
                if (connection.getTechnology() == Dispatch.Technology.OMICRON) {
                    tc.enableCapability(CapabilitiesIndex.Omicron);
                }
                else {
                    // Only NDM PTT calls create call detail data, matching dialCall.
                    createCdrData(address, ServerCallType.PRIVATE_CALL, ConversationEvent.EventDirection.Incoming);
                }

                ConversationEvent event = new ConversationEvent();

                event.setDirection(ConversationEvent.EventDirection.Incoming);
                event.setType(ConversationEvent.EventType.Call);
                event.setSubtype(ConversationEvent.EventCallSubtype.Private.ordinal());
                mLastPttEvent = event;

                Media pttMedia = createRecordPttMedia(address);
                new ConversationEventDAO().addEvent(mContext, address, event, pttMedia);

                updateCurrentRecordedPtt(event);

                handlePttHeadsUpNotification(address);
            }

            // The capability store is touched only if something was enabled; an incoming NDM PTT
            // call enables nothing.
            if (tc.hasEnableCapability()) {
                CapabilityManager.getInstance(mContext).updateTargetCapabilities(tc);
            }
        }
    }

    private void showFullDuplexActivity(final String address) {
        final Intent intent = new Intent(mContext, FullDuplexActivity.class);
        intent.putExtra("address", address);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private void onUpgradeToFullDuplex(boolean isWaitingCall) {
        // Handle PTT events and actions
        final DispatchConnection connection = getConnection();

        // If we have a PTT pending, update its duration.
        updateLastPttDuration(connection);

        // Do not calculate call duration anymore
        mCalculateCallDuration = false;

        // Only an incoming upgrade needs UI. An outgoing one already opened the full-duplex screen
        // in dialCall.
        if (isWaitingCall) {
            final CallNotificationManager notifManager = CallNotificationManager.INSTANCE;

            // Clear pending PTT notification
            notifManager.clearPendingPttNotification();

            final String address = connection.getAddress();

            // Pop FullDuplexActiviy with incoming call
            if (ConversationControllerFactory.getInstance().isConversationVisible(address)) {
                showFullDuplexActivity(address);
            }
            else {
                // If the FD notification is still active, reject the pending call
                if (notifManager.isFullDuplexHeadsUpNotificationActive()) {
                    rejectPendingCall();
                }

                notifManager.showIncomingFullDuplexNotification(mContext, address);
            }
        }
    }

    private void onPendingCallRejected(final String address) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                addIncomingFullDuplexEvent(address, false);
            }
        }).start();
    }

    /**
     * The new flag follows missed, so answered or rejected calls are stored without counting as
     * unread.
     */
    private void addIncomingFullDuplexEvent(final String address, boolean missed) {
        final ConversationEvent event = new ConversationEvent();

        event.setDirection(ConversationEvent.EventDirection.Incoming);
        event.setMissed(missed);
        event.setType(ConversationEvent.EventType.Call);
        event.setNewEvent(missed);
        event.setSubtype(ConversationEvent.EventCallSubtype.FullDuplex.ordinal());

        new ConversationEventDAO().addEvent(mContext, address, event);
    }

    private void updateLastPttDuration(final DispatchConnection connection) {
        if (mLastPttEvent != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ConversationEventDAO dao = new ConversationEventDAO();
                    // Duration in whole seconds, truncated by integer division; for example, a
                    // call started 10 999 ms ago stores 10.
                    mLastPttEvent.setDuration(
                            (System.currentTimeMillis() - connection.getStartCallTime()) / 1000);
                    dao.updateEvent(mContext, mLastPttEvent);
                }
            }).start();
        }
    }

    private void rejectPendingCall() {
        // The pending notification is cleared even when no reject can be sent. The reject goes out
        // only while XMPP is connected.
        CallNotificationManager.INSTANCE.clearPendingFullDuplexNotification();
        IdenDispatchPhone ipDispatch = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        if (ipDispatch.isXmppConnected()) {
            XmppRil omicron = (XmppRil) ipDispatch.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
            omicron.rejectPendingFullDuplex();
        }
    }
}
