/*
 * Holds an address as received from the remote side, with every field nullable and defaulting to
 * null, and converts it into the Address model through toAddress.
 */
package com.motorola.ptt.schedule.task.management.remote

import com.motorola.ptt.schedule.task.management.model.Address
import com.motorola.ptt.schedule.task.management.model.GeoLocation

data class AddressResponse(
    var id: Long? = null,
    var address: String? = null,
    var district: String? = null,
    var number: String? = null,
    var complement: String? = null,
    var city: String? = null,
    var state: String? = null,
    var country: String? = null,
    var zip: String? = null,
    var coordinates: String? = null
) {
    /**
     * The response id is stored as remoteId, and the coordinates string becomes location through
     * the toGeoLocation extension that with(GeoLocation.Converter) brings into scope.
     */
    fun toAddress(): Address =
        Address(
            remoteId = id,
            address = address,
            district = district,
            number = number,
            complement = complement,
            city = city,
            state = state,
            country = country,
            zip = zip,
            location = with(GeoLocation.Converter) { coordinates.toGeoLocation() }
        )
}
