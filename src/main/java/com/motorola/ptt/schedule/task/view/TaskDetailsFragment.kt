/*
 * Shows one scheduled task in a read-only details screen: title, description, location, scheduled
 * and actual times, status chip, the latest pending report and the start photo evidence. The task
 * comes from the constructor or, after the fragment is recreated, from the saved state as JSON.
 * onViewCreated sorts the task's events, binds the simple fields and calls setTaskDetails. It then
 * attaches click handlers that log analytics and open directions or photo previews. Most lookups
 * rely on findLast or find over the sorted event list, so the chosen event depends on that
 * ordering.
 */
package com.motorola.ptt.schedule.task.view

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.motorola.ptt.ImagePreviewActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.custom.SimpleChipView
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setOnAllClickListener
import com.motorola.ptt.util.setSafeOnClickListener
import java.io.File
import java.util.Calendar
import java.util.TimeZone

class TaskDetailsFragment(private val currentTask: Task? = null) : Fragment() {

    /**
     * Starts as the constructor argument. When the system recreates the fragment through the
     * no-argument constructor, this is null until onCreate restores it from the saved bundle.
     */
    private var detailsTask: Task? = currentTask

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (detailsTask == null) {
            // Only fills in a missing task. A restored bundle without KEY_TASK leaves it null, and
            // onViewCreated then binds nothing.
            detailsTask = savedInstanceState?.getString(KEY_TASK)?.let { Gson().fromJson(it, Task::class.java) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Serializes the whole task, including its events, so the same data can be rebuilt with
        // Gson in onCreate.
        detailsTask?.let { outState.putString(KEY_TASK, Gson().toJson(it)) }
    }

    /**
     * A null timestamp yields the literal text "NULL" rather than a formatted date. The formatting
     * itself, including the flag 1, is left to DateUtils with the hosting activity as context.
     */
    private fun formatTimestamp(timestamp: Long?) = timestamp?.let { DateUtils.formatDateTime(activity, it, 1) } ?: "NULL"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_task_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a task the layout stays as inflated, with its default texts and no click
        // handlers.
        val task = detailsTask ?: return
        // Sorts by the events' natural ordering and writes the result back onto the task. Every
        // later find or findLast, and the JSON sent to PhotoPreviewActivity, sees this order.
        task.events = task.events.sorted()

        view.findViewById<TextView>(R.id.text_view_task).text = task.title

        if (!task.description.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.text_view_task_description).text = task.description
        } else {
            view.findViewById<TextView>(R.id.text_view_task_description).text = getString(R.string.no_info)
        }

        if (task.location == null) {
            requireView().findViewById<Group>(R.id.group_directions).isVisible = false
        } else {
            // Prefers the address. The name is used only when the address is null or empty, so a
            // location with neither shows nothing.
            val info =
                if (!task.location?.address.isNullOrEmpty()) task.location?.address else task.location?.name
            requireView().findViewById<TextView>(R.id.text_view_location_description).text =
                info
        }

        setTaskDetails(task)

        // The "location mandatory" label appears when either the location event or the start
        // location is required on the task.
        val show = task.isLocationEventEnabled || task.isStartLocationMandatory
        requireView().findViewById<TextView>(R.id.text_view_location_mandatory).isVisible = show

        // The analytics click is logged on every press, but directions open only while MainApp
        // reports the feature enabled.
        requireView().findViewById<Group>(R.id.group_directions).setOnAllClickListener {
            AnalyticsWrapper.logTaskDetailsClick(
                AnalyticsWrapper.TaskDetailsAction.OPEN_MAP
            )
            if (MainApp.locationDirectionsEnabled()) {
                handleDirections(task)
            }
        }

        requireView().findViewById<View>(R.id.image_view_event_evidence).setSafeOnClickListener {
            AnalyticsWrapper.logTaskDetailsClick(
                AnalyticsWrapper.TaskDetailsAction.OPEN_REPORT_EVIDENCE
            )

            val intent = Intent(context, PhotoPreviewActivity::class.java)
            // Passes the whole sorted task as JSON under "extra_task_value" rather than a single
            // image path.
            intent.putExtra("extra_task_value", Gson().toJson(task))
            startActivity(intent)
        }

