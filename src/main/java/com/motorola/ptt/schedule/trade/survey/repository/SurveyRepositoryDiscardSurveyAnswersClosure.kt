package com.motorola.ptt.schedule.trade.survey.repository

import com.motorola.ptt.schedule.trade.survey.model.Survey
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Discards a survey's answers.
 *
 * @param survey the survey to discard the answers from
 * @param repository persistence access
 */
internal class SurveyRepositoryDiscardSurveyAnswersClosure(
  private val survey: Survey?,
  private val repository: SurveyRepository
) : (AnkoAsyncContext<SurveyRepository>) -> Unit {

  override fun invoke(context: AnkoAsyncContext<SurveyRepository>) {
    survey?.apply {
      // A survey without an id is left untouched.
      id?.let { surveyId ->
        repository.surveyItemDao.deleteBySurveyId(surveyId)
        // The survey's items are deleted first, then the survey row itself.
        repository.surveyDao.delete(this)
      }
    }
  }
}
