/*
 * Turns a server notification response into a list of InternalNotification objects, each with a
 * localized description. toInternalNotification walks the raw list and maps type and status
 * strings through the enums' name lookups. It reads the UTC send time through getTimestamp and
 * turns the event day into a millisecond value plus a display string through
 * getFormattedEventDate. getDescription then picks a string resource by type and by whether that
 * day is before today, after today or today. For delay and end-early types it also inserts a
 * shifted clock time from getEstimatedTime. All strings and date formatting use the context from
 * MainApp.getInstance().
 */
package com.motorola.ptt.notification.internal.model

import android.content.Context
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Both fields are nullable and mutable; notificationsCount is not read by the conversion below.
 */
data class NotificationResponse(
    var notificationsCount: Int? = null,
    var notifications: List<NotificationsResponse>? = null
) {
    companion object {
        const val TAG = "NotificationResponse"
    }

    /**
     * Each server item gives one entry in the same order; id is left null and the server id goes
     * into remoteId. An event date that is not "yyyy-MM-dd" throws out of this method, because
     * getFormattedEventDate does not catch the parse error, while a bad notification date only
     * falls back to the current time.
     */
    fun toInternalNotification(): List<InternalNotification> {
        val internalNotifications = mutableListOf<InternalNotification>()

        // A null list gives an empty result rather than an error.
        notifications?.forEach { notification ->
            internalNotifications.add(
                InternalNotification(
                    id = null,
                    remoteId = notification.id,
                    type = NotificationType(notification.type),
                    timestamp = getTimestamp(notification.notificationDate),
                    description = getDescription(
                        name = notification.name,
                        eventDate = getFormattedEventDate(notification.eventDate),
                        type = NotificationType(notification.type),
                        offset = notification.offset,
                        startTime = notification.workdayStartTime,
                        timezone = notification.timezone,
                        endTime = notification.workdayEndTime
                    ),
                    ufmi = notification.ufmi,
                    name = notification.name,
                    status = NotificationStatus(notification.status)
                )
            )
        }
        return internalNotifications
    }

    /**
     * Each type has a "past" template that also shows the event date and a "today" template
     * without it. WORKDAY_SKIP, WORKDAY_DELAY, WORKDAY_END_EARLY and TASK_PENDING also have a
     * "future" template. Every other listed type shows the today text for a future date. OTHER,
     * UNDEFINED and INTERNAL_HEADER fall to the generic error string.
     */
    fun getDescription(
        name: String,
        eventDate: Pair<Long, String>,
        type: NotificationType,
        offset: Int?,
        startTime: String?,
        timezone: String?,
        endTime: String?
    ): String {
        val context: Context = MainApp.getInstance()
        var message = ""
        when(type) {
            NotificationType.WORKDAY_START_DELAYED -> {
                // Two-way check: anything not yesterday or before, including tomorrow or later,
                // uses the today template.
                message = if (isDateInPast(eventDate.first))
                    context.getString(R.string.notification_past_workday_start_delayed, name, eventDate.second)
                else
                    context.getString(R.string.notification_today_workday_start_delayed, name)
            }

            NotificationType.WORKDAY_STOP_DELAYED -> {
                message = if (isDateInPast(eventDate.first))
                    context.getString(R.string.notification_past_workday_stop_delayed, name, eventDate.second)
                else
                    context.getString(R.string.notification_today_workday_stop_delayed, name)
            }

            NotificationType.WORKDAY_OBSERVATION -> {
                message = if (isDateInPast(eventDate.first))
                    context.getString(R.string.notification_past_workday_observation, name, eventDate.second)
                else
                    context.getString(R.string.notification_today_workday_observation, name)
            }

            NotificationType.WORKDAY_SKIP -> {
                // Past is tested before future, so a date is placed in only one branch; the rest
                // means today.
                message = when {
                    isDateInPast(eventDate.first) -> context.getString(R.string.notification_past_workday_skip, name, eventDate.second)
                    isDateInFuture(eventDate.first) -> context.getString(R.string.notification_future_workday_skip, name, eventDate.second)
                    else -> context.getString(R.string.notification_today_workday_skip, name)
                }
            }

            NotificationType.WORKDAY_DELAY -> {
                // A null offset counts as no shift and a null zone as UTC; a null start time
                // becomes "", which fails to parse, so the message gets an empty time.
                val estimatedTime = getEstimatedTime(
                    true,
                    offset ?: 0,
                    startTime ?: "",
                    timezone ?: "UTC"
                )

                message = when {
                    // Placeholder order for this type is name, estimated time, then date.
                    isDateInPast(eventDate.first) -> context.getString(R.string.notification_past_workday_delay, name, estimatedTime, eventDate.second)
                    isDateInFuture(eventDate.first) -> context.getString(R.string.notification_future_workday_delay, name, estimatedTime, eventDate.second)
                    else -> context.getString(R.string.notification_today_workday_delay, name, estimatedTime)
                }
            }

            NotificationType.WORKDAY_END_EARLY -> {
                // Same as the delay case but from the workday end time and subtracting the offset,
                // so an end of "17:00" with offset 30 shows "16:30".
                val endEarlyEstimatedTime = getEstimatedTime(
                    false,
                    offset ?: 0,
                    endTime ?: "",
                    timezone ?: "UTC"
                )

                message = when {
                    isDateInPast(eventDate.first) -> context.getString(R.string.notification_past_workday_end_early, name, endEarlyEstimatedTime, eventDate.second)
                    isDateInFuture(eventDate.first) -> context.getString(R.string.notification_future_workday_end_early, name, endEarlyEstimatedTime, eventDate.second)
                    else -> context.getString(R.string.notification_today_workday_end_early, name, endEarlyEstimatedTime)
                }
            }

            NotificationType.TASK_START_DELAYED -> {
                message = if (isDateInPast(eventDate.first))
                    context.getString(R.string.notification_past_task_start_delayed, name, eventDate.second)
                else
                    context.getString(R.string.notification_today_task_start_delayed, name)
            }

            NotificationType.TASK_STOP_DELAYED -> {
                message = if (isDateInPast(eventDate.first))
                    context.getString(R.string.notification_past_task_stop_delayed, name, eventDate.second)
                else
                    context.getString(R.string.notification_today_task_stop_delayed, name)
            }

            NotificationType.TASK_PENDING -> {
                message = when {
                    isDateInPast(eventDate.first) -> context.getString(R.string.notification_past_task_pending, name, eventDate.second)
                    isDateInFuture(eventDate.first) -> context.getString(R.string.notification_future_task_pending, name, eventDate.second)
                    else -> context.getString(R.string.notification_today_task_pending, name)
                }
            }

            NotificationType.TASK_DONE_INCOMPLETED -> {
                message = if (isDateInPast(eventDate.first))
                    context.getString(R.string.notification_past_task_done_incompleted, name, eventDate.second)
                else
                    context.getString(R.string.notification_today_task_done_incompleted, name)
            }

            NotificationType.TASK_STARTED_OUT_OF_RANGE -> {
                message = if (isDateInPast(eventDate.first))
                    context.getString(R.string.notification_past_task_started_out_of_range, name, eventDate.second)
                else
                    context.getString(R.string.notification_today_task_started_out_of_range, name)
            }

            NotificationType.OUT_OF_RANGE -> {
                message = if (isDateInPast(eventDate.first))
                    context.getString(R.string.notification_past_out_of_range, name, eventDate.second)
                else
                    context.getString(R.string.notification_today_out_of_range, name)
            }

            NotificationType.TURN_OFF_GPS -> {
                message = if (isDateInPast(eventDate.first))
                    context.getString(R.string.notification_past_turn_off_gps, name, eventDate.second)
                else
                    context.getString(R.string.notification_today_turn_off_gps, name)
            }

            NotificationType.BLOCKED_GPS -> {
                message = if (isDateInPast(eventDate.first))
                    context.getString(R.string.notification_past_blocked_gps, name, eventDate.second)
                else
                    context.getString(R.string.notification_today_blocked_gps, name)
            }

            NotificationType.TURN_OFF_CONNECTION -> {
                message = if (isDateInPast(eventDate.first))
                    context.getString(R.string.notification_past_turn_off_connection, name, eventDate.second)
                else
                    context.getString(R.string.notification_today_turn_off_connection, name)
            }

            else -> {
                // A type without its own branch still gets a message instead of an empty string.
                message = context.getString(R.string.error_undefined)
            }
        }
        return message
    }

    /**
     * The event millis come from a local-midnight parse, so the day boundary is the device's.
     */
    private fun isDateInPast(date: Long): Boolean {
        return DateUtils.isYesterdayOrBefore(date)
    }

    private fun isDateInFuture(date: Long): Boolean {
        return DateUtils.isTomorrowOrAfter(date)
    }

    /**
     * Delay adds the offset and end-early subtracts it. For example, "08:30" plus 15 gives
     * "08:45", "17:00" minus 30 gives "16:30", and "23:50" plus 20 gives "00:10". A time that is
     * not "HH:mm" is logged and gives an empty result.
     */
    private fun getEstimatedTime(
        isDelay: Boolean,
        offset: Int,
        time: String,
        timezone: String
    ): String {
        val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Parsing and formatting share this zone, so it cancels out and only the clock time moves;
        // the parsed instant lies on the format's base day, and printing only HH:mm drops the day
        // change when the shift crosses midnight.
        dateFormat.setTimeZone(TimeZone.getTimeZone(timezone))
        val date = try {
            dateFormat.parse(time)
        } catch (e: Exception) {
            OLog.d(TAG, "Error at try parse workday time: ${e.message}")
            // This returns from getEstimatedTime itself, not just the try expression.
            return ""
        }
        val timestamp = date?.time
        // The offset is in minutes; 15 becomes 900000 ms.
        val offsetInMillis = offset * 60000L
        return if (isDelay) {
            dateFormat.format(timestamp?.plus(offsetInMillis))
        } else {
            dateFormat.format(timestamp?.minus(offsetInMillis))
        }
    }

    private fun getFormattedEventDate(eventTime: String): Pair<Long, String> {
        // No zone is set, so the day is parsed at local midnight in the device zone, matching the
        // local day checks in isDateInPast and isDateInFuture.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val date = dateFormat.parse(eventTime)
        // A null parse result becomes 0L, which is the epoch instant.
        val timestamp = date?.time ?: 0L
        // The current year must be read before the calendar is moved to the event time below, or
        // both years would be the event's.
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)

        calendar.timeInMillis = timestamp
        var formatFlag = android.text.format.DateUtils.FORMAT_SHOW_DATE

        // Show the year only when the event is not in the current year
        if (currentYear != calendar.get(Calendar.YEAR))
            formatFlag = formatFlag or android.text.format.DateUtils.FORMAT_SHOW_YEAR

        // The first value drives the past or future choice in getDescription; the second is the
        // text inserted into the messages.
        return Pair(
            timestamp,
            DateUtils.formatDateTime(MainApp.getInstance(), timestamp, formatFlag)
        )
    }

    /**
     * The server time is read as UTC, so "12:00:00" means noon UTC whatever the device zone is.
     */
    fun getTimestamp(notificationDate: String): Long {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"))

        var timestamp: Long? = null
        try {
            timestamp = dateFormat.parse(notificationDate)?.time
        } catch (e: Exception) {
            OLog.d(TAG, "Error at try parse notification date: ${e.message}")
        }

        // A missing or unparsable date becomes the current time, so the item still gets a
        // timestamp.
        return timestamp ?: Date().time
    }
}
