/*
 * Background step after a successful older-format send that only marks the survey's form as sent,
 * leaving that form's drafts in place.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import com.motorola.ptt.schedule.trade.survey.model.Survey
import org.jetbrains.anko.AnkoAsyncContext

internal class SurveyRepositorySendSurveyOnResponseMarkSentClosure(
        private val repository: SurveyRepository,
        private val survey: Survey
) : (AnkoAsyncContext<*>) -> Unit {
    override fun invoke(doAsync: AnkoAsyncContext<*>) {
        // A missing formId falls back to -1, so no real form is marked sent.
        repository.formDao.markAsSent(survey.formId ?: -1L)
    }
}
