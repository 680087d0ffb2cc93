/*
 * Acts on an alert notification for one address from a background worker. It reads the address and
 * an action from the intent, then dials, opens the alert screen or only dismisses. Each known
 * action ends by clearing that address's alert notification.
 */
package com.motorola.ptt

import android.app.IntentService
import android.content.Intent
import com.motorola.ptt.notification.alert.AlertNotificationManager

class AlertIntentService : IntentService("AlertIntentService") {
    private val mainApp: MainApp = MainApp.getInstance()

    override fun onHandleIntent(intent: Intent?) {
        // Without an address there is nothing to act on, so the intent is dropped; a missing or
        // unknown action is ignored the same way.
        val address = intent?.getStringExtra("address") ?: return
        intent.getStringExtra("com.motorola.ptt.ACTION_ALERT")?.also { action ->
            when (action) {
                "com.motorola.ptt.ACTION_CALL_ALERT" -> call(address)
                "com.motorola.ptt.ACTION_OPEN_ALERT" -> open(address)
                "com.motorola.ptt.ACTION_STOP_ALERT" -> stop(address)
            }
        }
    }

    private fun open(address: String) {
        val intent = Intent(applicationContext, CallAlertBackgroundActivity::class.java).apply {
            // NEW_TASK is needed because the activity is started from a service context, not from
            // an activity.
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            this.putExtra("address", address)
        }
        applicationContext.startActivity(intent)
        stop(address)
    }

    private fun call(address: String) {
        mainApp.mainServiceBinder.dialPrivate(address, true)
        stop(address)
    }

    private fun stop(address: String) {
        AlertNotificationManager.clearAlertNotification(address)
    }
}
