/*
 * Handles the outcome of one Retrofit upload of a survey by updating its pending and working
 * flags, saving it through the repository and starting follow-up work on background threads with
 * doAsync. A network failure marks the survey pending, saves it and hands off to a failure
 * closure. A server response first has its error body parsed as JSON, then takes either the
 * success path or a branch chosen by the error's description and code. Sends with
 * isBackgroundOperation false report the status code to the UI through RxBus, while background
 * sends may raise a notification instead.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import com.google.gson.JsonParser
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.SurveyRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.survey.SurveyNotificationManager
import com.motorola.ptt.schedule.trade.form.remote.SurveyErrorBody
import com.motorola.ptt.schedule.trade.survey.model.Survey
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SurveyRepositorySendSurveyClosure(
    private val survey: Survey,
    private val repository: SurveyRepository,
    private val isBackgroundOperation: Boolean
) : Callback<ResponseBody> {

    override fun onFailure(call: Call<ResponseBody>, error: Throwable) {
        OLog.e("SurveyRepository", "Couldn't send survey: ${error.message}")
        survey.isPending = true
        repository.saveSurvey(survey, isBackgroundOperation = isBackgroundOperation)
        // The survey is already saved as pending before the failure closure runs on a background
        // thread with the error.
        doAsync(task = SurveyRepositorySendSurveyOnFailureClosure(survey, repository, error, isBackgroundOperation))
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        OLog.d("SurveyRepository", "Response: $response")

        // A default body lets the branches below read error fields even when parsing fails or the
        // JSON has no "error" key.
        var errorBody = SurveyErrorBody()
        try {
            // Any exception here, including a missing or non-object body, is only logged, and the
            // default body is kept.
            val body = JsonParser().parse(response.errorBody()?.string()).asJsonObject
            if (body.has("error")) {
                errorBody = repository.toSurveyErrorBody(body.toString())
                OLog.d("SurveyRepository", "Error body $errorBody")
            }
        } catch (ex: Exception) {
            OLog.e("SurveyRepository", "Couldn't parse error body ${response.errorBody()}")
        }

        // isSuccessful holds for status codes 200 to 299.
        if (response.isSuccessful) {
            doAsync(task = SurveyRepositorySendSurveyOnResponseMarkSentClosure(repository, survey))
            survey.isPending = false
            survey.isWorking = false
            repository.saveSurvey(survey, isBackgroundOperation = isBackgroundOperation)
            if(!isBackgroundOperation) {
                val eventSendSurvey = SurveyRxEvent.EventSendSurvey(response.code())
                RxBus.publish(eventSendSurvey)
            }
        } else {
            // Each flag matches one server error description, and some also need code 409; in the
            // when below only the first matching branch runs, in written order.
            val isServerSurveyNewerThanDevice =
                errorBody.error.description == "formAlreadyAnswered"
            val shouldReplaceTheForm =
                (errorBody.error.description == "formVersionMismatch") &&
                    (errorBody.error.code == 409)
            val shouldResend =
                errorBody.error.missingParentAnswersIds.isNotEmpty() &&
                    errorBody.error.description == "missingParentQuestionAnswer"
            val taskNotStarted =
                errorBody.error.code == 409 &&
                    errorBody.error.description == "taskNotStarted"
            val answerOutsideTaskEventTimeframe =
                errorBody.error.code == 409 &&
                    errorBody.error.description == "answerOutsideTaskEventTimeframe"

            // Every error clears pending here; only the taskNotStarted and timeframe branch sets
            // it again.
            survey.isWorking = !isServerSurveyNewerThanDevice
            survey.isPending = false

            OLog.e("SurveyRepository", "Error message: ${response.errorBody()?.string()}")

            when{
                isServerSurveyNewerThanDevice -> {
                    // This branch saves nothing itself before the drafts are deleted.
                    doAsync(task = SurveyRepositorySendSurveyOnResponseDeleteDraftsClosure(repository, survey))
                }
                shouldReplaceTheForm -> {
                    repository.saveSurvey(survey, isBackgroundOperation = isBackgroundOperation)
                    doAsync {
                        // Null ids fall back to 0 for the image files and to -1 for the form
                        // lookups.
                        repository.deleteImageFiles(survey.id ?: 0L)
                        repository.surveyDao.deleteDraftsByFormId(listOf(survey.formId ?: -1L))
                        if (isBackgroundOperation) {
                            val title = repository.formDao.selectById(survey.formId ?: -1L).title
                            SurveyNotificationManager.createNotification(survey, title)
                        }
                    }
                }
                taskNotStarted || answerOutsideTaskEventTimeframe -> {
                    survey.isPending = true
                    repository.saveSurvey(survey, isBackgroundOperation = isBackgroundOperation)

                    // Answers with a remotePosId mark pending task surveys and the others mark
                    // plain pending surveys, so a mixed survey sets both.
                    if (survey.answers.any {  answer -> answer.remotePosId != null}) {
                        repository.setHasPendingTaskSurveys(true)
                    }
                    if (survey.answers.any {  answer -> answer.remotePosId == null }) {
                        repository.setHasPendingSurveys(true)
                    }
                }
                else -> {
                    repository.saveSurvey(survey, isBackgroundOperation = isBackgroundOperation)
                }
            }

            // This check is separate from the when, so a missing-parent error has already been
            // saved by the else branch.
            if (shouldResend) {
                // Drop the answers whose parent question is missing and send again
                doAsync {
                    // For example, with missingParentAnswersIds [5], every answer whose
                    // remoteQuestionId is 5 is removed before sendSurvey posts the survey again.
                    survey.answers =
                        survey.answers.filterNot { answer ->
                            errorBody.error.missingParentAnswersIds.contains(answer.remoteQuestionId)
                        }
                    repository.sendSurvey(survey, isBackgroundOperation)
                }
            } else {
                OLog.e("SurveyRepository", "Error message: $errorBody")
                // A resend skips this event, since another send follows.
                if(!isBackgroundOperation) {
                    val eventSendSurvey = SurveyRxEvent.EventSendSurvey(response.code(), errorBody)
                    RxBus.publish(eventSendSurvey)
                }
            }
        }
    }
}
