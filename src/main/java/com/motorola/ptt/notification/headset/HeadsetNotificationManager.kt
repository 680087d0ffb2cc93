/*
 * When the "service_enabled" preference is true, posts a dismissable headset-plugged tip whose
 * text depends on whether the headset shortcut preference is already set. Tapping the tip opens
 * OneTouchSettingsActivity. createNotification registers the low-importance channel and posts
 * under id 3. clearNotification clears the id of every HeadsetNotificationType.
 */
package com.motorola.ptt.notification.headset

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

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.BaseNotificationManager
import com.motorola.ptt.settings.ui.OneTouchSettingsActivity

object HeadsetNotificationManager : BaseNotificationManager() {
    private const val CHANNEL_ID = "channel_headset_id"

    private const val TAG = "HeadsetNotificationManager"

    /**
     * The id the Plugged entry uses both to post and to clear this manager's notification.
     */
    const val HEADSET_NOTIFICATION_TYPE_ID = 3

    enum class HeadsetNotificationType(val id: Int) {
        Plugged(HEADSET_NOTIFICATION_TYPE_ID)
    }

    override fun createChannels(context: Context) {
        // Android Oreo new notification channel concept
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val headsetChannel = createChannel(
                context, CHANNEL_ID,
                R.string.notif_channel_headset, NotificationManager.IMPORTANCE_LOW
            )
            val list = ArrayList<NotificationChannel>()
            list.add(headsetChannel)
            notificationManager.createNotificationChannels(list)
        }
    }

    fun createNotification() {
        val context = MainApp.getInstance()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Both preferences default to false when absent: with no service flag nothing is shown,
        // and with no shortcut flag the configure text is chosen.
        val serviceEnabled = prefs.getBoolean("service_enabled", false)
        val hasConfiguredShortcut = prefs.getBoolean(
            "preference_headset_configured",
            false
        )

        if (!serviceEnabled) {
            OLog.d(TAG, "Headphone plugged but service is off!")
            return
        }

        val title = context.getString(R.string.service_tips_headset_plugged)
        // Example: preference_headset_configured set to true gives the set-shortcut tip; false or
        // unset gives the configure tip.
        val text = if (hasConfiguredShortcut)
            context.getString(R.string.service_tips_headset_set_shortcut)
        else
            context.getString(R.string.service_tips_headset_configure)

        // A MAIN/LAUNCHER intent aimed directly at OneTouchSettingsActivity; CLEAR_TOP with
        // SINGLE_TOP reuses a running instance at the top of the task instead of stacking a new
        // one.
        val intent = Intent("android.intent.action.MAIN")
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.addCategory("android.intent.category.LAUNCHER")
        intent.setClass(context, OneTouchSettingsActivity::class.java)

        // Request code 0 with FLAG_ONE_SHOT, so the tap action can be used only once.
        val pendingIntent = PendingIntent
            .getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        builder.setSmallIcon(R.drawable.ic_notif_online)
        builder.setContentTitle(title)
        builder.setShowWhen(false)
        // Not ongoing and auto-cancelled, so a tap or swipe dismisses the tip, unlike the ongoing
        // geofence warning.
        builder.setOngoing(false)
        builder.setAutoCancel(true)
        builder.setContentIntent(pendingIntent)
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        builder.color = ContextCompat.getColor(context, R.color.theme_color)
        builder.setContentText(text)

        // Runs on every post so the channel exists before doNotify on Android O and later.
        createChannels(context)

        val notification = builder.build()
        doNotify(HeadsetNotificationType.Plugged.id, notification)
    }

    /**
     * Iterates the enum, so every headset notification kind is cleared by its id.
     */
    fun clearNotification() {
        for (type in HeadsetNotificationType.values()) {
            clearNotification(type.id)
        }
    }
}
