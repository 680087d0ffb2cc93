/*
 * Carries one remote error as a nullable numeric code and description.
 */
package com.motorola.ptt.schedule.task.management.remote

data class ErrorResponse(
    var code: Int? = null,
    var description: String? = null
)
