/*
 * Models a task and reads its progress from its event list. The status comes from the greatest
 * event, and the start and end times come from WORKING and DONE events, which getRealTime turns
 * into a display range.
 */
package com.motorola.ptt.schedule.task.model

import android.content.Context
import com.motorola.ptt.schedule.workday.model.Location
import com.motorola.ptt.util.DateUtils

data class Task(
    var id: Long? = null,
    var remoteId: Long? = null,
    var title: String = "Task",
    var date: String? = null,
    var description: String? = null,
    var location: Location? = null,
    var locationTolerance: Int? = null,
    var startTimestamp: Long? = null,
    var endTimestamp: Long? = null,
    var timezone: String? = null,
    var remotePosId: Long? = null,
    var isStartLocationMandatory: Boolean = false,
    var isLocationEventEnabled: Boolean = false,
    var isEvidenceMandatory: Boolean = false,
    var pointOfSaleCode: String? = null,
    var activities: List<TaskActivity> = emptyList(),
    var events: List<TaskEvent> = emptyList()
) {
    // Always derived from the greatest event; the stored value is never read back.
    var taskStatus: TaskStatus = events.maxOrNull()?.status ?: TaskStatus.UNDEFINED
        get() = events.maxOrNull()?.status ?: TaskStatus.UNDEFINED

    /**
     * Falls back to the placeholder both for a null timestamp and when DateUtils returns null.
     */
    private fun toHourFormat(timestamp: Long?, context: Context): String =
        if (timestamp != null) {
            DateUtils.formatDateTime(context, timestamp, 1) ?: "—:—"
        } else {
            "—:—"
        }

    fun getRealTime(context: Context): String {
        // A pending task that already has a WORKING event is shown as started, so a WORKING event
        // at time t gives "t - —:—".
        val elements = if (taskStatus == TaskStatus.WORKING ||
            (taskStatus == TaskStatus.PENDING && eventsLastStartTimeStamp() != null)
        ) {
            listOf(
                eventsLastStartTimeStamp(),
                null
            )
        } else if (taskStatus == TaskStatus.DONE) {
            // Uses the last WORKING and the last DONE events, and either one that is missing
            // becomes the placeholder.
            listOf(
                eventsLastStartTimeStamp(),
                eventsLastEndTimestamp()
            )
        } else {
            // UNDEFINED and every other status print "—:— - —:—".
            listOf(null, null)
        }
        return elements.joinToString(" - ") {
            toHourFormat(it, context)
        }
    }

    /**
     * These helpers scan events in list order, so first and last mean list position, not earliest
     * or latest timestamp; each returns null when no event has that status.
     */
    fun eventsEndTimestamp() = events.firstOrNull { it.status == TaskStatus.DONE }
        ?.timestamp

    fun eventsLastEndTimestamp() = events.lastOrNull { it.status == TaskStatus.DONE }
        ?.timestamp

    fun eventsStartTimeStamp() = events.firstOrNull { it.status == TaskStatus.WORKING }
        ?.timestamp

    fun eventsLastStartTimeStamp() = events.lastOrNull { it.status == TaskStatus.WORKING }
        ?.timestamp
}
