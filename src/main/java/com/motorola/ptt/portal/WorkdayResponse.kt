/*
 * Holds a workday as the portal sends it, with a date and time-of-day strings, and turns it into a
 * Workday model through the workday getter. The getter joins each time string with the date in the
 * zone named by timezone and passes the other fields through unchanged.
 */
package com.motorola.ptt.portal

import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.util.DateUtils
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Fields are mutable, so each read of workday reflects their current values.
 */
data class WorkdayResponse(
    var workdayId: Long? = null,
    var date: String?,
    var startTime: String? = null,
    var startTimeTolerance: Int? = null,
    var endTime: String? = null,
    var endTimeTolerance: Int? = null,
    var interval: Int? = null,
    var intervalStartTime: String? = null,
    var intervalEndTime: String? = null,
    var location: String? = null,
    var locationTolerance: Double? = null,
    var evidenceSupport: Boolean = false,
    var isLocationMandatory: Boolean = false,
    var isRecurrent: Boolean? = null,
    val timezone: String = "UTC",
    val workdayEvent: List<WorkdayEventResponse>? = null,
) {
    /**
     * Builds a new Workday on every read rather than caching one.
     */
    val workday: Workday
        get() {
            // These locals shadow the string properties; this. selects the raw strings.
            var startTime: Long? = null
            var endTime: Long? = null
            var intervalStartTime: Long? = null
            var intervalEndTime: Long? = null

            val date = this.date
            // Times are converted only when a date is present. Otherwise
            // all four times stay null, even when their strings are set, and the Workday carries
            // only the raw date.
            if (null != date) {
                SimpleDateFormat(
                    "HH:mm:ss",
                    Locale.getDefault()
                ).timeZone = TimeZone.getTimeZone("UTC")
                // Each time is stored as the .time of what DateUtils.buildDate returns for the
                // date, that string and the timezone. A null string leaves its value null. An
                // unknown zone ID makes TimeZone.getTimeZone fall back to GMT.
                startTime = this.startTime?.let { DateUtils.buildDate(date, it, TimeZone.getTimeZone(timezone)).time }
                endTime = this.endTime?.let { DateUtils.buildDate(date, it, TimeZone.getTimeZone(timezone)).time }
                intervalStartTime = this.intervalStartTime?.let { DateUtils.buildDate(date, it, TimeZone.getTimeZone(timezone)).time }
                intervalEndTime = this.intervalEndTime?.let { DateUtils.buildDate(date, it, TimeZone.getTimeZone(timezone)).time }
            }

            // workdayId becomes remoteId.
            return Workday(
                location = this.location,
                locationTolerance = this.locationTolerance,

                date = this.date,
                startTime = startTime,
                startTimeTolerance = this.startTimeTolerance,
                endTime = endTime,
                endTimeTolerance = this.endTimeTolerance,

                interval = this.interval,
                startInterval = intervalStartTime,
                endInterval = intervalEndTime,

                evidenceSupport = this.evidenceSupport,
                isLocationMandatory = this.isLocationMandatory,
                isRecurrent = this.isRecurrent,

                remoteId = this.workdayId,
                timezone = timezone,
            )
        }
}
