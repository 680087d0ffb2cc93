/*
 * Handles a failed send of an older-format survey on a background thread. It raises pending flags
 * according to the survey's answers, marks the form, and turns the error into one of the
 * SurveyProgressActivity codes, which it publishes on the RxBus. Unlike the new-format failure
 * handler, it does not change or save the survey's status.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.SurveyRxEvent
import com.motorola.ptt.schedule.trade.form.view.SurveyProgressActivity
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.util.NetworkUtils
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.jetbrains.anko.AnkoAsyncContext

internal class SurveyRepositorySendSurveyOnFailureClosure(
        private val survey: Survey,
        private val repository: SurveyRepository,
        private val error: Throwable,
        private val isBackgroundOperation: Boolean) : (AnkoAsyncContext<*>) -> Unit {
    override fun invoke(doAsync: AnkoAsyncContext<*>) {
        // A survey mixing both kinds of answers raises both pending flags.
        if (survey.answers.any { it.remotePosId != null }) {
            repository.setHasPendingTaskSurveys(true)
        }

        if (survey.answers.any { it.remotePosId == null }) {
            repository.setHasPendingSurveys(true)
        }

        // A missing formId falls back to -1, so no real form is marked in that case.
        repository.formDao.markAsSent(survey.formId ?: -1L)

        // No connection takes precedence over the exception type: -1 offline, -4 timeout, -3
        // unknown host, -5 refused connection, -2 anything else.
        val errorCode = if (!NetworkUtils.hasInternetConnection()) SurveyProgressActivity.NO_INTERNET else when (error) {
            is SocketTimeoutException -> SurveyProgressActivity.TIMEOUT
            is UnknownHostException -> SurveyProgressActivity.UNKNOWN_HOST
            is ConnectException -> SurveyProgressActivity.CONNECT_ERROR
            else -> SurveyProgressActivity.GENERIC_ERROR
        }

        // Background sends fail silently; only foreground sends publish the error code on the bus.
        if (!isBackgroundOperation)
            // Listeners receive only the code, not the throwable or the survey.
            RxBus.publish(SurveyRxEvent.EventSendSurvey(errorCode))
    }
}
