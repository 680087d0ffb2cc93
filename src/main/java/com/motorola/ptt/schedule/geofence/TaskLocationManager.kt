/*
 * Turns the in-range check from LocationUtils into an out-of-range flag and keeps its Double value
 * as it is.
 */
package com.motorola.ptt.schedule.geofence

import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.conversation.location.ui.LocationUtils

object TaskLocationManager {
    fun isOutOfRange(range: Int,
                     latLngPos: LatLng,
                     latLngUser: LatLng): Pair<Boolean, Double> {
        val isInRange = LocationUtils.isInRange(latLngPos, latLngUser, range)

        // Only the Boolean is negated, so true means the user is outside range of the position.
        return Pair(!isInRange.first, isInRange.second)
    }
}
