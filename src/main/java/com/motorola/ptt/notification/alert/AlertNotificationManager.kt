/*
 * Singleton that posts one ongoing, full-screen alert notification for each group call address and
 * clears it later. createNotification gives each address a fixed slot, requests a full wake state,
 * keeps an AlertDetail for the address and builds three service PendingIntents. It then looks up
 * the contact name and photo in the background and builds and posts the notification on the UI
 * thread. clearAlertNotification stops the AlertDetail's sound and cancels the notification, and
 * the two maps are the state these calls share.
 */
package com.motorola.ptt.notification.alert

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.motorola.ptt.AlertIntentService
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.alert.AlertDetail
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.CallEventNotificationManager
import com.motorola.ptt.util.ContactUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

object AlertNotificationManager: CallEventNotificationManager() {

    /**
     * Maps each address to its slot index; nothing here removes entries, so an address keeps its
     * slot for the life of the process.
     */
    private val notificationIdFromAddress = mutableMapOf<String, Int>()
    /**
     * Holds one AlertDetail per address while its alert is active; the entry is removed in
     * clearAlertNotification after its sound is stopped.
     */
    private val alertDetailFromAddress = mutableMapOf<String, AlertDetail>()

    private const val CHANNEL_SERVICE_ID = "channel_alert_id"
    private const val BASE_NOTIFICATION_ID = 25

    fun createNotification(groupCallAddress: String, applicationContext: Context = MainApp.getInstance()) {
        var notificationId = notificationIdFromAddress[groupCallAddress]

        if (notificationId == null) {
            // The new index is the map size before insertion, so addresses get 0, 1, 2 in the
            // order first seen, with no gaps because entries stay.
            notificationId = notificationIdFromAddress.size
            notificationIdFromAddress[groupCallAddress] = notificationId
        }

        MainApp.requestWakeState(MainApp.WAKE_STATE_FULL)

        // Created only when absent, so a repeated alert for the same address reuses the existing
        // AlertDetail.
        if (! alertDetailFromAddress.containsKey(groupCallAddress)) {
            alertDetailFromAddress[groupCallAddress] = AlertDetail(groupCallAddress, applicationContext)
        }

        // Three request codes per address: open, call and stop
        val baseId = (notificationId * 3)
        // PendingIntent matching ignores extras, so these distinct request codes keep the intents
        // apart; for example, slot 2 gets codes 6, 7 and 8, which no other slot shares.
        val notificationIntent: PendingIntent = AlertNotificationManager.pendingAction(applicationContext, groupCallAddress, baseId + 0, "com.motorola.ptt.ACTION_OPEN_ALERT")
        val acceptIntent: PendingIntent = pendingAction(applicationContext, groupCallAddress, baseId + 1, "com.motorola.ptt.ACTION_CALL_ALERT")
        val closeIntent: PendingIntent = pendingAction(applicationContext, groupCallAddress, baseId + 2, "com.motorola.ptt.ACTION_STOP_ALERT")

        // The name and photo lookups run in the background, and the notification is built and
        // posted only once they return, on the UI thread.
        doAsync {

            val name = ContactUtils.getContactName(applicationContext, groupCallAddress)
            val photo = getContactThumbnailPhoto(applicationContext, Profile(groupCallAddress, name))

            uiThread {

                val builder = NotificationCompat.Builder(applicationContext, CHANNEL_SERVICE_ID).apply {
                    this.setLargeIcon(photo)
                    this.setSmallIcon(R.drawable.ic_notif_actions)
                    this.setContentTitle(applicationContext.getString(R.string.alert_label))
                    this.setContentText(groupCallAddress)
                    this.setPriority(NotificationCompat.PRIORITY_HIGH)
                    this.setColor(ContextCompat.getColor(applicationContext, R.color.theme_color))
                    this.setCategory(Notification.CATEGORY_CALL)
                    this.setContentIntent(notificationIntent)
                    // The same intent serves for a tap and for the full-screen launch.
                    this.setFullScreenIntent(notificationIntent, true)
                    // Swiping the notification away sends the stop action, the same as the dismiss
                    // button.
                    this.setDeleteIntent(closeIntent)
                    this.setAutoCancel(true)
                    this.setSilent(true)
                    this.setOngoing(true)

                    this.addAction(0, applicationContext.getString(R.string.fd_label), acceptIntent)
                    this.addAction(0, applicationContext.getString(R.string.dismiss_label), closeIntent)
                }

                val notification = builder.build()

                // Runs before every post; creating a channel whose ID already exists does not
                // fail, so repeating it is allowed.
                createChannels(applicationContext)
                // The posted ID is the slot plus 25, so slot 0 posts ID 25; clearAlertNotification
                // cancels with the same sum.
                doNotify(BASE_NOTIFICATION_ID + notificationId, notification)
            }
        }



    }

    private fun pendingAction(applicationContext: Context, groupCallAddress: String, reqCode: Int, action: String): PendingIntent {
        val intent = Intent(applicationContext, AlertIntentService::class.java).apply {
            putExtra("com.motorola.ptt.ACTION_ALERT", action)
            putExtra("address", groupCallAddress)
        }

        // FLAG_UPDATE_CURRENT puts these extras on any existing PendingIntent with the same
        // request code and intent.
        return PendingIntent.getService(applicationContext, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun clearAlertNotification(groupCallAddress: String) {
        val alertDetail = alertDetailFromAddress[groupCallAddress]
        alertDetail?.removeAlertSound()
        alertDetailFromAddress.remove(groupCallAddress)
        // The slot stays in notificationIdFromAddress, so a later alert for this address reuses
        // the same notification ID and request codes.
        notificationIdFromAddress[groupCallAddress]?.let { clearNotification(BASE_NOTIFICATION_ID+ it) }
    }

    fun clearPendingAlertNotification() {
        // Iterates over a copy of the keys; this covers every address that has had an alert, not
        // only those still active.
        notificationIdFromAddress.keys.toSet().forEach { clearAlertNotification(it) }
    }

    override fun createChannels(context: Context) {

        // Registers one high-importance channel, which lets the notification use its full-screen
        // intent and show prominently.
        val listChannel = arrayListOf(
            createChannel(context, CHANNEL_SERVICE_ID, R.string.notif_channel_alert, NotificationManager.IMPORTANCE_HIGH)
        )

        notificationManager.createNotificationChannels(listChannel)
    }
}
