/*
 * Handles private call alerts in both directions on top of GenericCallInterface. For an outgoing
 * alert, dialCall passes the base telephony check, dials with the NDM or Omicron technology, plays
 * the sent tone, masks voice services and logs an outgoing Alert event. For an incoming alert,
 * processIncomingCall treats it as missed while a telephony call is active. Otherwise it logs the
 * alert and shows it, through an activity below Android 10 or a notification from Android 10 on.
 * Messages are handled only while the foreground connection is a call alert.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;

import com.motorola.ptt.CallAlertBackgroundActivity;
import com.motorola.ptt.MainService;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.notification.alert.AlertNotificationManager;
import com.motorola.ptt.notification.event.EventNotificationManager;

public class AlertCallInterface extends GenericCallInterface<CallAlertConnection> {
    private static final String TAG = "AlertCallInterface";

    public AlertCallInterface(Context context, Dispatch ip, MainService.MainServiceBinder binder) {
        super(context, ip, binder);
    }

    @Override
    public void handleMessage(Message msg) {
        // Drops every message, state changes included, unless the foreground connection is a
        // CallAlertConnection. A null connection also fails instanceof.
        if (!(getConnection() instanceof CallAlertConnection)) {
            return;
        }

        super.handleMessage (msg);
    }

    public boolean dialCall(String address, boolean isOmicron) throws DispatchCallStateException {
        // Nothing below runs when the base check fails, so there is no dial, tone or event during
        // a telephony call.
        boolean dialed = super.dialCall(address);

        if (dialed) {
            Dispatch.Technology tech = Dispatch.Technology.NDM;
            // Omicron alerts use the OMICRON technology and get no CDR here. NDM alerts get an
            // outgoing CALL_ALERT CDR before dialing.
            if (isOmicron) {
                tech = Dispatch.Technology.OMICRON;
            } else {
                createCdrData(address, ServerCallType.CALL_ALERT, ConversationEvent.EventDirection.Outgoing);
            }

            mIpDispatch.dialCallAlert(address, tech);
            PttTonePlayer.startTone(PttTonePlayer.TONE_CA_SENT);

            // Masks ALL_VOICE_SERVICES, attributed to SOURCE_PHONE_APP, after the alert has been
            // dialed.
            mIpDispatch.maskServices(ServiceMask.ALL_VOICE_SERVICES, true, ServiceMask.SOURCE_PHONE_APP);

            /* create call alert */
            ConversationEvent evt = new ConversationEvent();
            // Outgoing events carry no missed or new-event flag, unlike the events written by
            // addAlertCallLog.
            evt.setDirection(ConversationEvent.EventDirection.Outgoing);
            evt.setType(ConversationEvent.EventType.Alert);
            evt.setSubtype(ConversationEvent.EventCallSubtype.Private.ordinal());

            ConversationEventDAO dao = new ConversationEventDAO();
            dao.addEvent(mContext, address, evt);
        }

        return dialed;
    }

    @Override
    public void processIncomingCall(CallAlertConnection c) {
        super.processIncomingCall(c);

        // During a telephony call the alert only becomes a missed event, with no CDR, activity or
        // alert notification.
        if (mBinder.isTelephonyCallActive()) {
            onMissedAlert(c);
        } else {
            if(c.getTechnology() == Dispatch.Technology.NDM) {
                createCdrData(c.getAddress(), ServerCallType.CALL_ALERT, ConversationEvent.EventDirection.Incoming);
            }

            addAlertCallLog(c, false);

            // Android 10 limits starting activities from the background, so from Q on a
            // notification is posted instead. FLAG_ACTIVITY_NEW_TASK is needed to start an
            // activity from a non-Activity context.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Intent incomingcall = new Intent(mContext, CallAlertBackgroundActivity.class);
                incomingcall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                /* send information to activity */
                incomingcall.putExtra("address", c.getAddress());

                mContext.startActivity(incomingcall);
            } else {
                AlertNotificationManager.INSTANCE.createNotification(c.getAddress(), mContext);
                EventNotificationManager.INSTANCE.updateNotification(false);
            }
        }
    }

    private void onMissedAlert(CallAlertConnection c) {
        /* create missed notification */
        addMissedNotification(c.getAddress());

        /* play audio */
        MDTAudioSystem audioManager = mBinder.getMDTAudioSystem();
        // The call-waiting tone plays only when an audio system is available and the dispatch mode
        // is not MODE_DISPATCH_TALK.
        if (audioManager != null && NDMAudioManager.getDispatchMode() != MDTAudioSystem.MODE_DISPATCH_TALK) {
            audioManager.startTone(MDTAudioSystem.TONE_CALL_WAITING);
        }

        /* add bubble */
        addAlertCallLog(c, true);
    }

    /**
     * Logs an incoming private Alert event. It is flagged as new only while the contact's
     * conversation is not visible.
     */
    private void addAlertCallLog(CallAlertConnection c, boolean missed) {
        String contactAddress = c.getAddress();

        ConversationEvent evt = new ConversationEvent();
        evt.setDirection(ConversationEvent.EventDirection.Incoming);
        evt.setMissed(missed);
        evt.setType(ConversationEvent.EventType.Alert);
        evt.setSubtype(ConversationEvent.EventCallSubtype.Private.ordinal());

        if(!ConversationControllerFactory.getInstance().isConversationVisible(contactAddress)){
            evt.setNewEvent(true);
        }

        ConversationEventDAO dao = new ConversationEventDAO();
        dao.addEvent(mContext, contactAddress, evt);
    }

    @Override
    protected boolean mustUpdateCallDuration() {
        return false;
    }
}
