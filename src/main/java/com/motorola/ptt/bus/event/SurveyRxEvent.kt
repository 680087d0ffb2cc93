package com.motorola.ptt.bus.event

import com.motorola.ptt.schedule.trade.form.remote.SurveyErrorBody

/**
 * Nests two survey data classes: a save result with a success flag and optional id, and a send
 * result with a status code and optional error body.
 */
class SurveyRxEvent {
    data class EventSaveSurvey(
        val isSuccess: Boolean,
        val surveyId: Long? = null,
    )

    data class EventSendSurvey(
        val statusCode: Int,
        val surveyError: SurveyErrorBody? = null,
    )
}
