/*
 * Keeps the location-reporting state in default shared preferences and drives fused location
 * updates from it. showTrackLocationNotification, sendRequestResponse, updateTrackingStatus and
 * updateFrequency change the stored answer, status and frequency. startTrackLocationManager,
 * updateFrequency and setServiceStatusEnabled register or remove the single locationCallback to
 * match that state. Each fix goes to onLocationChanged, which throttles by lastReportTime and the
 * stored frequency before it sends through a newly built TrackLocationDataService. The last client
 * passed in is kept in fusedLocationClient for later unregister calls, and
 * clearTrackLocationStatus resets it all.
 */
package com.motorola.ptt.tracklocation

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.livelocation.SharingLocationNotificationManager

/**
 * Company location tracking. The company asks (feature push), the user answers (accept or deny,
 * sent to the server), and while the server has tracking on the phone reports its location, at
 * most once per reporting window of the frequency the server set.
 *
 * Preferences: "preference_track_location_response" holds the answer, "preference_track_location_status"
 * whether tracking is on, "preference_track_location_frequency" the window length in ms.
 */
object TrackLocationManager {

    private const val TAG = "TrackLocationManager"
    /**
     * 5 × 60 × 1000 = 300000 ms, five minutes; used when no frequency is stored, both as the
     * request interval and as the report window.
     */
    private const val DEFAULT_FREQUENCY_MS = 5 * 60 * 1000L

    /**
     * The server exchanges the names (ProfileResponse, TrackLocationRequest); the values are what
     * "preference_track_location_response" stores: readers take 0 when nothing is stored (not
     * requested yet), and the profile update turns tracking off for -1 (denied).
     */
    enum class RequestAnswer(val value: Int) {
        DENIED(-1),
        NOT_REQUESTED(0),
        PENDING(1),
        ACCEPTED(2)
    }

    /**
     * Stored as a boolean under preference_track_location_status: TRACKING writes true,
     * NOT_TRACKING writes false.
     */
    enum class RequestStatus {
        TRACKING,
        NOT_TRACKING
    }

    /**
     * Null until startTrackLocationManager or updateFrequency sets it. While it is null,
     * registering returns early and unregistering is skipped by the safe call.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null

    /** Start of the current reporting window; no report is sent before it ends. */
    private var lastReportTime = 0L

    /** Last in-service state reported through [setServiceStatusEnabled]. */
    private var serviceEnabled = true

