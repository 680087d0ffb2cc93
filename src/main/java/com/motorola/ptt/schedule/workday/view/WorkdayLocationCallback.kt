/*
 * Uses the first fused location update to finish recording a workday event for
 * WorkdayProgressActivity. activity.isFirstLocation gates both callbacks: once one of them has
 * handled the event, it clears the flag and unregisters the provider. A start event on a
 * mandatory-location workday sends its coordinates to activity.handleLocationRange and cancels the
 * pending timeout. Any other event is saved with what activity.getLocation returns, or is saved
 * without waiting for a fix when location is reported unavailable.
 */
package com.motorola.ptt.schedule.workday.view

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.util.also
import org.jetbrains.anko.doAsync

/**
 * Listens for location availability and/or location result updates.
 */
class WorkdayLocationCallback(private val activity: WorkdayProgressActivity) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        // Later results are ignored once a first one has been handled, because both branches below
        // clear this flag.
        if (activity.isFirstLocation) {
            (activity.workday to activity.workdayEvent).also { workday, workdayEvent ->
                val location = locationResult.lastLocation!!
                OLog.d("WorkdayProgressActivity", "Location result is ${location.latitude}, ${location.longitude}")
                // Category is an Int compared with enum ordinals, and only Start and
                // StartOutOfTolerance on a mandatory-location workday need the range check.
                if (workday.isLocationMandatory && (workdayEvent.category == WorkdayEventCategory.Start.ordinal || workdayEvent.category == WorkdayEventCategory.StartOutOfTolerance.ordinal)) {
                    activity.handleLocationRange(
                        LatLng(
                            location.latitude,
                            location.longitude
                        ), workday
                    )

                    // Cancelling the timeout here keeps it from firing after a fix has already
                    // arrived.
                    activity.handler.removeCallbacks(activity.timeoutRunnable)
                    activity.unregisterLocationProvider()
                    activity.isFirstLocation = false
                } else {
                    activity.updateProgressState(WorkdayProgressActivity.ProgressState.NO_LOCATION_REQUIRED)
                    // getLocation and addWorkdayEvent run off the main thread, and the provider is
                    // unregistered right away without waiting for this block to finish.
                    doAsync {
                        workdayEvent.location =
                            activity.getLocation(location.latitude, location.longitude)
                        activity.workdayViewModel.addWorkdayEvent(workdayEvent, workday)
                    }
                    activity.unregisterLocationProvider()
                    activity.isFirstLocation = false
                }

            }
        }
    }

    override fun onLocationAvailability(locationAvailability: LocationAvailability) {
        super.onLocationAvailability(locationAvailability)
        locationAvailability?.also {
            val locationAvailable = locationAvailability.isLocationAvailable

            (activity.workday to activity.workdayEvent).also { workday, workdayEvent ->

                if (!locationAvailable && activity.isFirstLocation) {
                    // This is the test from onLocationResult, negated: when location is optional,
                    // the event is saved at once instead of waiting for a fix.
                    if (!(workday.isLocationMandatory && (workdayEvent.category == WorkdayEventCategory.Start.ordinal || workdayEvent.category == WorkdayEventCategory.StartOutOfTolerance.ordinal))) {
                        activity.updateProgressState(WorkdayProgressActivity.ProgressState.NO_LOCATION_REQUIRED)
                        activity.workdayViewModel.addWorkdayEvent(workdayEvent, workday)
                        activity.unregisterLocationProvider()
                        activity.isFirstLocation = false
                    } else {
                        // For a mandatory location the provider stays registered and
                        // isFirstLocation stays true, so a later result can still complete the
                        // start.
                        activity.updateProgressState(WorkdayProgressActivity.ProgressState.LOCATION_NOT_AVAILABLE)
                    }
                }
            }
        }
    }
}
