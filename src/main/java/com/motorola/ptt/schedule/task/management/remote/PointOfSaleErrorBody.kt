/*
 * Error body with a top-level code and description plus nested ErrorResponse entries, empty by
 * default.
 */
package com.motorola.ptt.schedule.task.management.remote

data class PointOfSaleErrorBody(
    var code: Int? = null,
    var description: String? = null,
    var errors: List<ErrorResponse> = emptyList()
)
