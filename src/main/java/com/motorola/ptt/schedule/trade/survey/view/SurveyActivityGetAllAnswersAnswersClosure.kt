package com.motorola.ptt.schedule.trade.survey.view

import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer

/**
 * Strips imei, rawAnswer and surveyBy from a copy of the answer. The original is left unchanged.
 */
internal object SurveyActivityGetAllAnswersAnswersClosure : (SurveyAnswer) -> SurveyAnswer {
        override fun invoke(it: SurveyAnswer) = it.copy(
            imei = null,
            rawAnswer = null,
            surveyBy = null
        )
    }
