package com.motorola.ptt.schedule.trade.survey.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Discards all draft and new surveys of the selected forms.
 *
 * @param posId id passed to the form view query
 * @param repository persistence access
 * @param date date passed to the form view query
 * @param data receives the discarded surveys
 */
internal class SurveyRepositoryDiscardAllDraftsNewClosure(
  private val posId: Long?,
  private val repository: SurveyRepository,
  private val date: String,
  private val data: MutableLiveData<List<SurveyNew>>
) : (AnkoAsyncContext<SurveyRepository>) -> Unit {

  override fun invoke(context: AnkoAsyncContext<SurveyRepository>) {
    // A null posId does nothing and posts no value.
    posId?.let { id ->
      repository.formNewDao
        .selectViewTask(id, date)
        .flatMap { formNewView -> formNewView.surveyViews.map { it.survey } }
        .filter { surveyNew -> surveyNew.status == SurveyStatus.DRAFT || surveyNew.status == SurveyStatus.NEW }
        .let {
          // Observers get the same list that is deleted next, so they see exactly which surveys
          // were discarded.
          data.postValue(it)
          repository.surveyNewDao.delete(it)
        }
    }
  }
}
