/*
 * Shows the outcome of submitting a survey. It reads the survey and task JSON from the intent
 * extras, asks the view model to send them, and then listens on the event bus for the result. The
 * status code of each result event picks one of three handlers. Each handler fills the progress
 * screen on the UI thread and records an analytics state, and the error handler also keeps the
 * server's error description. The confirm button stays hidden until a handler shows it; pressing
 * it logs that state and returns the description as the activity result, and the bus subscription
 * is disposed in onDestroy.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.SurveyRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.remote.SurveyErrorBody
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.schedule.view.BaseProgressActivity
import com.motorola.ptt.util.setSafeOnClickListener

import io.reactivex.disposables.Disposable

import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Locale

class SurveyProgressActivity : BaseProgressActivity() {

    /**
     * Subscription to the send-result events. It is kept here so onDestroy can dispose it and stop
     * callbacks into a destroyed activity.
     */
    private var disposable: Disposable? = null
    private var surveyViewModel: SurveyViewModel? = null

    private var survey: Survey? = null
    private var task: Task? = null
    /**
     * Server-supplied error description returned to the caller. It stays empty unless handleError
     * runs, so success and no-internet results return an empty string.
     */
    private var errorDescription: String = ""
    /**
     * Analytics state logged when the button is pressed. It is overwritten by the status handlers
     * and by getErrorMessage, and it keeps its GENERIC_ERROR default only if none of them assigns
     * it.
     */
    private var progressState: AnalyticsWrapper.SurveyProgressState =
        AnalyticsWrapper.SurveyProgressState.GENERIC_ERROR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_progress_screen)
        surveyViewModel = ViewModelProvider(this).get(SurveyViewModel::class.java)
        intent?.extras?.let {
            val surveyJson = it.getString("extra_survey_answers_value")
            // If the extra is missing, fromJson gets null and yields null, and the cast to
            // non-null Survey then throws. That case, like malformed JSON, lands in the catch and
            // leaves survey null.
            survey = try {
                BaseActivity.gson.fromJson(surveyJson, Survey::class.java) as Survey
            } catch (e: Exception) {
                OLog.d(TAG, "Could not parse survey.")
                null
            }

            val taskJson = it.getString("extra_task_value")
            task = try {
                BaseActivity.gson.fromJson(taskJson, Task::class.java) as Task
            } catch (e: Exception) {
                OLog.d(TAG, "Could not parse task.")
                null
            }
        }

        // Nothing is sent when no survey was parsed. A null task is still passed along.
        survey?.let{ surveyViewModel?.sendSurvey(it, task) }

        // Every handler wraps its view changes in runOnUiThread, so bus events need not arrive on
        // the main thread.
        disposable = RxBus.listen(SurveyRxEvent.EventSendSurvey::class.java).subscribe { surveyState ->
            when (surveyState.statusCode) {
                // The four negative transport codes (-5, -4, -3, -1) all share the no-internet
                // screen, and HTTP 200 is success. Any other code goes to the error handler, for
                // example -2 (GENERIC_ERROR) or an HTTP 409.
                CONNECT_ERROR,
                TIMEOUT,
                UNKNOWN_HOST,
                NO_INTERNET -> handleStatusNoInternet()

                HttpURLConnection.HTTP_OK -> handleStatusOK()

                else -> handleError(surveyState.surveyError)
            }
        }

        findViewById<TextView>(R.id.text_view_event).text = getString(R.string.sending_answers_label)

        // Returns RESULT_OK even after a failure. The caller tells outcomes apart by the
        // "extra_survey_result" string, which is errorDescription.
        findViewById<Button>(R.id.btn_understand).setSafeOnClickListener {
            AnalyticsWrapper.logSurveyProgressState(progressState)
            val intent = Intent()
            intent.putExtra("extra_survey_result", errorDescription)
            setResult(RESULT_OK, intent)
            finish()
        }

        // The button stays hidden until a result handler makes it visible, so the screen cannot be
        // confirmed before an outcome arrives.
        findViewById<Button>(R.id.btn_understand).visibility = View.INVISIBLE
    }

    private fun handleStatusOK() {
        progressState = AnalyticsWrapper.SurveyProgressState.OK
        runOnUiThread {
            // The bar jumps straight to 100 with no intermediate steps. The check image keeps
            // whatever drawable the layout gives it.
            findViewById<ProgressBar>(R.id.progress_bar).progress = 100
            findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_view_event).text = getString(
                R.string.sent_answers_label,
                getEventTime()
            )
        }
    }

    /**
     * Besides showing the no-connection title, description and icon, this handler still shows the
     * "sent" label with the current time.
     */
    private fun handleStatusNoInternet() {
        progressState = AnalyticsWrapper.SurveyProgressState.NO_INTERNET
        runOnUiThread {
            findViewById<ProgressBar>(R.id.progress_bar).progress = 100
            findViewById<TextView>(R.id.text_view_error).text =
                getString(R.string.schedule_no_connection_title)
            findViewById<TextView>(R.id.text_view_error_description).text = getString(R.string.schedule_no_connection_description)
            findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_circle_no_connection)
            findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_view_error_description).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_view_event).text = getString(
                R.string.sent_answers_label,
                getEventTime()
            )
        }
    }

    private fun handleError(surveyErrorBody: SurveyErrorBody?) {
        // Stored before the UI block so the value is ready for the button's result. A missing
        // body, error or description becomes "".
        errorDescription = surveyErrorBody?.error?.description ?: ""
        runOnUiThread {
            findViewById<ProgressBar>(R.id.progress_bar).progress = 100
            findViewById<TextView>(R.id.text_view_error).text =
                getString(R.string.form_generic_error_send_title)
            findViewById<TextView>(R.id.text_view_error_description).text =
                getErrorMessage(surveyErrorBody?.error?.description)
            findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_circle_generic_error)
            findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_view_error_description).visibility = View.VISIBLE
            // The event label is removed from layout on error, unlike the no-internet case, which
            // keeps it.
            findViewById<TextView>(R.id.text_view_event).visibility = View.GONE
        }
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    /**
     * Formats the current device time as 24-hour hours and minutes in the default locale, e.g.
     * 14:05.
     */
    private fun getEventTime(): String {
        return SimpleDateFormat(
            "HH:mm",
            Locale.getDefault()
        ).format(System.currentTimeMillis())
    }

    /**
     * Maps the server's error identifier to a message. Null or an unknown identifier falls to the
     * generic message. TASK_WITH_ANSWER_OUT and TASK_NOT_STARTED share one message and do not
     * assign progressState.
     */
    private fun getErrorMessage(error: String?): String {
        return when (error) {
            TASK_WITH_ANSWER_OUT,
            TASK_NOT_STARTED -> getString(R.string.error_task_survey)
            FORM_VERSION_MISMATCH -> {
                progressState = AnalyticsWrapper.SurveyProgressState.FORM_VERSION_MISMATCH
                getString(R.string.error_survey_version_mismatch)
            }
            FORM_ALREADY_ANSWERED -> {
                progressState = AnalyticsWrapper.SurveyProgressState.FORM_ALREADY_ANSWERED
                getString(R.string.error_survey_already_answered)
            }
            else -> {
                progressState = AnalyticsWrapper.SurveyProgressState.GENERIC_ERROR
                getString(R.string.form_generic_error_send_description)
            }
        }
    }

    companion object {
        const val TAG: String = "SurveyProgressActivity"
        /**
         * Negative transport status codes, kept apart from the positive HTTP status codes carried
         * in the same statusCode field.
         */
        const val NO_INTERNET: Int = -1
        const val CONNECT_ERROR: Int = -5
        const val GENERIC_ERROR: Int = -2
        const val UNKNOWN_HOST: Int = -3
        const val TIMEOUT: Int = -4
        /**
         * Error identifiers compared against the description field of the server's error body.
         */
        const val FORM_VERSION_MISMATCH: String = "formVersionMismatch"
        const val TASK_WITH_ANSWER_OUT: String = "answerOutsideTaskEventTimeframe"
        const val FORM_ALREADY_ANSWERED: String = "formAlreadyAnswered"
        const val ANSWER_MISSING_PARENT: String = "missingParentQuestionAnswer"
        const val TASK_NOT_STARTED: String = "taskNotStarted"
    }
}
