/*
 * Holds a survey with its status and questions; every field has a default, and the status is
 * UNDEFINED until set.
 */
package com.motorola.ptt.schedule.trade.survey.model

data class SurveyNew(
        var id: Long? = null,
        var formId: Long? = null,
        var status: SurveyStatus = SurveyStatus.UNDEFINED,
        var timestamp: Long? = null,
        var formVersion: Int = 0,
        var questions: List<QuestionNew> = emptyList()
)
