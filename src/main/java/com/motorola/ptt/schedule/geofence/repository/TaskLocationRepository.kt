/*
 * Sends task location events to the server, keeps them in the local database, and registers
 * circular geofences with Play services location. The constructor sets up the DAO, a Retrofit API
 * built from the inherited client and the base URL from UrlUtils, and the geofencing client. Every
 * geofence transition is delivered through one shared broadcast PendingIntent to
 * GeofenceBroadcastReceiver. sendEvent posts one event, saves it with a pending flag that reflects
 * the outcome, and sets a shared preference flag on failure. sendPendingEvents reloads the pending
 * rows, resends them grouped by task, and sets the same flag if any group reports a problem.
 */
package com.motorola.ptt.schedule.geofence.repository

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteConstraintException
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.MainApp
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.geofence.api.TaskLocationApi
import com.motorola.ptt.schedule.geofence.broadcast.GeofenceBroadcastReceiver
import com.motorola.ptt.schedule.task.dao.TaskLocationEventDao
import com.motorola.ptt.schedule.task.model.TaskLocationEvent
import com.motorola.ptt.schedule.task.remote.TaskLocationEventCategoryRequest.Companion.toRequest
import com.motorola.ptt.schedule.task.remote.TaskLocationEventRequest
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.UrlUtils
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Coroutines started through this scope run on MainScope, so sendPendingEvents starts on the main
 * dispatcher and moves database and network work to Dispatchers.IO.
 */
class TaskLocationRepository(application: Application) : BaseRepository(application), CoroutineScope {
    private val mainScope: CoroutineScope = MainScope()
    override val coroutineContext get() = mainScope.coroutineContext

    internal val taskLocationEventDao: TaskLocationEventDao
    internal val api: TaskLocationApi

    private val geofenceClient: GeofencingClient
    private val context: Context = application.applicationContext
    /**
     * Lazy, so it is created on the first add. Request code 0 and FLAG_UPDATE_CURRENT make every
     * registration reuse this one intent, so all geofences report to the same receiver.
     */
    private val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    init {
        taskLocationEventDao = AppDatabase.getInstance(application).taskLocationEventDao()

        val retrofit = Retrofit
                .Builder()
                .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        api = retrofit.create(TaskLocationApi::class.java)

        geofenceClient = LocationServices.getGeofencingClient(application.applicationContext)
    }

    /**
     * The radius is in metres. The geofence fires on enter, on exit, and after 5000 ms of dwelling
     * inside. It never expires, so it stays active until removeGeofence is called with the same
     * id.
     */
    private fun buildGeofence(
        latLng: LatLng, radius: Int, geofenceId: String
    ): Geofence {
        return Geofence.Builder()
                .setRequestId(geofenceId)
                .setCircularRegion(
                        latLng.latitude,
                        latLng.longitude,
                        radius.toFloat()
                )
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT or Geofence.GEOFENCE_TRANSITION_DWELL)
                .setLoiteringDelay(5 * 1000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build()
    }

