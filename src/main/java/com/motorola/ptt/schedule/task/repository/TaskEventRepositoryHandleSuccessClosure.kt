/*
 * Success callback that clears the event's pending flag, stores it unless the task already
 * started, then publishes the response code on RxBus.
 */
package com.motorola.ptt.schedule.task.repository

import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.TaskRxEvent
import com.motorola.ptt.schedule.task.model.TaskEvent
import org.jetbrains.anko.AnkoAsyncContext

internal class TaskEventRepositoryHandleSuccessClosure(
        private val taskEvent: TaskEvent,
        private val responseCode: Int,
        private val repository: TaskEventRepository
) : (AnkoAsyncContext<TaskEventRepository>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<TaskEventRepository>) {
        // Cleared before the insert, so the stored copy is not marked pending.
        taskEvent.pending = false
        if (responseCode != TaskEventRepository.TASK_ALREADY_STARTED) {
            // A response code of -9 leaves the event out of the local store.
            repository.insertTaskEvent(taskEvent)
        }
        // Published for every response code, including when the insert is skipped.
        RxBus.publish(TaskRxEvent.EventUpdateTask(responseCode))
    }
}
