/*
 * Posts workday schedule notifications, but only when the workday feature and the
 * "service_enabled" preference are both on. createNotification builds a launcher intent to
 * MainActivity that carries the first date. It joins all dates into one text line, makes sure the
 * channel exists through createChannels, and then posts two notifications in the same group: a
 * summary under the fixed type id and a child under an id taken from the first date's hash.
 * clearNotification cancels notifications by the ids listed in WorkdayNotificationType.
 */
package com.motorola.ptt.notification.workday

import android.app.NotificationChannel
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
import com.motorola.ptt.notification.BaseNotificationManager
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

object WorkdayNotificationManager : BaseNotificationManager() {
    private const val CHANNEL_WORKDAY_ID = "channel_workday_id"
    private const val GROUP_KEY_WORKDAY = "com.motorola.ptt.notification.workday"
    private const val TAG = "WorkdayNotificationManager"
    const val WORKDAY_NOTIFICATION_TYPE_ID = 2

    enum class WorkdayNotificationType(val id: Int) {
        Summary(WORKDAY_NOTIFICATION_TYPE_ID)
    }

    /**
     * The dates are "yyyy-MM-dd" strings and the list must not be empty, since first() throws
     * NoSuchElementException on an empty list and parse throws ParseException on a string it
     * cannot read. An operation of "update" picks the update title, and any other value picks the
     * default content title.
     */
    fun createNotification(dates: List<String>, operation: String) {
        val serviceEnabled = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
            .getBoolean("service_enabled", false)
        if (MainApp.isWorkDayFeatureOn() && serviceEnabled) {
            val app = MainApp.getInstance()
            val title = if (operation == "update") {
                app.getString(R.string.notification_update_workday)
            } else {
                app.getString(R.string.notification_workday_content)
            }
            val intent = Intent("android.intent.action.MAIN")
            // Clear top and single top
            intent.flags = 603979776
            intent.addCategory("android.intent.category.LAUNCHER")
            intent.setClass(app, MainActivity::class.java)
            intent.putExtra("extra_show_workday", true)
            intent.putExtra("extra_is_workday", true)
            intent.putExtra("extra_schedule_date", dates.first())
            // The request code comes from the first date, so each dated notification keeps its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
            val pendingIntent = PendingIntent.getActivity(app, dates.first().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // Each date is parsed with the fixed pattern and then reformatted in the default
            // locale's date style, so two input dates become one text of the form "A, B".
            val summaryText = dates.map {
                DateFormat.getDateInstance(3).format(format.parse(it))
            }.joinToString(", ")
            // This id is the same value as the PendingIntent request code, so a later call with
            // the same first date replaces that child notification instead of adding a second one.
            val id = dates.first().hashCode()
            val workdayNotificationBuilder = NotificationCompat.Builder(app, CHANNEL_WORKDAY_ID)
                .setSmallIcon(R.drawable.ic_notif_workday)
                .setContentTitle(title)
                .setShowWhen(false)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setVisibility(1)
                .setColor(ContextCompat.getColor(app, R.color.theme_color))
                .setContentText(summaryText)
                .setGroup(GROUP_KEY_WORKDAY)
            // This runs before either doNotify call, so on API 26 and up the channel named in both
            // builders exists when they are posted.
            createChannels(app)
            // The summary shares the child's group key and is posted under the constant id from
            // WorkdayNotificationType.Summary, so each call replaces the previous summary while
            // children with different first dates stay listed under it.
            val summaryNotification = NotificationCompat.Builder(app, CHANNEL_WORKDAY_ID)
                .setSmallIcon(R.drawable.ic_notif_workday)
                .setContentTitle(title)
                .setContentText(summaryText)
                .setGroup(GROUP_KEY_WORKDAY)
                .setStyle(NotificationCompat.BigTextStyle().bigText(summaryText))
                .setContentIntent(pendingIntent)
                .setGroupSummary(true)
                .setColor(ContextCompat.getColor(app, R.color.theme_color))
                .setAutoCancel(true)
                .build()
            doNotify(WorkdayNotificationType.Summary.id, summaryNotification)
            doNotify(id, workdayNotificationBuilder.build())
            return
        }
        OLog.d(TAG, "Receiving Workday notification, but the feature is not enabled, so it won't be showed")
    }

    public override fun createChannels(context: Context) {
        // Notification channels exist only from API 26, so on older devices this does nothing and
        // the builders' channel id is unused.
        if (Build.VERSION.SDK_INT >= 26) {
            val channels = ArrayList<NotificationChannel>()
            val workdayChannel = createChannel(context, CHANNEL_WORKDAY_ID, R.string.notif_channel_workday, 2)
            channels.add(workdayChannel)
            notificationManager.createNotificationChannels(channels)
        }
    }

    fun clearNotification() {
        // The enum has only the Summary entry, so this passes just that id to the base class's
        // clearNotification.
        for (value in WorkdayNotificationType.values()) {
            clearNotification(value.id)
        }
    }
}
