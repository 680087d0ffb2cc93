/*
 * Sends one task's pending events in status order, each event in three IO steps. For a DONE event
 * the task's pending activities and surveys go out first, then the event's update request. For a
 * WORKING event the surveys go out after the request. A local flag shared across the events limits
 * surveys to one send per task, and each request's outcome goes to the repository's success, error
 * or failure handler.
 */
package com.motorola.ptt.schedule.task.repository

import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.remote.TaskEventRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the pending events of one task, ordered by their status.
 */
internal class TaskEventRepositorySendPendingTaskEventsSendTaskGroupClosure(
    private val repository: TaskEventRepository
) : suspend (Pair<Long?, List<TaskEvent>>) -> Unit {

    /**
     * Called once per group; the pair holds the grouping key and that task's events, and the key
     * is null for events with no taskId.
     */
    override suspend fun invoke(taskIdAndEvents: Pair<Long?, List<TaskEvent>>) {
        val (taskId, taskEvents) = taskIdAndEvents
        OLog.d("TaskEventRepository", "sendPendingTaskEvents: taskId: $taskId have ${taskEvents.size} task events")

        // Pending task surveys are sent at most once per task.
        var pendingSurveysSent = false
        // Events go in ascending status order, so the survey flag set by an earlier event
        // suppresses later survey sends for the same task.
        taskEvents.sortedBy { it.status.order }.forEach { taskEvent ->
            withContext(Dispatchers.IO) {
                // Activities and surveys go out before this DONE event's own update request.
                if (taskEvent.status == TaskStatus.DONE) {
                    // If status is done, task is completed, send pending activities/surveys
                    val id = taskEvent.taskId
                    // A DONE event with a null taskId sends nothing in this step and leaves the
                    // flag unset.
                    if (id != null) {
                        // Associate to the local taskId
                        repository.taskActivityRepository.sendPendingTaskActivityEvents(id)
                        // Activities are sent for every DONE event with a taskId; surveys only the
                        // first time.
                        if (!pendingSurveysSent) {
                            // Old and new pending surveys are sent together.
                            repository.surveyRepository.sendPendingTaskSurveys(id)
                            repository.surveyRepository.sendPendingTaskSurveysNew(id)
                            pendingSurveysSent = true
                        }
                    }
                }
            }
            // Starts only after the DONE step has returned, so those calls are done before this
            // event's request is built.
            withContext(Dispatchers.IO) {
                val updateTaskRequest: TaskEventRequest = repository.makeTaskEventRequest(taskEvent)
                // Events without a remote task id are skipped silently: no request, no handler
                // call.
                taskEvent.remoteTaskId?.let { remoteTaskId ->
                    val call = repository.api.updateTask(remoteTaskId, updateTaskRequest)
                    OLog.d("TaskEventRepository", "Request: ${call.request()}")
                    try {
                        // execute blocks this IO thread until the server answers, so one task's
                        // events are sent strictly one after another.
                        val response = call.execute()
                        OLog.d("TaskEventRepository", "Response is: $response")

                        // A non-2xx response reaches handleError; only exceptions from building or
                        // executing the call reach handleFailure.
                        if (response.isSuccessful) {
                            // Any 2xx code, such as 200 or 204, reaches handleSuccess along with
                            // the code itself.
                            repository.handleSuccess(taskEvent, response.code())
                        } else {
                            AnalyticsWrapper.logSyncState(
                                AnalyticsWrapper.SyncState.ERROR_SYNCING_TASK)
                            repository.handleError(taskEvent, response)
                        }
                    } catch (e: Exception) {
                        AnalyticsWrapper.logSyncState(
                            AnalyticsWrapper.SyncState.FAILURE_SYNCING_TASK)
                        // The catch ends only this event's request; the loop goes on to the next
                        // event of the task.
                        repository.handleFailure(taskEvent, e)
                    }
                }
            }
            withContext(Dispatchers.IO) {
                // Unlike DONE, a WORKING event's surveys go out after its update request.
                if (taskEvent.status == TaskStatus.WORKING && !pendingSurveysSent) {
                    // If status is working, task is running, send pending surveys
                    val id = taskEvent.taskId
                    // With a null taskId the flag stays false, so a later event may still send
                    // surveys.
                    if (id != null) {
                        // Example: a task with WORKING and DONE events for taskId 7, where WORKING
                        // sorts first: WORKING sends surveys after its request and sets the flag,
                        // so DONE then sends only activities before its own request.
                        repository.surveyRepository.sendPendingTaskSurveys(id)
                        repository.surveyRepository.sendPendingTaskSurveysNew(id)
                        pendingSurveysSent = true
                    }
                }
            }
        }
    }
}
