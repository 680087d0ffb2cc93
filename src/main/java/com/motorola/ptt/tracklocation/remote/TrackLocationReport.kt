package com.motorola.ptt.tracklocation.remote

/**
 * One location report: position in degrees, accuracy in metres, time of the fix in epoch
 * milliseconds.
 */
data class TrackLocationReport(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val timestamp: Long
)
