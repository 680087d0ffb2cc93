/*
 * Remembers the active task and reports GPS on and off changes for it. An ACTION_TASK broadcast
 * stores a Task parsed from JSON in the receiver's task field. A later providers-changed
 * broadcast, if a task is stored, keeps the broadcast open with goAsync and runs GpsTask. GpsTask
 * reads whether the GPS provider is enabled, sends a GPS_ON or GPS_OFF event through
 * TaskLocationRepository, and finishes the pending result in onPostExecute. Because task is an
 * instance field, both actions only work together when they reach the same receiver instance.
 */
package com.motorola.ptt.schedule.geofence.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.geofence.repository.TaskLocationRepository
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskLocationEvent
import com.motorola.ptt.schedule.task.model.TaskLocationEventCategory
import com.motorola.ptt.util.AsyncTaskWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class GpsBroadcastReceiver : BroadcastReceiver() {

    /**
     * Null until an ACTION_TASK intent arrives, and providers-changed broadcasts are dropped while
     * it is null.
     */
    var task: Task? = null

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            PROVIDERS_CHANGED -> {
                val currentTask = (task) ?: return

                // goAsync keeps the broadcast pending after onReceive returns, until GpsTask calls
                // finish.
                val pendingResult: PendingResult = goAsync()

                val gpsTask = GpsTask(pendingResult, intent, context, currentTask)
                gpsTask.execute()
            }
            "com.motorola.ptt.ACTION_TASK" -> {
                val gson = Gson()

                // If extra_task_value is missing, fromJson gets null and returns null, which
                // clears any stored task.
                task = gson.fromJson(
                    intent.extras?.getString("extra_task_value"),
                    Task::class.java
                )
            }
            // Intents with no action are ignored silently, while unknown actions are logged.
            null -> Unit
            else -> OLog.d(TAG, "Intent not handled")
        }
    }

    companion object {
        private const val PROVIDERS_CHANGED = "${LocationManager.PROVIDERS_CHANGED_ACTION}"
        private const val TAG = "GpsBroadcastReceiver"
    }

    private class GpsTask(private val pendingResult: PendingResult,
                          private val intent: Intent,
                          context: Context,
                          val currentTask: Task?
    ) : AsyncTaskWrapper<String?, Int, String?>(), CoroutineScope by MainScope() {

        var asyncContext: Context = context

        private val geofenceRepository: TaskLocationRepository =
            TaskLocationRepository(MainApp.getInstance())

        /**
         * The repository call is launched on MainScope, so this method returns without waiting for
         * the send.
         */
        override fun doInBackground(vararg p0: String?): String {
            val locationManager = asyncContext.getSystemService(
                Context.LOCATION_SERVICE
            ) as LocationManager

            val isGpsOn = locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER
            )

            // Only the GPS provider is checked, so a change to any other provider still sends an
            // event with the current GPS state.
            val eventType = if (isGpsOn)
                TaskLocationEventCategory.GPS_ON
            else
                TaskLocationEventCategory.GPS_OFF

            // Report the GPS state change for the current task
            launch {
                geofenceRepository.sendEvent(
                    taskLocationEvent = TaskLocationEvent(
                        taskId = currentTask?.id,
                        taskRemoteId = currentTask?.remoteId,
                        timestamp = System.currentTimeMillis(),
                        category = eventType
                    ))
            }

            OLog.i(TAG, "Location Providers changed, is GPS Enabled: $isGpsOn")

            val message = this.toString()
            OLog.d(TAG, message)

            return message
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Releases the broadcast held by goAsync, and it must run once or the broadcast stays
            // pending.
            pendingResult.finish()
        }
    }
}
