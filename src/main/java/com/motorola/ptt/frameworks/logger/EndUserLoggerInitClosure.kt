/*
 * Handles the stop-logging broadcast by ending the end-user logging session. If the intent marks
 * the session as timed out, it first logs a timeout analytics event, then stops the logger, sets
 * its status to 3 and pushes that status to the UI.
 */
package com.motorola.ptt.frameworks.logger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.motorola.ptt.analytics.AnalyticsWrapper

class EndUserLoggerInitClosure internal constructor() :
    BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        intent.action?.let {
            if ("INTENT_STOP_LOGGING_ALARM" == it) {
                OLog.d("EndUserLogger", "INTENT_STOP_LOGGING_ALARM")

                if (intent.hasExtra("extra_is_eul_timeout") && intent.getBooleanExtra(
                        "extra_is_eul_timeout",
                        false
                    )
                ) {
                    AnalyticsWrapper.logEndUserLogAction(AnalyticsWrapper.EndUserLogAction.END_TIMEOUT)
                }

                EndUserLogger.stopLogging()
                // Status is assigned before updateUIStatus, so the UI receives the new value
                // rather than the old one.
                EndUserLogger.status = 3
                EndUserLogger.updateUIStatus(EndUserLogger.status)
            }
        }
    }
}
