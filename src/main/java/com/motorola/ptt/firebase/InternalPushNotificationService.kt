/*
 * Turns a push message payload into in-app notifications. parseFcmMessage unwraps a single JSON
 * string and walks its data array; for each entry not yet visualized, it builds a localized
 * description and hands an InternalNotification to InternalNotificationManager. getDescription
 * chooses a past, future or today string resource for each notification type, using
 * getFormattedEventDate for the event day and getEstimatedTime for shifted workday clock times.
 * After the loop, every ufmi in the array, visualized or not, is passed to ProfileRepository,
 * which requests those profiles from the server with thumbnails. No state is kept between calls
 * apart from the shared preference flag that each processed entry sets.
 */
package com.motorola.ptt.firebase

import androidx.preference.PreferenceManager
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.internal.InternalNotificationManager
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.model.NotificationStatus
import com.motorola.ptt.notification.internal.model.NotificationType
import com.motorola.ptt.repository.ProfileRepository
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.invoke
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.Pair

/**
 * Holds no fields; each call reads the MainApp singleton for string resources and shared
 * preferences.
 */
class InternalPushNotificationService {

    /**
     * Expects a map with exactly one entry whose value is a JSON object string. Any other map
     * size, or text Gson cannot parse, is logged, and the call returns before any notification or
     * profile request is made.
     */
    fun parseFcmMessage(data: Map<String, String>) {
        OLog.d(TAG, "data: $data")

        if (data.size != 1) {
            OLog.w(TAG, "We expect only one json as a root object")
            return
        }

        val firstRoot =  data.values.first()

        val jsonRoot = try {
            JsonParser().parse(firstRoot)
        } catch (e: JsonSyntaxException) {
            OLog.e(TAG, "Wrapper $firstRoot is not JSON parsable")
            return
        }

        val mainApp = MainApp.getInstance()
        // Gson's asJsonObject throws IllegalStateException if the root is valid JSON but not an
        // object, such as an array or a bare string, and nothing here catches it.
        val rootObject = jsonRoot.asJsonObject

        // If the data member is missing or not present, the loop is skipped, but the profile
        // request below still runs with an empty list.
        rootObject("data")?.asJsonArray?.let {
            for (notificationElement in it) {
                val notification = notificationElement.asJsonObject
                val status = NotificationStatus(notification("status")?.asString)
                // Entries whose status equals VISUALIZED produce no notification and no preference
                // write.
                if (status != NotificationStatus.VISUALIZED) {
                    val notificationDate = try {
                        notification("notificationDate")?.asString ?: ""
                    } catch (e: Exception) {
                        OLog.e(TAG, "Error trying to parse notification date.")
                        ""
                    }

                    // SimpleDateFormat parses in the device's default time zone, so the same
                    // string yields different epoch millis on devices set to different zones.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    // An empty or malformed date makes parse throw ParseException, which falls
                    // back to 0L like a null result.
                    val notificationTime = try {
                        dateFormat.parse(notificationDate)?.time ?: 0L
                    } catch (e: Exception) {
                        OLog.e(TAG, "Error trying to parse notification date.")
                        0L
                    }

                    val eventDate = notification("eventDate")?.asString ?: ""
                    val type = NotificationType(notification("type")?.asString)
                    val name = notification("name")?.asString ?: ""
                    // Missing fields fall back to defaults: an offset of 0 leaves workday times
                    // unshifted, and a missing timezone becomes the UTC ID.
                    val offset = notification("offset")?.asInt ?: 0
                    val workdayStartTime = notification("workdayStartTime")?.asString ?: ""
                    val workdayEndTime = notification("workdayEndTime")?.asString ?: ""
                    val timezone = notification("timezone")?.asString ?: "UTC"
                    // The flag is set once per non-visualized entry. apply commits to the
                    // in-memory preferences at once and writes to disk asynchronously.
                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainApp)
                    sharedPreferences.edit()
                        .putBoolean("preference_update_notifications", true)
                        .apply()

                    // getFormattedEventDate turns eventDate into epoch millis plus display text;
                    // the millis decide whether getDescription picks the past, today or future
                    // wording.
                    val description = getDescription(
                        name,
                        getFormattedEventDate(eventDate),
                        type,
                        offset,
                        workdayStartTime,
                        workdayEndTime,
                        timezone
                    )

                    // The timestamp is the parsed notificationDate, or 0L when that field was
                    // missing or malformed; ufmi defaults to an empty string.
                    InternalNotificationManager.createNotification(
                        InternalNotification(
                            type = type,
                            timestamp = notificationTime,
                            description = description,
                            ufmi = notification("ufmi")?.asString ?: "",
                            status = status
                        )
                    )
                }
            }
        }
        // The list is built from the whole data array, including visualized entries, so every
        // listed ufmi is requested. Each element must be a JSON object, or asJsonObject throws.
        ProfileRepository(mainApp).getProfiles(
            profiles = rootObject("data")?.asJsonArray?.map { it.asJsonObject }?.map {
                Profile(ufmi = it("ufmi")?.asString ?: "")
            } ?: arrayListOf(), thumbnail = true, shouldRequestFromServer = true
        )
    }

    /**
     * Maps a notification type to a localized sentence. Past variants take the formatted event day
     * as an extra format argument, while today variants omit it. Past is tested before future, and
     * types that have no future string show the today text for future events. Any type not listed
     * resolves to the error_undefined string.
     */
    fun getDescription(
        name: String,
        eventDay: Pair<Long, String>,
        type: NotificationType,
        offset: Int,
        workdayStartTime: String?,
        workdayEndTime: String?,
        timezone: String
    ): String {
        val mainApp = MainApp.getInstance()

        // Both flags are derived from eventDay.first; when neither holds, the today branch is
        // used.
        val isFutureTask = DateUtils.isTomorrowOrAfter(eventDay.first)
        val isPastTask = DateUtils.isYesterdayOrBefore(eventDay.first)

        return when (type) {
            NotificationType.WORKDAY_START_DELAYED -> if (isPastTask) {
                mainApp.getString(
                    R.string.notification_past_workday_start_delayed, name, eventDay.second
                )
            } else {
                mainApp.getString(
                    R.string.notification_today_workday_start_delayed, name
                )
            }

            NotificationType.WORKDAY_STOP_DELAYED -> if (isPastTask) {
                mainApp.getString(
                    R.string.notification_past_workday_stop_delayed, name, eventDay.second
                )
            } else {
                mainApp.getString(
                    R.string.notification_today_workday_stop_delayed, name
                )
            }

            NotificationType.WORKDAY_OBSERVATION -> if (isPastTask) {
                mainApp.getString(
                    R.string.notification_past_workday_observation, name, eventDay.second
                )
            } else {
                mainApp.getString(
                    R.string.notification_today_workday_observation, name
                )
            }

            NotificationType.WORKDAY_SKIP -> if (isPastTask) {
                mainApp.getString(
                    R.string.notification_past_workday_skip, name, eventDay.second
                )
            } else if (isFutureTask) {
                mainApp.getString(
                    R.string.notification_future_workday_skip, name, eventDay.second
                )
            } else {
                mainApp.getString(
                    R.string.notification_today_workday_skip, name
                )
            }

            // A delay adds offset minutes to workdayStartTime, so a start of "08:00" with offset
            // 15 becomes "08:15". A null start time is passed on as an empty string.
            NotificationType.WORKDAY_DELAY -> {
                val delayedTime = getEstimatedTime(
                    true, offset, workdayStartTime ?: "", timezone
                )
                if (isPastTask) {
                    mainApp.getString(
                        R.string.notification_past_workday_delay, name, delayedTime, eventDay.second
                    )
                } else if (isFutureTask) {
                    mainApp.getString(
                        R.string.notification_future_workday_delay, name, delayedTime, eventDay.second
                    )
                } else {
                    mainApp.getString(
                        R.string.notification_today_workday_delay, name, delayedTime
                    )
                }
            }

            // Ending early subtracts offset minutes from workdayEndTime, so an end of "18:00" with
            // offset 30 becomes "17:30".
            NotificationType.WORKDAY_END_EARLY -> {
                val advancedTime = getEstimatedTime(
                    false, offset, workdayEndTime ?: "", timezone
                )

                if (isPastTask) {
                    mainApp.getString(
                        R.string.notification_past_workday_end_early,
                        name,
                        advancedTime,
                        eventDay.second
                    )
                } else if (isFutureTask) {
                    mainApp.getString(
                        R.string.notification_future_workday_end_early,
                        name,
                        advancedTime,
                        eventDay.second
                    )
                } else {
                    mainApp.getString(
                        R.string.notification_today_workday_end_early, name, advancedTime
                    )
                }
            }

            NotificationType.TASK_START_DELAYED -> if (isPastTask) {
                mainApp.getString(
                    R.string.notification_past_task_start_delayed, name, eventDay.second
                )
            } else {
                mainApp.getString(R.string.notification_today_task_start_delayed, name)
            }

            NotificationType.TASK_STOP_DELAYED -> if (isPastTask) {
                mainApp.getString(
                    R.string.notification_past_task_stop_delayed, name, eventDay.second
                )
            } else {
                mainApp.getString(
                    R.string.notification_today_task_stop_delayed, name
                )
            }

            NotificationType.TASK_PENDING -> if (isPastTask) {
                mainApp.getString(
                    R.string.notification_past_task_pending, name, eventDay.second
                )
            } else if (isFutureTask) {
                mainApp.getString(
                    R.string.notification_future_task_pending, name, eventDay.second
                )
            } else {
                mainApp.getString(
                    R.string.notification_today_task_pending, name
                )
            }

            NotificationType.TASK_DONE_INCOMPLETED -> if (isPastTask) {
                mainApp.getString(
                    R.string.notification_past_task_done_incompleted, name, eventDay.second
                )
            } else {
                mainApp.getString(
                    R.string.notification_today_task_done_incompleted, name
                )
            }

            NotificationType.TASK_STARTED_OUT_OF_RANGE -> if (isPastTask) {
                mainApp.getString(
                    R.string.notification_past_task_started_out_of_range, name, eventDay.second
                )
            } else {
                mainApp.getString(
                    R.string.notification_today_task_started_out_of_range, name
                )
            }

            NotificationType.OUT_OF_RANGE -> {
                if (isPastTask) {
                    mainApp.getString(
                        R.string.notification_past_out_of_range, name, eventDay.second
                    )
                } else {
                    mainApp.getString(R.string.notification_today_out_of_range, name)
                }
            }

            NotificationType.TURN_OFF_GPS -> {
                if (isPastTask) {
                    mainApp.getString(
                        R.string.notification_past_turn_off_gps, name, eventDay.second
                    )
                } else {
                    mainApp.getString(R.string.notification_today_turn_off_gps, name)
                }
            }

            NotificationType.BLOCKED_GPS -> {
                if (isPastTask) {
                    mainApp.getString(
                        R.string.notification_past_blocked_gps, name, eventDay.second
                    )
                } else {
                    mainApp.getString(R.string.notification_today_blocked_gps, name)
                }
            }

            NotificationType.TURN_OFF_CONNECTION -> {
                if (isPastTask) {
                    mainApp.getString(
                        R.string.notification_past_turn_off_connection, name, eventDay.second
                    )
                } else {
                    mainApp.getString(R.string.notification_today_turn_off_connection, name)
                }
            }

            else -> mainApp.getString(R.string.error_undefined)
        }
    }

    /**
     * Parses a yyyy-MM-dd string in the default time zone and returns its epoch millis together
     * with display text. Empty or malformed input falls back to 0L, the epoch, which is then
     * formatted like any other date.
     */
    private fun getFormattedEventDate(eventTime: String): Pair<Long, String> {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val eventDateCalendar = try {
            dateFormat.parse(eventTime)?.time ?: 0L
        } catch (e: Exception) {
            OLog.e(TAG, "Error trying to parse event time.")
            0L
        }

        // Both years are read in the default time zone, the same zone the date was parsed in, so
        // the comparison is consistent.
        val eventYear = Calendar.getInstance().apply {
            timeInMillis = eventDateCalendar
        }.get(Calendar.YEAR)

        val currentYear = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
        }.get(Calendar.YEAR)

        // The year is only shown when the event is not in the current year
        return Pair(
            eventDateCalendar, DateUtils.formatDateTime(
                MainApp.getInstance(), eventDateCalendar,
                if (eventYear != currentYear) {
                    android.text.format.DateUtils.FORMAT_SHOW_DATE or android.text.format.DateUtils.FORMAT_SHOW_YEAR
                } else {
                    android.text.format.DateUtils.FORMAT_SHOW_DATE
                }
            )
        )
    }


    /**
     * Shifts an HH:mm clock time by offset minutes, later when isDelay is true and earlier
     * otherwise, and returns it in the same format. Parsing and formatting share the given zone,
     * so the zone choice cancels out, and an unrecognized zone ID makes TimeZone fall back to GMT.
     * Only hours and minutes are kept, so results wrap past midnight: "23:50" delayed by 20 gives
     * "00:10". A negative offset reverses the direction.
     */
    private fun getEstimatedTime(
        isDelay: Boolean,
        offset: Int,
        time: String,
        timezone: String
    ): String {
        val time24hFormat =
            SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
                this.timeZone = TimeZone.getTimeZone(timezone)
            }

        val date = try {
            time24hFormat.parse(time)?.time
        } catch (e: Exception) {
            OLog.e(TAG, "Error trying to parse workday time.")
            null
        } ?: return time
        val estimatedTime = if (isDelay) {
            // Minutes are converted to milliseconds here, so an offset of 15 adds 900000 ms.
            time24hFormat.format(date?.plus(offset * 60 * 1000L))
        } else {
            // A time that cannot be parsed is returned as given before reaching format.
            time24hFormat.format(date?.minus(offset * 60 * 1000L))
        }

        return estimatedTime
    }

    companion object {
        const val TAG = "InternalPushNotificationService"
    }
}
