/*
 * Submits one workday event (start, end, interval, skip or report) and shows its progress on a
 * single screen until the result is known. onCreate reads the workday, the new event, its category
 * ordinal and a display time from intent extras. It rejects events dated before the last
 * non-report event, and otherwise calls addEvent. addEvent listens on RxBus for the save result,
 * attaches any evidence file, and either saves straight away or first gets the device position
 * through the fused location provider and checks it with handleLocationRange. Every screen change
 * goes through updateProgressState, which also records currentState; onBackPressed reads it to
 * decide whether back may close the screen.
 */
package com.motorola.ptt.schedule.workday.view

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.net.Uri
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
import androidx.preference.PreferenceManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.WorkdayRxEvent
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.view.BaseProgressActivity
import com.motorola.ptt.schedule.workday.model.Evidence
import com.motorola.ptt.schedule.workday.model.Location
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.util.also
import com.motorola.ptt.util.compareTo
import com.motorola.ptt.util.setSafeOnClickListener

import ezvcard.util.org.apache.commons.codec.binary.Base64

import io.reactivex.disposables.Disposable

import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

import kotlin.Pair

import org.jetbrains.anko.doAsync

/**
 * Instances hold one submission's state, filled once in onCreate and then read by addEvent, the
 * location path and the UI updates.
 */
class WorkdayProgressActivity : BaseProgressActivity() {
    internal lateinit var workdayViewModel: WorkdayViewModel
    internal var workdayEvent: WorkdayEvent? = null
    internal var workday: Workday? = null
    private var locationProvider: FusedLocationProviderClient? = null
    private var workdayLocation: LatLng? = null
    /**
     * Starts true and is set false only when the device is outside the tolerance radius. While
     * false, the button opens a map toward workdayLocation before finishing.
     */
    private var isInGeofence: Boolean = true
    /**
     * RxBus subscription made in addEvent and disposed in onDestroy.
     */
    private var disposable: Disposable? = null
    /**
     * Last state applied by updateProgressState. onBackPressed compares its number against
     * LOADING.
     */
    private var currentState: ProgressState = ProgressState.LOADING
    /**
     * Filled from the "extra_time_workday" extra and used in the DONE texts.
     */
    private var workdayTime: String = ""
    /**
     * Ordinal of a WorkdayEventCategory, compared against the enum ordinals to pick texts and
     * decide on the start-only steps.
     */
    private var eventCategoryOrdinal: Int? = null

    /**
     * The number in state orders the states for onBackPressed: values 0 to 6 allow back, while
     * LOADING (7) and anything numbered higher block it.
     */
    enum class ProgressState(val state: Int) {
        HTTP_SUCCESSFUL(0), HTTP_FAILURE(1), LOCATION_IN_RANGE(2),
        LOCATION_OUT_RANGE(3), LOCATION_NOT_AVAILABLE(4), NO_LOCATION_REQUIRED(5),
        DONE(6), LOADING(7), GET_LOCATION(10), GENERIC_ERROR(11)
    }

    /**
     * Created while the activity is being constructed, so it posts to that thread's looper.
     */
    internal val handler = Handler()
    /**
     * Runs only if nothing removes it within LOCATION_TIMEOUT_IN_MILLIS of being posted. It then
     * shows the location-failed screen and stops location updates.
     */
    internal val timeoutRunnable: Runnable = Runnable {
        updateProgressState(ProgressState.LOCATION_NOT_AVAILABLE)
        unregisterLocationProvider()
    }
    internal var isFirstLocation = true

    companion object {
        const val TAG = "WorkdayProgressActivity"
        /**
         * 18000 ms, so a start event waits 18 s for a usable position before the timeout screen
         * appears.
         */
        var LOCATION_TIMEOUT_IN_MILLIS = 18000L
        /**
         * Status code compared against eventUpdate.statusCode in addEvent to select the
         * no-connection screen.
         */
        const val NO_INTERNET = -2
    }

