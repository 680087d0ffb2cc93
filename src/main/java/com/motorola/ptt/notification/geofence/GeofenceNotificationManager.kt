/*
 * Posts a geofence warning that the user has left the area, and clears it on request.
 * createNotification registers the low-importance channel, builds an ongoing notification in the
 * geofence group and posts it under the Summary id 4. clearNotification walks every
 * GeofenceNotificationType and clears each id.
 */
package com.motorola.ptt.notification.geofence

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.notification.BaseNotificationManager

object GeofenceNotificationManager : BaseNotificationManager() {
    private const val CHANNEL_ID = "channel_geofence_id"

    private const val GROUP_KEY_GEOFENCE = "com.motorola.ptt.notification.geofence"

    private const val TAG = "GeofenceNotificationManager"

    const val GEOFENCE_NOTIFICATION_TYPE_ID = 4

    /**
     * Each entry maps a notification kind to its id; because clearNotification iterates every
     * entry, a new kind added here is also cleared.
     */
    enum class GeofenceNotificationType(val id: Int) {
        Summary(GEOFENCE_NOTIFICATION_TYPE_ID)
    }

    override fun createChannels(context: Context) {
        // Android Oreo new notification channel concept
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val geofenceChannel = createChannel(
                context,
                CHANNEL_ID,
                R.string.notif_channel_geofence,
                NotificationManager.IMPORTANCE_LOW
            )
            val list = ArrayList<NotificationChannel>()
            list.add(geofenceChannel)
            notificationManager.createNotificationChannels(list)
        }
    }

    fun createNotification() {
        val context = MainApp.getInstance()
        val title = context.getString(R.string.notification_area_warnig_geofence)
        val text = context.getString(R.string.notification_left_area__geofence)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        builder.setSmallIcon(R.drawable.ic_notif_sharing_location)
        builder.setContentTitle(title)
        builder.setContentText(text)
        // No timestamp is shown; ongoing and not auto-cancelled, so the warning stays until
        // clearNotification removes it.
        builder.setShowWhen(false)
        builder.setOngoing(true)
        builder.setAutoCancel(false)
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        builder.color = ContextCompat.getColor(context, R.color.theme_color)
        builder.setContentText(text)
        // The group key lets the system bundle notifications that share it.
        builder.setGroup(GROUP_KEY_GEOFENCE)

        // Registered before posting, so on Android O and later the channel exists when the
        // notification is posted.
        createChannels(context)

        val notification = builder.build()
        doNotify(GeofenceNotificationType.Summary.id, notification)
    }

    fun clearNotification() {
        for (type in GeofenceNotificationType.values()) {
            clearNotification(type.id)
        }
    }
}
