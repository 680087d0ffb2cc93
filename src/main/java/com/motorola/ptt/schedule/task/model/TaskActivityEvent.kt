/*
 * Holds one recorded activity event and converts it into a remote request.
 */
package com.motorola.ptt.schedule.task.model

import com.motorola.ptt.schedule.task.remote.TaskActivityEventRequest

data class TaskActivityEvent(
    var id: Long? = null,
    var remoteId: Long? = null,
    var finishTimestamp: Long? = null,
    var remoteActivityId: Long? = null,
    var nextActivityStatus: TaskActivityStatus? = null,
    var evidence: TaskActivityEvidence? = null,
    var activityId: Long? = null,
    @Transient var isPending: Boolean = false
) {

    /**
     * Sends only the remote activity id, finish time and converted evidence; local ids,
     * nextActivityStatus and isPending are left out, and missing evidence stays null.
     */
    fun toTaskActivityEventRequest(): TaskActivityEventRequest =
        TaskActivityEventRequest(
            remoteActivityId, finishTimestamp, evidence?.toTaskActivityEvidenceRequest()
        )
}