    /**
     * If fine location permission is not granted, nothing is registered and the caller is not
     * told.
     */
    fun addCircularGeofence(
        geofenceId: String, center: LatLng, radius: Int
    ) {
        val geofence = buildGeofence(
                center,
                radius,
                geofenceId
        )
        OLog.d("${TAG}", "Geofence added ${center.latitude}, ${center.longitude}")
        if (geofence != null) {
            if (ContextCompat.checkSelfPermission(
                            context, Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
            ) {
                // INITIAL_TRIGGER_EXIT means a device that is already outside the circle when the
                // geofence is added gets an exit event straight away.
                val request = GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
                        .addGeofences(listOf(geofence)).build()

                // This returns before Play services answers, and the outcome is only logged.
                geofenceClient.addGeofences(
                        request, geofencePendingIntent
                ).addOnSuccessListener {
                    OLog.d("${TAG}", "Geofence added successfully")
                }.addOnFailureListener {
                    OLog.d("${TAG}", "Occurred an error at try to add geofence")
                }
            }
        }
    }

    /**
     * The id must match the geofenceId given to addCircularGeofence. Success or failure is only
     * logged.
     */
    fun removeGeofence(geofenceId: String) {
        geofenceClient.removeGeofences(listOf(geofenceId))
                .addOnSuccessListener {
                    OLog.d("${TAG}", "Geofence removed successfully")
                }.addOnFailureListener {
                    OLog.d("${TAG}", "Occurred an error at try to remove geofence")
                }
    }

    /**
     * Builds the wire form of an event: the category goes through the category request's
     * toRequest, and the timestamp is passed unchanged.
     */
    internal fun TaskLocationEvent.toRequest() =
            TaskLocationEventRequest(this.category.toRequest(), this.timestamp)

    internal fun List<TaskLocationEvent>.toRequest() =
            this.map { it.toRequest() }

    /**
     * Returns the HTTP status code when the call completes. When offline it returns NO_INTERNET
     * (-2). When there is no taskRemoteId or the call throws IOException, it returns DEFAULT_ERROR
     * (-1). For example, if the server answers 500, the method returns 500, saves the event with
     * isPending true, and sets the preference flag.
     */
    suspend fun sendEvent(taskLocationEvent: TaskLocationEvent): Int {
        return withContext(Dispatchers.IO) {
            // The Retrofit Call is only built when taskRemoteId is non-null, and nothing is sent
            // until execute below.
            val response = taskLocationEvent.taskRemoteId
                    ?.let { remoteId ->
                        api.sendTaskLocationEvent(remoteId, listOf(taskLocationEvent.toRequest()))
                    }
            val statusCode: Int
            val sucess: Boolean
            when {
                // Connectivity is checked before executing, so an offline device never attempts
                // the request.
                !NetworkUtils.hasInternetConnection() -> {
                    statusCode = NO_INTERNET
                    sucess = false
                }
                else -> {
                    val apiResponse = try {
                        // execute is a blocking call, which is why the whole body runs on
                        // Dispatchers.IO.
                        response?.execute()
                    } catch (e: IOException) {
                        OLog.e("${TAG}", "Failure to send TaskLocationEvent: ${e.message}")
                        null
                    }

                    // A null response (no remote id, or an IOException) becomes DEFAULT_ERROR and
                    // counts as a failure. A non-2xx response keeps its real code but also counts
                    // as a failure.
                    statusCode = apiResponse?.code() ?: DEFAULT_ERROR
                    sucess = apiResponse?.isSuccessful ?: false

                    if (apiResponse != null && !apiResponse.isSuccessful) {
                        OLog.d("${TAG}", "Occurred an error to send TaskLocationEvent: ${apiResponse.message()}")
                    }
                }
            }

            // The event is saved whatever the outcome, so a failed send stays in the table as
            // pending for sendPendingEvents. Storage errors are logged and swallowed, and the
            // status code is still returned.
            taskLocationEvent.isPending = !sucess
            try {
                taskLocationEventDao.insert(taskLocationEvent)
            } catch (e: SQLiteConstraintException) {
                OLog.e("${TAG}", "Tried to update event of a deleted task")
            } catch (e: Exception) {
                OLog.e("${TAG}", "Error updating task event: ${e.message}")
            }

            // This method only sets this flag; it never clears it.
            if (!sucess) {
                PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                        .edit()
                        .putBoolean("preference_should_send_location_event_to server", true)
                        .apply()
            }

            return@withContext statusCode
        }
    }

    /**
     * Returns the launched Job so callers can join or cancel it. When no rows are pending, the Job
     * finishes without sending anything.
     */
    fun sendPendingEvents(): Job {
        return launch {
            val pendingEvents = withContext(Dispatchers.IO) {
                taskLocationEventDao.selectPending()
            }
            if (pendingEvents.isEmpty()) {
                return@launch
            }

            // taskRemoteId may be null, and groupBy keeps null as its own key. For example,
            // pending events for ids 7, 7 and 9 form two groups, which are sent in two parallel
            // requests.
            val groups = pendingEvents.groupBy { it.taskRemoteId }

            // Awaits the per-task results in order and stops at the first one reporting a problem
            val problemSendingEvent = groups
                    .toList()
                    .map { (taskRemoteId, events) ->
                        async(
                                Dispatchers.IO,
                                block = TaskLocationRepositorySendPendingEventsProblemSendingEventClosure(
                                        taskRemoteId,
                                        this@TaskLocationRepository,
                                        events
                                )
                        )
                    }
                    .any { it.await() }
            // Every async block was started before the awaiting began, so all groups still finish
            // even after any stops early. A single problem group is enough to set the same flag
            // that sendEvent uses.
            if (problemSendingEvent) {
                PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                        .edit()
                        .putBoolean("preference_should_send_location_event_to server", true)
                        .apply()
            }
        }
    }

    /**
     * The error codes are negative, so they cannot clash with HTTP status codes, and callers of
     * sendEvent can tell local failures apart from server responses.
     */
    companion object {
        const val TAG = "TaskLocationRepository"
        const val DEFAULT_ERROR = -1
        const val NO_INTERNET = -2
    }
}
