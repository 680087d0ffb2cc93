/*
 * Wraps an error code, description and missing parent answer ids, each defaulting to zero or
 * empty.
 */
package com.motorola.ptt.schedule.trade.form.remote

data class SurveyErrorBody(
    val error: Error = Error()
) {
    data class Error(
        var code: Int = 0,
        var description: String = "",
        var missingParentAnswersIds: List<Long> = listOf(),
    )
}
