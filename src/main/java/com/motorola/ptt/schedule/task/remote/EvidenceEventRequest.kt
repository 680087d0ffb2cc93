/*
 * Evidence event that pairs optional text with an optional photo detail request.
 */
package com.motorola.ptt.schedule.task.remote

data class EvidenceEventRequest(
    var text: String?,
    var photo: DetailsEvidenceRequest?
)
