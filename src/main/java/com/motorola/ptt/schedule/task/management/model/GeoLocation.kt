/*
 * Latitude/longitude value with converters to and from the Maps LatLng type and a parser for
 * "lat,lng" text.
 */
package com.motorola.ptt.schedule.task.management.model

import com.google.android.gms.maps.model.LatLng

data class GeoLocation(val latitude: Double, val longitude: Double) {
    object Converter {

        @JvmStatic
        fun GeoLocation.toLatLng(): LatLng {
            return LatLng(this.latitude, this.longitude)
        }

        @JvmStatic
        fun LatLng.toGeoLocation(): GeoLocation {
            return GeoLocation(this.latitude, this.longitude)
        }

        fun String?.toGeoLocation(): GeoLocation? {
            return if (this != null) {
                try {
                    // "1.5,2.5" gives (1.5, 2.5) and extra fields are ignored; fewer than two
                    // parts or a non-numeric part throws, which yields null.
                    val (latitude, longitude) = this.split(",").map { it.toDouble() }
                    GeoLocation(latitude, longitude)
                } catch (e: Exception) {
                    null
                }
            } else null
        }
    }
}
