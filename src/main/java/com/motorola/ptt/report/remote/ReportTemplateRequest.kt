package com.motorola.ptt.report.remote

/**
 * Request class for a report template
 */
data class ReportTemplateRequest(
    var startDate: String? = null,
    var endDate: String? = null,
    var remoteQuestionId: Long? = null,
    var aggregationType: String? = null,
    var axis: String = ""
)
