/*
 * Drives the task creation form around TaskCreationViewModel.newTask, the one task object that the
 * text fields, pickers, activity adapter and send button all read or change. onCreate fills
 * newTask, binds each widget to it and attaches the listeners. After a change, setSendable or
 * updateErrorFeedbackState asks the view model whether the task can go. A chosen point of sale
 * comes back through onActivityResult, and a valid task leaves as JSON under the same extra key
 * that a duplicated task arrives with.
 */
package com.motorola.ptt.schedule.task.management.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.schedule.task.management.viewmodel.TaskCreationViewModel
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.util.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A manager creates a task: title, description, day, start and end hours, the point of sale where
 * it happens and its activities. Sending hands the task to TaskCreationProgressActivity, which
 * makes the request. A task given in "extra_task_value" (a duplicated task) prefills the form.
 */
class TaskCreationActivity : BaseActivity() {

    companion object {
        const val TAG = "TaskCreationActivity"
        /**
         * Request code checked in onActivityResult; only a result carrying it together with
         * RESULT_OK is read as a point of sale.
         */
        const val RC_POINT_OF_SALE = 1002
    }

    /**
     * Set in onCreate; while it is null, setSendable disables the button and
     * updateErrorFeedbackState skips the time and error fields.
     */
    var taskCreationViewModel: TaskCreationViewModel? = null

    /**
     * Used by the hour pickers when there is no view model.
     */
    val calendar: Calendar = Calendar.getInstance()

    private var activityAdapter: TaskActivityCreationAdapter? = null

