/*
 * Retrofit callback for the form summary list. On a successful reply, it hands the summaries to
 * the repository's toForms on a background thread and posts the result to a LiveData. A failed
 * call or a non-success status posts an empty ArrayList, so observers receive a list on those
 * paths too.
 */
package com.motorola.ptt.schedule.trade.form.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.remote.FormSummaryResponse
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FormRepositoryGetFormsClosure(
    private val data: MutableLiveData<List<Form>>,
    private val repository: FormRepository
) : Callback<List<FormSummaryResponse>> {
    override fun onFailure(call: Call<List<FormSummaryResponse>>, t: Throwable) {
        OLog.d("FormRepository", t.toString())
        doAsync {
            OLog.d("FormRepository", "Couldn't retrieve form summary list")
            data.postValue(ArrayList())
        }
    }

    /**
     * Unlike the other callbacks, the status check and logging run on the calling thread; only
     * toForms and the post go through doAsync.
     */
    override fun onResponse(call: Call<List<FormSummaryResponse>>, response: Response<List<FormSummaryResponse>>) {
        OLog.d("FormRepository", "Response: $response")
        if (response.isSuccessful) {
            val apiResponse = response.body()
            // A null body is treated as no summaries, so toForms gets an empty list rather than
            // null.
            val apiResponseList = apiResponse ?: emptyList()
            OLog.d("FormRepository", "Form from server: ${response.body()}")
            doAsync {
                val forms = repository.toForms(apiResponseList)
                data.postValue(forms)
            }
        } else {
            OLog.e("FormRepository", "form request error - status code: ${response.code()}")
            doAsync {
                OLog.d("FormRepository", "Couldn't retrieve form summary list")
                data.postValue(ArrayList())
            }
        }
    }
}
