package com.motorola.ptt.schedule.workday.view

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.jetbrains.anko.AnkoAsyncContext

/**
 * A [doAsync] task that waits for the completion of any Location [Task].
 */
class AwaitLocationTask(private val task: Task<Void>) :
    (AnkoAsyncContext<WorkdayProgressActivity>) -> Unit {

    override fun invoke(ankoAsyncContext: AnkoAsyncContext<WorkdayProgressActivity>) {
        // Blocks the background thread until the task completes, since Tasks.await must not be
        // called on the main thread.
        Tasks.await(task)
    }
}
