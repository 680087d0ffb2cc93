/*
 * Activity evidence request that wraps a type string and a nested detail request.
 */
package com.motorola.ptt.schedule.task.remote

data class TaskActivityEvidenceRequest(
    var type: String?,
    var data: DetailsEvidenceRequest?
)
