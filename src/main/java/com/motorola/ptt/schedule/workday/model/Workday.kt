/*
 * Holds one scheduled workday as read by Gson, where the remote id arrives under workdayId, and
 * derives its status from the attached event list. getStatus uses the private has* checks and the
 * date checks in a fixed priority order. Assign events before calling getStatus; while it is null,
 * every event check returns false.
 */
package com.motorola.ptt.schedule.workday.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.motorola.ptt.util.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

data class Workday @JvmOverloads constructor(
    var id: Long? = null,
    var date: String?, //yyyy-MM-dd
    var startTime: Long? = null,
    var startTimeTolerance: Int? = null,
    var endTime: Long? = null,
    var endTimeTolerance: Int? = null,
    var startInterval: Long? = null,
    var endInterval: Long? = null,
    var interval: Int? = null,
    var location: String? = null,
    var locationTolerance: Double? = null,
    var evidenceSupport: Boolean = false,
    var isLocationMandatory: Boolean = false,
    var isRecurrent: Boolean? = null,
    @SerializedName("workdayId")
    var remoteId: Long? = null,
    var timezone: String = "UTC"
) {
    /**
     * Every status past Skipped depends on this list.
     */
    var events : List<WorkdayEvent>? = null
    fun parseLocation() : Location? {
        // The location is stored as a JSON string, so a null or blank value gives null without
        // parsing.
        return if (location.isNullOrBlank()) null else Gson().fromJson(
            location, Location::class.java
        )
    }
    /**
     * Each event check compares the stored category with an enum ordinal, so reordering
     * WorkdayEventCategory changes which events match.
     */
    private fun hasEndedInterval() : Boolean = events?.any { it.category == WorkdayEventCategory.EndInterval.ordinal } ?: false

    private fun hasStartedInterval() : Boolean = events?.any { it.category == WorkdayEventCategory.StartInterval.ordinal } ?: false

    /**
     * A break counts only after the day has started, and it needs either a duration or both
     * bounds.
     */
    private fun hasInterval() : Boolean = (this.interval != null || (this.startInterval != null && this.endInterval != null)) && hasStarted()

    private fun hasStarted() : Boolean = events?.any { it.category == WorkdayEventCategory.Start.ordinal || it.category == WorkdayEventCategory.StartOutOfTolerance.ordinal } ?: false

    private fun hasEnded() : Boolean = events?.any { it.category == WorkdayEventCategory.End.ordinal || it.category == WorkdayEventCategory.EndOutOfTolerance.ordinal } ?: false

    private fun hasSkipped() : Boolean = events?.any { it.category == WorkdayEventCategory.Skip.ordinal } ?: false

    private fun hasDelayed() : Boolean = events?.any { it.category == WorkdayEventCategory.DelayedStart.ordinal } ?: false

    /**
     * Order decides ties: with both StartInterval and EndInterval events present, the EndInterval
     * check comes first, so the day reports AfterBreak.
     */
    fun getStatus() : WorkdayStatus {
        return when {
            id == null -> WorkdayStatus.Empty
            hasSkipped() -> WorkdayStatus.Skipped
            // Past days with no End event fall through to Ended.
            !this.hasEnded() && !isBeforeCurrent() -> {
                when {
                    // A future date stops here, so only today can reach a started or break status.
                    !DateUtils.isCurrentDay(this.date) -> WorkdayStatus.ImpossibleToStart
                    hasEndedInterval() -> WorkdayStatus.AfterBreak
                    hasStartedInterval() -> WorkdayStatus.InBreak
                    hasInterval() -> WorkdayStatus.BeforeBreak
                    hasStarted() -> WorkdayStatus.Started
                    hasDelayed() -> WorkdayStatus.Delayed
                    else -> WorkdayStatus.NotStarted
                }
            }
            else -> WorkdayStatus.Ended
        }
    }

    private fun isBeforeCurrent() : Boolean {
        val today = Calendar.getInstance().time
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // A null or unparsable date falls back to now, which makes the method return false.
        val convertedDate: Date = runCatching { sdf.parse(date ?: "") }.getOrNull() ?: today
        today.after(convertedDate)
        return convertedDate < today && !DateUtils.isCurrentDay(date)
    }

    fun getWorkdayActions() : Set<WorkdayAction> = emptySet()
}
