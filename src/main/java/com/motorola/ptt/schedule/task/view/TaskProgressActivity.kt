/*
 * Runs one screen through sending a task event. onCreate reads the event and task from the intent
 * extras and subscribes to update results on RxBus. It then either sends at once or first asks for
 * a location fix. On the location path a timeout is posted on the main handler and a fused
 * location callback is registered. The first usable fix cancels the timeout, stops updates and
 * compares the fix with the task's coordinates through OutOfRangeCheck. Every outcome, whether
 * from the bus or from the location path, goes through updateProgressState, which sets
 * currentState on the UI thread; onBackPressed reads currentState, and onDestroy undoes the
 * timeout, the location updates and the subscription.
 */
package com.motorola.ptt.schedule.task.view

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.TaskRxEvent
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.repository.TaskEventRepository
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import com.motorola.ptt.schedule.view.BaseProgressActivity
import com.motorola.ptt.util.setSafeOnClickListener
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.doAsync

/**
 * Sends one task status change (start, finish or the end-of-task report) and shows how it went.
 * The event comes as JSON in "extra_task_object" and its task in "extra_progress_task". A start
 * whose task asks for the start location is only sent from within the task's range.
 */
class TaskProgressActivity : BaseProgressActivity() {

    /**
     * LOADING and GET_LOCATION are the two waiting states: in them the progress bar is not filled,
     * the button stays hidden and back is ignored. Every other value is a final outcome.
     */
    enum class ProgressState {
        LOADING, GET_LOCATION, HTTP_SUCCESSFUL, HTTP_FAILURE, LOCATION_OUT_RANGE,
        LOCATION_NOT_AVAILABLE, TASK_DELETED, GENERIC_ERROR
    }

