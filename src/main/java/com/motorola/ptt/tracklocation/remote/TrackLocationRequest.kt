/*
 * Holds the track-location permission value for a request; it is nullable and defaults to an empty
 * string.
 */
package com.motorola.ptt.tracklocation.remote

data class TrackLocationRequest(
    var trackLocationPermission: String? = ""
)
