/*
 * Evidence data and type; imagePath is transient, so field-based serializers skip it.
 */
package com.motorola.ptt.schedule.workday.model

data class Evidence(
    var data: String,
    var type: String,
    @Transient var imagePath: String
)
