/*
 * Handles the HTTP response to a survey upload on a background thread. It first tries to read a
 * JSON error body, then updates the stored survey, the form's sent flag and the event according to
 * success or the error description. Success and "formAlreadyAnswered" both mark the form as sent.
 * Other errors set the survey to DRAFT or PENDING. A "missingParentQuestionAnswer" error with ids
 * removes those answers and resubmits through the repository. The event is posted only for sends
 * that are not in the background, and not when a resend starts.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonParser
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.survey.SurveyNotificationManager
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.remote.SurveyErrorBody
import com.motorola.ptt.schedule.trade.survey.model.SendSurveyEvent
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus

import org.jetbrains.anko.AnkoAsyncContext

import okhttp3.ResponseBody

import retrofit2.Response

import java.net.HttpURLConnection

class SendSurveyResponseTask(private val response: Response<ResponseBody>,
                             private val repository: SurveyRepository,
                             private val surveyEvent: SendSurveyEvent,
                             private val survey: SurveyNew,
                             private val isBackgroundOperation: Boolean,
                             private val data: MutableLiveData<SendSurveyEvent>,
                             private val task: Task?) : (AnkoAsyncContext<SendSurveyCallback>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<SendSurveyCallback>) {
        // A default value lets the branches below read error.error even when no error body could
        // be parsed.
        var error = SurveyErrorBody()
        OLog.d("SurveyRepository", "Response: $response")
        try {
            val gson = JsonParser()
            // On a successful response errorBody() is null, so parsing throws and the catch keeps
            // the default; a JSON body without an "error" key also keeps it.
            val json = gson.parse(response.errorBody()?.string()).asJsonObject
            if (json.has("error")) {
                error = repository.toSurveyErrorBody(json.toString())
                surveyEvent.surveyError = error
                OLog.d("SurveyRepository", "Error body $error")
            }
        } catch (e: Exception) {
            OLog.e("SurveyRepository", "Couldn't parse error body ${response.errorBody()}")
        }

        if (response.isSuccessful) {
            // A null formId becomes -1, and the same fallback is used for every form lookup below.
            repository.formNewDao.markAsSent(survey.formId ?: -1)

            survey.status = SurveyStatus.SENT
            surveyEvent.status = SendSurveyEvent.Status.OK
            repository.surveyNewDao.update(survey)
            // A background send leaves the LiveData untouched.
            if (!isBackgroundOperation) {
                data.postValue(surveyEvent)
            }
        } else {
            val applicationDuplicated = error.error.description == "formAlreadyAnswered"
            val versionMismatch = error.error.description == "taskNotStarted"
            val contentAdvanced = error.error.description == "answerOutsideTaskEventTimeframe"
            // This flag needs both the description and HTTP 409; the same description with any
            // other code falls through to the final else.
            val outdatedForm = error.error.description == "formVersionMismatch" && error.error.code == HttpURLConnection.HTTP_CONFLICT
            // This flag is worked out separately from the chain below, so it can combine with the
            // final else: the survey is saved as DRAFT first and then resent.
            val removeInvalidAnswers = error.error.description == "missingParentQuestionAnswer" &&
                    error.error.missingParentAnswersIds.isEmpty().not()

            OLog.e("SurveyRepository", "Error message: ${response.errorBody()?.string()}")

            // Only the first matching condition runs, in this order.
            if (applicationDuplicated) {
                surveyEvent.status = SendSurveyEvent.Status(error.error.description)
                repository.formNewDao.markAsSent(survey.formId ?: -1)
                repository.surveyNewDao.deleteDraftsByFormId(listOf(survey.formId ?: -1))
            } else if (outdatedForm) {
                surveyEvent.status = SendSurveyEvent.Status(error.error.description)
                survey.status = SurveyStatus.DRAFT
                repository.surveyNewDao.update(survey)
                // Image files are looked up by survey.id, or 0 when it is null.
                repository.deleteImageFiles(survey.id ?: 0)
                repository.surveyNewDao.deleteDraftsByFormId(listOf(survey.formId ?: -1))
                // The notification is raised only for background sends.
                if (isBackgroundOperation) {
                    repository.formDao.selectById(survey.formId ?: -1).let {
                        SurveyNotificationManager.createNotificationNew(survey, it.title)
                    }
                }
            } else if (versionMismatch || contentAdvanced) {
                surveyEvent.status = SendSurveyEvent.Status(error.error.description)
                survey.status = SurveyStatus.PENDING
                repository.surveyNewDao.update(survey)
                // A survey tied to a task sets the task-pending flag; otherwise the general
                // pending flag is set.
                task?.let {
                    repository.setHasPendingTaskSurveys(true)
                } ?: repository.setHasPendingSurveysNew(true)
            } else {
                survey.status = SurveyStatus.DRAFT
                surveyEvent.status = SendSurveyEvent.Status(error.error.description)
                repository.surveyNewDao.update(survey)
            }

            if (removeInvalidAnswers) {
                // Drop the answers whose parent question is unanswered and send again
                survey.questions = survey.questions.filter { !error.error.missingParentAnswersIds.contains(it.remoteId) }
                // This attempt's event is not posted here.
                repository.sendSurveyNew(survey, isBackgroundOperation, task)
            } else {
                OLog.e("SurveyRepository", "Error message: $error")
                if (!isBackgroundOperation) {
                    data.postValue(surveyEvent)
                }
            }

        }

    }
}
