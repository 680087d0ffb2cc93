/*
 * Runs on a background thread after a new-format survey send fails. It saves the survey back as
 * PENDING, marks the form, raises one pending flag, and maps the failure to a SendSurveyEvent
 * status that a foreground caller receives through LiveData. The surveyEvent passed in is itself
 * changed and then posted, so any other holder of that instance also sees the new status.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.survey.model.SendSurveyEvent
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus
import com.motorola.ptt.util.NetworkUtils
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background task run after a failed SurveyNew send: marks it pending, records which pending flag
 * applies, and classifies the failure for the caller.
 */
internal class SurveyRepositorySendSurveyNewOnFailureClosure(
    private val error: Throwable,
    private val survey: SurveyNew,
    private val repository: SurveyRepository,
    private val task: Task?,
    private val surveyEvent: SendSurveyEvent,
    private val isBackgroundOperation: Boolean,
    private val data: MutableLiveData<SendSurveyEvent>
) : (AnkoAsyncContext<Any?>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<Any?>) {
        OLog.e("SurveyRepository", "Couldn't send survey: ${error.message}")
        survey.apply {
            status = SurveyStatus.PENDING
        }
        // Persisting PENDING is what lets the daily pending sync, which filters on that stored
        // status, pick this survey up again.
        repository.surveyNewDao.update(survey)
        // The form is marked sent even though the send failed; the survey stays queued as PENDING.
        repository.formNewDao.markAsSent(survey.formId ?: -1L)
        // A survey tied to a task is tracked by the task-survey flag, otherwise by the new-survey
        // flag.
        if (task == null) {
            repository.setHasPendingSurveysNew(true)
        } else {
            repository.setHasPendingTaskSurveys(true)
        }
        // The connectivity check runs first, so with no connection the result is "No internet"
        // whatever the exception type.
        val cause =
            if (!NetworkUtils.hasInternetConnection()) {
                surveyEvent.status = SendSurveyEvent.Status.FORM_NO_INTERNET
                "No internet"
            } else if (error is SocketTimeoutException) {
                surveyEvent.status = SendSurveyEvent.Status.FORM_NO_INTERNET
                "Timeout"
            } else if (error is UnknownHostException) {
                surveyEvent.status = SendSurveyEvent.Status.FORM_NO_INTERNET
                "Unknown host"
            } else if (error is ConnectException) {
                surveyEvent.status = SendSurveyEvent.Status.FORM_NO_INTERNET
                "Connection Exception"
            } else {
                // Any other throwable, including HTTP-level failures, is reported as a generic
                // error.
                surveyEvent.status = SendSurveyEvent.Status.GENERIC_ERROR
                "Unknown error"
            }
        // The cause string is only logged; callers receive just the status on surveyEvent.
        OLog.e("SurveyRepository", "Couldn't send survey new, cause: $cause")
        // postValue is used because this runs off the main thread; background sends post nothing.
        if(!isBackgroundOperation) {
            data.postValue(surveyEvent)
        }
    }
}