    /**
     * Parsed from "extra_progress_task". It stays null when that extra is missing, and then send
     * does no geofence work and the start-location check is skipped.
     */
    var task: Task? = null
    private var taskEvent: TaskEvent? = null
    private var sendTaskManager: SendTaskManager? = null
    private var disposable: Disposable? = null
    private var locationProvider: FusedLocationProviderClient? = null
    /**
     * Parsed once in onCreate. It is null when the task has no coordinates or when parsing throws,
     * and a null value also turns off the start-location check.
     */
    private var taskLocation: LatLng? = null
    /**
     * Only onLocation sets this, and only to false, after an out-of-range fix. The button then
     * opens the map at taskLocation before it closes the screen.
     */
    private var isInRange = true
    /**
     * Written only inside the UI-thread block of updateProgressState and read by onBackPressed, so
     * both run on the same thread.
     */
    private var currentState = ProgressState.LOADING

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs when no fix has arrived LOCATION_TIMEOUT_IN_MILLIS after requestLocation. It removes
     * the location updates so that a late fix cannot reach onLocation and send the event after the
     * error is already on screen.
     */
    private val timeoutRunnable = Runnable {
        unregisterLocationProvider()
        updateProgressState(ProgressState.LOCATION_NOT_AVAILABLE)
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // A result with no last location is ignored. The timeout keeps running while the
            // callback waits for the next result.
            val location = locationResult.lastLocation ?: return
            // The timeout is cancelled and updates are removed before onLocation runs, so the
            // timeout can no longer report a failure and the event is judged on this one fix.
            handler.removeCallbacks(timeoutRunnable)
            unregisterLocationProvider()
            onLocation(LatLng(location.latitude, location.longitude))
        }
    }

    companion object {
        const val TAG = "TaskProgressActivity"
        /**
         * Declared as a var, not a const, so other code can change how long to wait. The default
         * of 18000 ms gives 18 seconds.
         */
        var LOCATION_TIMEOUT_IN_MILLIS = 18000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_progress_screen)
        sendTaskManager = ViewModelProvider(this).get(SendTaskManager::class.java)

        // Both extras hold JSON. If "extra_task_object" is missing, taskEvent stays null and
        // onCreate ends in GENERIC_ERROR below.
        intent?.extras?.let {
            taskEvent = Gson().fromJson(it.getString("extra_task_object"), TaskEvent::class.java)
            task = Gson().fromJson(it.getString("extra_progress_task"), Task::class.java)
        }
        taskLocation = task?.location?.coordinates?.let {
            // A parse exception gives null here instead of crashing, so a task with bad
            // coordinates is sent without the location check.
            try {
                LocationUtils.parseStringToLatLng(it)
            } catch (e: Exception) {
                null
            }
        }

        // The button stays invisible until updateProgressState reaches a final state.
        findViewById<Button>(R.id.btn_understand).visibility = View.INVISIBLE
        findViewById<Button>(R.id.btn_understand).setSafeOnClickListener {
            // After an out-of-range start that has coordinates, the map opens at the task
            // location. In every case the screen then closes.
            taskLocation?.let { if (!isInRange) launchMapIntent(it) }
            finish()
        }

        // The subscription is set up before anything is sent below, so a result posted while
        // sending is not missed. updateProgressState moves its work to the UI thread, so the
        // thread this subscriber runs on does not matter.
        disposable = RxBus.listen(TaskRxEvent.EventUpdateTask::class.java).subscribe {
            when (it.statusCode) {
                200, TaskEventRepository.UPDATE_TASK_CODE -> updateProgressState(ProgressState.HTTP_SUCCESSFUL)
                TaskEventRepository.NO_INTERNET,
                TaskEventRepository.UNKNOWN_HOST,
                TaskEventRepository.CONNECT_ERROR,
                TaskEventRepository.TIMEOUT -> updateProgressState(ProgressState.HTTP_FAILURE)
                // TASK_NOT_FOUND gets its own message. Any status code not listed above falls
                // through to GENERIC_ERROR.
                TaskEventRepository.TASK_NOT_FOUND -> updateProgressState(ProgressState.TASK_DELETED)
                else -> updateProgressState(ProgressState.GENERIC_ERROR)
            }
        }

        // Without an event the screen shows the generic error and onCreate returns before anything
        // is sent. The bus subscription stays active until onDestroy.
        val event = taskEvent ?: run {
            updateProgressState(ProgressState.GENERIC_ERROR)
            return
        }
        findViewById<TextView>(R.id.text_view_event).text = getString(R.string.tasks_updating)
        // Only a start (WORKING) of a task that requires the start location and has parsed
        // coordinates waits for a fix. A DONE event, or a WORKING event whose coordinates failed
        // to parse, is sent at once.
        if (event.status == TaskStatus.WORKING && task?.isStartLocationMandatory == true && taskLocation != null) {
            requestLocation()
        } else {
            // Every call in this class passes false, because a start found out of range is never
            // sent.
            send(event, false)
        }
    }

    private fun requestLocation() {
        // Without fine location permission there is no fix to compare, so the start is not sent
        // and the location error is shown. This method does not ask for the permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            updateProgressState(ProgressState.LOCATION_NOT_AVAILABLE)
            return
        }
        updateProgressState(ProgressState.GET_LOCATION)
        // The timeout is posted before the updates are registered, so an update request that never
        // delivers still ends in an error state.
        handler.postDelayed(timeoutRunnable, LOCATION_TIMEOUT_IN_MILLIS)
        // Asks for high-accuracy fixes every 5 seconds. Only the first usable fix is used, so the
        // interval only matters until that fix arrives.
        val locationRequest = LocationRequest.create().apply {
            interval = 5000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        locationProvider = LocationServices.getFusedLocationProviderClient(this)
        // Callbacks arrive on the main looper. The task returned by requestLocationUpdates is
        // passed to AwaitTaskAction through doAsync, which runs it off the UI thread.
        locationProvider?.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            ?.let { doAsync(task = AwaitTaskAction(it)) }
    }

    private fun onLocation(current: LatLng) {
        val event = taskEvent ?: return
        // Falls back to the fix itself, which compares the fix with itself. requestLocation is
        // only reached when taskLocation is set.
        val location = taskLocation ?: current
        // The check is built with this activity and called with the current fix and the target. It
        // returns an out-of-range flag and the distance, which is only logged.
        val (isOut, distance) = OutOfRangeCheck(this)(current, location)
        OLog.d(TAG, "Distance to the task location: $distance")
        // An out-of-range start is not sent. Clearing isInRange makes the button open the map.
        if (isOut) {
            isInRange = false
            updateProgressState(ProgressState.LOCATION_OUT_RANGE)
        } else {
            send(event, false)
        }
    }

    /**
     * Starting a task watches its area (when it asks for location events); finishing or reporting
     * it stops watching.
     */
    private fun send(event: TaskEvent, isOutOfRange: Boolean) {
        // The task is copied into a local so it can be smart-cast after the null check.
        val currentTask = task
        // The update is sent whatever the location-event setting is. Its outcome arrives later
        // through the RxBus subscription made in onCreate.
        sendTaskManager?.updateTaskEvent(event, currentTask, isOutOfRange)
        if (currentTask != null && currentTask.isLocationEventEnabled) {
            when (event.status) {
                TaskStatus.WORKING -> {
                    sendTaskManager?.registerGeofenceBroadcast(currentTask)
                    // setPackage keeps the broadcast inside this app. The task travels with it as
                    // JSON in "extra_task_value".
                    sendBroadcast(
                        Intent("com.motorola.ptt.ACTION_TASK")
                            .setPackage(packageName)
                            .putExtra("extra_task_value", Gson().toJson(currentTask))
                    )
                }
                TaskStatus.DONE, TaskStatus.PENDING -> sendTaskManager?.unregisterGeofenceBroadcast(currentTask)
                else -> Unit
            }
        }
    }

    /**
     * Does nothing while locationProvider is null, which means the location path never started. It
     * is called from the timeout, the callback and onDestroy, so it can run more than once.
     */
    private fun unregisterLocationProvider() {
        locationProvider?.removeLocationUpdates(locationCallback)
    }

    /**
     * Picks the success text from the event status. A null event, or any other status, gives the
     * generic list-updated text.
     */
    private fun doneText(): String = when (taskEvent?.status) {
        TaskStatus.WORKING -> getString(R.string.task_started)
        TaskStatus.DONE -> getString(R.string.task_finished)
        TaskStatus.PENDING -> getString(R.string.task_reported)
        else -> getString(R.string.tasks_list_updated)
    }

    private fun updateProgressState(state: ProgressState) {
        // All view changes are made on the UI thread, because this method is also called from the
        // bus subscriber and from location callbacks.
        runOnUiThread {
            val eventView = findViewById<TextView>(R.id.text_view_event)
            val check = findViewById<ImageView>(R.id.image_view_check)
            val button = findViewById<Button>(R.id.btn_understand)
            val errorTitle = findViewById<TextView>(R.id.text_view_error)
            val errorDescription = findViewById<TextView>(R.id.text_view_error_description)
            // Shared by the error states. It hides the progress text and shows the title and
            // description in its place, together with the given icon.
            fun showError(title: String, description: String, icon: Int) {
                errorTitle.text = title
                errorDescription.text = description
                errorTitle.visibility = View.VISIBLE
                errorDescription.visibility = View.VISIBLE
                eventView.visibility = View.GONE
                check.setImageResource(icon)
            }
            when (state) {
                ProgressState.LOADING -> Unit
                ProgressState.GET_LOCATION -> eventView.text = getString(R.string.workday_getting_location)
                ProgressState.HTTP_SUCCESSFUL -> {
                    eventView.text = doneText()
                    check.setImageResource(R.drawable.ic_circle_check)
                }
                ProgressState.HTTP_FAILURE -> {
                    // The event was kept and goes to the server once the network is back.
                    showError(
                        getString(R.string.schedule_no_connection_title),
                        getString(R.string.schedule_no_connection_description),
                        R.drawable.ic_circle_no_connection
                    )
                }
                // Unlike the error states, this keeps the event text visible and only relabels the
                // button.
                ProgressState.LOCATION_OUT_RANGE -> {
                    eventView.text = getString(R.string.task_out_of_range)
                    check.setImageResource(R.drawable.ic_circle_out_location)
                    button.text = getString(R.string.go_there_label)
                }
                ProgressState.LOCATION_NOT_AVAILABLE -> showError(
                    getString(R.string.workday_location_failed_title),
                    getString(R.string.workday_location_failed_description),
                    R.drawable.ic_circle_out_location
                )
                ProgressState.TASK_DELETED -> showError(
                    getString(R.string.task_generic_error_title),
                    getString(R.string.task_deleted_error_description),
                    R.drawable.ic_circle_generic_error
                )
                ProgressState.GENERIC_ERROR -> showError(
                    getString(R.string.task_generic_error_title),
                    getString(R.string.error_generic),
                    R.drawable.ic_circle_generic_error
                )
            }
            // Only final states fill the progress bar and show the icon and the button. The
            // waiting states leave these views as they are.
            if (state != ProgressState.LOADING && state != ProgressState.GET_LOCATION) {
                findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                check.visibility = View.VISIBLE
                button.visibility = View.VISIBLE
            }
            // Recorded last, after the views are updated, so onBackPressed only allows leaving
            // once the outcome is already on screen.
            currentState = state
        }
    }

    override fun onBackPressed() {
        // Back only leaves once the request has an outcome.
        if (currentState != ProgressState.LOADING && currentState != ProgressState.GET_LOCATION) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The timeout is removed so it cannot fire after destroy and touch views. Disposing the
        // subscription stops later results from reaching this activity.
        handler.removeCallbacks(timeoutRunnable)
        unregisterLocationProvider()
        disposable?.dispose()
        super.onDestroy()
    }
}
