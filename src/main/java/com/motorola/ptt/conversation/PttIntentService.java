/*
 * Handles actions from the push-to-talk heads-up notification on IntentService's worker thread: it
 * clears the pending notification and, for the open-conversation action, starts
 * ConversationActivity for the address carried in the intent's extras.
 */
package com.motorola.ptt.conversation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.notification.calls.CallNotificationManager;

public final class PttIntentService extends IntentService {

    public PttIntentService() {
        super("PttIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent activityIntent;
        String address;

        // Intents that are null or carry no extras are ignored before the notification is cleared.
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        Context context = getApplicationContext();

        // Cleared for every action that gets this far, so the dismiss case only repeats this call.
        CallNotificationManager.INSTANCE.clearPendingPttNotification();

        switch (intent.getStringExtra("com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION")) {
            case "com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION_DISMISS":
                CallNotificationManager.INSTANCE.clearPendingPttNotification();
                break;

            case "com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION_OPEN_CONVERSATION":
                activityIntent = new Intent(context, ConversationActivity.class);
                // NEW_TASK is needed because the activity is started from a service context, while
                // SINGLE_TOP and REORDER_TO_FRONT bring an existing ConversationActivity forward
                // instead of stacking a new one.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                address = intent.getExtras().getString("address");
                activityIntent.putExtra("address", address);
                // Marks the conversation as incoming and as opened from the notification.
                activityIntent.putExtra("extra_call_direction_incoming", true);
                activityIntent.putExtra("extra_conversation_started_from_notification", true);
                context.startActivity(activityIntent);
                break;

            default:
                break;
        }
    }
}
