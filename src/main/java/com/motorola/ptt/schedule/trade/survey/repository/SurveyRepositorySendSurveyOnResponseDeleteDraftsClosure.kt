/*
 * Background step after a successful older-format send that marks the survey's form as sent and
 * then removes the drafts stored for that form. The survey itself is only read, never changed.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import com.motorola.ptt.schedule.trade.survey.model.Survey
import org.jetbrains.anko.AnkoAsyncContext

internal class SurveyRepositorySendSurveyOnResponseDeleteDraftsClosure(
        private val repository: SurveyRepository,
        private val survey: Survey
) : (AnkoAsyncContext<*>) -> Unit {
    override fun invoke(doAsync: AnkoAsyncContext<*>) {
        repository.formDao.markAsSent(survey.formId ?: -1L)
        // Drafts for the same form are deleted after it is marked sent; a missing formId uses -1
        // here as well.
        repository.surveyDao.deleteDraftsByFormId(listOf(survey.formId ?: -1L))
    }
}
