/*
 * Retrofit callback for a form summary request that logs each outcome and starts one of three
 * background tasks with the repository, date, posId and LiveData it was built with. A transport
 * failure, a successful response and an error status each go to a different task class. Nothing in
 * this class posts to data itself.
 */
package com.motorola.ptt.schedule.trade.form.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.Form
import org.jetbrains.anko.doAsync
import com.motorola.ptt.schedule.trade.form.remote.FormSummaryResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FormRepositoryGetFormsSummaryClosure internal constructor(private val repository: FormRepository, private val date: String, private val posId: Long?,
                          private val data: MutableLiveData<List<Form>>) : Callback<List<FormSummaryResponse>> {
    companion object {
        private const val TAG = "FormRepository"
    }

    override fun onFailure(call: Call<List<FormSummaryResponse>>, t: Throwable) {
        OLog.d(TAG, t.toString())
        doAsync(task = FormRepositoryGetFormsSummaryOnFailureClosure(repository, date, posId, data))
    }

    override fun onResponse(call: Call<List<FormSummaryResponse>>, response: Response<List<FormSummaryResponse>>) {
        OLog.d(TAG, "Response: $response")
        if (response.isSuccessful) {
            // A successful response with no body becomes an empty list, so the save task gets a
            // non-null list.
            val list = response.body() ?: listOf()
            OLog.d(TAG, "Form from server: ${response.body()}")
            doAsync(task = FormRepositoryGetFormsSummaryOnResponseSaveFormsClosure(repository, list, date, posId, data))
        } else {
            OLog.e(TAG, "form request error - status code: ${response.code()}")
            // For a non-2xx status, the response body is dropped and the task gets only the
            // request keys.
            doAsync(task = FormRepositoryGetFormsSummaryOnResponseLoadStoredFormsClosure(repository, date, posId, data))
        }
    }
}
