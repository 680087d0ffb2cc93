/*
 * View model that supplies the tasks lying between the two dates from DateUtils.getWeekRange,
 * queried through TaskRepository as LiveData.
 */
package com.motorola.ptt.schedule.task.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.repository.TaskRepository
import com.motorola.ptt.util.DateUtils

class GetTaskManager (application: Application) : AndroidViewModel(application) {

    private val taskRepository = TaskRepository(application)

    private var taskLiveData: LiveData<List<Task>> = MutableLiveData()

    fun getCurrentWeek(): LiveData<List<Task>> {
        val date = DateUtils.getWeekRange()
        // Each call swaps in a fresh query, so observers should use the returned object.
        taskLiveData = taskRepository.getTaskBetweenDate(date.first, date.second)
        return taskLiveData
    }

}
