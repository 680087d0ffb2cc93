/*
 * Handles geofence transitions delivered as intents and turns each one into a task location event.
 * Work is queued through enqueueWork. onHandleWork drops events that report an error and passes
 * the rest to handleEvent. handleEvent updates the geofence notification, reads the task ids from
 * the first triggering geofence's request id, and sends only enter and exit events through a
 * repository that all jobs share.
 */
package com.motorola.ptt.schedule.geofence.service

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.geofence.GeofenceNotificationManager
import com.motorola.ptt.schedule.geofence.repository.TaskLocationRepository
import com.motorola.ptt.schedule.task.model.TaskLocationEvent
import com.motorola.ptt.schedule.task.model.TaskLocationEventCategory

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking

/**
 * Work runs on the job's worker thread; the repository moves the sending to the IO dispatcher.
 */
class GeofenceJobIntentService : JobIntentService(), CoroutineScope {

    private val mainScope = MainScope()

    companion object {

        private const val TAG = "GeofenceJobIntentService"

        // Every call to enqueueWork uses this one id, so all geofence intents are queued as work
        // for the same job.
        private const val JOB_ID = 573

        // Created once for the class with the application instance and shared by every job run.
        internal val taskLocationRepository = TaskLocationRepository(MainApp.getInstance())

        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(
                context,
                GeofenceJobIntentService::class.java,
                JOB_ID,
                intent
            )
        }
    }

    override fun onHandleWork(intent: Intent) {
        // The non-null assertion requires the intent to carry a geofencing event and throws
        // otherwise.
        val event = GeofencingEvent.fromIntent(intent)!!
        if (event.hasError()) {
            OLog.e(TAG, GeofenceErrorMessages.getErrorString(this, event.errorCode))
            return
        }
        handleEvent(event)
    }

    private fun handleEvent(event: GeofencingEvent) {
        // The notification is updated before the request id is read, so entering clears it and
        // leaving shows it even if no event is sent later.
        val taskLocationEventCategory = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                GeofenceNotificationManager.clearNotification()
                TaskLocationEventCategory.ENTER_GEOFENCE
            }
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                GeofenceNotificationManager.createNotification()
                TaskLocationEventCategory.EXIT_GEOFENCE
            }
            Geofence.GEOFENCE_TRANSITION_DWELL -> TaskLocationEventCategory.DWELL
            else -> TaskLocationEventCategory.UNDEFINED
        }
        OLog.d(
            TAG,
            "Geofence event received $taskLocationEventCategory"
        )
        // onHandleWork waits on its own worker thread for the sending, so the job does not finish
        // before sending does.
        runBlocking {
            //getting first geofence related but should have only one
            val requestId = event.triggeringGeofences!![0].requestId
            val metadata = try {
                // The request id is expected as "taskRemoteId;taskId", for example "12;34" gives
                // remote task 12 and task 34.
                requestId.split(";")
            } catch (e: Exception) {
                OLog.d(TAG, "Invalid geofence id: $requestId")
                null
            }

            // The code reads it[0] and it[1], so the request id must split into at least two
            // parts.
            metadata?.let {
                val locationId = it[0]
                val taskId = it[1]

                when (taskLocationEventCategory) {
                    TaskLocationEventCategory.UNDEFINED -> {
                        OLog.d(
                            TAG,
                            "Undefined geofence event has occured. \n Error: ${event.errorCode}"
                        )
                    }
                    TaskLocationEventCategory.DWELL -> {
                        OLog.d(
                            TAG,
                            "User dwell in the area."
                        )
                    }
                    else -> {
                        // Only ENTER_GEOFENCE and EXIT_GEOFENCE reach this branch, because
                        // UNDEFINED and DWELL are only logged. Both ids must be decimal numbers
                        // for toLong to succeed.
                        taskLocationRepository.sendEvent(
                            TaskLocationEvent(
                                taskId = taskId.toLong(),
                                taskRemoteId = locationId.toLong(),
                                timestamp = System.currentTimeMillis(),
                                category = taskLocationEventCategory
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * The scope comes from MainScope, which uses the main dispatcher. runBlocking in handleEvent
     * builds its own context and does not use this one.
     */
    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext
}
