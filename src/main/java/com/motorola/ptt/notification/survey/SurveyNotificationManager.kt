/*
 * Shows a low-importance "survey" notification when the "service_enabled" preference is true, and
 * only logs a warning when it is false. Both entry points read that preference first and build a
 * child notification whose tap opens MainActivity. They register the channel and post a group
 * summary under a fixed id. They then post the child under an id taken from the survey's hashCode.
 * The two entry points run the same steps and differ only in the survey model they accept.
 */
package com.motorola.ptt.notification.survey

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
import com.motorola.ptt.notification.BaseNotificationManager
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew

object SurveyNotificationManager : BaseNotificationManager() {
    private const val TAG = "SurveyNotificationManager"

    private const val SURVEY_NOTIFICATION_ID = 11
    /**
     * Posting the summary under this one fixed id on every call updates a single summary rather
     * than stacking new ones.
     */
    const val SURVEY_SUMMARY_NOTIFICATION_ID = 12
    private const val CHANNEL_SURVEY_ID = "channel_survey_id"
    private const val GROUP_KEY_NOTIFICATION = "com.motorola.ptt.notification.survey"

    /**
     * Channels exist only from API 26, so older devices skip registration entirely. Both create
     * methods call this before posting.
     */
    override fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannels = ArrayList<NotificationChannel>()
            // notification channel that presents survey notifications.
            notificationChannels.add(
                createChannel(
                    context,
                    CHANNEL_SURVEY_ID,
                    R.string.notif_channel_survey,
                    NotificationManager.IMPORTANCE_LOW
                )
            )

            notificationManager.createNotificationChannels(notificationChannels)
        }
    }

    /**
     * Maps each notification role to its id so clearNotification can walk all of them.
     */
    enum class SurveyNotificationType(val id: Int) {
        Summary(
            SURVEY_SUMMARY_NOTIFICATION_ID
        ),

        Survey(
            SURVEY_NOTIFICATION_ID
        )
    }

    /**
     * Clears the ids of every enum constant, 12 and then 11, through the inherited single-id
     * overload.
     */
    fun clearNotification() {
        SurveyNotificationType.values().forEach {
            clearNotification(it.id)
        }
    }

    /**
     * formTitle may be null; the survey itself contributes only its hashCode, which becomes the
     * notification id.
     */
    fun createNotification(survey: Survey, formTitle: String?) {
        // A missing key reads as false, so nothing is shown until the preference has been set to
        // true.
        val enabled = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
            .getBoolean(
                "service_enabled",
                false
            )

        val context = MainApp.getInstance()
        val title = context.getString(R.string.error_survey_version_mismatch_notif)

        if (enabled) {
            val intent = Intent(Intent.ACTION_MAIN)
            // SINGLE_TOP plus CLEAR_TOP reuses an existing MainActivity and drops any activities
            // above it, rather than stacking a new copy.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.setClass(context, MainActivity::class.java)
            // Request code 0 and an extra-free intent give every call the same PendingIntent
            // identity; FLAG_ONE_SHOT lets it fire only once.
            val pi =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)
            val builder = NotificationCompat.Builder(context, CHANNEL_SURVEY_ID).apply {
                setSmallIcon(R.drawable.ic_icon_task)
                setContentTitle(title)
                setGroup(GROUP_KEY_NOTIFICATION)
                setOngoing(false)
                setAutoCancel(true)
                setContentIntent(pi)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                color = ContextCompat.getColor(context, R.color.theme_color)
            }

            // With a null formTitle no content text is set, so only the title is shown.
            if (formTitle != null) {
                builder.setContentText(
                    context.getString(
                        R.string.survey_version_mismatch_notif,
                        formTitle
                    )
                )
            }

            // Runs before posting because on API 26+ a notification sent to an unregistered
            // channel is not shown.
            createChannels(context)

            val groupBuilder =
                NotificationCompat.Builder(context, CHANNEL_SURVEY_ID).apply {
                    setSmallIcon(R.drawable.ic_icon_task)
                    setContentTitle(title)
                    setGroup(GROUP_KEY_NOTIFICATION)
                    setContentIntent(pi)
                    // Marks this as the group's summary, which the system uses to bundle the
                    // children sharing GROUP_KEY_NOTIFICATION.
                    setGroupSummary(true)
                    setAutoCancel(true)
                    color = ContextCompat.getColor(context, R.color.theme_color)
                }

            doNotify(SurveyNotificationType.Summary.id, groupBuilder.build())

            // A survey whose hashCode matches an earlier one replaces that notification; differing
            // hashes add another child to the group.
            doNotify(survey.hashCode(), builder.build())
        } else {
            // Disabled service: nothing is posted and no channel is created.
            OLog.w(
                TAG,
                "Tried to send survey and failed, but service is not enabled, so it won't be showed"
            )
        }
    }

    /**
     * Same steps as createNotification, but the child id comes from SurveyNew.hashCode().
     */
    fun createNotificationNew(survey: SurveyNew, formTitle: String?) {
        val enabled = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
            .getBoolean(
                "service_enabled",
                false
            )

        val context = MainApp.getInstance()
        val title = context.getString(R.string.error_survey_version_mismatch_notif)

        if (enabled) {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.setClass(context, MainActivity::class.java)
            val pi =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)
            val builder = NotificationCompat.Builder(context, CHANNEL_SURVEY_ID).apply {
                setSmallIcon(R.drawable.ic_icon_task)
                setContentTitle(title)
                setGroup(GROUP_KEY_NOTIFICATION)
                setOngoing(false)
                setAutoCancel(true)
                setContentIntent(pi)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                color = ContextCompat.getColor(context, R.color.theme_color)
            }

            if (formTitle != null) {
                builder.setContentText(
                    context.getString(
                        R.string.survey_version_mismatch_notif,
                        formTitle
                    )
                )
            }

            createChannels(context)

            val groupBuilder =
                NotificationCompat.Builder(context, CHANNEL_SURVEY_ID).apply {
                    setSmallIcon(R.drawable.ic_icon_task)
                    setContentTitle(title)
                    setGroup(GROUP_KEY_NOTIFICATION)
                    setContentIntent(pi)
                    setGroupSummary(true)
                    setAutoCancel(true)
                    color = ContextCompat.getColor(context, R.color.theme_color)
                }

            doNotify(SurveyNotificationType.Summary.id, groupBuilder.build())

            // As above, an equal hash replaces the earlier child notification.
            doNotify(survey.hashCode(), builder.build())
        } else {
            OLog.w(
                TAG,
                "Tried to send survey and failed, but service is not enabled, so it won't be showed"
            )
        }
    }
}
