package com.motorola.ptt.schedule.trade.form.remote

/**
 * Modelo de request a ser enviado que la api del backend espera recibir.
 */
data class SurveyRequest(
    var formId: Long? = null,
    var pointOfSaleId: Long? = null,
    var taskId: Long? = null,
    var employeeId: Long? = null,
    var answerTimestamp: String? = null,
    var surveyData: List<SurveyData>? = null,
    var formVersion: Int = 0
)
