package com.motorola.ptt.schedule.trade.survey.repository

import org.jetbrains.anko.AnkoAsyncContext

/**
 * Deletes survey items matching the given answer.
 *
 * @param answer the answer to match
 * @param repository persistence access
 */
internal class SurveyRepositoryDeleteByAnswerClosure(
  private val answer: String?,
  private val repository: SurveyRepository
) : (AnkoAsyncContext<SurveyRepository>) -> Unit {

  override fun invoke(context: AnkoAsyncContext<SurveyRepository>) {
    // A null answer deletes nothing and the DAO is never called.
    answer?.let { repository.surveyItemDao.deleteByAnswer(it) }
  }
}
