/*
 * Place with name, address, coordinates and photo reference, all held as strings.
 */
package com.motorola.ptt.schedule.workday.model

data class Location(
    var name: String,
    var address: String,
    var coordinates: String,
    var photoReference: String
)
