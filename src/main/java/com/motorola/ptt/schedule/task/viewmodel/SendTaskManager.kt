/*
 * Sends task and task-activity changes to their repositories and switches geofence monitoring for
 * a task on and off. A status update may also send a geofence-exit location event, launched on the
 * class's own MainScope, while activity updates and photo evidence go out on viewModelScope. The
 * register and unregister methods are a pair sharing the preference flag, the "<remoteId>;<id>"
 * request id and the app-wide GPS receiver.
 */
package com.motorola.ptt.schedule.task.viewmodel

import android.app.Application
import android.content.IntentFilter
import android.location.LocationManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.MainApp
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.geofence.GeofenceNotificationManager
import com.motorola.ptt.schedule.geofence.repository.TaskLocationRepository
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvent
import com.motorola.ptt.schedule.task.model.TaskActivityEvidence
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskLocationEvent
import com.motorola.ptt.schedule.task.model.TaskLocationEventCategory
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.repository.TaskActivityRepository
import com.motorola.ptt.schedule.task.repository.TaskEventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class SendTaskManager(application: Application) : AndroidViewModel(application), CoroutineScope by MainScope() {

    private val taskEventRepository: TaskEventRepository = TaskEventRepository(application)
    internal val taskActivityRepository: TaskActivityRepository = TaskActivityRepository(application)
    private val geofenceRepository: TaskLocationRepository = TaskLocationRepository(application)

    /**
     * Read by handleCameraEvidence, so callers set it before a photo result arrives; while it is
     * null, photo paths are dropped.
     */
    var selectedTaskActivity: TaskActivity? = null

    fun updateTaskEvent(taskEvent: TaskEvent, currentTask: Task? = null, isOutOfRange: Boolean = false) {
        OLog.d(TAG, "Updating taskEvent $taskEvent")
        taskEventRepository.updateTaskEvent(taskEvent)
        // The exit event is sent only for statuses in statusRequestLocation, and only when out of
        // range: a DONE update with isOutOfRange true sends it, a WORKING one with false does not.
        if (statusRequestLocation.contains(taskEvent.status) && isOutOfRange) {
            val taskLocationEvent = TaskLocationEvent(
                taskId = currentTask?.id,
                taskRemoteId = currentTask?.remoteId,
                category = TaskLocationEventCategory.EXIT_GEOFENCE,
                timestamp = System.currentTimeMillis()
            )
            // Runs on MainScope rather than viewModelScope, so clearing the view model does not
            // cancel it.
            launch {
                geofenceRepository.sendEvent(taskLocationEvent)
            }
        }
    }

    /**
     * Returns the launched Job; the one event is wrapped in a list for sendTaskActivity.
     */
    fun updateTaskActivity(taskActivity: TaskActivity, event: TaskActivityEvent) = viewModelScope.launch {
        OLog.d(TAG, "Updating taskActivity $taskActivity")
        taskActivityRepository.sendTaskActivity(taskActivity, listOf(event))
    }

    /**
     * Evaluates to null and sends nothing when no activity is selected; otherwise it sends a PHOTO
     * evidence event moving the activity to CHECKED and returns the launched Job.
     */
    fun handleCameraEvidence(imagePath: String) = selectedTaskActivity?.let { activity ->
        val event = TaskActivityEvent(
            finishTimestamp = System.currentTimeMillis(),
            remoteActivityId = activity.remoteId,
            nextActivityStatus = TaskActivityStatus.CHECKED,
            evidence = TaskActivityEvidence(
                TaskActivityEvidenceType.PHOTO,
                imagePath
            ),
            activityId = activity.id
        )
        viewModelScope.launch {
            taskActivityRepository.sendTaskActivity(activity, listOf(event))
        }
    }

    fun registerGeofenceBroadcast(task: Task) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        // Set true here and back to false in unregisterGeofenceBroadcast.
        prefs.edit().putBoolean("preference_location_geofence_enabled", true).apply()

        // Geofence request id is "<remoteId>;<id>"
        val id = "${task.remoteId};${task.id}"
        val radius: Int? = task.locationTolerance
        // Missing coordinates are passed to the parser too; any IllegalArgumentException it throws
        // is logged and leaves point null.
        val point: LatLng? = try {
            LocationUtils.parseStringToLatLng(task.location?.coordinates ?: "")
        } catch (e: IllegalArgumentException) {
            OLog.e(TAG, "Task ${task.title} with invalid starting location ${task.location?.coordinates}")
            null
        }

        // The geofence is added only when both point and radius exist, but the receiver below is
        // registered either way.
        if (point != null && radius != null) {
            geofenceRepository.addCircularGeofence(id, point, radius)
        }

        val broadcastFilter = IntentFilter()
        broadcastFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        broadcastFilter.addAction("com.motorola.ptt.ACTION_TASK")
        MainApp.getInstance().registerGPSBroadcastReceiver(broadcastFilter)
    }

    /**
     * Undoes registerGeofenceBroadcast: the flag goes off, the geofence is removed, the GPS
     * receiver is dropped and the geofence notification is cleared.
     */
    fun unregisterGeofenceBroadcast(task: Task) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        prefs.edit().putBoolean("preference_location_geofence_enabled", false).apply()
        // Removed under the same "<remoteId>;<id>" request id it was added with.
        geofenceRepository.removeGeofence("${task.remoteId};${task.id}")
        MainApp.getInstance().unregisterGPSBroadcastReceiver()
        GeofenceNotificationManager.clearNotification()
    }

    companion object {
        const val TAG = "SendTaskManager"
        val statusRequestLocation = setOf(TaskStatus.WORKING, TaskStatus.DONE)
        /**
         * A task is late once more than 60 seconds have passed since its start: starting at
         * 1,000,000 ms it is late at 1,060,001 but not at 1,060,000; a null start is never late.
         */
        fun isTaskLate(task: Task, currentTime: Long): Boolean {
            return task.startTimestamp != null && task.startTimestamp!! + 60 * 1000 < currentTime
        }
    }
}
