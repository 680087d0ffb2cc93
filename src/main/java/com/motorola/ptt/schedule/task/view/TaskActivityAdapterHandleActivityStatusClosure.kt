/*
 * Each click builds a new TaskReportBottomSheet from the captured activity and from the adapter's
 * sendTaskManager and isViewOnly, both read at click time. The sheet is shown through the fragment
 * manager of the adapter's parentActivity.
 */
package com.motorola.ptt.schedule.task.view

import android.view.View
import com.motorola.ptt.schedule.task.model.TaskActivity

/**
 * Click handler that opens the report sheet for one activity.
 */
internal class TaskActivityAdapterHandleActivityStatusClosure(
    private val taskActivity: TaskActivity,
    private val adapter: TaskActivityAdapter
) : ((View) -> Unit) {
    /**
     * Nothing is kept between clicks, so every press creates and shows a fresh sheet.
     */
    override fun invoke(it: View) {
        // Shown with an empty fragment tag, so nothing stops two sheets from being opened.
        TaskReportBottomSheet(
            taskActivity,
            adapter.sendTaskManager,
            adapter.isViewOnly
        ).show(adapter.parentActivity.supportFragmentManager, "")
    }
}
