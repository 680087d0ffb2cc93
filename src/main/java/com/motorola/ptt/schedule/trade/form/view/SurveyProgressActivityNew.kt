/*
 * Submits a survey in the newer model and shows the outcome. loadData stores the parsed survey on
 * the shared view model and keeps the task locally. sendSurveyNew is then called with that task,
 * and the view model's sendSurveyEvent LiveData drives handleSendSurveyEvent. That handler derives
 * the label, error title, icon and analytics state from the event's status and wires the confirm
 * button, which either returns the status string to the caller or, for FORM_NOT_FOUND, reopens
 * FormListActivity. The event time comes from the survey's timestamp when it has one.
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
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.survey.model.SendSurveyEvent
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.schedule.view.BaseProgressActivity
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility

import java.text.SimpleDateFormat
import java.util.Locale

class SurveyProgressActivityNew : BaseProgressActivity() {

    private var surveyViewModel: SurveyViewModel? = null
    /**
     * Analytics state logged on confirm. It defaults to GENERIC_ERROR and is set by
     * handleSendSurveyEvent before the button becomes visible.
     */
    var progressState: AnalyticsWrapper.SurveyProgressState =
        AnalyticsWrapper.SurveyProgressState.GENERIC_ERROR
    /**
     * Stays null when the task extra is missing or cannot be parsed, and is passed to
     * sendSurveyNew even then.
     */
    private var currentTask: Task? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_progress_screen)
        surveyViewModel = ViewModelProvider(this).get(SurveyViewModel::class.java)
        intent?.extras?.let {
            loadData(it)
        }
        // loadData runs first so the survey parsed into the view model is in place before the send
        // call.
        surveyViewModel?.sendSurveyNew(currentTask)

        // Observing with this activity as lifecycle owner delivers events on the main thread only
        // while it is started and drops the observer on destroy. No runOnUiThread or manual
        // disposal is needed.
        surveyViewModel?.sendSurveyEvent?.observe(this, this::handleSendSurveyEvent)

        findViewById<TextView>(R.id.text_view_event).text = getString(R.string.sending_answers_label)
        findViewById<Button>(R.id.btn_understand).visibility = View.GONE
    }

    private fun loadData(bundle: Bundle) {
        // A missing extra only logs and leaves currentSurveyNew as it was. Malformed JSON logs an
        // error and likewise leaves it unchanged.
        bundle.getString("extra_survey_answers_value")?.let { json ->
            try {
                surveyViewModel?.currentSurveyNew = BaseActivity.gson.fromJson(json, SurveyNew::class.java) as SurveyNew
            } catch (e: Exception) {
                OLog.e(TAG, "Could not parse current survey from $json\nError: $e")
            }
        } ?: OLog.d(TAG, "No survey yet, it's a new one")

        bundle.getString("extra_task_value")?.let { json ->
            try {
                currentTask = BaseActivity.gson.fromJson(json, Task::class.java) as Task
            } catch (e: Exception) {
                OLog.e(TAG, "Could not parse current form from $json\nError:$e")
            }
        } ?: OLog.e(TAG, "No form initialized.")
    }

    private fun handleSendSurveyEvent(sendSurveyEvent: SendSurveyEvent) {
        // The listener is set again on every event, so the button always acts on the latest
        // status.
        findViewById<Button>(R.id.btn_understand)?.let {
            it.setSafeOnClickListener {
                // FORM_NOT_FOUND sets no result and restarts the form list, clearing activities
                // above it. Every other status returns RESULT_OK with the status's stringId.
                if (sendSurveyEvent.status == SendSurveyEvent.Status.FORM_NOT_FOUND) {
                    val mainActivityIntent = Intent(this, FormListActivity::class.java)
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(mainActivityIntent)
                } else {
                    AnalyticsWrapper.logSurveyProgressState(progressState)
                    val intent = Intent()
                    intent.putExtra(
                        "extra_survey_result",
                        sendSurveyEvent.status.stringId
                    )
                    setResult(RESULT_OK, intent)
                }
                finish()
            }
        }
        // Only OK and FORM_NO_INTERNET produce a label, both stamped with the event time. Every
        // other status yields null and maps its stringId to an analytics state instead.
        val text: String? = when (sendSurveyEvent.status) {
            SendSurveyEvent.Status.OK -> {
                progressState = AnalyticsWrapper.SurveyProgressState.OK
                getString(sendSurveyEvent.status.titleResource, getEventTime())
            }

            SendSurveyEvent.Status.FORM_NO_INTERNET -> {
                progressState = AnalyticsWrapper.SurveyProgressState.NO_INTERNET
                getString(R.string.sent_answers_label, getEventTime())
            }

            else -> {
                setErrorProgressState(sendSurveyEvent.status.stringId)
                null
            }
        }
        // Every status except OK shows its title as an error heading, FORM_NO_INTERNET included.
        val error: String? = when (sendSurveyEvent.status) {
            SendSurveyEvent.Status.OK -> null
            else -> getString(sendSurveyEvent.status.titleResource)
        }
        val image: Int = when (sendSurveyEvent.status) {
            SendSurveyEvent.Status.OK -> R.drawable.ic_circle_check
            SendSurveyEvent.Status.FORM_NO_INTERNET -> R.drawable.ic_circle_no_connection
            else -> R.drawable.ic_circle_generic_error
        }

        findViewById<ProgressBar>(R.id.progress_bar).progress = 100
        findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
        text?. let {
            findViewById<TextView>(R.id.text_view_event).text = it
        }
        // Error statuses give null text, so this evaluates to false and the label's visibility
        // follows from that false flag.
        findViewById<TextView>(R.id.text_view_event)?.visibility = (text?.isNotBlank() ?: false).toVisibility()
        error?.let {
            findViewById<TextView>(R.id.text_view_error)?.text = it
            findViewById<TextView>(R.id.text_view_error)?.visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.text_view_error_description)?.let {
            it.text = getString(sendSurveyEvent.status.descriptionResource)
            // The description is visible only when the status's description resource resolves to
            // non-blank text.
            it.visibility = (it.text?.isNotBlank() ?: false).toVisibility()
        }

        findViewById<ImageView>(R.id.image_view_check)?.let {
            it.setImageResource(image)
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Unlike the older activity, answerOutsideTaskEventTimeframe and taskNotStarted get states of
     * their own. Null and unknown identifiers fall to GENERIC_ERROR.
     */
    private fun setErrorProgressState(error: String?) {
        when (error) {
            "formVersionMismatch" -> {
                progressState = AnalyticsWrapper.SurveyProgressState.FORM_VERSION_MISMATCH
            }
            "answerOutsideTaskEventTimeframe" -> {
                progressState = AnalyticsWrapper.SurveyProgressState.TASK_WITH_ANSWER_OUT
            }
            "taskNotStarted" -> {
               progressState = AnalyticsWrapper.SurveyProgressState.TASK_NOT_STARTED
            }
            "formAlreadyAnswered" -> {
                progressState = AnalyticsWrapper.SurveyProgressState.FORM_ALREADY_ANSWERED
            }
            else -> {
                progressState = AnalyticsWrapper.SurveyProgressState.GENERIC_ERROR
            }
        }
    }


    private fun getEventTime(): String {
        // Prefers the survey's own timestamp so the label shows when it was answered, e.g. a
        // timestamp in the morning renders as 09:30. The current time is used when there is none.
        val date = surveyViewModel?.currentSurveyNew?.timestamp
            ?: System.currentTimeMillis()
        val dateFormat = SimpleDateFormat(
            "HH:mm",
            Locale.getDefault()
        )
        // If formatting the value throws, the method logs it and falls back to the now_label
        // string instead.
        return try {
            dateFormat.format(date)
        } catch (e: Exception) {
            OLog.e(TAG, "Could not format $date to HH:mm format.")
            getString(R.string.now_label)
        }
    }

    companion object {
        const val TAG: String = "SurveyProgressActivityNew"
    }
}
