/*
 * Posts a task notification when both the task feature flag and the "service_enabled" preference
 * are on. The title depends on the operation string. The text joins the task's formatted start
 * time with its optional title. Tapping it opens MainActivity with extras carrying the task's
 * start date. Each call posts a group summary under fixed id 0, then a child whose id is the hash
 * of startDate concatenated with startTime. Tasks that start at the same moment therefore replace
 * one another's child notification.
 */
package com.motorola.ptt.notification.task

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
import com.motorola.ptt.firebase.CreateTask
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.BaseNotificationManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object TaskNotificationManager : BaseNotificationManager() {
    private const val TAG = "TaskNotificationManager"
    const val TASK_NOTIFICATION_TYPE_ID = 0
    private const val CHANNEL_ID = "channel_task_id"
    private const val GROUP_KEY_TASK = "com.motorola.ptt.notification.task"

    /**
     * Holds one constant, so clearNotification removes only the summary id 0.
     */
    enum class TaskNotificationType(val id: Int) {
        Summary(TASK_NOTIFICATION_TYPE_ID),
    }

    fun createNotification(createdTask: CreateTask, operation: String) {
        OLog.d(TAG,"Created task : $createdTask")
        val context: Context = MainApp.getInstance()
        val enabled: Boolean = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(
                        "service_enabled",
                        false
            )
        // Either check failing skips everything below and only logs.
        if (MainApp.isTaskFeatureOn() && enabled) {
            // The match is exact and case-sensitive: only "update" picks the update text, and any
            // other value gets the generic task text.
            val title: String = if (operation == "update"){
                context.getString(
                    R.string.notification_update_task
                )
            }
            else{
                context.getString(
                    R.string.notification_task_content
                )
            }
            val intent = Intent(Intent.ACTION_MAIN)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.setClass(context, MainActivity::class.java)
            // The extras are plain string keys, so whatever reads them must use the same names.
            intent.putExtra("extra_show_task", true)
            intent.putExtra("extra_is_workday", false)
            intent.putExtra("extra_schedule_date", createdTask.startDate)

            // The request code is the hash of startDate+startTime, matching the child id.
            // FLAG_UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent.
            val pi = PendingIntent.getActivity(
                context, "${createdTask.startDate}${createdTask.startTime}".hashCode(), intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Expects startDate and startTime joined by one space. Without a timezone the device's
            // default zone is used. An unknown zone ID makes TimeZone fall back to GMT.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            if (createdTask.timezone != null) {
                inputFormat.timeZone = TimeZone.getTimeZone(createdTask.timezone)
            }
            // parse throws ParseException on text it cannot read; that, like a null result, falls
            // back to the raw "date - time" text.
            val parsedDate = try {
                inputFormat.parse("${createdTask.startDate} ${createdTask.startTime}")
            } catch (e: ParseException) {
                null
            }
            // The output format uses the device's default zone. For example, 14:30 parsed in UTC
            // shows as 16:30 on a device at UTC+2.
            val outputFormat = SimpleDateFormat("dd/MM - HH:mm", Locale.getDefault())
            val fareadDate = if (parsedDate == null) null else outputFormat.format(parsedDate)

            // listOfNotNull drops a null title, giving either "dd/MM - HH:mm - title" or just the
            // time part.
            val description = listOfNotNull(
                fareadDate ?: "${createdTask.startDate} - ${createdTask.startTime}",
                createdTask.title,
            ).joinToString(" - ")

            OLog.d(
                TAG,
                "Notification being created:\t" +
                        "title: '$title'\t" +
                        "description: '$description'"
            )

            val builder = NotificationCompat.Builder(context, CHANNEL_ID).apply {
                setSmallIcon(R.drawable.ic_notif_task)
                setContentTitle(title)
                // Hides the post timestamp, since the text already carries the task's start time.
                setShowWhen(false)
                setOngoing(false)
                setAutoCancel(true)
                setContentIntent(pi)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                color = ContextCompat.getColor(context, R.color.theme_color)
                setContentText(description)
                setGroup(GROUP_KEY_TASK)
            }

            createChannels(context)
            val groupBuilder =
                NotificationCompat.Builder(context, CHANNEL_ID).apply {
                    setSmallIcon(R.drawable.ic_notif_task)
                    setContentTitle(title)
                    setContentText(description)
                    setGroup(GROUP_KEY_TASK)
                    // BigTextStyle lets the summary expand to show the whole description when it
                    // is longer than one line.
                    setStyle(NotificationCompat.BigTextStyle().bigText(description))
                    setContentIntent(pi)
                    setGroupSummary(true)
                    color = ContextCompat.getColor(context, R.color.theme_color)
                    setAutoCancel(true)
                }

            doNotify(TaskNotificationType.Summary.id, groupBuilder.build())
            // Same hash as the request code, so a later task with an identical start date and time
            // overwrites this one.
            doNotify(
                "${createdTask.startDate}${createdTask.startTime}".hashCode(),
                builder.build()
            )
        } else {
            OLog.d(
                TAG,
                "Receiving Task notification, but the feature is not enabled, " +
                        "so it won't be showed"
            )
        }
    }

    fun clearNotification() {
        TaskNotificationType.values().forEach {
            clearNotification(it.id)
        }
    }

    /**
     * Registers the single low-importance task channel on API 26 and above; it is called before
     * every post.
     */
    override fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannels = ArrayList<NotificationChannel>()

            notificationChannels.add(createChannel(
                context,
                CHANNEL_ID,
                R.string.notif_channel_task,
                NotificationManager.IMPORTANCE_LOW,
            ))

            notificationManager.createNotificationChannels(notificationChannels)
        }
    }
}
