/*
 * Retrofit callback that refreshes one locally stored form from a server reply and publishes it to
 * a LiveData. On a network failure or a non-success status, it reads the form by formId through
 * the repository and posts that copy instead. On success it loads the local row, sets isSent,
 * copies the converted response's fields onto it, saves its questions and theme items through the
 * repository, updates the row and posts it. All work runs inside doAsync, which is why postValue
 * is used rather than setValue.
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

class FormRepositoryFillFormClosure(
    private val repository: FormRepository,
    private val formId: Long,
    private val data: MutableLiveData<Form>,
    private val isSent: Boolean
) : Callback<FormWithQuestionsResponse> {
    override fun onFailure(call: Call<FormWithQuestionsResponse>, t: Throwable) {
        OLog.d("FormRepository", t.toString())
        // The database read runs off the callback's thread, and its result is posted even if it is
        // null.
        doAsync {
            val form = repository.getForm(formId)
            OLog.d("FormRepository", "Form retrieved from database: $form")
            data.postValue(form)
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
                val form = repository.formDao.selectById(formId)
                // isSent is set before the null check, so it is always posted. It is only written
                // to the database when the body converts to a form and update runs.
                form.isSent = isSent
                val f = formResponse?.toForm()
                if (f != null) {
                    with(repository) {
                        form.title = f.title
                        form.remoteId = f.remoteId
                        // Questions and theme items are saved under the local formId, not the
                        // remote one. The lists the repository returns replace the form's own
                        // lists.
                        form.formQuestions = saveFormQuestions(formId, f.formQuestions)
                        form.themeItems = saveThemeItems(formId, f.themeItems)
                        form.description = f.description
                        form.version = f.version
                        form.isMandatory = f.isMandatory
                        // The local row, with its fields copied over, is updated in place rather than
                        // the form built from the response being inserted.
                        formDao.update(form)
                    }
                }
                data.postValue(form)
            } else {
                OLog.e("FormRepository", "form request error - status code: ${response.code()}")
                val form = repository.getForm(formId)
                OLog.d("FormRepository", "Form retrieved from database: $form")
                data.postValue(form)
            }
        }
    }
}
