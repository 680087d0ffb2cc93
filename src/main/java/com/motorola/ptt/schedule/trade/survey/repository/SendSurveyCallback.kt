/*
 * Uploads survey answers through Retrofit and hands each outcome to Anko's doAsync, so the result
 * is handled on a background thread and not on the callback thread. A network failure goes to
 * SurveyRepositorySendSurveyNewOnFailureClosure and any HTTP response goes to
 * SendSurveyResponseTask. Both get the same survey, event, task, background flag and LiveData, so
 * they can update storage and report the result.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import androidx.lifecycle.MutableLiveData

import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.survey.model.SendSurveyEvent
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew

import okhttp3.ResponseBody

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendSurveyCallback(private val survey: SurveyNew,
                         private val repository: SurveyRepository,
                         private val task: Task?,
                         private val surveyEvent: SendSurveyEvent,
                         private val isBackgroundOperation: Boolean,
                         private val data: MutableLiveData<SendSurveyEvent>) : Callback<ResponseBody> {

    override fun onFailure(call: Call<ResponseBody>, error: Throwable) {
        // Retrofit calls onFailure only when no HTTP response arrived; an error status such as 409
        // comes through onResponse instead.
        doAsync(task = SurveyRepositorySendSurveyNewOnFailureClosure(error, survey, repository, task, surveyEvent, isBackgroundOperation, data))
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        doAsync(task = SendSurveyResponseTask(response, repository, surveyEvent, survey, isBackgroundOperation, data, task))
    }


}
