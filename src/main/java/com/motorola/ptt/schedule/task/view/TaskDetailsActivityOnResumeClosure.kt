/*
 * Sets the send button's visibility from three inputs computed in onResume: whether any task is
 * active today, whether this task is that task, and this task's status. For example, with another
 * task active the button stays GONE, while with none active and status WORKING it becomes VISIBLE.
 * The invoke argument is not used; the button is found through the activity given to the
 * constructor.
 */
package com.motorola.ptt.schedule.task.view

import android.view.View
import android.widget.Button
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskStatus

/**
 * Decides whether the send button is shown when the details screen resumes.
 */
internal class TaskDetailsActivityOnResumeClosure(
    private val activity: TaskDetailsActivity,
    private val activeTaskExists: Boolean,
    private val currentActiveTask: Boolean,
    private val task: Task
) : (TaskDetailsActivity) -> Unit {
    override fun invoke(it: TaskDetailsActivity) {
        val sendButton = activity.findViewById<Button>(R.id.btn_send)
        var activeTaskVisibility = View.GONE
        // Shown only when no other task is active or this task is the active one, and never for a
        // DONE task; every other case leaves it GONE.
        if (!activeTaskExists || currentActiveTask) {
            when (task.taskStatus) {
                TaskStatus.DONE -> OLog.i(
                    "TaskDetailsActivity",
                    "Task status is done"
                )
                else -> activeTaskVisibility = View.VISIBLE
            }
        }
        sendButton.visibility = activeTaskVisibility
    }
}
