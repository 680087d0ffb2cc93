package com.motorola.ptt.schedule.trade.survey.repository

import org.jetbrains.anko.AnkoAsyncContext

/**
 * Deletes surveys with draft status from a list of forms.
 *
 * @param formIds list of ids of forms to remove drafts from
 * @param repository persistence access
 */
internal class SurveyRepositoryDeleteDraftsByFormIdNewClosure(
  private val formIds: List<Long?>,
  private val repository: SurveyRepository
) : (AnkoAsyncContext<SurveyRepository>) -> Unit {

  override fun invoke(context: AnkoAsyncContext<SurveyRepository>) {
    // Null ids are dropped so only real form ids reach the query.
    val ids = formIds.filterNotNull()

    // An empty list, including one holding only nulls, skips the DAO call entirely.
    if (ids.isNotEmpty()) {
      repository.surveyNewDao.deleteDraftsByFormId(ids)
    }
  }
}
