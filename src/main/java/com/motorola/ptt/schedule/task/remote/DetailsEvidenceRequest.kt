/*
 * Evidence type and data; the backing field of path is transient, so serializers that skip
 * transient fields leave it out.
 */
package com.motorola.ptt.schedule.task.remote

data class DetailsEvidenceRequest(
    var type: String?,
    var data: String?,
    @Transient var path: String? = null
)
