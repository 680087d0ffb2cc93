/*
 * Handles the actions from a full-duplex call notification on the IntentService worker thread.
 * Each intent first clears the pending notification, then answers, opens or rejects the call
 * according to the action extra. Answering and opening both stop voice-note recording, send the
 * matching XMPP command only while connected, and then launch FullDuplexActivity with the caller's
 * address.
 */
package com.motorola.ptt.fd.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.vn.VoiceNoteRecorder;

public final class FullDuplexIntentService extends IntentService {

    public FullDuplexIntentService() {
        super(FullDuplexIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        CallNotificationManager.INSTANCE.clearPendingFullDuplexNotification();

        // Any other action value does nothing beyond clearing the notification.
        switch (intent.getStringExtra("com.motorola.ptt.ACTION_FULL_DUPLEX")) {
            case "com.motorola.ptt.ACTION_ANSWER_FULL_DUPLEX":
                answer(intent.getStringExtra("address"), true);
                break;

            case "com.motorola.ptt.ACTION_OPEN_FULL_DUPLEX":
                answer(intent.getStringExtra("address"), false);
                break;

            case "com.motorola.ptt.ACTION_REJECT_FULL_DUPLEX":
                reject();
                break;
        }
    }

    /**
     * When accept is true an acceptance is sent for the address; when false the pending request is
     * only opened and no response is sent.
     */
    private void answer(String address, boolean accept) {
        Context context = getApplicationContext();

        VoiceNoteRecorder vnr = VoiceNoteRecorder.getInstance();
        vnr.stopRecording();

        IdenDispatchPhone xmppDispatch = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        if (xmppDispatch.isXmppConnected()) {
            XmppRil xmppRil = (XmppRil) xmppDispatch.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
            if (accept) {
                xmppRil.respondToFullDuplex(address, true);

            } else {
                xmppRil.openPendingFullDuplex();
            }
        }

        // The activity is started even when XMPP is not connected and no command was sent.
        Intent fdIntent = new Intent(context, FullDuplexActivity.class);
        fdIntent.putExtra("address", address);
        // NEW_TASK is required to start an activity from a service context. SINGLE_TOP reuses an
        // instance already on top, which then receives the address through onNewIntent.
        // NO_USER_ACTION keeps the launch from counting as the user leaving the current activity.
        fdIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(fdIntent);
    }

    private void reject() {
        CallNotificationManager.INSTANCE.clearPendingFullDuplexNotification();

        IdenDispatchPhone phone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();

        // Without an XMPP connection no rejection is sent, and only the notification is cleared.
        if (phone.isXmppConnected()) {
            XmppRil xmppRil = (XmppRil) phone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
            xmppRil.rejectPendingFullDuplex();
        }
    }
}
