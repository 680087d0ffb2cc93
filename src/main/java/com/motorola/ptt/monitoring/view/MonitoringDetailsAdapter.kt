/*
 * Shows an employee's tasks as cards colored by status, each with an activity progress count,
 * scheduled and real times, an optional location, and a sync-problem icon when any event is still
 * pending. setItems replaces the whole list and redraws it. Each bind sets up a long press that
 * opens or closes a contextual action mode; that mode's duplicate item passes the selected task to
 * the activity. A tap opens the task details screen with the task serialized as JSON. selectedTask
 * and actionMode are shared by all rows and the mode callback, and destroying the mode clears both
 * and rebinds every row.
 */
package com.motorola.ptt.monitoring.view

import android.content.Intent
import android.text.format.DateUtils.FORMAT_SHOW_TIME
import android.util.TypedValue
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.custom.SimpleChipView
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.monitoring.viewmodel.MonitoringDetailsViewModel
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener
import java.util.Calendar
import java.util.TimeZone

class MonitoringDetailsAdapter(
	val activity: MonitoringDetailsActivity,
	val viewModel: MonitoringDetailsViewModel,
	val employeeUfmi: String,
	val employeeName: String
) :
	RecyclerView.Adapter < MonitoringDetailsAdapter.MonitoringDetailsViewHolder > () {
	/**
	 * Owned by the adapter and replaced wholesale by setItems, so its size is what getItemCount
	 * reports.
	 */
	private var tasks: ArrayList < Task > = ArrayList()
	/**
	 * Set by a long press, read by the duplicate action, and cleared when the action mode is
	 * destroyed.
	 */
	private var selectedTask: Task? = null
	/**
	 * Null means no contextual mode is open; a long press checks it to decide between starting and
	 * finishing the mode.
	 */
	internal var actionMode: ActionMode? = null
	private val monitoringDetailsActionModeCallback = object: ActionMode.Callback {
		override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
			val inflater = mode.menuInflater
			inflater.inflate(R.menu.monitoring_details_context_menu, menu)
			return true
		}

		// Returning false tells the framework the menu was not changed.
		override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
			return false
		}

		// Only menu_duplicate is handled, and it finishes the mode even when no task is selected;
		// any other item returns false.
		override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
			var result = false
			when (item.itemId) {
				R.id.menu_duplicate -> {
					selectedTask?.let {
						duplicateTask(it)
					}
					mode.finish()
					result = true
				}
			}
			return result
		}

		// Rebinding every row resets any highlighted background, because bind reapplies the
		// default selectable background.
		override fun onDestroyActionMode(mode: ActionMode) {
			actionMode = null
			selectedTask = null
			notifyDataSetChanged()
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonitoringDetailsViewHolder {
		val inflater = LayoutInflater.from(activity)
		val view = inflater.inflate(R.layout.item_monitoring_details, parent, false)
		return MonitoringDetailsViewHolder(view)
	}

	override fun getItemCount() = tasks.size
	override fun onBindViewHolder(holder: MonitoringDetailsViewHolder, position: Int) {
		val task = tasks[position]
		holder.bind(task)
	}

	/**
	 * Elements are copied into the adapter's own list, so later changes to the caller's list are
	 * not shown.
	 */
	fun setItems(newTasks: List < Task > ) {
		tasks.clear()
		tasks.addAll(newTasks)
		notifyDataSetChanged()
	}

	/**
	 * Always returns true; the actual duplication is done by the activity.
	 */
	fun duplicateTask(task: Task): Boolean {
		activity.duplicateTask(task)
		return true
	}

	inner class MonitoringDetailsViewHolder(itemView: View) :
		RecyclerView.ViewHolder(itemView) {

		private val backgroundRectangle: View = itemView.findViewById(R.id.view_background_rectangle)
		private val leftRectangle: View = itemView.findViewById(R.id.view_left_rectangle)
		private val imageViewLocation: ImageView = itemView.findViewById(R.id.image_view_location)
		private val taskName: TextView = itemView.findViewById(R.id.text_view_task_name)
		private val taskProgress: TextView = itemView.findViewById(R.id.text_view_task_progress)
		private val chipStatus: SimpleChipView = itemView.findViewById(R.id.chip_status)
		private val scheduledTimeTitle: TextView = itemView.findViewById(R.id.text_view_scheduled_time_title)
		private val realTimeTitle: TextView = itemView.findViewById(R.id.text_view_real_time_title)
		private val scheduledTimeValue: TextView = itemView.findViewById(R.id.text_view_scheduled_time_value)
		private val realTimeValue: TextView = itemView.findViewById(R.id.text_view_real_time_value)
		private val textLocation: TextView = itemView.findViewById(R.id.text_view_location)
		private val taskLocation: Group = itemView.findViewById(R.id.group_task_location)

		fun bind(task: Task) {
			taskName.setText(task.title)

			val activities = task.activities
			val total = activities.size
			// CHECKED and FINISHED both count as done, so 2 checked and 1 finished out of 5
			// activities gives " (3/5)"; a task with no activities shows no count.
			val checked = activities.filter {
				it.status == TaskActivityStatus.CHECKED || it.status == TaskActivityStatus.FINISHED
			}.size
			taskProgress.text = if (total > 0) {
				" ($checked/$total)"
			} else ""

			// The current time in epoch milliseconds, used only by isTaskLate to tell late NEW
			// tasks from ones still to do.
			val timezone = task.timezone ?: "UTC"
			val currentTime = Calendar.getInstance(TimeZone.getTimeZone(timezone))
				.time
				.time
			// A missing timestamp is shown as the placeholder, so a start with no end reads like
			// "9:00 AM - —:—".
			scheduledTimeValue.text =
				listOf( /* start */ task.startTimestamp, /* end */ task.endTimestamp)
					.joinToString(" - ") { toHourFormat(it) }
			realTimeValue.text = task.getRealTime(activity)
			// Each status maps to a color and a label; NEW splits into late or to-do, and any
			// other status falls back to grey with an undefined label.
			val statusRes = when (task.taskStatus) {
				TaskStatus.PENDING -> Pair(R.color.task_impossible, R.string.task_pending_status)
				TaskStatus.NEW -> if (SendTaskManager.isTaskLate(task, currentTime)) Pair(R.color.task_late, R.string.task_late_status)
				else Pair(R.color.task_new, R.string.task_todo_status)
				TaskStatus.WORKING -> Pair(R.color.task_working, R.string.task_working_status)
				TaskStatus.DONE -> Pair(R.color.task_done, R.string.task_complete_status)
				else -> Pair(R.color.GREY, R.string.error_undefined)
			}
			val statusColor = statusRes.first
			val textStatus = statusRes.second

			val itemBackgroundColor = ContextCompat.getColor(activity, statusColor)
			// A task-level event counts only when pending is exactly true, so null counts as not
			// pending; activity events are checked through isPending.
			val pendingEvents = task.events.any {
				it.pending == true
			} || task.activities.any { activity ->
				activity.events.any { event -> event.isPending }
			}
			// The icon is only replaced here, while setImageVisible below hides it again when a
			// recycled row has no pending events.
			if (pendingEvents) {
				chipStatus.setImageResource(R.drawable.ic_sync_problem_black_24dp)
			}
			chipStatus.let {
				it.setTextResource(textStatus)
				it.setImageVisible(pendingEvents)
				it.setBackgroundShapeColorResource(statusColor)
			}

			// One status color is used for both rectangles, every text and the location icon tint.
			arrayOf(backgroundRectangle, leftRectangle)
				.forEach { it.setBackgroundColor(itemBackgroundColor) }
			arrayOf(
				taskName, taskProgress, scheduledTimeTitle, scheduledTimeValue,
				realTimeTitle, realTimeValue, textLocation
			)
				.forEach { it.setTextColor(itemBackgroundColor) }
			imageViewLocation.setColorFilter(itemBackgroundColor)
			// The let result is null only when location is null, which hides the group; an empty
			// or null address falls back to the location name.
			val taskLocationLet = with(task) {
				location
			}?.let {
				taskLocation.visibility = View.VISIBLE

				with(task) {
					textLocation.text = if (
						location?.address.isNullOrEmpty()
					) location?.name else location?.address
				}
			}

			if (taskLocationLet == null) {
				taskLocation.visibility = View.GONE
			}

			itemView.setOnLongClickListener {
				// Long press starts the contextual action mode for this task, or closes it if already open
				if (MainApp.isTaskManagementFeatureOn()) {
					selectedTask = task
					if (actionMode == null) {
						actionMode = activity.startActionMode(monitoringDetailsActionModeCallback)
						it.isSelected = true
						itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.selected_background_color))
						return@setOnLongClickListener true
					} else {
						// Closing path: restores the default background, finishes the mode and
						// returns false, so the long press is not consumed.
						val outValue = TypedValue()
						activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
						itemView.setBackgroundResource(outValue.resourceId)
						actionMode?.finish()
						it.isSelected = false
					}
				} else {
					OLog.d(TAG, "User has no Task Creation permission")
				}
				return@setOnLongClickListener false
			}

			// Reset on every bind because holders are recycled, and a reused row may still carry
			// the selected highlight.
			val outValue = TypedValue()
			activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
			itemView.setBackgroundResource(outValue.resourceId)

			// Any open action mode is finished before the details screen starts; the task, UFMI
			// and name travel as intent extras.
			itemView.setSafeOnClickListener {
				val intent = Intent(activity, MonitoringTaskDetailsActivity::class.java)
				intent.putExtra("extra_task_value", Gson().toJson(task))
				intent.putExtra("extra_task_ufmi", employeeUfmi)
				intent.putExtra("name", employeeName)
				actionMode?.finish()
				activity.startActivity(intent)
			}
		}

		/**
		 * A null time gives the placeholder; otherwise only the time of day is formatted,
		 * following the device's locale settings.
		 */
		private fun toHourFormat(time: Long?): String {
			return time?.let { DateUtils.formatDateTime(activity, /* timestamp= */ it, /* flags= */ FORMAT_SHOW_TIME) }
				?: DEFAULT_HOUR_STRING
		}
	}

	companion object {
		private const val TAG = "MonitoringDetailsAdapter"
		/**
		 * Shown in place of any missing start or end time.
		 */
		const val DEFAULT_HOUR_STRING = "—:—"
	}
}
