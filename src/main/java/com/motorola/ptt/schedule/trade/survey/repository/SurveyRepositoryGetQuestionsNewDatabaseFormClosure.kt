/*
 * Background task that looks up a stored form by the id of a given summary form and posts the
 * result to a LiveData. The database read runs on whichever thread executes the task, and
 * postValue delivers the form to observers on the main thread.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormNew
import org.jetbrains.anko.AnkoAsyncContext

internal class SurveyRepositoryGetQuestionsNewDatabaseFormClosure(
        private val formSummaryNew: FormNew,
        private val repository: SurveyRepository,
        private val data: MutableLiveData<FormNew>) : (AnkoAsyncContext<SurveyRepository>) -> Unit {

    override fun invoke(doAsync: AnkoAsyncContext<SurveyRepository>) {
        // Nothing is posted when the form has no id or the database holds no form for it, so
        // observers keep their previous value.
        formSummaryNew.id?.let {
            repository.getDatabaseForm(it)?.let {
                OLog.d("SurveyRepository", "Form from database: $it")
                data.postValue(it)
            }
        }
    }
}