        requireView().findViewById<View>(R.id.image_view_start_evidence).setSafeOnClickListener {
            AnalyticsWrapper.logTaskDetailsClick(
                AnalyticsWrapper.TaskDetailsAction.OPEN_START_EVIDENCE
            )
            val intent = Intent(context, ImagePreviewActivity::class.java)
            // Uses the first WORKING event in sorted order. If there is none, the extra is null.
            val event = task.events.find { it.status == TaskStatus.WORKING }
            intent.putExtra("extra_image_path", event?.photoEvidence)
            startActivity(intent)
        }

        // listOfNotNull drops any of the two ids missing from the layout, so the title label and
        // its value share one press handler when both exist.
        listOfNotNull(
            requireView().findViewById<TextView>(R.id.text_view_task_title),
            requireView().findViewById<TextView>(R.id.text_view_task)
        ).forEach {
            it.setSafeOnClickListener(TaskDetailsFragmentOnViewCreatedTitlePressClosure)
        }

        listOfNotNull(
            requireView().findViewById<TextView>(R.id.text_view_description_title),
            requireView().findViewById<TextView>(R.id.text_view_task_description)
        ).forEach {
            it.setSafeOnClickListener(TaskDetailsFragmentOnViewCreatedDescriptionPressClosure)
        }

        listOfNotNull(
            requireView().findViewById<TextView>(R.id.text_view_time_title),
            requireView().findViewById<TextView>(R.id.text_view_time_description)
        ).forEach {
            it.setSafeOnClickListener(TaskDetailsFragmentOnViewCreatedScheduledTimePressClosure)
        }

        listOfNotNull(
            requireView().findViewById<TextView>(R.id.text_view_started_time_title),
            requireView().findViewById<TextView>(R.id.text_view_started_time_value)
        ).forEach {
            it.setSafeOnClickListener(TaskDetailsFragmentOnViewCreatedStartTimePressClosure)
        }

        listOfNotNull(
            requireView().findViewById<TextView>(R.id.text_view_ended_time_title),
            requireView().findViewById<TextView>(R.id.text_view_ended_time_value)
        ).forEach {
            it.setSafeOnClickListener(TaskDetailsFragmentOnViewCreatedEndTimePressClosure)
        }