    /**
     * The same instance must be passed to both requestLocationUpdates and removeLocationUpdates,
     * or the fused provider will not stop delivering updates.
     */
    private var locationCallback: LocationCallback = WorkdayLocationCallback(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_progress_screen)
        this.workdayViewModel = ViewModelProvider(this).get(WorkdayViewModel::class.java)

        // Bundle.getInt returns 0 for a missing key, and Gson returns null for a null JSON string,
        // so a missing extra leaves workday or workdayEvent null.
        intent?.extras?.let {
            this.eventCategoryOrdinal = it.getInt("extra_workday_category")
            this.workday = Gson().fromJson(it.getString("extra_workday_value"), Workday::class.java)
            this.workdayEvent = Gson().fromJson<WorkdayEvent>(it.getString("extra_workday_event"), WorkdayEvent::class.java)
            this.workdayTime = it.getString("extra_time_workday") ?: ""
            // Target position parsed from the workday's own location coordinates. It is used only
            // by the button's map launch.
            this.workdayLocation = workday?.parseLocation()?.coordinates?.let { LocationUtils.parseStringToLatLng(it) }
        }

        // Runs before addEvent, so an inconsistent event is never subscribed for or saved and the
        // screen goes straight to GENERIC_ERROR.
        if (isNewEventTimeInconsistent()) {
            updateProgressState(ProgressState.GENERIC_ERROR)
        } else {
            addEvent()
        }


