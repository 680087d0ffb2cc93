/*
 * Holds one member's location: coordinates, their Base64 comma-joined form, last update time,
 * sharing flag and an optional list of live location ids. The secondary constructor derives all of
 * these from a LiveLocation. getIdsForQuery turns the collected ids into a parenthesized list.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.util.Base64

import com.motorola.ptt.model.livelocation.LiveLocation

class LocationByUfmi(
    var ufmi: String,
    var latitude: Double,
    var longitude: Double,
    var locationBase64: String,
    private var liveLocationIdList: ArrayList<Long>? = arrayListOf(),
    var latestLocationDate: Long? = null,
    var isSharing: Boolean
) {

    /**
     * A LiveLocation with a null id leaves the id list null instead of empty.
     */
    constructor(liveLocation: LiveLocation, ufmi: String, isSharing: Boolean, ) :
            this(ufmi,
                    liveLocation.latitude,
                    liveLocation.longitude,
                    encodeCoordinates(liveLocation),
                    liveLocation.liveLocationId?.let { arrayListOf(it) },
                    liveLocation.lastUpdated,
                    isSharing)

    /**
     * A null or empty list is replaced before adding, so ids added after a null-list construction
     * are kept.
     */
    fun addLiveLocationId(liveLocationId: Long) {
            if (liveLocationIdList.isNullOrEmpty()) {
                liveLocationIdList = arrayListOf()
            }

            liveLocationIdList?.add(liveLocationId)
    }

    /**
     * Example: ids 4 and 9 build "4,9,", and dropping the trailing comma gives "(4,9)". A null or
     * empty list gives "()".
     */
    fun getIdsForQuery(): String {
        val idsForQuery = StringBuilder()
        liveLocationIdList?.forEach { liveLocationId ->
            idsForQuery.append("${liveLocationId},")
        }
        return "(" + idsForQuery.dropLast(1) + ")"
    }

    companion object {
        /**
         * Joins latitude and longitude with a comma, matching what EndLocationIQ.Provider splits.
         * For example, 1.5 and 2.0 become "1.5,2.0" before encoding on a single line.
         */
        private fun encodeCoordinates(liveLocation: LiveLocation): String {
            liveLocation.run {
                val coordinates = "$latitude,$longitude"
                val coordinatesByteArray = coordinates.toByteArray()
                return Base64.encodeToString(coordinatesByteArray, Base64.NO_WRAP)
            }
        }
    }
}
