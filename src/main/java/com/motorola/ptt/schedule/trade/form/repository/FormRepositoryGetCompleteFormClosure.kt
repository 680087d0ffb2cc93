/*
 * Retrofit callback that turns a server form, fetched by remote ID, into a Form and posts it to a
 * LiveData, without touching local storage. Both failure paths post a fresh Form() rather than a
 * stored copy. Every post happens inside doAsync.
 */
package com.motorola.ptt.schedule.trade.form.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.remote.FormWithQuestionsResponse
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
    This callback provides a Completed Form (i.e. not just a Form Summary)
 */
class FormRepositoryGetCompleteFormClosure(
    private val remoteId: Long,
    private val data: MutableLiveData<Form>
) : Callback<FormWithQuestionsResponse> {
    /**
     * Network errors and exceptions end here, and the throwable is only logged at debug level.
     */
    override fun onFailure(call: Call<FormWithQuestionsResponse>, t: Throwable) {
        OLog.d("FormRepository", t.toString())
        doAsync {
            OLog.d("FormRepository", "Couldn't get form with remote ID: $remoteId")
            data.postValue(Form())
        }
    }

    override fun onResponse(
        call: Call<FormWithQuestionsResponse>,
        response: Response<FormWithQuestionsResponse>
    ) {
        doAsync {
            OLog.d("FormRepository", "Response: $response")
            if (response.isSuccessful) {
                val formResponse = response.body()
                OLog.d("FormRepository", "Form from server: $formResponse")
                // A successful reply with no body posts null here, not an empty Form() as the
                // error paths do.
                data.postValue(formResponse?.toForm())
            } else {
                OLog.e("FormRepository", "form request error - status code: ${response.code()}")
                OLog.d("FormRepository", "Couldn't get form with remote ID: $remoteId")
                data.postValue(Form())
            }
        }
    }
}
