/*
 * Shows the outcome of a single task-creation request on a progress screen. onCreate reads a Task
 * from a JSON intent extra and subscribes to create-task events on RxBus. Only after that does it
 * ask TaskCreationViewModel to create the task. Each event's status code is mapped to a
 * ProgressState, and updateProgressState uses it to switch the shared layout to the success screen
 * or one of several error screens and to set the activity result. The subscription is kept in a
 * field and disposed in onDestroy.
 */
package com.motorola.ptt.schedule.task.management.view

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.TaskCreationRxEvent
import com.motorola.ptt.schedule.task.management.viewmodel.TaskCreationViewModel
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.remote.TaskSummaryResponse
import com.motorola.ptt.schedule.view.BaseProgressActivity
import com.motorola.ptt.util.setSafeOnClickListener
import io.reactivex.disposables.Disposable

/**
 * Activity used by tasks that displays the progress state of the HTTP request to create a task.
 * Note that to launch this activity you have to put a Task object inside the intent's extras.
 */
class TaskCreationProgressActivity : BaseProgressActivity() {

    /**
     * Parsed from the "extra_task_value" JSON string in onCreate. It stays null when that extra is
     * absent, and then no creation request is sent.
     */
    private var task: Task? = null

    /**
     * Holds the RxBus subscription made in onCreate. onDestroy disposes it so events arriving
     * later stop driving the views of this activity.
     */
    private var disposable: Disposable? = null

    /**
     * Obtained through ViewModelProvider scoped to this activity, and used only to start the
     * create request.
     */
    private var taskCreationViewModel: TaskCreationViewModel? = null

    /**
     * Each value selects one branch of updateProgressState and is passed to
     * AnalyticsWrapper.logCreateTaskProgressState.
     */
    enum class ProgressState(val state: Int) {
        HTTP_SUCCESSFUL(0),
        HTTP_FAILURE(1),
        SCHEDULE_CONFLICT_ABSENCE(2),
        SCHEDULE_CONFLICT_TASK(3),
        GENERIC_ERROR(4),
        SCHEDULE_DATE_TIME_IN_PAST(5),
        TIME_OUT_ERROR(6)
    }

    /**
     * Sets up the view model and task, subscribes to results, sends the request, then hides the
     * close button until a result arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_progress_screen)
        taskCreationViewModel = ViewModelProvider(this).get(TaskCreationViewModel::class.java)
        // Gson returns null for a null JSON string, so a bundle without the key leaves task null
        // rather than failing here.
        intent?.extras?.also { bundle ->
            task = Gson().fromJson(bundle.getString("extra_task_value"), Task::class.java)
        }

        // Maps each status code to a screen state. 200 is success. NO_INTERNET (-1), TIMEOUT_ERROR
        // (-3), CONFLICT_ABSENCE (509), CONFLICT_TASK (609) and DATE_AND_TIME_IN_PAST (709) have
        // their own states. Any other code, including GENERIC_ERROR (-2) or an HTTP 500, falls
        // into GENERIC_ERROR. For example, 609 leads to SCHEDULE_CONFLICT_TASK together with the
        // event's createTaskSummary list.
        disposable = RxBus.listen(TaskCreationRxEvent.EventCreateTask::class.java).subscribe {
            when (it.statusCode) {
                200 -> {
                    updateProgressState(ProgressState.HTTP_SUCCESSFUL)
                }
                NO_INTERNET -> {
                    updateProgressState(ProgressState.HTTP_FAILURE)
                }
                TIMEOUT_ERROR -> {
                    updateProgressState(ProgressState.TIME_OUT_ERROR)
                }
                CONFLICT_ABSENCE -> {
                    updateProgressState(ProgressState.SCHEDULE_CONFLICT_ABSENCE)
                }
                CONFLICT_TASK -> {
                    // Only the task-conflict case forwards the summary list; every other state
                    // uses the default null.
                    updateProgressState(ProgressState.SCHEDULE_CONFLICT_TASK, it.createTaskSummary)
                }
                DATE_AND_TIME_IN_PAST -> {
                    updateProgressState(ProgressState.SCHEDULE_DATE_TIME_IN_PAST)
                }
                else -> {
                    updateProgressState(ProgressState.GENERIC_ERROR)
                }
            }
        }

        // Runs only when a task was parsed. It shows the tasks_updating message, then starts the
        // request, whose result comes back through the subscription above.
        task?.also {
            findViewById<TextView>(R.id.text_view_event).text = getString(R.string.tasks_updating)
            taskCreationViewModel?.createTask(it)
        }

        // Hidden until updateProgressState reaches a final state. Tapping it finishes the
        // activity, which hands back whatever result was last set.
        findViewById<Button>(R.id.btn_understand).visibility = View.INVISIBLE
        findViewById<Button>(R.id.btn_understand).setSafeOnClickListener {
            finish()
        }
    }

    /**
     * Puts the screen into its final state for one ProgressState. Every branch fills the progress
     * bar to 100, shows the image and the button, and sets the activity result. createTaskSummary
     * is read only by SCHEDULE_CONFLICT_TASK.
     */
    private fun updateProgressState(state: ProgressState, createTaskSummary: List<TaskSummaryResponse>? = null) {
        // No observeOn is applied to the subscription, so this can be called from any thread the
        // event is published on. View updates are therefore posted to the UI thread.
        runOnUiThread {
            AnalyticsWrapper.logCreateTaskProgressState(state)
            when (state) {
                // Unlike the error branches, success keeps the image's layout drawable and leaves
                // text_view_event visible with the tasks_list_updated text.
                ProgressState.HTTP_SUCCESSFUL -> {
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).text = getString(R.string.tasks_list_updated)
                    // This is the only branch that reports RESULT_OK; all the error states below
                    // report RESULT_CANCELED.
                    setResult(Activity.RESULT_OK)
                }

                // Each error branch applies the same layout. It shows the error title and
                // description, sets the image to ic_report_pending, labels the button
                // schedule_understand and removes text_view_event with GONE. The branches differ
                // only in their strings.
                ProgressState.HTTP_FAILURE -> {
                    findViewById<TextView>(R.id.text_view_error).text =
                        getString(R.string.task_generic_error_title)
                    findViewById<TextView>(R.id.text_view_error_description).text =
                        getString(R.string.task_creation_no_connection_description)
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_report_pending)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).text =
                        getString(R.string.schedule_understand)
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.GONE

                    setResult(Activity.RESULT_CANCELED)
                }

