/*
 * Reads the survey answers for one form through the repository's surveyItemDao and hands them to a
 * LiveData that the caller observes, so a background database read becomes a main-thread update.
 */
package com.motorola.ptt.schedule.trade.form.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Runs on an Anko background context and posts all survey items stored for formId. The context
 * argument is not used.
 */
internal class FormRepositoryGetFormAnswersClosure(
    private  val data: MutableLiveData<List<SurveyAnswer>>,
    private val repository: FormRepository,
    private val formId: Long
) : (AnkoAsyncContext<MutableLiveData<List<SurveyAnswer>>>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<MutableLiveData<List<SurveyAnswer>>>) {
        with(data) {
            // postValue is needed off the main thread; if several values are posted before
            // delivery, observers see only the last one.
            postValue(repository.surveyItemDao.findByFormId(formId))
        }
    }

}
