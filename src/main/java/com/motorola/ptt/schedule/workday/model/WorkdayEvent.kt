/*
 * Holds one workday event for Gson serialization, with the category stored as a
 * WorkdayEventCategory ordinal and the @Transient flags left out. getReportedTimestamp and
 * isReport both branch on that ordinal.
 */
package com.motorola.ptt.schedule.workday.model

import com.google.gson.annotations.SerializedName

public data class WorkdayEvent(
    var id: Long? = null,
    var category: Int? = null,
    var timestamp: Long? = null,
    var location: Location? = null,
    var workdayId: Long? = null,
    var notes: String = "",
    var offset: Int? = null,
    var evidencePath: String? = null,
    var workdayDate: String? = null,
    @SerializedName("evidence") var remoteEvidence: Evidence? = null,
    @Transient var isPreview: Boolean = false,
    @Transient var isLocationMandatory: Boolean = false,
    @Transient var isPending: Boolean = false,
) {
    fun getReportedTimestamp(workday: Workday?): Long? {
        // For DelayedStart, offset minutes are added to the workday start. For example, offset 15
        // adds 900000 ms. The result is null if offset, workday or its time is null, or if the
        // category is another one.
        return if (category == WorkdayEventCategory.DelayedStart.ordinal) {
            offset?.let { offset ->
                workday?.startTime?.run {
                    this + (offset * 60L * 1000L)
                }
            }
        }
        else if (category == WorkdayEventCategory.EarlyEnd.ordinal) {
            // For EarlyEnd, offset minutes are subtracted from the workday end time instead.
            offset?.let { offset ->
                workday?.endTime?.run {
                    this - (offset * 60L * 1000L)
                }
            }
        } else null
    }

    fun isReport(): Boolean?  {
        // All nine categories are listed, so null arises only for a null or unknown ordinal.
        return when {
            category == WorkdayEventCategory.DelayedStart.ordinal -> true
            category == WorkdayEventCategory.EarlyEnd.ordinal -> true
            category == WorkdayEventCategory.Skip.ordinal -> true
            category == WorkdayEventCategory.Start.ordinal -> false
            category == WorkdayEventCategory.StartOutOfTolerance.ordinal -> false
            category == WorkdayEventCategory.StartInterval.ordinal -> false
            category == WorkdayEventCategory.EndInterval.ordinal -> false
            category == WorkdayEventCategory.End.ordinal -> false
            category == WorkdayEventCategory.EndOutOfTolerance.ordinal -> false
            else -> null
        }
    }
}
