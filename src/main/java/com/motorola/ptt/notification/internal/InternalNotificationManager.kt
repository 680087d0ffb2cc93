/*
 * Shows stored in-app notification records as grouped, low-importance system notifications, and
 * cancels them again. createNotification does nothing unless the "service_enabled" preference is
 * on. Otherwise it builds a launcher intent for MainActivity, derives a large icon from the
 * profile bitmap for the record's ufmi and makes sure the channel exists. It then posts a group
 * summary under a fixed id, followed by the individual entry. Channel creation, posting and
 * cancelling go through the helpers inherited from BaseNotificationManager.
 */
package com.motorola.ptt.notification.internal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.BaseNotificationManager
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.profile.ProfileUtils
import java.util.ArrayList

object InternalNotificationManager : BaseNotificationManager() {

    private const val TAG = "InternalNotificationManager"

    /**
     * Both builders and createChannels must use this same id, or posts on API 26+ target a channel
     * that was never created.
     */
    private const val CHANNEL_NOTIFICATION_ID = "channel_notification_id"
    /**
     * Shared by the summary and the individual entry so the system bundles them under the summary.
     */
    private const val GROUP_KEY_NOTIFICATION = "com.motorola.ptt.notification.internal"

    const val NOTIFICATION_SUMMARY_ID = 9
    const val NOTIFICATION_INDIVIDUAL_ID = 10

    /**
     * clearNotification() walks these entries, so it cancels exactly ids 9 and 10.
     */
    enum class InternalNotificationType(val id: Int) {
        Summary(NOTIFICATION_SUMMARY_ID),
        Individual(NOTIFICATION_INDIVIDUAL_ID)
    }

    override fun createChannels(context: Context) {
        // Channels exist only from API 26, so on older releases this returns and
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val channels = ArrayList<NotificationChannel>()

        // Update notification channel
        channels.add(
            createChannel(
                context,
                CHANNEL_NOTIFICATION_ID,
                R.string.notif_channel_notification,
                NotificationManager.IMPORTANCE_LOW
            )
        )

        // Update channels in manager
        notificationManager.createNotificationChannels(channels)
    }

    fun clearNotification() {
        InternalNotificationType.values().forEach { internalNotificationType ->
            clearNotification(internalNotificationType.id)
        }
    }

    fun createNotification(notification: InternalNotification) {
        // The preference defaults to false, so nothing is posted until the service has been
        // enabled.
        if (!PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                .getBoolean("service_enabled", false)
        ) {
            OLog.d(
                TAG,
                "Receiving Internal Notification, but service is not enabled, so it won't be showed"
            )
            return
        }

        val context = MainApp.getInstance()

        val notificationTitle =
            if (InternalNotificationType.values().isNotEmpty()) notification.description
            else context.getString(R.string.notification_notification_content)

        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one, and the extra marks the launch as coming from a notification.
        val resultIntent = Intent(Intent.ACTION_MAIN).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            addCategory(Intent.CATEGORY_LAUNCHER)
            setClass(context, MainActivity::class.java)
            putExtra("extra_show_notification", true)
        }
        // FLAG_UPDATE_CURRENT keeps the intent usable for every tap; request code 0 means every post
        // shares the same PendingIntent slot.
        val pendingResultIntent = PendingIntent.getActivity(context,
            0,
            resultIntent,
            PendingIntent.FLAG_UPDATE_CURRENT)

        // The Profile is built from the ufmi only to look up the contact bitmap used as the large
        // icon.
        val profile = Profile(notification.ufmi)
        val contactBitmap = ProfileUtils.getProfileBitmap(context, profile)

        val smallIcon = R.drawable.ic_notif_online

        val largeIcon = getLargeIconForDrawable(
            context,
            contactBitmap
        )

        // The individual entry is not ongoing, cancels itself when tapped and stays fully visible
        // on the lock screen.
        val builder = NotificationCompat.Builder(context, CHANNEL_NOTIFICATION_ID).apply {

            setSmallIcon(smallIcon)
            setLargeIcon(largeIcon)
            setContentTitle(notificationTitle)
            setOngoing(false)
            setAutoCancel(true)
            setContentIntent(pendingResultIntent)

            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            color = ContextCompat.getColor(context, R.color.theme_color)

            setGroup(GROUP_KEY_NOTIFICATION)
        }

        //Create Notification Channel for Android Oreo and later
        createChannels(context)

        // Create Summary Notification
        val builderSummary =
            NotificationCompat.Builder(context, CHANNEL_NOTIFICATION_ID).apply {
                setSmallIcon(smallIcon)
                setLargeIcon(largeIcon)
                setContentTitle(notificationTitle)
                setGroup(GROUP_KEY_NOTIFICATION)
                setContentIntent(pendingResultIntent)
                // Marks this notification as the header of the group that the individual entries
                // join through the same group key.
                setGroupSummary(true)
                color = ContextCompat.getColor(context, R.color.theme_color)
                setAutoCancel(true)
            }

        // The summary always uses id 9, so each new post replaces the previous summary instead of
        // adding another one.
        doNotify(
            InternalNotificationType.Summary.id,
            builderSummary.build()
        )

        // The id is the data class hashCode, which is computed from every field, so a record with
        // identical fields replaces the earlier entry and any changed field gives a new id.
        doNotify(
            notification.hashCode(),
            builder.build()
        )
    }
}
