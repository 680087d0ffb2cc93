/*
 * Wraps an ErrorResponse in its error field, which defaults to null.
 */
package com.motorola.ptt.report.remote

data class ReportErrorBody(
    var error: ErrorResponse? = null
)
