package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.notification.alert.AlertNotificationManager;

/**
 * Receives the alarm "com.motorola.ptt.DISMISS_INCALL_ALERT" that IncomingCallAlertDialog and
 * AlertDetail set when an incoming call alert starts: the alert timed out, so its notification and
 * sound are cleared and the alert screen (CallAlertBackgroundActivity) is told to close.
 */
public class CallAlertReceiver extends BroadcastReceiver {
    private static final String TAG = "CallAlertReceiver";
    public static final String ACTION_DISMISS_INCALL_ALERT = "com.motorola.ptt.DISMISS_INCALL_ALERT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action does nothing.
        if (intent == null || !ACTION_DISMISS_INCALL_ALERT.equals(intent.getAction())) {
            return;
        }
        OLog.d(TAG, "Incoming call alert timed out");
        // The notification and sound are cleared even when no alert screen is open.
        AlertNotificationManager.INSTANCE.clearPendingAlertNotification();
        // Re-sent through the local broadcast manager with the same action, so only receivers in
        // this process, such as CallAlertBackgroundActivity, get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_DISMISS_INCALL_ALERT));
    }
}
