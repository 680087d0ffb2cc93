/*
 * Drives one full send of pending task events. It clears the pending flag, loads the pending
 * events grouped by task and stores the groups in the caller's AtomicReference. Every group is
 * then sent in parallel by the per-task closure, after which the activity and survey sends run on
 * the IO dispatcher. Last, forced synchronization is cleared and the sync state is logged.
 */
package com.motorola.ptt.schedule.task.repository

import com.motorola.ptt.MainApp
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.util.forEachParallel
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TaskEventRepositorySendPendingTaskEventsSendAllPendingClosure(
    private val pendingTaskEvents: AtomicReference<List<Pair<Long?, List<TaskEvent>>>?>,
    private val repository: TaskEventRepository
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The flag is cleared before the query, so events that become pending while this run is in
        // flight set it again and are not lost.
        TaskEventRepository.setHasPendingTasks(false)
        // Pending events grouped by the task they belong to
        val groupedTaskEvents = repository.taskEventDao.selectPendingTaskEvents(true)
            .groupBy { it.taskId }.toList()
        // Stored before any group is sent; events with a null taskId form their own group under
        // the null key.
        pendingTaskEvents.set(groupedTaskEvents)
        // Each task's events are sent in parallel with the other tasks, while one task's events
        // stay together in their own group.
        groupedTaskEvents.forEachParallel(TaskEventRepositorySendPendingTaskEventsSendTaskGroupClosure(repository))
        // Sends pending activities and surveys without a task id, on top of the per-task sends
        // made for DONE and WORKING events.
        withContext(Dispatchers.IO, TaskEventRepositorySendPendingTaskEventsSendActivitiesSurveysClosure(repository))
        // Forced synchronization is cleared only after both the parallel send and the IO step have
        // returned.
        MainApp.setTradeForceSynchronization(false)
        // Logged as synced even when some groups failed; those failures were logged per event
        // inside the group closure.
        AnalyticsWrapper.logSyncState(AnalyticsWrapper.SyncState.TASKS_SYNCED)
        OLog.d("TaskEventRepository", "Finished to send pending task events (and surveys and activities)")
    }
}
