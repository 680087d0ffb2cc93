/*
 * Click handler for a task activity row that stores shared selection state before running the
 * row's own click action.
 */
package com.motorola.ptt.schedule.task.view

import android.view.View
import com.motorola.ptt.schedule.task.model.TaskActivity

/**
 * Records the selected task activity and its adapter position before delegating the click.
 */
internal class TaskActivityAdapterHandleActivityStatusTaskActivitySafeOnClickListenerClosure(
    private val adapter: TaskActivityAdapter,
    private val taskActivity: TaskActivity,
    private val holder: TaskActivityAdapter.ViewHolder,
    private val onClick: (View) -> Unit
) : ((View) -> Unit) {

    override fun invoke(view: View) {
        adapter.sendTaskManager?.selectedTaskActivity = taskActivity
        // Class-level field shared by every adapter instance; it may receive NO_POSITION (-1).
        TaskActivityAdapter.lastSelectedPosition = holder.adapterPosition
        onClick(view)
    }
}
