/*
 * Holds one task activity with its local and remote ids, required evidence type, check status and
 * recorded events, from which the latest matching event is computed.
 */
package com.motorola.ptt.schedule.task.model

data class TaskActivity(
    var id: Long? = null,
    var remoteId: Long? = null,
    var taskId: Long? = null,
    var remoteTaskId: Long? = null,
    var description: String? = null,
    var evidenceType: TaskActivityEvidenceType = TaskActivityEvidenceType.NONE,
    var status: TaskActivityStatus = TaskActivityStatus.UNCHECKED,
    var events: List<TaskActivityEvent> = emptyList()
) {
    // Always derived: the latest finished event whose evidence matches this activity's evidence type
    var lastEvent: TaskActivityEvent? = null
        get() {
            // Events without evidence never match, even when the type is NONE.
            val sameTypeEvents = events.filter { it.evidence?.type == evidenceType }
            // Unfinished events rank as -1; ties keep the first in list order, and no match gives
            // null.
            return sameTypeEvents.maxByOrNull { it.finishTimestamp ?: -1L }
        }
}
