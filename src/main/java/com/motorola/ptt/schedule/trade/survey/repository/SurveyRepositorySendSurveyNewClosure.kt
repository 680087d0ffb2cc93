/*
 * Runs one survey send in the background. It stamps the survey with the current time, builds the
 * request through the repository and enqueues the API call. A SendSurveyCallback carrying a new
 * SendSurveyEvent receives the result. enqueue returns at once, so the outcome is handled later by
 * the callback, which updates storage and the LiveData.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import androidx.lifecycle.MutableLiveData

import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.survey.model.SendSurveyEvent
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew

import org.jetbrains.anko.AnkoAsyncContext

class SurveyRepositorySendSurveyNewClosure(private val survey: SurveyNew,
                                           private val repository: SurveyRepository,
                                           private val task: Task?,
                                           private val isBackgroundOperation: Boolean,
                                           private val data: MutableLiveData<SendSurveyEvent>) : (AnkoAsyncContext<SurveyRepository>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<SurveyRepository>) {
        // The timestamp is set before toRequest, so the request is built from the stamped survey.
        survey.timestamp = System.currentTimeMillis()

        val request = repository.toRequest(survey, task)
        val call = repository.api.sendSurveyAnswers(request)

        // Each send gets a new event, so status and error fields from an earlier attempt are not
        // carried over.
        var surveyEvent = SendSurveyEvent()

        OLog.d("SurveyRepository", "Sending survey $survey")
        OLog.d("SurveyRepository", "Local request $request")
        OLog.d("SurveyRepository", "Request: ${call.request()}")

        // The survey, task, flag and LiveData are passed along so the response handlers can update
        // and report this same survey.
        call.enqueue(SendSurveyCallback(survey = survey, repository = repository, task = task, isBackgroundOperation = isBackgroundOperation, surveyEvent = surveyEvent, data = data))
    }

}
