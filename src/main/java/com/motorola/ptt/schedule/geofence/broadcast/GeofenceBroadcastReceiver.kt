/*
 * Receives geofence broadcasts and passes the unchanged Intent to GeofenceJobIntentService, so the
 * event is handled as queued background work rather than inside onReceive.
 */
package com.motorola.ptt.schedule.geofence.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.geofence.service.GeofenceJobIntentService

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "GeofenceBroadcastReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        OLog.d(TAG, "Geofence event triggered!")
        GeofenceJobIntentService.enqueueWork(context, intent)
    }
}
