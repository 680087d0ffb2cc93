/*
 * Converts one server absence record, given as start and end dates in a named time zone, into one
 * Absence per calendar day. toAbsences parses both dates with a yyyy-MM-dd format set to that
 * zone, counts the days between them, formats each day back to a string and maps the type string
 * onto AbsenceType.
 */
package com.motorola.ptt.schedule.absence.api

import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.absence.model.Absence
import com.motorola.ptt.schedule.absence.model.AbsenceType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

data class AbsenceResponse(

    var id: Long? = null,

    var employeeId: Long? = null,

    var type: String = AbsenceType.OTHER.name,

    var description: String,

    var startDate: String,

    var endDate: String,

    var timezone: String
) {

    fun toAbsences(): List<Absence> {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Parsing and formatting in the record's own zone keeps every day at local midnight there.
        dateFormat.timeZone = TimeZone.getTimeZone(timezone)

        // A date that fails to parse, or parses to null, makes the whole record yield an empty
        // list.
        val startSystemTime = try { dateFormat.parse(startDate)?.time } catch (e: Exception) {
            OLog.e(TAG, "Could not parse start date: $startDate")
            null
        } ?: return emptyList()

        val endSystemTime = try { dateFormat.parse(endDate)?.time } catch (e: Exception) {
            OLog.e(TAG, "Could not parse end date: $endDate")
            null
        } ?: return emptyList()

        // One entry per calendar day from start to end, both included
        val numberOfDays = Math.round((endSystemTime - startSystemTime).toDouble() / ONE_DAY_MILLIS)
        // Rounding absorbs 23- or 25-hour days; dates two days apart give numberOfDays 2 and three
        // entries, while an end before the start gives none.
        val days = (0..numberOfDays).map {
            val calendar = Calendar.getInstance(dateFormat.timeZone)
            calendar.timeInMillis = startSystemTime
            calendar.add(Calendar.DAY_OF_MONTH, it.toInt())
            dateFormat.format(calendar.time)
        }

        // "MEDICAL" becomes PTO; any other string falls back to OTHER.
        val type = when (type) {
            "VACATION" -> AbsenceType.VACATION
            "MEDICAL" -> AbsenceType.PTO
            else -> AbsenceType.OTHER
        }

        return days.map { day ->
            Absence(
                remoteId = id,
                description = description,
                date = day,
                type = type,
                startTimestamp = startSystemTime,
                endTimestamp = endSystemTime,
                timezone = timezone
            )
        }
    }

    companion object {
        private const val TAG = "AbsenceResponse"
        private const val ONE_DAY_MILLIS = 86400000L
    }
}
