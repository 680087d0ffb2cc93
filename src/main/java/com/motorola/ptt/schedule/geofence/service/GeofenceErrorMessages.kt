/*
 * Turns geofencing failures into localized, readable strings taken from the app's string
 * resources. The exception overload pulls the status code out of an ApiException and passes it to
 * the code overload. Any other exception gives the generic unknown-error string. The code overload
 * maps three GeofenceStatusCodes to their own messages and every other code to the same
 * unknown-error text.
 */
package com.motorola.ptt.schedule.geofence.service

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.GeofenceStatusCodes
import com.motorola.ptt.R

class GeofenceErrorMessages {

    companion object {
        private const val TAG = "GeofenceErrorMessages"

        fun getErrorString(context: Context, e: Exception): String {
            // Only ApiException carries a status code, so other exception types cannot be matched
            // to a specific message.
            return if (e is ApiException) {
                getErrorString(
                    context, e.statusCode
                )
            } else {
                context.resources.getString(
                    R.string.geofence_unknown_error
                )
            }
        }

        fun getErrorString(context: Context, errorCode: Int): String {
            val resources = context.resources
            // A code that is not one of the three listed, such as a general API failure, falls
            // through to the unknown-error string.
            return when (errorCode) {
                GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> resources.getString(
                    R.string.geofence_not_available
                )
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> resources.getString(
                    R.string.geofence_too_many_geofences
                )
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> resources.getString(
                    R.string.geofence_too_many_pending_intents
                )
                else -> resources.getString(
                    R.string.geofence_unknown_error
                )
            }
        }
    }
}
