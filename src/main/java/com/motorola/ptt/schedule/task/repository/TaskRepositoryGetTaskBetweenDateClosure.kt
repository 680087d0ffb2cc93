/*
 * Handles the reply to a request for the tasks between two dates and posts the resulting list to
 * the repository's tasksMutableLiveData. All database work runs on a background thread through
 * doAsync. On success, each task from the response is matched by remote id against the tasks
 * stored for the same range. A matched task is updated, and keeps its stored id and events, while
 * an unmatched task is added. On a network failure or an unsuccessful status, the tasks already
 * stored for the range are posted instead.
 */
package com.motorola.ptt.schedule.task.repository

import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.remote.TaskResponse
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaskRepositoryGetTaskBetweenDateClosure internal constructor(
    private val repository: TaskRepository,
    private val startDate: String,
    private val endDate: String
) : Callback<List<TaskResponse>> {

    /**
     * A network failure falls back to the tasks already stored for this range, so observers still
     * receive a list.
     */
    override fun onFailure(call: Call<List<TaskResponse>>, t: Throwable) {
        OLog.i("TaskRepository", t.toString())
        doAsync {
            val tasks = repository.findBetweenDate(startDate, endDate)
            repository.tasksMutableLiveData.postValue(tasks)
        }
    }

    override fun onResponse(call: Call<List<TaskResponse>>, response: Response<List<TaskResponse>>) {
        OLog.d("TaskRepository", "Response: $response")
        if (response.isSuccessful) {
            val responseBody = response.body()
            doAsync {
                // A null body gives null here, and that null ends as an empty list at the final
                // post.
                val tasks = responseBody?.map { taskdResponse -> taskdResponse.getTaskFromResponse() }
                OLog.d("TaskRepository", "Tasks from response: $tasks")

                // A task without a remoteId skips the lookup and is always added as new.
                val tasksSaved = tasks?.mapNotNull {  task ->
                    val taskSaved = task.remoteId?.let { remoteId ->
                        repository.selectBetweenDateByRemoteId(startDate, endDate, remoteId)
                    }
                    val taskUpdated = taskSaved?.let { data ->
                        OLog.i("TaskRepository", "Task updating in database")
                        // Taking the stored id makes the update hit the existing row instead of
                        // creating another one.
                        task.id = data.id
                        // Sets the status from the greatest event by its natural ordering, or
                        // UNDEFINED when there are no events.
                        data.taskStatus = data.events.maxOrNull()?.status ?: TaskStatus.UNDEFINED

                        // Every stored event gets the remote id of the first response event whose
                        // status is not NEW, or null if there is none.
                        data.events.forEach { dataEvent ->
                            dataEvent.remoteId = task.events.firstOrNull { it.status != TaskStatus.NEW }?.remoteId
                        }

                        task.events = data.events

                        // Keep the saved events of activities found both in the database and in the response
                        val remoteActivitiesString =  data.activities.map { it.remoteId }
                        val localActivitiesString =  task.activities.map { it.remoteId }
                        // For example, stored activities A and B with response activities B and C
                        // give only B. The first calls below cannot fail because each id comes
                        // from both lists.
                        val remoteActivitiesFound = remoteActivitiesString.intersect(localActivitiesString)
                        remoteActivitiesFound.forEach { id ->
                           task.activities.first { id == it.remoteId }.events =  data.activities.first { id == it.remoteId }.events
                        }
                        repository.update(task)
                    }

                    (taskUpdated ?: run {
                        OLog.i("TaskRepository", "New task, adding in database")
                        repository.add(task)
                    }).also {
                        OLog.d("TaskRepository", "Task: $it")
                    }
                }?.sortedBy { it.startTimestamp }

                OLog.d("TaskRepository", "Tasks saved $tasksSaved")
                repository.tasksMutableLiveData.postValue(tasksSaved ?: emptyList())
            }
        } else {
            OLog.e("TaskRepository", "Task request error - status code: ${response.code()}")
            doAsync {
                val tasks = repository.findBetweenDate(startDate, endDate)
                repository.tasksMutableLiveData.postValue(tasks)
            }
        }
    }
}
