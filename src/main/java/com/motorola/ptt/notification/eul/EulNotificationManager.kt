/*
 * Shows one end user logging notification whose text is the status string passed in, but only
 * while the "service_enabled" preference is true. createNotification builds the notification and
 * makes sure the low-importance channel exists through createChannels. It then clears any earlier
 * notification with the fixed id 14 and posts the new one through doNotify. clearNotification
 * removes it by the same id. Tapping the notification opens EndUserLoggingActivity and dismisses
 * the notification.
 */
package com.motorola.ptt.notification.eul

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.motorola.ptt.EndUserLoggingActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.BaseNotificationManager

object EulNotificationManager : BaseNotificationManager() {
    /**
     * The same channel id is used when creating the channel and when building the notification; on
     * Android O and later the two must match for the notification to land in this channel.
     */
    private const val CHANNEL_EUL_ID = "channel_eul_id"

    private const val TAG = "EulNotificationManager"

    /**
     * A fixed id shared by createNotification and clearNotification, so a newer end user logging
     * notification replaces the older one.
     */
    const val EUL_NOTIFICATION_ID = 14

    /**
     * Channels exist only from Android O (API 26); on older versions nothing is created, and
     * NotificationCompat ignores the channel id.
     */
    override fun createChannels(context: Context) {
        // Android Oreo new notification channel concept
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val eulChannel = createChannel(
                context, CHANNEL_EUL_ID,
                R.string.notif_channel_eul, NotificationManager.IMPORTANCE_LOW
            )
            val list = ArrayList<NotificationChannel>()
            list.add(eulChannel)
            notificationManager.createNotificationChannels(list)
        }
    }

    fun clearNotification() {
        clearNotification(EUL_NOTIFICATION_ID)
    }

    /*
     * End user logging notification
     */
    fun createNotification(status: String) {
        /*
         * get the notification title
         */

        val prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
        // Defaults to false, so with no stored value nothing is shown.
        val service_enabled: Boolean = prefs.getBoolean("service_enabled", false)

        val context = MainApp.getInstance()
        val title: String = context.getString(R.string.notification_eul_title)

        if (!service_enabled) {
            OLog.w(TAG, "Tried to make an end user logging event, but service is not enabled, so it won't be showed")
            return
            }
        /*
         * specify the intent and action needed when the user tap or
         * swipe the notification
         */

        val actionIntent = Intent(context, EndUserLoggingActivity::class.java)
        // Request code 0 with FLAG_ONE_SHOT means the PendingIntent can fire only once;
        // FLAG_IMMUTABLE is added only from API 23, where that flag exists.
        val actionPendingIntent = PendingIntent.getActivity(
            context, 0, actionIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_ONE_SHOT
            }
        )

        /*
         * build the notification with the given status as its text
         */
        val builder = NotificationCompat.Builder(
            context,
            CHANNEL_EUL_ID
        )
        builder.setSmallIcon(R.drawable.ic_notif_online)
        builder.setContentTitle(title)
        builder.setOngoing(false)
        builder.setAutoCancel(true)
        builder.setContentIntent(actionPendingIntent)
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        builder.setContentText(status)
        builder.color = ContextCompat.getColor(context, R.color.theme_color)

        // Runs on every post so the channel exists before doNotify; registering a channel id that
        // already exists does not create a duplicate.
        createChannels(context)

        // Removes the previous notification with id 14 before the new status is posted.
        clearNotification()

        val notification = builder.build()
        doNotify(EUL_NOTIFICATION_ID, notification)
    }
}
