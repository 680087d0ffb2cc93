/*
 * Turns a task list from the server into stored tasks and posts them to the caller's LiveData.
 * Each response becomes a Task. A task whose remoteId already has a stored row between startDate
 * and endDate is updated under that row's local id; any other task is added. The results are
 * sorted by start time before posting.
 */
package com.motorola.ptt.schedule.task.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.remote.TaskResponse
import org.jetbrains.anko.AnkoAsyncContext

internal class TaskRepositoryGetTaskOnResponseClosure(private val responseBody: List<TaskResponse>?,
                                 private val outputData: MutableLiveData<List<Task>>,
                                 private val repository: TaskRepository,
                                 private val startDate: String,
                                 private val endDate: String) : (AnkoAsyncContext<TaskRepositoryGetTaskClosure>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<TaskRepositoryGetTaskClosure>) {
        OLog.d(TaskRepository.TAG, "Task Responses from server: $responseBody")

        // A null body stays null all the way through, so observers receive null rather than an
        // empty list.
        val newResponse = responseBody?.map { it.getTaskFromResponse() }

        // Example: responses with remoteIds 5 and 9, where only 5 is stored in the window, give
        // one update and one add, posted in startTimestamp order.
        val tasks = newResponse
                ?.map { task ->
                    val existingTask = task.remoteId?.let {
                        // A task without a remoteId cannot be matched to a stored one and is
                        // always inserted as new.
                        repository.selectBetweenDateByRemoteId(startDate, endDate, it)
                    }

                    // The value returned by update or add goes into the list, so the posted tasks
                    // are the ones the repository returns.
                    existingTask?.let { saved ->
                        task.id = saved.id
                        // The stored row's id is copied first so the update targets that row.
                        repository.update(task, true)
                    } ?: kotlin.run {
                        repository.add(task)
                    }
                }
                ?.sortedBy { it.startTimestamp }

        // After consuming the response, post the saved tasks
        outputData.postValue(tasks)
    }
}
