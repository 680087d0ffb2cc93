/*
 * Adapts TaskLocationManager.isOutOfRange into a two-point function, using the activity's task
 * tolerance (zero when no task is set) and passing the position before the current location.
 */
package com.motorola.ptt.schedule.task.view

import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.schedule.geofence.TaskLocationManager

internal class OutOfRangeCheck(private val activity: TaskProgressActivity) : (LatLng, LatLng) -> Pair<Boolean, Double?> {

    override fun invoke(currentLatLng: LatLng, posLocation: LatLng): Pair<Boolean, Double?> {
        return TaskLocationManager.isOutOfRange(
            activity.task?.locationTolerance ?: 0,
            posLocation,
            currentLatLng
        )
    }
}
