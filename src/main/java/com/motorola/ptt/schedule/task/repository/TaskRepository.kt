/*
 * Keeps schedule tasks in step between a remote task service, reached through Retrofit, and local
 * DAOs from AppDatabase that hold tasks, task events and task activities. Fetches are enqueued
 * with closure objects that handle the response later, so the fetch methods return a LiveData at
 * once. Local writes save the task row first and then stamp its id onto each event and activity
 * before saving them through the event and activity repositories. Task creation posts to the
 * service and reports the outcome as a numeric code on RxBus rather than as a return value.
 */
package com.motorola.ptt.schedule.task.repository

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.TaskCreationRxEvent
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.task.api.TaskApi
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.remote.Activity
import com.motorola.ptt.schedule.task.remote.TaskErrorBody
import com.motorola.ptt.schedule.task.remote.TaskRequest
import com.motorola.ptt.schedule.task.remote.TaskSummaryResponse
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.UrlUtils
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class TaskRepository(application: Application) : BaseRepository(application) {

    private val taskDao = AppDatabase.getInstance(application).taskDao()
    private val taskEventDao = AppDatabase.getInstance(application).taskEventDao()
    private val formDao = AppDatabase.getInstance(application).formDao()
    private val taskActivityRepository = TaskActivityRepository(application)
    private val taskEventRepository = TaskEventRepository(application)
    /**
     * getTaskBetweenDate returns this same instance on every call, so all of its observers share
     * one stream; it is internal, so other code in the module can post to it.
     */
    internal val tasksMutableLiveData = MutableLiveData<List<Task>>()

    /**
     * Uses the client inherited from BaseRepository and parses JSON bodies with Gson.
     */
    private val api: TaskApi = Retrofit.Builder()
            .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TaskApi::class.java)

    /**
     * Identifies the caller by the dispatch id and returns before any response arrives; the
     * closure gets this repository and the date range to handle the result.
     */
    fun getTaskBetweenDate(startDate: String, endDate: String): LiveData<List<Task>> {
        val dispatchId = MainApp.getInstance().ipDispatch.dispatchId
        val call = api.getTask(dispatchId, startDate, endDate)
        OLog.d(TAG, "Request: ${call.request()}")
        call.enqueueIfNotSyncing(TaskRepositoryGetTaskBetweenDateClosure(this, startDate, endDate))
        return tasksMutableLiveData
    }

    /**
     * The insert must come first, because its returned id is copied onto every event and activity;
     * without it they would be saved with a null taskId.
     */
    internal fun add(task: Task): Task {
        task.id = taskDao.insert(task)

        // Every task saved here ends up with at least one event; a task with none gets a NEW event
        // stamped with the current time in epoch milliseconds.
        if (task.events.isNullOrEmpty()) {
            val status = TaskStatus.NEW
            val timestamp =  Calendar.getInstance().time.time
            val event = TaskEvent(null, null, timestamp, status)
            task.events = task.events + event
        }

        // Add task id created in task table at every task event
        task.events.forEach {
            it.taskId = task.id
            it.remoteTaskId = task.remoteId
        }

        // The saved lists replace the originals, so the returned task carries the ids the event
        // and activity repositories return.
        val createTaskWithIds = taskEventRepository.insertTaskEvents(task.events)
        task.events = createTaskWithIds

        // Add task id created in task table at every task activity
        task.activities.forEach {
            it.taskId = task.id
        }

        val createdActivitiesWithIds = taskActivityRepository.insertTaskActivities(task.activities)
        task.activities = createdActivitiesWithIds

        return task
    }

    /**
     * Expects task.id to be set already. Events are stamped and passed to insertTaskEvents again,
     * not updated in place. Activities are matched to stored ones by remoteId: a match reuses the
     * stored local id and is updated, and anything else is inserted. isMonitoring is only passed
     * through to those activity calls.
     */
    internal fun update(task: Task, isMonitoring: Boolean = false): Task {
        if (task.events.isNullOrEmpty()) {
            val status = TaskStatus.NEW
            val timestamp =  Calendar.getInstance().time.time
            val event = TaskEvent(null, null, timestamp, status)
            task.events = task.events + event
        }

        // Add task id created in task table at every task event
        task.events.forEach {
            it.taskId = task.id
            it.remoteTaskId = task.remoteId
        }

        taskDao.update(task)

        val createTaskWithIds = taskEventRepository.insertTaskEvents(task.events)
        task.events = createTaskWithIds

        // Add task id created in task table at every task activity and update if the activity exists in database
        task.activities.forEach {
            it.taskId = task.id
        }

        // With a null task id, no activity is updated or inserted.
        task.id?.let { taskId ->
            val existedActivities = taskActivityRepository.getFromTaskId(taskId)

            task.activities.forEach { currentActivity ->
                existedActivities.find {
                    // A current activity whose remoteId is null matches the first stored activity
                    // whose remoteId is also null.
                    it.remoteId == currentActivity.remoteId
                }?.let {
                    // Copying the stored id makes the update hit the existing row instead of
                    // adding a duplicate.
                    currentActivity.id = it.id
                    taskActivityRepository.updateTaskActivity(currentActivity, isMonitoring)
                } ?: taskActivityRepository.insertTaskActivity(currentActivity, isMonitoring)
            }
        }

        return task
    }

    /**
     * Retrieves task events and activities for tasks
     * */
    internal fun findBetweenDate(startDate: String, endDate: String): List<Task> {
        // Loads each task's events and activities with separate queries per task; a task without
        // an id gets an empty activity list.
        val tasks = taskDao.selectBetween(startDate, endDate)
        tasks.forEach { task ->
            task.events = taskEventDao.selectByTask(task.id)
            task.activities = task.id?.let { taskId ->
                taskActivityRepository.getFromTaskId(taskId)
            }.orEmpty()
        }

        return tasks
    }

    internal fun selectBetweenDateByRemoteId(startDate: String, endDate: String, remoteId: Long) : Task? {
        // If no task matches, the safe calls skip both lookups and null is returned.
        val task = taskDao.selectBetweenDateByRemoteId(startDate, endDate, remoteId)
        task?.events = taskEventDao.selectByTask(task?.id)
        task?.activities = task?.id?.let { taskId ->
            taskActivityRepository.getFromTaskId(taskId)
        }.orEmpty()

        return task
    }

    fun deleteTaskByDate(date: String) {
        // Only the returned row count is logged; nothing else reacts to it.
        val quantity = taskDao.deleteTaskByDate(date)

        OLog.d(TAG, "Quantity of tasks affected by delete operation $quantity, date: $date")
    }

    fun deleteTaskByDate(startDate: String, endDate: String) {
        val quantity = taskDao.deleteTaskByDateRange(startDate, endDate)

        OLog.d(TAG, "Quantity of tasks affected by delete operation $quantity, start date: $startDate and end date: $endDate")
    }

    fun deleteTaskByRemoteId(remoteId: Long, startDate: String, endDate: String) {
        // Does nothing when no task in the range has this remote id.
        taskDao.selectBetweenDateByRemoteId(startDate, endDate, remoteId)?.let {
            taskDao.delete(it)
            OLog.d(TAG, "Deleted task $it")
        }
    }

    /**
     * Returns the remoteId of the last WORKING task among today's tasks, in query order, or -1 if
     * there is none. For example, WORKING tasks with remote ids 5 then 9 give 9, and a WORKING
     * task with a null remoteId leaves the value unchanged.
     */
    fun getCurrentDayActiveTaskId(): Long {
        var remoteId: Long = -1

        val calendar = Calendar.getInstance()
        // Today is formatted as yyyy-MM-dd in the default locale and used as both ends of the
        // range.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val todayDate = date.format(calendar.time)

        val tasks = taskDao.selectBetween(todayDate, todayDate)

        tasks.forEach { task ->
            task.events = taskEventDao.selectByTask(task.id)

            if (task.taskStatus == TaskStatus.WORKING) {
                task.remoteId?.let { remoteId = it }
            }
        }

        return remoteId
    }

    fun createTask(task: Task) {
        val call = api.createTask(task.toRequest())
        OLog.d(TAG, "Request: ${call.request()}")
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                OLog.e(TAG, "Couldn't create task: ${t.message}")

                // Runs on a background thread, where a failure is reported as -2 if the device has
                // an internet connection and -1 if it has none.
                doAsync {
                    // If there is an internet connection, the request failure comes from the server side
                    val createTaskEventCode = if (NetworkUtils.hasInternetConnection()) {
                        -2
                    } else {
                        -1
                    }

                    RxBus.publish(TaskCreationRxEvent.EventCreateTask(createTaskEventCode))
                }
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                OLog.d(TAG, "Response: $response")
                // The error body string is read once here and reused for both parsing and logging.
                val errorMessage = response.errorBody()?.string()
                val error = errorMessage.toErrorBody()
                var tasks: List<TaskSummaryResponse>? = null

                // The checks run in this order: success passes the HTTP code through; a 400 with
                // any dateAndTimeInThePast error gives 709; a 409 listing conflicting tasks gives
                // 609 and sends their details; a 409 listing absences gives 509; anything else
                // gives -2. A 409 with both tasks and absences therefore reports 609.
                val code = if (response.isSuccessful) {
                    response.code()
                } else if (error.code == 400 && error.errors.isNotEmpty() && error.errors.any { it.description == "dateAndTimeInThePast" }) {
                    709
                } else if (error.code == 409 && error.tasks.isNotEmpty()) {
                    tasks = error.tasksDetails
                    609
                } else if (error.code == 409 && error.absences.isNotEmpty()) {
                    509
                } else {
                    OLog.e(TAG, "Error message: $errorMessage")
                    -2
                }

                RxBus.publish(TaskCreationRxEvent.EventCreateTask(code, tasks))
            }
        })
    }

    /**
     * Start and end times are formatted as HH:mm in the task's own time zone, so a start at 14:30
     * in that zone is sent as "14:30". Both dates are the task's single date, and the employee
     * list holds only the current user's id as an Int.
     */
    fun Task.toRequest() : TaskRequest {
        val dateFormat = SimpleDateFormat("HH:mm", Locale.US)

        // TimeZone.getTimeZone returns GMT for an unrecognized ID instead of throwing, so the
        // device default is used only when the lookup itself throws.
        val timeZone = try {
            TimeZone.getTimeZone(timezone)
        } catch (e: Exception) {
            TimeZone.getDefault()
        }

        dateFormat.timeZone = timeZone
        val activities = activities.map { activity -> Activity(activity.description.orEmpty(), activity.evidenceType.name) }

        return TaskRequest(
                activities = activities,
                description = description,
                employees = listOf(MainApp.getInstance().myEmployeeId.toInt()),
                endDate = date,
                endTime = dateFormat.format(endTimestamp),
                pointOfSaleCode = pointOfSaleCode,
                startDate = date,
                startTime = dateFormat.format(startTimestamp),
                title = title
        )
    }

    /**
     * Any parse failure yields a default TaskErrorBody instead of an exception, so the response
     * mapping can always read its fields.
     */
    fun String?.toErrorBody(): TaskErrorBody {
        return try {
            Gson().fromJson(this, TaskErrorBody::class.java)
        } catch (e: Exception) {
            OLog.d(TAG, "Occurred an error at try get error body")
            TaskErrorBody()
        }
    }

    /**
     * Queries by ufmi instead of the dispatch id and creates a new LiveData for each call. That
     * local LiveData shadows the shared field, so this call does not touch the stream returned by
     * getTaskBetweenDate.
     */
    fun getTask(startDate: String, endDate: String, ufmi: String): LiveData<List<Task>> {
        val call = api.getTask(ufmi, startDate, endDate)
        val tasksMutableLiveData = MutableLiveData<List<Task>>()
        OLog.d(TAG, "Request: ${call.request()}")
        call.enqueueIfNotSyncing(TaskRepositoryGetTaskClosure(this, tasksMutableLiveData, startDate, endDate))
        return tasksMutableLiveData
    }

    companion object {
        const val TAG = "TaskRepository"
        const val FORBIDDEN_ACCESS = 403
    }
}
