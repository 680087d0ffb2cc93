/*
 * Shows a list of scheduled tasks as RecyclerView rows, one per element of the tasks list. Each
 * row gets a title, a progress count of completed activities, a time or status line, and a status
 * chip, all tinted with one colour chosen from the task's status. A NEW task is checked with
 * SendTaskManager.isTaskLate, so it can be shown as late before its status changes. Tapping a row
 * records its position in selectedItemPosition, redraws every row and opens TaskDetailsActivity
 * with the task serialized to JSON.
 */
package com.motorola.ptt.schedule.task.view

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.custom.SimpleChipView
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener
import java.util.Calendar
import java.util.TimeZone

/**
 * tasks is a public var, and the adapter only reads it when binding, so a caller that replaces it
 * must also call a notify method before the rows update.
 */
class TaskAdapter(
    private val context: Context,
    var tasks: List<Task>
): RecyclerView.Adapter<TaskAdapter.ViewHolder>() {
    /**
     * Starts at 0 and changes only in the row click handler.
     */
    val selectedItemPosition = MutableLiveData<Int>(0)

    /**
     * Looks up every child view of item_task once, so binding does not repeat findViewById calls.
     */
    class ViewHolder(
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {
        var mainRectangle: View = itemView.findViewById(R.id.background_rectangle)
        var title: TextView = itemView.findViewById(R.id.text_view_task_title)
        var hourRange: TextView = itemView.findViewById(R.id.text_view_task_hour_range)
        var leftRectangle: View = itemView.findViewById(R.id.left_rectangle)
        var chip: SimpleChipView = itemView.findViewById(R.id.chip_status)
        var taskProgress: TextView = itemView.findViewById(R.id.text_view_task_progress)
        val evidenceRequired: ImageView = itemView.findViewById(R.id.image_view_evidence_required)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_task, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return tasks.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val task = tasks[position]

        // The counter appears only when the task has activities; for example, 2 of 5 activities
        // checked or finished gives " (2/5)", while 0 activities gives an empty string.
        val taskActivities = getProgressActivities(task)
        holder.taskProgress.text = if (taskActivities.second > 0) {
            " (${taskActivities.first}/${taskActivities.second})"
        } else ""

        holder.title.text = task.title
        // The when covers every TaskStatus value. Only PENDING and DONE show the real time, and
        // PENDING does so only when an event start time exists.
        holder.hourRange.text = when (task.taskStatus) {
            TaskStatus.PENDING -> if (task.eventsLastStartTimeStamp() != null) {
                task.getRealTime(context)
            } else {
                context.getString(R.string.task_list_pending)
            }
            TaskStatus.DONE -> {
                task.getRealTime(context)
            }

            TaskStatus.NEW -> {
                // Reads the current time through a Calendar in the task's timezone, using UTC when
                // timezone is null.
                val currentTz = Calendar.getInstance(
                    TimeZone.getTimeZone(
                        task.timezone ?: "UTC"
                    )
                )
                val currentTimestamp = currentTz.time.time
                if (SendTaskManager.isTaskLate(task, currentTimestamp))
                    context.getString(R.string.task_list_late, formatTimestamp(task.startTimestamp))
                else context.getString(R.string.task_list_new, formatTimestamp(task.startTimestamp))

            }
            TaskStatus.WORKING -> context.getString(
                R.string.task_list_working,
                formatTimestamp(task.eventsLastStartTimeStamp())
            )
            TaskStatus.UNDEFINED -> {
                context.getString(R.string.error_undefined)
            }
            TaskStatus.LATE -> context.getString(
                R.string.task_list_late,
                formatTimestamp(task.startTimestamp)
            )
        }

        // The current time is read again here, so the chip and colour below are decided separately
        // from the hour text above.
        val currentTz = Calendar.getInstance(
            TimeZone.getTimeZone(
                task.timezone ?: "UTC"
            )
        )
        val currentTimestamp = currentTz.time.time

        // These defaults stay in place where a branch does not override them: a LATE task or a
        // late NEW task keeps the late colour, and UNDEFINED keeps the undefined text but turns
        // grey.
        var taskColor = R.color.task_late
        var chipText = R.string.error_undefined
        when (task.taskStatus) {
            TaskStatus.PENDING -> {
                taskColor = R.color.task_impossible
                chipText = R.string.task_pending_status
            }
            TaskStatus.DONE -> {
                taskColor = R.color.task_done
                chipText = R.string.task_complete_status
            }
            TaskStatus.NEW -> {
                if (SendTaskManager.isTaskLate(task, currentTimestamp)) {
                    chipText = R.string.task_late_status
                } else {
                    taskColor = R.color.task_new
                    chipText = R.string.task_todo_status
                }
            }
            TaskStatus.WORKING -> {
                taskColor = R.color.task_working
                chipText = R.string.task_working_status
            }
            TaskStatus.UNDEFINED -> {
                OLog.e(TAG, "Undefined Status")
                taskColor = R.color.GREY
            }
            TaskStatus.LATE -> {
                chipText = R.string.task_late_status
            }
        }

        // Turns the colour resource into one ARGB int, which is shared by the evidence icon tint,
        // both rectangles and the hour text.
        val color = ContextCompat.getColor(context, taskColor)

        holder.evidenceRequired.apply {
            // Only an explicit true shows the icon; false or null hides it.
            this.visibility = if (task.isEvidenceMandatory == true) View.VISIBLE else View.GONE
            this.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }

        holder.leftRectangle.setBackgroundColor(color)
        holder.mainRectangle.setBackgroundColor(color)
        holder.hourRange.setTextColor(color)

        // The sync-problem icon is shown if any event of the task itself, or any event of any of
        // its activities, is pending.
        val hasPendingEvent = task.events.any { it.pending == true }
            val hasPendingActivity = task.activities.any { activity ->
                activity.events.any { it.isPending }
            }
            val showImage = hasPendingEvent || hasPendingActivity

            // The image is set only when it is needed; otherwise setImageVisible(false) below
            // hides it.
            if (showImage) {
                holder.chip.setImageResource(R.drawable.ic_sync_problem_black_24dp)
            }

            holder.chip.apply {
                setTextResource(chipText)
                setImageVisible(showImage)
                setBackgroundShapeColorResource(taskColor)
            }
        // Flags are set in both branches so that a recycled row that showed a DONE task loses its
        // strike-through.
        holder.title.paintFlags = if (task.taskStatus == TaskStatus.DONE) {
            Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            0
        }

        // Uses the position captured at bind time. notifyDataSetChanged rebinds every row before
        // the details screen opens, and the task is passed as JSON under "extra_task_value".
        holder.mainRectangle.setSafeOnClickListener {
            selectedItemPosition.value = position
            notifyDataSetChanged()
            val detailsIntent = Intent(context, TaskDetailsActivity::class.java)
            detailsIntent.putExtra("extra_task_value", Gson().toJson(task))
            context.startActivity(detailsIntent)
        }
    }

    /**
     * A null timestamp gives the literal text "NULL" rather than a formatted date.
     */
    private fun formatTimestamp(timestamp: Long?): String {
        return timestamp?.let {
            DateUtils.formatDateTime(context, it, 1)
        } ?: "NULL"
    }

    /**
     * Returns (completed, total), where completed counts only activities whose status is CHECKED
     * or FINISHED.
     */
    private fun getProgressActivities(task: Task): Pair<Int, Int> {
        val totalActivities = task.activities.size
        val totalCompletedActivities =
            task.activities.count { it.status == TaskActivityStatus.CHECKED || it.status == TaskActivityStatus.FINISHED }
        return Pair(
            first = totalCompletedActivities,
            second = totalActivities
        )
    }

    companion object {
        /**
         * Log tag passed to OLog when a task has an undefined status.
         */
        const val TAG = "TaskAdapter"
    }
}
