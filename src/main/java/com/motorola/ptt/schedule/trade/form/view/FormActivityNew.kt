/*
 * The activity shows one form's details and the surveys answered for it, and launches the survey
 * screen for the next answer. onCreate parses the form and task JSON from the intent into the view
 * model and currentTask, draws the form through updateView, observes the view model's form and
 * survey data, and requests the form-screen questions. onResume reloads the form's surveys each
 * time the screen returns, and updateSurveys turns them into an empty state, one draft to resume
 * and a list of sent ones. The open button starts SurveyActivityNew for a result, and the returned
 * form replaces the current one. The button shows only when the form's date is today, the form may
 * still be answered and the task, if any, is WORKING.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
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
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.survey.model.FetchQuestionsScreen
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener

class FormActivityNew : BaseActivity() {
    companion object {
        const val TAG: String = "FormActivityNew"

        /**
         * Survey result values which, when returned by the survey screen, make this screen finish.
         */
        const val FORM_ALREADY_ANSWERED = "formAlreadyAnswered"
        const val FORM_VERSION_MISMATCH = "formVersionMismatch"
        /**
         * Request code passed to startActivityForResult and checked in onActivityResult.
         */
        const val ACTION_OPEN_SURVEY = 1011;

        /**
         * Shown as plain text in the answers-limit row of a single-answer form: 1 while unsent, 0
         * once sent.
         */
        const val HAS_FORM_TO_SEND = 1
        const val NO_FORM_TO_SEND = 0
    }

    private var surveyViewModel: SurveyViewModel? = null
    private var workingSurveyAdapter: SurveyAdapterNew? = null
    private var sentSurveysAdapter: SurveyAdapterNew? = null
    /**
     * A null task does not block answering in isSurveyAnswerable.
     */
    var currentTask: Task? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)
        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        surveyViewModel = ViewModelProvider(this).get(SurveyViewModel::class.java)
        title = getString(R.string.survey_details)

        // A parse failure is logged and leaves the value null, so with no form onResume only logs
        // and loads no surveys.
        intent?.extras?.let { extras ->
            surveyViewModel?.currentFormNew = try {
                extras.getString("extra_form_value")
                    ?.let { gson.fromJson(it, FormNew::class.java) }
            } catch (e: Exception) {
                OLog.e(TAG, "Could not parse current form new.")
                null
            }

            currentTask = try {
                extras.getString("extra_task_value")
                    ?.let { gson.fromJson(it, Task::class.java) }
            } catch (e: Exception) {
                OLog.e(TAG, "Could not parse current task.")
                null
            }
        }

        // Runs before the observers are set up, so both adapters exist when updateSurveys first
        // fills them.
        updateView()

        // Any emission enables the button, whatever its value; until then the enabled state
        // follows canOpenSurvey.
        surveyViewModel?.formNew?.observe(this) {
            surveyViewModel?.canOpenSurvey = true
            findViewById<Button>(R.id.btn_open_survey).isEnabled = true
        }

        surveyViewModel?.surveysNew?.observe(this, this::updateSurveys)

        surveyViewModel?.getQuestionsNew(FetchQuestionsScreen.FORM_SCREEN)
    }

    override fun onResume() {
        super.onResume()
        // Also runs after returning from the survey screen, so the lists reflect the answer just
        // given.
        surveyViewModel?.currentFormNew?.let { fnew ->
            surveyViewModel?.getAllSurveysNew(fnew)
        } ?: OLog.e(TAG, "Couldn't load form")
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else
            super.onOptionsItemSelected(item)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for the survey request is handled; a cancel leaves all state as it
        // was.
        if (resultCode == Activity.RESULT_OK && requestCode == ACTION_OPEN_SURVEY) {
            data?.extras?.let {
                val surveyResult = it.getString("extra_survey_result")
                if (!surveyResult.isNullOrEmpty() && (setOf(
                        FORM_VERSION_MISMATCH,
                        FORM_ALREADY_ANSWERED
                    ).contains(surveyResult))
                ) {
                    // finish() only schedules closing, so the steps below still run.
                    finish()
                }
                // A form that fails to parse keeps the previous currentFormNew.
                it.getString("extra_form_value")?.let { jsonForm ->
                    try {
                        surveyViewModel?.currentFormNew = gson.fromJson(jsonForm, FormNew::class.java)
                    } catch (e: Exception) {
                        OLog.e(TAG, "")
                    }
                }
                // updateView builds fresh adapters for both lists; the onResume that follows the
                // result reloads the surveys into them.
                updateView()
            }
        }
    }

    private fun updateSurveys(surveys: List<SurveyNew>) {
        // all() is true for an empty list, so a form with no surveys takes the empty-state branch
        // too.
        val areAllSurveysNew = surveys.all { it.status == SurveyStatus.NEW }
        val formNew = surveyViewModel?.currentFormNew
        // Example: statuses [NEW, NEW] on an unsent form show the empty state and pick the first
        // NEW survey; an empty list leaves currentSurveyNew null.
        if (areAllSurveysNew && surveyViewModel != null && formNew != null && !formNew.isSent) {
            (findViewById<Button>(R.id.btn_open_survey)).text =
                getString(R.string.answer_survey)
            findViewById<Group>(R.id.group_survey_empty).visibility = View.VISIBLE
            findViewById<Group>(R.id.group_sent_items).visibility = View.GONE
            findViewById<Group>(R.id.group_in_progress_items).visibility = View.GONE
            surveyViewModel?.currentSurveyNew = surveys.firstOrNull { it.status == SurveyStatus.NEW }
        } else {
            findViewById<Group>(R.id.group_survey_empty).visibility = View.GONE
            // A DRAFT survey becomes the one to resume, and the button reads as resume.
            surveyViewModel?.currentSurveyNew = surveys.firstOrNull { it.status == SurveyStatus.DRAFT }
            surveyViewModel?.currentSurveyNew?.let {
                workingSurveyAdapter?.setItemsNew(listOf( it))
                findViewById<Group>(R.id.group_in_progress_items).visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_open_survey).text =
                    getString(R.string.resume_survey)
            } ?: run {
                findViewById<Group>(R.id.group_in_progress_items).visibility = View.GONE
                findViewById<Button>(R.id.btn_open_survey).text =
                    getString(R.string.answer_survey)
            }
            // SENT and PENDING surveys share the sent list.
            val sentSurveys = surveys.filter {
                (setOf(
                    SurveyStatus.SENT,
                    SurveyStatus.PENDING
                ).contains(it.status))
            }
            if (sentSurveys.isEmpty()) {
                findViewById<Group>(R.id.group_sent_items).visibility = View.GONE
            } else {
                findViewById<Group>(R.id.group_sent_items).visibility = View.VISIBLE
                sentSurveysAdapter?.setItemsNew(sentSurveys)
                // Setting isSent here, before the button visibility below, hides the button for a
                // single-answer form through isAnswerAgainProhibited.
                surveyViewModel?.currentFormNew?.isSent = true
            }
        }
        findViewById<Button>(R.id.btn_open_survey).visibility = isSurveyAnswerable().toVisibility()
        findViewById<Button>(R.id.btn_open_survey).isEnabled = surveyViewModel?.canOpenSurvey == true
    }

    private fun updateView() {
        surveyViewModel?.currentFormNew?.run {
            findViewById<TextView>(R.id.text_view_survey_title).text = title
            findViewById<TextView>(R.id.text_view_survey_description).text = description
            // The following rows are shown with GONE or VISIBLE from the form's own flags.
            findViewById<Group>(R.id.group_survey_mandatory).visibility =
                if (isMandatory) View.VISIBLE else View.GONE
            findViewById<Group>(R.id.group_goal).visibility =
                if (hasGoal) View.VISIBLE else View.GONE
            findViewById<Button>(R.id.btn_open_survey).visibility = isSurveyAnswerable().toVisibility()
            findViewById<Button>(R.id.btn_open_survey).isEnabled =
                surveyViewModel?.canOpenSurvey == true
            findViewById<Group>(R.id.group_limit_warning_footer).visibility =
                if (isAnswerAgainProhibited()) View.VISIBLE else View.GONE
            // Example: a single-answer form that is unsent shows "1", and once sent shows "0";
            // forms allowing multiple answers hide the row.
            findViewById<Group>(R.id.group_answers_limit).visibility =
                if (allowsMultipleAnswers) View.GONE else {
                    val formToSend = if (isSent) NO_FORM_TO_SEND else HAS_FORM_TO_SEND
                    findViewById<TextView>(R.id.text_view_answers_limit_description).text =
                        formToSend.toString()
                    View.VISIBLE
                }
        }

        // Each call replaces the adapters, so items set on the old ones are dropped.
        findViewById<RecyclerView>(R.id.recycler_view_in_progress).apply {
            workingSurveyAdapter = SurveyAdapterNew(this@FormActivityNew, surveyViewModel)
            adapter = workingSurveyAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        findViewById<RecyclerView>(R.id.recycler_view_sent).apply {
            sentSurveysAdapter = SurveyAdapterNew(this@FormActivityNew, surveyViewModel)
            adapter = sentSurveysAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        // The listener is set again on each call; the analytics state comes from the button label:
        // the answer label logs NEW, any other label logs DRAFT.
        findViewById<Button>(R.id.btn_open_survey).setSafeOnClickListener {
            if (findViewById<Button>(R.id.btn_open_survey).text == getString(R.string.answer_survey))
                AnalyticsWrapper.logOpenSurvey(AnalyticsWrapper.SurveyState.NEW)
            else
                AnalyticsWrapper.logOpenSurvey(AnalyticsWrapper.SurveyState.DRAFT)
            openSurvey()
        }
    }

    private fun openSurvey() {
        Intent(this, SurveyActivityNew::class.java).also {
            // Clears the surveys of the very form object held by the view model before
            // serializing, so it stays empty there afterwards.
            surveyViewModel?.currentFormNew?.run {
                surveys = emptyList()
                it.putExtra("extra_form_value", gson.toJson(this))
            }
            surveyViewModel?.currentSurveyNew?.run {
                // The current survey is marked DRAFT and loses its questions, both in the extra
                // and in the view model.
                status = SurveyStatus.DRAFT
                questions = emptyList()
                it.putExtra("extra_survey_answers_value", gson.toJson(this))
            }
            // A null task is serialized by Gson as the JSON null literal.
            it.putExtra("extra_task_value", Gson().toJson(currentTask))
            startActivityForResult(it, ACTION_OPEN_SURVEY)
        }
    }

    /**
     * True only when a form exists, allows a single answer and is already sent; with no form it is
     * false.
     */
    private fun isAnswerAgainProhibited(): Boolean {
        return surveyViewModel?.currentFormNew?.let {
            !it.allowsMultipleAnswers && surveyViewModel?.currentFormNew?.isSent == true
        } ?: false
    }

    /**
     * Example: a form dated today that allows multiple answers, with a WORKING task or no task, is
     * answerable; any other task status hides the button.
     */
    private fun isSurveyAnswerable() =
        DateUtils.isCurrentDay(surveyViewModel?.currentFormNew?.date) &&
                !isAnswerAgainProhibited() &&
                (this.currentTask == null || (this.currentTask?.taskStatus == TaskStatus.WORKING))

    /**
     * GONE rather than INVISIBLE, so hidden views take no layout space.
     */
    private fun Boolean.toVisibility() = if (this) View.VISIBLE else View.GONE
}