    /**
     * Locale.US keeps newTask.date in ASCII digits as a four-digit year, month and day whatever
     * the device locale, while the date field shows the device's own format.
     */
    private val remoteDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_creation)
        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        setTitle(R.string.task_creation_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val viewModel = ViewModelProvider(this).get(TaskCreationViewModel::class.java)
        taskCreationViewModel = viewModel

        // A new task starts with no title, so it cannot be sent before one is typed.
        intent?.extras?.getString("extra_task_value")?.let {
            // duplicate returns Unit, which is not null, so the run branch runs only when there is
            // no extra or Gson yields no task.
            Gson().fromJson(it, Task::class.java)
        }?.let { duplicate(it, viewModel) } ?: run { viewModel.newTask.title = "" }

        val today = Calendar.getInstance()
        // These run after duplicate, so a copied task also gets today's date and the hours these
        // calls set, never those of the original.
        viewModel.setStartEndDate(today)
        viewModel.setDefaultHour()
        viewModel.newTask.date = remoteDateFormat.format(today.time)

        val dateFormat = DateFormat.getDateFormat(this)
        findViewById<TextInputEditText>(R.id.edit_text_date).apply {
            setText(dateFormat.format(today.time))
            setSafeOnClickListener(
                TaskCreationActivityGetDateClosure(today, this@TaskCreationActivity, dateFormat, remoteDateFormat)
            )
        }
        findViewById<View>(R.id.edit_text_start_time).setSafeOnClickListener(
            TaskCreationActivityGetHourPickStartTimeClosure(viewModel.startCalendar, this, this)
        )
        findViewById<View>(R.id.edit_text_end_time).setSafeOnClickListener(
            TaskCreationActivityGetHourPickEndTimeClosure(viewModel.endCalendar, this, this)
        )

        findViewById<EditText>(R.id.edit_text_title).let { title ->
            title.setText(viewModel.newTask.title)
            title.addTextChangedListener(TaskCreationActivityOnTextChangedClosure({
                viewModel.newTask.title = it
                setSendable()
            }, title))
        }
        findViewById<EditText>(R.id.edit_text_description).let { description ->
            description.setText(viewModel.newTask.description)
            description.addTextChangedListener(TaskCreationActivityOnTextChangedClosure({
                // Unlike the title, a description change does not refresh the send button.
                viewModel.newTask.description = it
            }, description))
        }

        val locationButton = findViewById<View>(R.id.btn_choose_location)
        locationButton.setSafeOnClickListener(
            TaskCreationActivitySetupAddLocationClickClosure(locationButton, this)
        )

        activityAdapter = TaskActivityCreationAdapter(this, viewModel)
        findViewById<RecyclerView>(R.id.recycler_view_activities).apply {
            adapter = activityAdapter
            layoutManager = LinearLayoutManager(context)
        }
        // Every change to the activity list replaces the adapter's items and refreshes the send
        // button; with this activity as owner, the updates stop once it is destroyed.
        viewModel.activitiesMediator.observe(this) { activities ->
            activityAdapter?.setItems(activities)
            setSendable()
        }
        findViewById<View>(R.id.btn_add).setSafeOnClickListener {
            // Caching first hands the adapter's current input over before addActivity changes the
            // list.
            activityAdapter?.cacheAnswers()
            viewModel.addActivity()
        }

        findViewById<Button>(R.id.btn_send).setSafeOnClickListener {
            activityAdapter?.cacheAnswers()
            if (viewModel.showButton()) {
                val intent = Intent(this, TaskCreationProgressActivity::class.java)
                intent.putExtra("extra_task_value", Gson().toJson(viewModel.newTask))
                startActivity(intent)
                // finish removes this form from the back stack, so Back from the progress screen
                // does not return to it.
                finish()
            } else {
                updateErrorFeedbackState()
            }
        }

        updateErrorFeedbackState()
    }

    /**
     * Copies what a manager reuses from an existing task: its texts, point of sale and activities,
     * not its dates or ids.
     */
    private fun duplicate(task: Task, viewModel: TaskCreationViewModel) {
        viewModel.newTask.title = task.title
        viewModel.newTask.description = task.description
        viewModel.newTask.pointOfSaleCode = task.pointOfSaleCode
        // Activities are renumbered by position and keep only description and evidence type, e.g.
        // copies of activities with ids 41 and 57 get ids 0 and 1.
        viewModel.newTask.activities = task.activities.mapIndexed { index, activity ->
            TaskActivity(id = index.toLong(), description = activity.description, evidenceType = activity.evidenceType)
        }
        // Only the code is known here, so it serves as the location label until a point of sale is
        // chosen.
        task.pointOfSaleCode?.let { showPointOfSale(it) }
        OLog.d(TAG, "Duplicating task ${task.remoteId}")
    }

    /**
     * Enables the send button only while the task can be created.
     */
    fun setSendable() {
        findViewById<Button>(R.id.btn_send).isEnabled = taskCreationViewModel?.showButton() ?: false
    }

    /**
     * Shows the chosen times and whether the start or the end is not valid (past, or end before
     * start), then refreshes the send button.
     */
    fun updateErrorFeedbackState() {
        taskCreationViewModel?.let { viewModel ->
            val timeFormat = DateFormat.getTimeFormat(this)
            findViewById<TextView>(R.id.edit_text_start_time).text =
                timeFormat.format(viewModel.startCalendar.time)
            findViewById<TextView>(R.id.edit_text_end_time).text =
                timeFormat.format(viewModel.endCalendar.time)
            // The start check comes first, so when both times are wrong only the start error
            // shows.
            val error = when {
                !viewModel.checkStartDate() -> getString(R.string.task_creation_start_error)
                !viewModel.checkEndDate() -> getString(R.string.task_creation_end_error)
                else -> null
            }
            findViewById<TextView>(R.id.text_view_error).apply {
                text = error
                // GONE rather than INVISIBLE lets the layout close the gap while there is no
                // error.
                visibility = if (error == null) View.GONE else View.VISIBLE
            }
        }
        setSendable()
    }

    private fun showPointOfSale(name: String) {
        findViewById<TextView>(R.id.text_view_location)?.apply {
            text = name
            visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_POINT_OF_SALE && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra("extra_point_of_sale_value")?.let {
                Gson().fromJson(it, PointOfSale::class.java)
            }?.let { pointOfSale ->
                taskCreationViewModel?.pointOfSale = pointOfSale
                taskCreationViewModel?.newTask?.pointOfSaleCode = pointOfSale.code
                // The label falls back to the code and then to an empty string, e.g. a point of
                // sale with no title and code "P7" shows "P7".
                showPointOfSale(pointOfSale.title ?: pointOfSale.code.orEmpty())
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The Up arrow takes the same path as the Back key and marks the event handled.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
