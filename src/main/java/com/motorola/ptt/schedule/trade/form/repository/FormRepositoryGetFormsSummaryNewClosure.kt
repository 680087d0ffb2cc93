/*
 * Retrofit callback for a form summary request that fills a LiveData of FormNew entries on a
 * background thread. On a successful response, the list goes to repository.saveNew and its result
 * is posted. A transport failure and a non-2xx status both read formNewDao.select(date, posId)
 * instead, so the same LiveData still gets the stored rows. postValue is used because the work
 * runs off the main thread.
 */
package com.motorola.ptt.schedule.trade.form.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.form.remote.FormSummaryResponse
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FormRepositoryGetFormsSummaryNewClosure internal constructor(
    private val repository: FormRepository,
    private val date: String,
    private val posId: Long?,
    private val data: MutableLiveData<List<FormNew>>
) : Callback<List<FormSummaryResponse>> {
    companion object {
        private const val TAG = "FormRepository"
    }

    override fun onFailure(call: Call<List<FormSummaryResponse>>, t: Throwable) {
        OLog.d(TAG, t.toString())
        doAsync {
            // When the request never completed, this falls back to the forms stored for this date
            // and posId.
            val res = with(repository) { formNewDao.select(date, posId) }
            OLog.d(TAG, "Forms saved in data base: $res")
            data.postValue(res)
        }
    }

    override fun onResponse(call: Call<List<FormSummaryResponse>>, response: Response<List<FormSummaryResponse>>) {
        OLog.d(TAG, "Response: $response")
        if (response.isSuccessful) {
            // A missing body counts as an empty list before saving.
            val list = response.body() ?: listOf()
            OLog.d(TAG, "Form from server: ${response.body()}")
            doAsync {
                val res = repository.saveNew(list, date, posId)
                data.postValue(res)
            }
        } else {
            OLog.e(TAG, "form request error - status code: ${response.code()}")
            doAsync {
                val res = with(repository) { formNewDao.select(date, posId) }
                OLog.d(TAG, "Forms saved in data base: $res")
                data.postValue(res)
            }
        }
    }
}