    /**
     * One shared callback object, so removeLocationUpdates removes the registration that
     * requestLocationUpdates made. A result without a last location is ignored.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let { onLocationChanged(it) }
        }
    }

    /**
     * Read again on every call. Values written with apply() are therefore seen at once by the next
     * read in this process.
     */
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())

    /** Made for each use, so a new server address in the settings applies at once. */
    private fun getDataService() = TrackLocationDataService(MainApp.getInstance())

    fun isTracking(): Boolean = prefs().getBoolean("preference_track_location_status", false)

    /**
     * True only for the stored value 1. A missing key reads as 0, so a user who was never asked is
     * not pending.
     */
    fun isPending(): Boolean =
        prefs().getInt("preference_track_location_response", RequestAnswer.NOT_REQUESTED.value) == RequestAnswer.PENDING.value

    /**
     * Uses the given context, not MainApp, and falls back to the generic_company_name string when
     * no company name is stored.
     */
    fun getCompanyName(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getString("preference_company_name", null) ?: context.getString(R.string.generic_company_name)

    private fun getFrequency(): Long = prefs().getLong("preference_track_location_frequency", DEFAULT_FREQUENCY_MS)

    /**
     * The company turned tracking on for this user: a request not answered yet becomes pending and
     * the user is notified.
     */
    fun showTrackLocationNotification() {
        // Only NOT_REQUESTED moves to PENDING; an answer of DENIED, PENDING or ACCEPTED stays as
        // it is. The notification is created in every case.
        val answer = prefs().getInt("preference_track_location_response", RequestAnswer.NOT_REQUESTED.value)
        if (answer == RequestAnswer.NOT_REQUESTED.value) {
            prefs().edit().putInt("preference_track_location_response", RequestAnswer.PENDING.value).apply()
        }
        SharingLocationNotificationManager.createNotification()
    }

    /**
     * Stores the user's answer and sends it; a failed send is flagged so that MainService sends it
     * again once the service is back.
     */
    fun sendRequestResponse(answer: RequestAnswer) {
        // The answer is stored before the send, so it stays stored locally when the send fails.
        // The callback stores !sent, so sent=false writes true.
        prefs().edit().putInt("preference_track_location_response", answer.value).apply()
        SharingLocationNotificationManager.clearDismissibleNotification()
        getDataService().sendPermission(answer) { sent ->
            prefs().edit().putBoolean("preference_should_send_confirmation_to_server", !sent).apply()
        }
        // Only DENIED changes the tracking status here; for ACCEPTED the status is left to a later
        // updateTrackingStatus call.
        if (answer == RequestAnswer.DENIED) {
            updateTrackingStatus(RequestStatus.NOT_TRACKING, answer)
        }
    }

    /**
     * Sets whether tracking is on; [updateAnswer] also stores [answer] as the user's answer. The
     * location notification follows the status.
     */
    @JvmOverloads
    fun updateTrackingStatus(status: RequestStatus, answer: RequestAnswer, updateAnswer: Boolean = false) {
        // Status and answer go through one editor, so they are applied together.
        prefs().edit().apply {
            putBoolean("preference_track_location_status", status == RequestStatus.TRACKING)
            if (updateAnswer) {
                putInt("preference_track_location_response", answer.value)
            }
        }.apply()
        // Only NOT_TRACKING touches location updates here. For TRACKING, only the stored flag and
        // the notification change.
        if (status == RequestStatus.NOT_TRACKING) {
            unregisterFusedLocation(MainApp.getInstance(), fusedLocationClient)
            SharingLocationNotificationManager.clearFixedNotification()
        }
        SharingLocationNotificationManager.updateNotification()
    }

    /** Called when MainService starts: resumes the reports if tracking is on. */
    fun startTrackLocationManager(application: Application, client: FusedLocationProviderClient?) {
        // Stored before the check, so later setServiceStatusEnabled and clearTrackLocationStatus
        // calls use this client even when tracking is off now.
        fusedLocationClient = client
        if (isTracking()) {
            registerFusedLocation(application, client)
        }
    }

    /** A new reporting frequency from the server; the updates restart with it. */
    fun updateFrequency(application: Application, frequencyInMilliseconds: Long, client: FusedLocationProviderClient?) {
        // Resetting lastReportTime lets the next fix be sent at once. For example, a change from
        // 300000 ms to 60000 ms does not wait out the old window.
        prefs().edit().putLong("preference_track_location_frequency", frequencyInMilliseconds).apply()
        lastReportTime = 0L
        fusedLocationClient = client
        // Updates are removed first and registered again only when tracking is on and the service
        // is in service, so the new interval takes effect.
        unregisterFusedLocation(application, client)
        if (isTracking() && serviceEnabled) {
            registerFusedLocation(application, client)
        }
    }

    /** Reports run only while the PTT service is in service. */
    fun setServiceStatusEnabled(context: Context, enabled: Boolean) {
        serviceEnabled = enabled
        // Unlike updateFrequency, this uses the stored client, which stays null until
        // startTrackLocationManager or updateFrequency has run.
        if (enabled && isTracking()) {
            registerFusedLocation(context, fusedLocationClient)
        } else {
            unregisterFusedLocation(context, fusedLocationClient)
        }
    }

    private fun registerFusedLocation(context: Context, client: FusedLocationProviderClient?) {
        // Without a client or the fine-location permission nothing is registered and the caller
        // gets no error. Only the permission case is logged.
        if (client == null) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            OLog.w(TAG, "No location permission, tracking reports not started")
            return
        }
        // The stored frequency is also the request interval, and onLocationChanged still filters
        // each fix by the same window. Callbacks run on the main looper.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, getFrequency()).build()
        try {
            client.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        } catch (e: Exception) {
            OLog.e(TAG, "Unable to start location updates", e)
        }
    }

    /**
     * A null client does nothing, and exceptions are logged rather than thrown. The context
     * argument is not read.
     */
    fun unregisterFusedLocation(context: Context, client: FusedLocationProviderClient?) {
        try {
            client?.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            OLog.e(TAG, "Unable to stop location updates", e)
        }
    }

    /**
     * Sends a report when tracking is on and the reporting window of the last report has ended;
     * locations inside the window are dropped.
     */
    internal fun onLocationChanged(location: Location, now: Long = System.currentTimeMillis()) {
        // Tracking is checked for every fix, so clearing the flag stops reports even while updates
        // are still registered.
        if (!isTracking()) return
        // Zero means no report since the last reset, so the first fix is sent. With a frequency of
        // 300000 and a last report at 1000000, a fix at 1200000 is dropped (200000 < 300000). A
        // fix at 1300000 is sent and starts a new window.
        if (lastReportTime != 0L && now - lastReportTime < getFrequency()) return
        lastReportTime = now
        getDataService().sendLocation(location)
    }

    /** Logout: no answer, no tracking, no reports, no notification. */
    fun clearTrackLocationStatus(context: Context) {
        // Updates are removed on the kept client, but the fusedLocationClient reference itself
        // stays set.
        unregisterFusedLocation(context, fusedLocationClient)
        lastReportTime = 0L
        // With the frequency key removed, later reads fall back to DEFAULT_FREQUENCY_MS. With the
        // response key removed, isPending reads false.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .remove("preference_track_location_status")
            .remove("preference_track_location_response")
            .remove("preference_track_location_frequency")
            .remove("preference_should_send_confirmation_to_server")
            .apply()
        SharingLocationNotificationManager.clearNotification()
    }
}
