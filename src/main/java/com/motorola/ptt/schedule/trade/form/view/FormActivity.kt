/*
 * Shows the details of one form received as JSON in the launching intent, and lets the user start
 * a survey for it or resume a draft in SurveyActivity. onCreate parses the form and an optional
 * task. updateView then fills the header and builds the two survey lists. The observer on the view
 * model's surveys splits each delivered list into one working draft and the sent surveys, and
 * updates the groups and the open-survey button to match. Lists are reloaded on resume, after a
 * send event with HTTP 200, and after duplicate drafts are discarded.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.SurveyRxEvent
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivity
import com.motorola.ptt.schedule.trade.survey.view.SurveyAdapter
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener
import io.reactivex.disposables.Disposable
import java.net.HttpURLConnection

class FormActivity : BaseActivity() {

    /**
     * Subscription to survey-send events, disposed in onDestroy so the listener does not outlive
     * the activity.
     */
    private var disposable: Disposable? = null

    private var surveyViewModel: SurveyViewModel? = null

    /**
     * State shared by updateView, the surveys observer and openSurvey; currentSurvey holds the
     * working draft handed to SurveyActivity, or null to start a new answer.
     */
    private var currentForm: Form? = null
    private var currentSurvey: Survey? = null
    private var currentTask: Task? = null

    /**
     * Both adapters are replaced on every updateView call, so the observer always fills the
     * adapters currently attached to the lists.
     */
    private var workingSurveyAdapter: SurveyAdapter? = null
    private var surveysAdapter: SurveyAdapter? = null
    private var sentSurveysAdapter: Survey? = null

    private val gson: Gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)
        this.setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.surveyViewModel = ViewModelProvider(this).get(SurveyViewModel::class.java)

        title = getString(R.string.survey_details)

        // Each extra is parsed in its own try block, so a task that fails to parse does not
        // prevent the form from loading; a failed parse only logs and leaves that field null.
        this.intent?.extras?.let { intentExtra ->
            try {
                val jsonForm = intentExtra.getString("extra_form_value")
                this.currentForm = gson.fromJson(jsonForm, Form::class.java)
            } catch (e: Exception) {
                OLog.e(TAG, "Could not parse current form.")
            }

            try {
                val jsonTask = intentExtra.getString("extra_task_value")
                this.currentTask = gson.fromJson(jsonTask, Task::class.java)
            } catch (e: Exception) {
                OLog.e(TAG, "Could not parse current task.")
            }
        }

        // Creates the adapters that the observer below fills when survey lists arrive.
        this.updateView()

        // The empty-state branch needs both an empty list and a form known to be unsent; an empty
        // list with isSent true or with no form goes to the else branch, where no survey matches
        // and both the in-progress and sent groups end up hidden.
        this.surveyViewModel?.surveys?.observe(this) { sentSurveys ->

            if (sentSurveys.isNullOrEmpty() && currentForm?.isSent == false) {
                findViewById<Button>(R.id.btn_open_survey).text = getString(R.string.answer_survey)
                findViewById<Group>(R.id.group_survey_empty).visibility = View.VISIBLE
                findViewById<Group>(R.id.group_sent_items).visibility = View.GONE
                findViewById<Group>(R.id.group_in_progress_items).visibility = View.GONE
                this.currentSurvey = null
            } else {
                findViewById<Group>(R.id.group_survey_empty).visibility = View.GONE
                // Only the first working survey is shown, and it becomes the draft that the button
                // resumes.
                sentSurveys.firstOrNull { it.isWorking }?.let { workingSurvey ->
                    this.currentSurvey = workingSurvey
                    this.sentSurveysAdapter = workingSurvey
                    findViewById<Group>(R.id.group_in_progress_items).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_open_survey).text = getString(R.string.resume_survey)
                    workingSurveyAdapter?.setItems(listOf(workingSurvey))
                } ?: run {
                    this.currentSurvey = null
                    findViewById<Button>(R.id.btn_open_survey).text = getString(R.string.answer_survey)
                    findViewById<Group>(R.id.group_in_progress_items).visibility = View.GONE
                }
                // Any non-working survey marks the form as sent in memory, which changes what
                // isRestrictMultipleAnswers and isSurveyAnswerable return from then on.
                val fullfilledSurveys = sentSurveys.filter { !it.isWorking }
                if (fullfilledSurveys.isEmpty()) {
                    findViewById<Group>(R.id.group_sent_items).visibility = View.GONE
                } else {
                    findViewById<Group>(R.id.group_sent_items).visibility = View.VISIBLE
                    surveysAdapter?.setItems(fullfilledSurveys)
                    this.currentForm?.isSent = true
                }
            }

            // Re-evaluated here because isSent may have just changed in the branch above.
            findViewById<Button>(R.id.btn_open_survey).visibility = isSurveyAnswerable().toVisibility()
            // Drafts with an answered form with no multiple answers must be deleted.
            this.currentForm?.let { form ->
                val hasWorkingSurveys = sentSurveys.any { it.isWorking }
                val hasSentSurveys = sentSurveys.any { !it.isWorking }
                // For example, one draft plus one sent survey on a single-answer form discards the
                // drafts and requests a reload; once the drafts are gone, this condition no longer
                // holds on the next delivery.
                if (hasWorkingSurveys
                        && hasSentSurveys
                        && !form.allowsMultipleAnswers) {
                    this.surveyViewModel?.discardDraftsByFormId(form.id)
                    this.surveyViewModel?.getAllSurvey(form)
                }
            }
        }

        // Only successful sends (status 200) trigger a reload; other status codes are ignored
        // here.
        this.disposable = RxBus.listen(SurveyRxEvent.EventSendSurvey::class.java)
                .subscribe { surveyResponse ->
                    if (surveyResponse.statusCode == HttpURLConnection.HTTP_OK) {
                        currentForm?.let {
                            this.surveyViewModel?.getAllSurvey(it)
                        }
                    }
                }
    }

    override fun onResume() {
        super.onResume()
        // Reloads surveys whenever the screen comes back to the foreground, including after
        // SurveyActivity closes; with no form loaded, nothing is requested and an error is logged.
        this.currentForm?.let { form ->
            this.surveyViewModel?.getAllSurvey(form)
        } ?: OLog.e(TAG, "No form loaded!")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.menu_sync -> {
                this.showSyncDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        this.disposable?.dispose()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for the survey request code that came back with RESULT_OK are handled.
        if (resultCode == Activity.RESULT_OK && requestCode == ACTION_OPEN_SURVEY) {
            data?.let {
                data.extras?.let { extras ->
                    val result = extras.getString("extra_survey_result")
                    if (!result.isNullOrEmpty()) {
                        // These two result values mean the form can no longer be answered from
                        // here, so the screen is closed; other values continue to the view
                        // refresh.
                        when(result) {
                            FORM_ALREADY_ANSWERED,
                            FORM_VERSION_MISMATCH -> { finish() }
                            else -> { }
                        }
                    }
                    try {
                        // Form JSON in the result replaces the current form; when that extra is
                        // absent, the current form is kept.
                        currentForm = extras.getString("extra_form_value")?.let {
                            gson.fromJson(it, Form::class.java)
                        } ?: currentForm
                    } catch (e: Exception) {
                        // Do nothing.
                    }
                    this.updateView()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The sync item is inflated only when the app enables the option, so menu_sync in
        // onOptionsItemSelected can be chosen only in that case.
        if (MainApp.showSurveySyncOption()) {
            this.menuInflater.inflate(R.menu.sync_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Fills the header from currentForm and builds fresh adapters from the current form and task;
     * list contents arrive later through the surveys observer.
     */
    private fun updateView() {
        this.currentForm?.let { form ->
            findViewById<TextView>(R.id.text_view_survey_title).text = form.title
            findViewById<TextView>(R.id.text_view_survey_description).text = form.description
            findViewById<Group>(R.id.group_survey_mandatory).visibility = (form.isMandatory == true).toVisibility()
            findViewById<Group>(R.id.group_goal).visibility = (form.hasGoal && MainApp.isGoalFeatureOn()).toVisibility()
            findViewById<Button>(R.id.btn_open_survey).visibility = (isSurveyAnswerable()).toVisibility()
            findViewById<Group>(R.id.group_limit_warning_footer).visibility = isRestrictMultipleAnswers().toVisibility()
            if (form.allowsMultipleAnswers) {
                findViewById<Group>(R.id.group_answers_limit).visibility = View.GONE
            } else {
                findViewById<Group>(R.id.group_answers_limit).visibility = View.VISIBLE
                // Remaining answers: one until the form has been sent.
                findViewById<TextView>(R.id.text_view_answers_limit_description).text = (if (form.isSent == true) 0 else 1).toString()
            }
        }

        findViewById<RecyclerView>(R.id.recycler_view_in_progress).run {
            workingSurveyAdapter = SurveyAdapter(
                    activity = this@FormActivity,
                    currentForm = currentForm,
                    currentTask = currentTask)
            adapter = workingSurveyAdapter
            layoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
        }

        findViewById<RecyclerView>(R.id.recycler_view_sent).run {
            surveysAdapter = SurveyAdapter(
                    activity = this@FormActivity,
                    currentForm = currentForm,
                    currentTask = currentTask)
            adapter = surveysAdapter
            layoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
        }

        with(findViewById<Button>(R.id.btn_open_survey)) {
            this.setSafeOnClickListener {
                // The label set by the observer tells whether a new survey or a draft is being
                // opened, and that choice is what gets logged to analytics.
                if (this.text == getString(R.string.answer_survey)) {
                    AnalyticsWrapper.logOpenSurvey(AnalyticsWrapper.SurveyState.NEW)
                } else {
                    AnalyticsWrapper.logOpenSurvey(AnalyticsWrapper.SurveyState.DRAFT)
                }
                this@FormActivity.openSurvey()
            }
        }
    }

    private fun openSurvey() {
        when {
            else -> {
                // The form, the working draft and the task are passed as JSON, and the result
                // comes back to onActivityResult under ACTION_OPEN_SURVEY.
                startActivityForResult(Intent(this, SurveyActivity::class.java).run {
                    putExtra("extra_form_value", gson.toJson(currentForm))
                    putExtra("extra_survey_answers_value", gson.toJson(currentSurvey))
                    putExtra("extra_task_value", gson.toJson(currentTask))
                }, ACTION_OPEN_SURVEY)
            }
        }
    }

    /**
     * True only for a single-answer form that is already marked as sent; a null form or a null
     * isSent gives false.
     */
    private fun isRestrictMultipleAnswers() : Boolean {
        if (currentForm?.allowsMultipleAnswers == false
                && currentForm?.isSent == true) return true
        return false
    }

    /**
     * Answerable only when DateUtils reports the form date as today, the answer limit is not
     * reached, and there is either no task or the task is WORKING; for example, a sent
     * single-answer form is not answerable even on its own day.
     */
    private fun isSurveyAnswerable(): Boolean {
        return DateUtils.isCurrentDay(currentForm?.date)
                && !isRestrictMultipleAnswers()
                && (currentTask == null || currentTask?.taskStatus == TaskStatus.WORKING)
    }

    private fun showSyncDialog() {
        val dialog = BaseDialog(this)
        dialog.setTitle(R.string.dialog_sync_title)
        dialog.setDescription(R.string.dialog_sync_description)

        // Confirming only sets the force-synchronization flag in MainApp and closes the dialog.
        dialog.setPositiveButton(R.string.sync_now_label) {
            MainApp.setTradeForceSynchronization(true)
            dialog.dismiss()
        }
        dialog.setNegativeButton(R.string.cancel_label)
        dialog.showDialog()
    }

    /**
     * Maps false to GONE rather than INVISIBLE, so hidden groups take up no layout space.
     */
    private fun Boolean.toVisibility(): Int = if (this) View.VISIBLE else View.GONE

    companion object {
        const val TAG = "FormActivity"
        /**
         * Request code matched in onActivityResult to recognise results from SurveyActivity.
         */
        const val ACTION_OPEN_SURVEY = 1011
        /**
         * Values compared against extra_survey_result; either one closes this screen.
         */
        const val FORM_ALREADY_ANSWERED = "formAlreadyAnswered"
        const val FORM_VERSION_MISMATCH = "formVersionMismatch"
    }
}
