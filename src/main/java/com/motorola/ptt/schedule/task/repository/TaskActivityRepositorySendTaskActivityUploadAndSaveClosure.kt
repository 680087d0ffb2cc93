/*
 * Sends one task activity's events to the server, stores the activity locally and announces the
 * outcome on the RxBus. The events become requests, and the network state decides whether a call
 * is attempted at all. The outcome is reduced to one number: NO_INTERNET, DEFAULT_ERROR or the
 * HTTP code. The activity is then marked checked, merged with the events keyed by finish timestamp
 * and inserted through the repository. The saved row and the status are published together as
 * EventUpdateTaskActivity.
 */
package com.motorola.ptt.schedule.task.repository

import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.TaskActivityRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvent
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.mergeWith

import java.io.IOException

import kotlinx.coroutines.CoroutineScope

/**
 * Log tag shared by every OLog call in this file.
 */
private const val TAG = "TaskActivityRepository"

/**
 * isPending flags are set on the TaskActivityEvent objects in activityEvents, the same list later
 * passed to the merge.
 */
internal class TaskActivityRepositorySendTaskActivityUploadAndSaveClosure(
    private val activityEvents: List<TaskActivityEvent>,
    private val taskActivity: TaskActivity,
    private val repository: TaskActivityRepository,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val taskActivityEventRequests = activityEvents.map {
            it.toTaskActivityEventRequest()
        }
        // Without a remote task id nothing is sent, saved or published; the request list built
        // above is discarded.
        val taskId = taskActivity.remoteTaskId ?: return
        // The call is only built here; it runs further down, and never when the device is offline.
        val promise = repository.api.updateActivity(
            taskId,
            taskActivityEventRequests,
        )
        // -2: no connection, -1: request failed, otherwise the HTTP status code
        val httpStatus = when {
            // Offline, the events are flagged pending and the repository is told to retry later;
            // no request is attempted.
            !NetworkUtils.hasInternetConnection() -> {
                // Raises the flag that the pending-events sender clears at the start of each run.
                TaskEventRepository.setHasPendingTasks(true)
                activityEvents.forEach {
                    it.isPending = true
                }
                TaskActivityRepository.NO_INTERNET
            }

            else -> {
                // Only IOException is caught here; any other exception from execute escapes and
                // skips the save and publish below.
                val response = try {
                    OLog.d(TAG, "Request: ${promise.request()}")
                    // execute runs the request on the current thread and returns once a response
                    // arrives.
                    promise.execute()
                } catch (e: IOException) {
                    OLog.d(TAG, "Failure to send TaskActivityEvent: ${e.message}")
                    null
                }
                if (response != null) {
                    // isSuccessful holds for codes 200 to 299, and only then are the events marked
                    // as no longer pending.
                    if (response.isSuccessful) {
                        OLog.d(TAG, "TaskActivityEvent sent successfully")
                        activityEvents.forEach {
                            it.isPending = false
                        }
                    } else {
                        OLog.d(
                            TAG,
                            "Occurred an error to send TaskActivityEvent: ${response.message()}"
                        )
                    }
                    // Error statuses are reported as the HTTP code too, so subscribers must check
                    // the range themselves; events stay pending.
                    response.code()
                } else {
                    TaskActivityRepository.DEFAULT_ERROR
                }
            }
        }
        // The activity is marked checked and merged with the sent events on every path, including
        // offline and failure.
        taskActivity.apply {
            status = TaskActivityStatus.CHECKED
            // The merge is given the finish-timestamp selector as its key.
            events =
                events.mergeWith(activityEvents, TaskActivityRepositorySendTaskActivityFinishTimestampClosure)
        }
        // Only the first element of the insert result is used; an empty result makes [0] throw,
        // which the catch also turns into null.
        val saved = try {
            // Exceptions from the insert are swallowed and turned into null.
            repository.insertTaskActivities(listOf(taskActivity))[0]
        } catch (e: Exception) {
            null
        }
        // -3: the activity could not be stored locally
        val rxEvent =
            TaskActivityRxEvent.EventUpdateTaskActivity(
                saved,
                when {
                    // A failed local save overrides the send result, so subscribers see -3 even
                    // when the server accepted the events.
                    saved == null -> -3
                    else -> httpStatus
                }
            )
        // Example: offline and saved publishes -2; a server 500 and saved publishes 500; a server
        // 200 with a failed insert publishes -3 with a null activity.
        RxBus.publish(rxEvent)
    }
}
