package com.motorola.ptt.notification

import android.app.IntentService
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.motorola.ptt.MainActivity
import com.motorola.ptt.util.PttUtils

/**
 * Target of the event notifications (EventNotificationManager): opens the conversation of the
 * "address" extra, or the main screen when the notification spans several conversations.
 */
class NotificationAddressHandlerService : IntentService("NotificationAddressHandlerService") {

    override fun onHandleIntent(intent: Intent?) {
        val address = intent?.getStringExtra("address")
        // onHandleIntent runs on the service's worker thread; opening the conversation and
        // starting the activity are posted to the main thread.
        Handler(Looper.getMainLooper()).post {
            if (address != null) {
                PttUtils.openConversation(applicationContext, address)
            } else {
                // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses
                // a running MainActivity and closes the screens above it.
                startActivity(Intent(applicationContext, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                })
            }
        }
    }
}
