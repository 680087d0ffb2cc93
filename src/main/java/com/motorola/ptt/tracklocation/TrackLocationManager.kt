package com.motorola.ptt.tracklocation

/**
 * Company location tracking. Written by part "database" with only the answer type that Profile
 * (an entity) holds; part "profile" owns and completes it.
 */
object TrackLocationManager {

    /**
     * The user's answer to a tracking request, stored as [value] in the preference
     * "preference_track_location_response" and sent by name in the profile.
     */
    enum class RequestAnswer(val value: Int) {
        NOT_REQUESTED(0),
        PENDING(1),
        ACCEPTED(2),
        DENIED(3)
    }
}
