/*
 * Blocks the Anko background worker until the Play Services task completes, ignoring the context;
 * Tasks.await rethrows a task failure.
 */
package com.motorola.ptt.schedule.task.view

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.jetbrains.anko.AnkoAsyncContext

internal class AwaitTaskAction(private val task: Task<Void>) : (AnkoAsyncContext<TaskProgressActivity>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<TaskProgressActivity>) {
        Tasks.await(task)
    }
}
