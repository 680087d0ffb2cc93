/*
 * Request for an activity event: the activity id, a finish time as Long and optional evidence.
 */
package com.motorola.ptt.schedule.task.remote

data class TaskActivityEventRequest(
    var activityId: Long?,
    var finishTime: Long?,
    var evidence: TaskActivityEvidenceRequest?
)
