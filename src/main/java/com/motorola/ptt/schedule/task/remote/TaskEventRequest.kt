/*
 * Request body for one task event; every field, including the nested evidence, may be null.
 */
package com.motorola.ptt.schedule.task.remote

data class TaskEventRequest(
    var status: String?,
    var observation: String?,
    var date: Long?,
    var evidence: EvidenceEventRequest?
)