        requireView().findViewById<View>(R.id.chip_status).setSafeOnClickListener(
            TaskDetailsFragmentOnViewCreatedStatusPressClosure
        )
    }

    /**
     * Order matters: setEvidenceReport runs after setEvidenceIndicator and may hide the indicator
     * it just showed. An example is a NEW task that already has a WORKING event.
     */
    private fun setTaskDetails(task: Task) {
        setTime(task)
        setEvidenceIndicator(task)
        setStatusView(task)
        setLastReporterView(task)
        setEvidenceReport(task)
    }

    private fun setTime(task: Task) {
        requireView().findViewById<TextView>(R.id.text_view_time_description).text =
            listOf(task.startTimestamp, task.endTimestamp).joinToString(separator = " - ") {
                formatTimestamp(it)
            }

        // A pending task that was already started shows its start time like a working one
        if (task.taskStatus == TaskStatus.WORKING || task.taskStatus == TaskStatus.PENDING && task.events.findLast { it.status == TaskStatus.WORKING } != null) {
            // Re-runs the same search as the condition. It takes the most recent WORKING event,
            // and a missing timestamp falls back to dashes for both fields.
            val event = task.events.findLast { it.status == TaskStatus.WORKING}
            if (event?.timestamp != null) {
                requireView().findViewById<TextView>(R.id.text_view_started_time_value).text = formatTimestamp(event?.timestamp)

                // While the task is still in progress there is no end time yet, so only the start
                // value is real.
                requireView().findViewById<TextView>(R.id.text_view_ended_time_value).text = "—:—"
            } else {
                requireView().findViewById<TextView>(R.id.text_view_started_time_value).text = "—:—"

                requireView().findViewById<TextView>(R.id.text_view_ended_time_value).text = "—:—"
            }
        } else if (task.taskStatus == TaskStatus.DONE) {
            // For DONE, the start is the last WORKING event and the end is the last DONE event.
            // Either one missing shows "NULL" through formatTimestamp.
            requireView().findViewById<TextView>(R.id.text_view_started_time_value).text = formatTimestamp(task.events.findLast { it.status == TaskStatus.WORKING }?.timestamp)

            requireView().findViewById<TextView>(R.id.text_view_ended_time_value).text = formatTimestamp(task.events.findLast { it.status == TaskStatus.DONE }?.timestamp)
        } else {
            // Any other status, such as NEW, LATE or UNDEFINED, shows placeholder dashes for both
            // times.
            requireView().findViewById<TextView>(R.id.text_view_started_time_value).text = "—:—"

            requireView().findViewById<TextView>(R.id.text_view_ended_time_value).text = "—:—"
        }

    }

    private fun setEvidenceIndicator(task: Task) {
        // The mandatory-evidence hint is shown only before work starts, while the task is still
        // NEW.
        if (task.isEvidenceMandatory && task.taskStatus == TaskStatus.NEW) {
            requireView().findViewById<TextView>(R.id.text_view_evidence_indicator).isVisible = true
            requireView().findViewById<ImageView>(R.id.image_view_evidence_indicator).isVisible = true

        } else {
            requireView().findViewById<TextView>(R.id.text_view_evidence_indicator).isVisible = false
            requireView().findViewById<ImageView>(R.id.image_view_evidence_indicator).isVisible = false
        }
    }

    private fun setEvidenceReport(task: Task) {
        // Takes the first WORKING event, which is the same one the start-evidence click handler
        // opens.
        val workingEvent = task.events.find { it.status == TaskStatus.WORKING }

        if (task.isEvidenceMandatory) {
            if (task.taskStatus == TaskStatus.DONE) {
                requireView().findViewById<TextView>(R.id.text_view_evidence_indicator).isVisible = false
                requireView().findViewById<ImageView>(R.id.image_view_evidence_indicator).isVisible = false

            }
            // Once a working event exists, evidence has already been submitted or skipped, so the
            // hint is hidden whatever the status.
            if (workingEvent != null) {
                requireView().findViewById<TextView>(R.id.text_view_evidence_indicator).isVisible = false
                requireView().findViewById<ImageView>(R.id.image_view_evidence_indicator).isVisible = false

                val isValidFile =
                    try {
                        // A null path becomes File(""), which does not exist and gives false. Any
                        // exception from the file checks, such as a SecurityException, also counts
                        // as no file.
                        File(workingEvent.photoEvidence ?: "").let {
                            it.exists() && it.length() > 0
                        }
                    } catch (e: Exception) {
                        false
                    }
                if (isValidFile) {
                    requireView().findViewById<TextView>(R.id.text_view_start_evidence).isVisible = true
                    requireView().findViewById<ImageView>(R.id.image_view_start_evidence).isVisible = true
                    // Decodes the image from disk on the main thread as the view background.
                    // Drawable.createFromPath returns null if decoding fails, leaving no
                    // background.
                    requireView().findViewById<ImageView>(R.id.image_view_start_evidence).background =
                        Drawable.createFromPath(
                            workingEvent
                                .photoEvidence
                        )
                } else {
                    requireView().findViewById<TextView>(R.id.text_view_start_evidence).isVisible = false
                    requireView().findViewById<ImageView>(R.id.image_view_start_evidence).isVisible = false
                }
            } else {
                requireView().findViewById<TextView>(R.id.text_view_start_evidence).isVisible = false
                requireView().findViewById<ImageView>(R.id.image_view_start_evidence).isVisible = false

            }
        } else {
            // Tasks without mandatory evidence never show the start thumbnail, even if a photo
            // exists.
            requireView().findViewById<TextView>(R.id.text_view_start_evidence).isVisible = false
            requireView().findViewById<ImageView>(R.id.image_view_start_evidence).isVisible = false

        }
    }

    private fun setLastReporterView(task: Task) {
        // Only the most recent PENDING report is shown. With none, the last-report views keep
        // their layout visibility.
        val lastPendingEvent = task.events.findLast { it.status == TaskStatus.PENDING }
        lastPendingEvent?.let { event ->
            requireView().findViewById<TextView>(R.id.text_view_last_report_title).isVisible = true
            val descriptionTextView =
                requireView().findViewById<TextView>(R.id.text_view_last_report_description)
            descriptionTextView.isVisible = true
            descriptionTextView.text = event.textEvidence

            if (!event.photoEvidence.isNullOrEmpty()) {
                val evidenceImageView =
                    requireView().findViewById<ImageView>(R.id.image_view_event_evidence)
                // Unlike the start evidence, this path is only checked for being non-empty, not
                // for the file existing.
                evidenceImageView.background = Drawable.createFromPath(event.photoEvidence)
                evidenceImageView.isVisible = true
            } else {
                // INVISIBLE hides the image but keeps its space in the layout, unlike GONE.
                requireView().findViewById<ImageView>(R.id.image_view_event_evidence).visibility =
                    View.INVISIBLE
            }
        }
    }

    private fun setStatusView(task: Task) {
        // Defaults describe a late task. They stay in place for LATE and for a NEW task that
        // SendTaskManager.isTaskLate reports as late.
        var statusResId = R.drawable.ic_status_late_task
        var taskText = R.string.task_late_status
        var color = R.color.task_late
        val timezone = task.timezone ?: "UTC"
        // The current instant in epoch milliseconds, with the task's timezone falling back to
        // "UTC" when it is null.
        val currentDate = Calendar.getInstance(TimeZone.getTimeZone(timezone)).time.time
        when (task.taskStatus) {
            TaskStatus.NEW -> {
                if (!SendTaskManager.isTaskLate(task, currentDate)) {
                    statusResId = R.drawable.ic_status_todo_task
                    taskText = R.string.task_todo_status
                    color = R.color.task_new
                }
            }

            TaskStatus.WORKING -> {
                statusResId = R.drawable.ic_status_doing_task
                taskText = R.string.task_working_status
                color = R.color.task_working
            }

            TaskStatus.PENDING -> {
                statusResId = R.drawable.ic_status_pending_task
                taskText = R.string.task_pending_status
                color = R.color.task_impossible
            }

            TaskStatus.LATE -> {}

            TaskStatus.DONE -> {
                statusResId = R.drawable.ic_status_complete_task
                taskText = R.string.task_complete_status
                color = R.color.task_done
            }

            TaskStatus.UNDEFINED -> {
                OLog.e("TaskDetailsActivity", "Undefined Status")
                statusResId = R.drawable.ic_notif_error
                taskText = R.string.error_undefined
                color = R.color.GREY
            }
        }

        requireView().findViewById<TextView>(R.id.text_view_status_title).isVisible = true

        (requireView().findViewById<View>(R.id.chip_status) as SimpleChipView).apply {
            this.isVisible = true
            this.setImageResource(statusResId)
            this.setTextResource(taskText)
            this.setBackgroundShapeResource(R.drawable.rounded_shape_disabled)
            // The chip uses a fixed rounded shape, tinted with the status colour chosen above.
            this.setBackgroundShapeColorResource(color)
            this.setImageVisible(false)
        }
    }

    private fun handleDirections(task: Task) {
        // Expects coordinates as "latitude,longitude". For example, "41.1,-8.6" builds
        // geo:41.1,-8.6?q=41.1,-8.6, where q drops a pin at the same point.
        val latitude = task.location?.coordinates?.split(",")?.getOrNull(0)
        val longitude = task.location?.coordinates?.split(",")?.getOrNull(1)
        val latLonUri = "geo:$latitude,$longitude?q=$latitude,$longitude"
        // Catches the failure thrown when no installed app handles geo URIs. It only logs the
        // error, so the press does nothing visible.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(latLonUri)))
        } catch (e: Exception) {
            OLog.e(TAG, e.toString())
        }
    }

    companion object {
        private const val TAG = "TaskDetailsFragment"
        /**
         * Bundle key that onSaveInstanceState writes and onCreate reads for the task JSON.
         */
        private const val KEY_TASK = "task_details_task"
    }
}
