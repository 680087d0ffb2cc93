package com.motorola.ptt.schedule.trade.survey.view

import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer

/**
 * Strips id, answer and surveyId from a copy of the answer, leaving the keys that name its question. The original is left unchanged.
 */
internal object SurveyActivityGetAllAnswersAnswersClosure : (SurveyAnswer) -> SurveyAnswer {
        override fun invoke(it: SurveyAnswer) = it.copy(
            id = null,
            answer = null,
            surveyId = null
        )
    }
