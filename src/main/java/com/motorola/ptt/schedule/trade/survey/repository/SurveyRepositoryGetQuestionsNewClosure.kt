/*
 * Handles the reply to a form-with-questions request by posting a form to the LiveData. On a
 * network failure or an unsuccessful status it falls back to the stored copy from getDatabaseForm;
 * on success it converts the body, upserts it against the summary form, then posts it. All
 * database work runs inside doAsync, hence postValue.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.form.remote.FormWithQuestionsResponse
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for the form with questions request response.
 *
 * @param formSummaryNew the form which the [FormWithQuestionsResponse] will map to
 * @param repository persistence access
 * @param data handler for the callback request result
 */
class SurveyRepositoryGetQuestionsNewClosure(
  private val formSummaryNew: FormNew,
  private val repository: SurveyRepository,
  private val data: MutableLiveData<FormNew>
) : Callback<FormWithQuestionsResponse> {

  private companion object {
    private const val TAG = "SurveyRepository"
  }

  override fun onFailure(call: Call<FormWithQuestionsResponse>, error: Throwable) {
    OLog.e(TAG, "Couldn't connect: ${error.message}")

    doAsync {
      // With no form id or no stored copy, nothing is posted and observers get no update.
      formSummaryNew.id?.let { formId ->
        repository.getDatabaseForm(formId)?.let { data.postValue(it) }
      }
    }
  }

  override fun onResponse(
    call: Call<FormWithQuestionsResponse>,
    response: Response<FormWithQuestionsResponse>
  ) {
    OLog.d(TAG, "Response: $response")

    if (!response.isSuccessful) {
      val message = response.errorBody()?.toString()

      doAsync {
        formSummaryNew.id?.let { formId ->
          val databaseForm = repository.getDatabaseForm(formId)
          OLog.d(TAG, "Couldn't retrieve questions. Error: $message")
          databaseForm?.let { data.postValue(it) }
        }
      }
    } else {
      doAsync {
        val formFromServer: FormWithQuestionsResponse? = response.body()
        OLog.d(TAG, "Form from server: $formFromServer")

        // A null body, or a conversion that returns null, ends without storing or posting
        // anything.
        formFromServer?.let { form ->
          form.toFormNew(formSummaryNew.date, formSummaryNew.remotePosId)?.let { formNew ->
            repository.upsertForm(formSummaryNew, formNew)
            // Posted after the upsert call returns, so observers receive the form that was just
            // stored.
            data.postValue(formNew)
          }
        }
      }
    }
  }
}
