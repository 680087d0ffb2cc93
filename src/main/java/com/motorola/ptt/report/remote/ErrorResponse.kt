/*
 * Holds an error's numeric code and description; either may be null.
 */
package com.motorola.ptt.report.remote

data class ErrorResponse(
    var code: Int? = null,
    var description : String? = null
)
