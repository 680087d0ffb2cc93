/*
 * Holds the draft of a new task while it is being built on screen, then hands it to TaskRepository
 * through createTask. The date helpers copy one chosen day into both startCalendar and
 * endCalendar, and setDefaultHour rounds the start time and writes both timestamps into newTask.
 * The check methods gate input on those calendars. addActivity and removeActivity rebuild
 * newTask.activities on a background thread and post a copy through activitiesList, which
 * activitiesMediator relays to observers.
 */
package com.motorola.ptt.schedule.task.management.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.repository.TaskRepository
import com.motorola.ptt.util.DateUtils
import org.jetbrains.anko.doAsync
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class TaskCreationViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "TaskCreationViewModel"
    }

    var pointOfSale: PointOfSale? = null

    val startCalendar: Calendar = Calendar.getInstance()
    val endCalendar: Calendar = Calendar.getInstance()
    var dateTask: Date = Calendar.getInstance().time

    private val taskRepository: TaskRepository = TaskRepository(application)

    val newTask: Task = Task(
            timezone = TimeZone.getDefault().id
    )
    private val activitiesList: MutableLiveData<List<TaskActivity>> = MutableLiveData()
    val activitiesMediator: MediatorLiveData<List<TaskActivity>> = MediatorLiveData()
    private val activitiesMediatorObserver =
            Observer<List<TaskActivity>> { t -> activitiesMediator.value = t }

    fun createTask(task: Task = newTask) {
        taskRepository.createTask(task)
    }

    /**
     * Copies only the day, month and year, so each calendar keeps its own time of day.
     */
    fun setStartEndDate(calendar: Calendar) {
        listOf(startCalendar, endCalendar).map {
            it.set(Calendar.DAY_OF_MONTH, calendar[Calendar.DAY_OF_MONTH])
            it.set(Calendar.MONTH, calendar[Calendar.MONTH])
            it.set(Calendar.YEAR, calendar[Calendar.YEAR])
        }
    }

    /**
     * Rounds the start up to the next half hour and sets the end one hour later. For example,
     * 10:45 becomes 11:00 to 12:00, and 10:20 becomes 10:30 to 11:30. Seconds and milliseconds are
     * left unchanged.
     */
    fun setDefaultHour() = startCalendar.run {
        val hourOfDay = get(Calendar.HOUR_OF_DAY)
        if (get(Calendar.MINUTE) > 30) {
            // move to the start of the next hour
            timeInMillis += 3600000L
            set(Calendar.MINUTE, 0)
        } else {
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, 30)
        }
        endCalendar.timeInMillis = timeInMillis + 3600000L
        newTask.startTimestamp = startCalendar.timeInMillis
        newTask.endTimestamp = endCalendar.timeInMillis
    }

    fun isPast(date: Calendar): Boolean = DateUtils.isMinuteInPastOrBefore(date.timeInMillis)

    /**
     * The comparison is strict, so a start equal to the end fails.
     */
    private fun checkDateConsistency() = startCalendar.timeInMillis < endCalendar.timeInMillis

    fun checkStartDate() = !isPast(startCalendar) && checkDateConsistency()

    fun checkEndDate() = !isPast(endCalendar) && checkDateConsistency()

    /**
     * An empty activity list passes the last condition.
     */
    fun showButton(): Boolean = !newTask.title.isNullOrBlank()
            && !isPast(startCalendar)
            && checkDateConsistency()
            && newTask.activities.orEmpty().all { !it.description.isNullOrBlank() }

    fun addActivity() = doAsync {
        val currentList = newTask.activities.orEmpty()
        newTask.activities =
                currentList + TaskActivity(
                        id = currentList.map { it.id ?: 0L }.maxOrNull()?.inc() ?: 0L,
                        taskId = newTask.id,
                        remoteTaskId = newTask.remoteId
                )
        val messages = ArrayList<TaskActivity>()
        messages.addAll(newTask.activities.orEmpty())
        activitiesList.postValue(messages)
    }.run {
        // This runs on the calling thread right after the background block is scheduled. Re-adding
        // the same source with the same observer has no further effect on MediatorLiveData.
        activitiesMediator.addSource(activitiesList, activitiesMediatorObserver)
    }

    fun removeActivity(taskActivity: TaskActivity) = doAsync {
        val currentList = newTask.activities.orEmpty().toMutableList()
        // Removes the first element equal to the argument.
        newTask.activities = currentList - taskActivity
        val messages = ArrayList<TaskActivity>()
        messages.addAll(newTask.activities.orEmpty())
        activitiesList.postValue(messages)
    }.run {
        activitiesMediator.addSource(activitiesList, activitiesMediatorObserver)
    }


    /**
     * Mutates the first activity with a matching id in place, does nothing if none matches, and
     * stores a null evidence type as NONE. Nothing is posted, so activitiesMediator is not
     * notified.
     */
    fun cacheActivity(taskActivity: TaskActivity?) {
        val currentList = newTask.activities.orEmpty().toMutableList()
        val task = currentList.firstOrNull { it.id == taskActivity?.id }
        task?.description = taskActivity?.description
        task?.evidenceType = taskActivity?.evidenceType ?: TaskActivityEvidenceType.NONE
    }

}
