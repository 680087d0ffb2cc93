/*
 * Flattens the surveys of every task for one position and date, then posts to the LiveData whether
 * any of them is still a draft.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import org.jetbrains.anko.AnkoAsyncContext

internal class SurveyRepositoryHasDraftNewClosure(
        private val posId: Long?,
        private val repository: SurveyRepository,
        private val date: String,
        private val data: MutableLiveData<Boolean>) : (AnkoAsyncContext<SurveyRepository>) -> Unit {
    override fun invoke(doAsync: AnkoAsyncContext<SurveyRepository>) {
        // A null posId posts nothing, so observers keep the previous value.
        posId?.let {
            val surveys = mutableListOf<SurveyNew>()
            repository.formNewDao.selectViewTask(it, date).forEach {
                surveys.addAll(it.surveyViews.map { it.survey })
            }
            // With no surveys, any() yields false; postValue allows calling from a background
            // thread.
            data.postValue(surveys.any { it.status == SurveyStatus.DRAFT })
        }
    }
}