                ProgressState.SCHEDULE_CONFLICT_ABSENCE -> {
                    findViewById<TextView>(R.id.text_view_error).text =
                        getString(R.string.task_generic_error_title)
                    findViewById<TextView>(R.id.text_view_error_description).text =
                        getString(R.string.task_creation_absence_description)
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_report_pending)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).text =
                        getString(R.string.schedule_understand)
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.GONE

                    setResult(Activity.RESULT_CANCELED)
                }

                ProgressState.SCHEDULE_CONFLICT_TASK -> {

                    // Only the first summary is used. A null or empty list falls through to the
                    // plain task_creation_conflict_description text in the run block.
                    createTaskSummary?.firstOrNull()?.let { summary ->
                        val spannableStringBuilder = SpannableStringBuilder()
                        // Makes the conflicting task's title bold across its full length.
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text added at its edges from taking on
                        // the bold style.
                        val spannable = Spannable.Factory.getInstance().newSpannable(summary.title)
                        spannable.setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            spannable.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        // The description is built as the start feedback string, then the bold
                        // title, then the end feedback string formatted with the summary's
                        // endTime.
                        spannableStringBuilder.append(getString(R.string.conflict_task_start_feedback))
                        spannableStringBuilder.append(spannable)
                        spannableStringBuilder.append(String.format(getString(R.string.conflict_task_end_feedback), summary.endTime))
                        findViewById<TextView>(R.id.text_view_error).text =
                            getString(R.string.task_generic_error_title)
                        findViewById<TextView>(R.id.text_view_error_description).text =
                            spannableStringBuilder
                    } ?: run {
                        findViewById<TextView>(R.id.text_view_error).text =
                            getString(R.string.task_generic_error_title)
                        findViewById<TextView>(R.id.text_view_error_description).text =
                            getString(R.string.task_creation_conflict_description)
                    }

                    // The layout changes from here on run whether or not a summary was available.
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_report_pending)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).text =
                        getString(R.string.schedule_understand)
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.GONE

                    setResult(Activity.RESULT_CANCELED)
                }

                ProgressState.SCHEDULE_DATE_TIME_IN_PAST -> {
                    findViewById<TextView>(R.id.text_view_error).text =
                        getString(R.string.task_generic_error_title)
                    findViewById<TextView>(R.id.text_view_error_description).text =
                        getString(R.string.task_creation_date_in_past_description)
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_report_pending)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).text =
                        getString(R.string.schedule_understand)
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.GONE

                    setResult(Activity.RESULT_CANCELED)
                }

                ProgressState.GENERIC_ERROR -> {
                    findViewById<TextView>(R.id.text_view_error).text =
                        getString(R.string.task_generic_error_title)
                    findViewById<TextView>(R.id.text_view_error_description).text =
                        getString(R.string.form_generic_error_send_description)
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_report_pending)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).text =
                        getString(R.string.schedule_understand)
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.GONE

                    setResult(Activity.RESULT_CANCELED)
                }

                // Unlike the other error states, this one takes its title and description from the
                // monitoring_time_out_error strings instead of task_generic_error_title.
                ProgressState.TIME_OUT_ERROR -> {
                    findViewById<TextView>(R.id.text_view_error).text =
                        getString(R.string.monitoring_time_out_error)
                    findViewById<TextView>(R.id.text_view_error_description).text =
                        getString(R.string.monitoring_time_out_error_description)
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).setImageResource(R.drawable.ic_report_pending)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).text =
                        getString(R.string.schedule_understand)
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.GONE

                    setResult(Activity.RESULT_CANCELED)
                }
            }
        }
    }

    /**
     * Disposes the subscription before the base class tears down, so a late event cannot reach
     * findViewById on a destroyed activity.
     */
    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    /**
     * Status codes compared in onCreate's when block. GENERIC_ERROR has no branch of its own and
     * reaches the else case.
     */
    companion object {
        const val TAG = "TaskCreationProgressActivity"
        const val NO_INTERNET = -1
        const val GENERIC_ERROR = -2
        const val TIMEOUT_ERROR = -3
        const val CONFLICT_ABSENCE = 509
        const val CONFLICT_TASK = 609
        const val DATE_AND_TIME_IN_PAST = 709
    }
}
