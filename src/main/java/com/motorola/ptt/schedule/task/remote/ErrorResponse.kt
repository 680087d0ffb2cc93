/*
 * Error body with an optional numeric code and description, both defaulting to null.
 */
package com.motorola.ptt.schedule.task.remote

data class ErrorResponse(
    var code: Int? = null,
    var description: String? = null
)