        val btnUnderstand = findViewById<Button>(R.id.btn_understand)
        // Finishes in every case. A map is launched first only after an out-of-range result, and
        // only if a target position was parsed.
        btnUnderstand.setSafeOnClickListener {
            workdayLocation?.let {
                if (!isInGeofence) launchMapIntent(it)
            }
            finish()
        }
    }

    /**
     * Finds the last event in the workday whose isReport() is not true (a null result counts as
     * non-report) and compares timestamps against it. Example: last non-report event at 10:00 and
     * new event at 09:55 gives true. A report event is also checked by its reported timestamp,
     * taken from getReportedTimestamp(workday).
     */
    private fun isNewEventTimeInconsistent(): Boolean {
        val newEvent = workdayEvent
        val workday = workday
        val isReport = newEvent?.isReport() ?: false
        val lastNonReportEvent = workday?.events?.findLast {
            it.isReport() != true
        }

        val newEventTimestamp = newEvent?.timestamp
        val lastNonReportEventTimestamp = lastNonReportEvent?.timestamp
        // Both timestamps must be present; if either is null this part is false.
        val timestampIsInconsistent = newEventTimestamp != null && lastNonReportEventTimestamp != null
                && newEventTimestamp < lastNonReportEventTimestamp

        // new event happens before the last non-report event
        return (timestampIsInconsistent
        // reported timestamp of a report event before the last non-report event
        || (isReport && (newEvent?.getReportedTimestamp(workday)).compareTo(lastNonReportEvent?.timestamp) < 0))
    }

    private fun addEvent() {
        // The subscription is set up before any save call below, so the listener is already in
        // place when a result event arrives.
        disposable = RxBus.listen(WorkdayRxEvent.EventUpdateWorkday::class.java).subscribe { eventUpdate ->
            if (eventCategoryOrdinal == WorkdayEventCategory.Start.ordinal) {
                // Only start categories clear MainApp's workday-progress flag here.
                // handleLocationRange and the location-failed state clear it as well.
                MainApp.setWorkdayProgress(false)
            } else if (eventCategoryOrdinal ==
                    WorkdayEventCategory.StartOutOfTolerance.ordinal) {
                MainApp.setWorkdayProgress(false)
            }
            // -2 shows the no-connection screen and 200 shows success. Any other code finishes the
            // activity, yet DONE is still applied after it.
            when (eventUpdate.statusCode) {
                NO_INTERNET -> {
                    updateProgressState(ProgressState.HTTP_FAILURE)
                }
                200 -> {
                    updateProgressState(ProgressState.HTTP_SUCCESSFUL)
                }
                else -> {
                    finish()
                }
            }

            // Both HTTP states and DONE go through runOnUiThread, so they are applied in call
            // order. currentState ends as DONE (6), which lets back close the screen.
            updateProgressState(ProgressState.DONE)
            // Runs after DONE's own text update and overwrites it. Unlike DONE, this mapping also
            // covers StartInterval and EndInterval.
            runOnUiThread {
                // Read again from the launching intent's extras, so it matches the workdayTime
                // field set in onCreate.
                val workdayTime = intent?.extras?.getString("extra_time_workday") ?: ""
                findViewById<TextView>(R.id.text_view_event).text =
                        when {
                            eventCategoryOrdinal == WorkdayEventCategory.Start.ordinal
                                    || eventCategoryOrdinal == WorkdayEventCategory.StartOutOfTolerance.ordinal ->
                                getString(R.string.workday_started, workdayTime)
                            eventCategoryOrdinal == WorkdayEventCategory.StartInterval.ordinal ->
                                getString(R.string.workday_interval_started, workdayTime)
                            eventCategoryOrdinal == WorkdayEventCategory.End.ordinal
                                    || eventCategoryOrdinal == WorkdayEventCategory.EndOutOfTolerance.ordinal ->
                                getString(R.string.workday_ended, workdayTime)
                            eventCategoryOrdinal == WorkdayEventCategory.Skip.ordinal ->
                                getString(R.string.workday_skipped)
                            eventCategoryOrdinal == WorkdayEventCategory.EndInterval.ordinal ->
                                getString(R.string.workday_interval_ended, workdayTime)
                            eventCategoryOrdinal == WorkdayEventCategory.DelayedStart.ordinal
                                    || eventCategoryOrdinal == WorkdayEventCategory.EarlyEnd.ordinal ->
                                getString(R.string.workday_reported, workdayTime)

                            else -> ""
                        }
            }
        }

        // evidencePath is read as a Uri, and only its path part is used to open a file.
        val evidenceUri = workdayEvent?.evidencePath?.let { Uri.parse(it) }

        // Sets remoteEvidence only when an evidence path exists; otherwise the event's
        // remoteEvidence is set to null.
        workdayEvent?.let { event ->
            val remoteEvidence = evidenceUri?.let { uri ->
                val base64 = uri.path?.let { uriPath ->
                    val bytes: ByteArray? = try {
                        // Reads the whole file into memory on the calling thread before it is
                        // Base64-encoded.
                        File(uriPath).readBytes()
                    } catch (e: FileNotFoundException) {
                        null
                    }
                    bytes?.let { Base64.encodeBase64String(it) }
                }
                // A missing file yields null bytes, so the Evidence gets an empty Base64 string
                // but still carries the Uri string. The type is always "jpg".
                Evidence(base64 ?: "", "jpg", uri.toString())
            }
            event.remoteEvidence = remoteEvidence
        }


        val wdAndEvent = Pair(workday, workdayEvent)
        // Report, StartInterval and EndInterval events skip location and are saved at once. Every
        // other category goes through requestLocationUpdates.
        wdAndEvent.also { workday, workdayEvent ->
            if (workdayEvent.isReport() == true ||
                    workdayEvent.category == WorkdayEventCategory.StartInterval.ordinal ||
                    WorkdayEventCategory.EndInterval.ordinal == workdayEvent.category) {
                updateProgressState(ProgressState.NO_LOCATION_REQUIRED)
                doAsync {
                    // Mutates the workday in place, replacing its event list with a new list that
                    // ends with the new event. orEmpty turns a null list into an empty one first.
                    val wd = workday.also {
                        it.events = it.events.orEmpty() + workdayEvent
                    }
                    // Runs on the doAsync background thread. The outcome arrives through the RxBus
                    // listener above.
                    workdayViewModel.addWorkdayEvent(workdayEvent, wd)
                }
            } else {
                requestLocationUpdates()
            }
        }

        val btnUnderstand = findViewById<Button>(R.id.btn_understand)
        // Hidden while work is pending. The HTTP, out-of-range, location-failed and generic-error
        // states make it visible again.
        btnUnderstand.visibility = View.INVISIBLE
    }

    override fun onDestroy() {
        // Stops location delivery and clears the location preference flag. Disposing the
        // subscription then stops RxBus results from updating this destroyed activity.
        unregisterLocationProvider()
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onBackPressed() {
        OLog.d(TAG, "${currentState.name} state")
        // Example: DONE (6) passes back to the base class, while GET_LOCATION (10) only logs.
        if (currentState.state < ProgressState.LOADING.state) {
            super.onBackPressed()
        } else {
            OLog.i(TAG, "Do nothing ...")
        }
    }

    /**
     * currentLocation is the device position to check. The target is the workday's parsed
     * coordinates; when those are missing, the current position is used as the target, so the
     * check compares a point with itself.
     */
    internal fun handleLocationRange(currentLocation: LatLng, currentWorkday: Workday) {
        val location = currentWorkday.parseLocation()
        val locationCoordinate = location?.coordinates
        val workdayLocation = if (location != null && locationCoordinate != null) {
            LocationUtils.parseStringToLatLng(locationCoordinate)
        } else {
            currentLocation
        }

        // A null locationTolerance skips everything below: no state change and no save. The
        // tolerance is passed to isInRange as a whole number, and only the first value of the
        // returned Pair decides the branch.
        currentWorkday.locationTolerance?.toDouble()?.let { tolerance ->
            MainApp.setWorkdayProgress(false)
            if (!LocationUtils.isInRange(currentLocation, workdayLocation, tolerance.toInt()).first) {
                // Out of range: the event is not saved, and isInGeofence turns the button into a
                // map launch.
                updateProgressState(ProgressState.LOCATION_OUT_RANGE)
                isInGeofence = false
            } else {
                updateTextViewEventInProgress(eventCategoryOrdinal)

                val startWorkday: WorkdayEvent? = workdayEvent
                startWorkday?.let {
                    // The saved location is the workday's parsed location, not the device position
                    // that was checked.
                    it.location = currentWorkday.parseLocation()
                    this.workdayViewModel.addWorkdayEvent(it, currentWorkday)
                }
            }

        }
    }

    /**
     * Arms the timeout only for Start and StartOutOfTolerance events on workdays whose location is
     * mandatory. Other events wait for a position without a time limit.
     */
    private fun requestLocationUpdates() {
        Pair(workday, workdayEvent).also { workday, workdayEvent ->
            if (workday.isLocationMandatory) {
                if (workdayEvent.category == WorkdayEventCategory.Start.ordinal) {
                    handler.postDelayed(timeoutRunnable, LOCATION_TIMEOUT_IN_MILLIS)
                } else if (workdayEvent.category ==
                        WorkdayEventCategory.StartOutOfTolerance.ordinal) {
                    handler.postDelayed(timeoutRunnable, LOCATION_TIMEOUT_IN_MILLIS)
                }
            }
            val result = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)

            // 0 is PackageManager.PERMISSION_GRANTED. Without fine-location permission the event
            // is saved with no location check.
            if (result == 0) {
                updateProgressState(ProgressState.GET_LOCATION)
                val locationRequest = LocationRequest()
                // Asks for a high-accuracy fix every 5000 ms, so a new position can arrive about
                // every 5 s until updates are removed.
                locationRequest.interval = 5000
                locationRequest.fastestInterval = 5000
                locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

                locationProvider = LocationServices.getFusedLocationProviderClient(this)
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
                // Set true while updates are requested. unregisterLocationProvider writes false.
                sharedPreferences.edit().putBoolean("preference_location_workday_enabled", true).apply()

                if (locationProvider != null) {
                    // Looper.myLooper() delivers callbacks on the thread that makes this request.
                    val task = locationProvider?.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
                    if (task != null) {
                        doAsync {
                            // Tasks.await blocks, so it is run on a background thread through
                            // doAsync; calling it on the main thread throws.
                            Tasks.await(task)
                        }
                    }
                }
            } else {
                // Cancels any timeout armed above before saving, so the location-failed screen
                // cannot appear afterward.
                handler.removeCallbacks(timeoutRunnable)
                updateProgressState(ProgressState.NO_LOCATION_REQUIRED)
                this.workdayViewModel.addWorkdayEvent(workdayEvent, workday)
            }
        }
    }

    /**
     * Called both by the timeout and by onDestroy, so it may run more than once. It clears the
     * preference flag each time, and if no provider was created it removes nothing.
     */
    internal fun unregisterLocationProvider() {
        OLog.d(TAG, "Unregister fused location provider updates")
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        sharedPreferences.edit().putBoolean("preference_location_workday_enabled", false).apply()
        locationProvider?.removeLocationUpdates(locationCallback)
    }

    /**
     * Maps the category ordinal to an in-progress text such as starting or ending. Unknown or null
     * ordinals give an empty text.
     */
    private fun updateTextViewEventInProgress(eventCategoryOrdinal: Int?) {
        OLog.d(TAG, "Updating text view event with $eventCategoryOrdinal status")
        findViewById<TextView>(R.id.text_view_event).text =
                when {
                    eventCategoryOrdinal == WorkdayEventCategory.Start.ordinal
                            || eventCategoryOrdinal ==
                            WorkdayEventCategory.StartOutOfTolerance.ordinal ->
                        getString(R.string.workday_starting)
                    eventCategoryOrdinal == WorkdayEventCategory.StartInterval.ordinal ->
                        getString(R.string.workday_starting_interval)
                    eventCategoryOrdinal == WorkdayEventCategory.End.ordinal
                            || eventCategoryOrdinal ==
                            WorkdayEventCategory.EndOutOfTolerance.ordinal ->
                        getString(R.string.workday_ending)
                    eventCategoryOrdinal == WorkdayEventCategory.Skip.ordinal ->
                        getString(R.string.workday_skipping)
                    eventCategoryOrdinal == WorkdayEventCategory.DelayedStart.ordinal
                            || eventCategoryOrdinal == WorkdayEventCategory.EarlyEnd.ordinal ->
                        getString(R.string.workday_reporting)
                    eventCategoryOrdinal == WorkdayEventCategory.EndInterval.ordinal ->
                        getString(R.string.workday_ending_interval)

                    else -> ""
                }
    }

    /**
     * Every branch touches views, so all of it runs through runOnUiThread. currentState is
     * assigned at the end of that block, so it always names the last state actually applied.
     */
    internal fun updateProgressState(state: ProgressState) {
        runOnUiThread {
            var eventStatus = ""
            when (state) {
                ProgressState.HTTP_SUCCESSFUL -> {
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                }
                ProgressState.HTTP_FAILURE -> {
                    findViewById<TextView>(R.id.text_view_error)
                            .text = getString(R.string.schedule_no_connection_title)
                    findViewById<TextView>(R.id.text_view_error_description)
                            .text = getString(R.string.schedule_no_connection_description)
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check)
                            .setImageResource(R.drawable.ic_circle_no_connection)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility = View.VISIBLE

                    val sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
                    // Stores a flag under "should_send_workday_to_server" whenever the
                    // no-connection screen is shown.
                    sharedPreferences.edit().putBoolean("should_send_workday_to_server", true).apply()
                }
                ProgressState.GET_LOCATION -> {
                    findViewById<TextView>(R.id.text_view_event).text =
                            getString(R.string.workday_getting_location)
                }
                ProgressState.LOCATION_OUT_RANGE -> {
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    // Picks the start or end word for the geofence message. Other categories leave
                    // it empty, and it is lowercased with decapitalize before insertion.
                    eventStatus = if (eventCategoryOrdinal == WorkdayEventCategory.Start.ordinal ||
                            eventCategoryOrdinal == WorkdayEventCategory.StartOutOfTolerance.ordinal) {
                        getString(R.string.workday_start)
                    } else if (eventCategoryOrdinal == WorkdayEventCategory.End.ordinal ||
                            eventCategoryOrdinal == WorkdayEventCategory.EndOutOfTolerance.ordinal) {
                        getString(R.string.workday_end)
                    } else ""
                    findViewById<ImageView>(R.id.image_view_check)
                            .setImageResource(R.drawable.ic_circle_out_location)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).text =
                            getString(R.string.workday_geofence, eventStatus.decapitalize())
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    // In this state the button reads go_there_label, and the click handler in
                    // onCreate launches the map because isInGeofence is now false.
                    findViewById<Button>(R.id.btn_understand).text =
                            getString(R.string.go_there_label)
                }
                ProgressState.NO_LOCATION_REQUIRED -> {
                    updateTextViewEventInProgress(eventCategoryOrdinal)
                }
                ProgressState.LOCATION_NOT_AVAILABLE -> {
                    findViewById<TextView>(R.id.text_view_error)
                            .text = getString(R.string.workday_location_failed_title)
                    findViewById<TextView>(R.id.text_view_error_description)
                            .text = getString(R.string.workday_location_failed_description)
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check)
                            .setImageResource(R.drawable.ic_circle_out_location)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).text =
                            getString(R.string.schedule_understand)
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.GONE
                    // Resetting to true makes the button only finish, with no map launch.
                    isInGeofence = true
                    MainApp.setWorkdayProgress(false)
                }
                ProgressState.GENERIC_ERROR -> {
                    findViewById<TextView>(R.id.text_view_error)
                            .text = getString(R.string.error_label)
                    findViewById<TextView>(R.id.text_view_error_description)
                            .text = getString(R.string.workday_generic_error_description)
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    findViewById<ImageView>(R.id.image_view_check)
                            .setImageResource(R.drawable.ic_report_pending)
                    findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_understand).text =
                            getString(R.string.schedule_understand)
                    findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_error_description).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.text_view_event).visibility = View.GONE
                    // As in the location-failed state, the button then only finishes.
                    isInGeofence = true
                }
                ProgressState.DONE -> {
                    // Has no case for StartInterval or EndInterval, which get an empty text here;
                    // addEvent sets their text right after DONE.
                    findViewById<TextView>(R.id.text_view_event).text =
                            when {
                                eventCategoryOrdinal == WorkdayEventCategory.Start.ordinal
                                        || eventCategoryOrdinal ==
                                        WorkdayEventCategory.StartOutOfTolerance.ordinal ->
                                    getString(R.string.workday_started, workdayTime)
                                eventCategoryOrdinal == WorkdayEventCategory.End.ordinal
                                        || eventCategoryOrdinal ==
                                        WorkdayEventCategory.EndOutOfTolerance.ordinal ->
                                    getString(R.string.workday_ended, workdayTime)
                                eventCategoryOrdinal == WorkdayEventCategory.Skip.ordinal ->
                                    getString(R.string.workday_skipped)
                                eventCategoryOrdinal == WorkdayEventCategory.DelayedStart.ordinal
                                        || eventCategoryOrdinal == WorkdayEventCategory.EarlyEnd.ordinal ->
                                    getString(R.string.workday_reported, workdayTime)

                                else -> ""
                            }
                }
                else -> {
                    // Reached for LOADING and LOCATION_IN_RANGE, which change no views;
                    // currentState is still updated below.
                    OLog.d(TAG, "Invalid case")
                }
            }
            this.currentState = state
        }
    }

    /**
     * Reverse-geocodes the coordinates and keeps only the first match. The city falls back to an
     * empty string when locality is null.
     */
    fun getLocation(latitude: Double, longitude: Double): Location {
        val geocoder = Geocoder(this, Locale.getDefault())
        val addresses: List<Address> = geocoder.getFromLocation(latitude, longitude, 1)!!
        val formattedAddress = addresses[0].getAddressLine(0)
        val city = addresses[0].locality ?: ""
        // Coordinates are written as "latitude,longitude" from the geocoded address, for example
        // "-23.5,-46.6".
        val coordinates = "${addresses[0].latitude},${addresses[0].longitude}"
        return Location(city, formattedAddress, coordinates, "")
    }
}
