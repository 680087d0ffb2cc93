/*
 * Reacts to wired headset plug broadcasts. Each one refreshes the service notification and records
 * the plugged state in default preferences. Only when service_enabled is true does it ask
 * PttHeadphoneStateManager to bind or unbind the PTT service. The connection object holds
 * pttServiceBinder from onServiceConnected until onServiceDisconnected.
 */
package com.motorola.ptt.headset

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.IBinder
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.PttService
import com.motorola.ptt.callmanager.PttHeadphoneStateManager
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.service.ServiceNotificationManager

class HeadsetBroadcastReceiver : BroadcastReceiver() {

    /**
     * Set on every headset broadcast before the handlers run, because both handlers read it to
     * obtain preferences.
     */
    private var context: Context? = null
    private var pttServiceBinder: PttService.PttServiceBinder? = null

    companion object {
        const val TAG = "HeadsetBroadcastReceiver"
    }

    override fun onReceive(receivedContext: Context?, headsetIntent: Intent?) {
        if (headsetIntent?.action == Intent.ACTION_HEADSET_PLUG) {
            context = receivedContext ?: MainApp.getInstance()
            ServiceNotificationManager.updateNotification()
            // A missing state extra defaults to 0 and is treated as an unplug. Values other than 0
            // and 1 only refresh the notification.
            val headSet = headsetIntent?.getIntExtra("state", 0)

            when (headSet) {
                0 -> handleHeadsetUnplugged()
                1 -> handleHeadsetPlugged()
            }
        }
    }

    private fun handleHeadsetUnplugged() {
        OLog.d(TAG, "Headset Unplugged")
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The plugged flag is written even when the service is disabled, so it tracks the headset
        // regardless of service state.
        sharedPreferences.edit().putBoolean("preference_headset_is_plugged", false).apply()

        if (isServiceEnabled(sharedPreferences)) {
            PttHeadphoneStateManager.unbindPttService()
        }
    }

    private fun handleHeadsetPlugged() {
        OLog.d(TAG, "Headset Plugged")
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPreferences.edit().putBoolean("preference_headset_is_plugged", true).apply()

        if (isServiceEnabled(sharedPreferences)) {
            PttHeadphoneStateManager.bindPttService()
        }
    }

    private fun isServiceEnabled(sharedPreferences: SharedPreferences): Boolean {
        // A missing key counts as disabled, so nothing is bound until service_enabled has been
        // saved as true.
        return sharedPreferences.getBoolean("service_enabled", false)
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, serviceBinder: IBinder) {
            // Any other binder type is ignored and leaves pttServiceBinder unchanged.
            if (serviceBinder !is PttService.PttServiceBinder) {
                OLog.d(TAG, "service is not PttServiceBinder!")
                return
            }

            OLog.d(TAG, "Ptt service connected")
            pttServiceBinder = serviceBinder
        }

        override fun onServiceDisconnected(className: ComponentName) {
            OLog.d(TAG, "Service disconnected")
            pttServiceBinder = null
        }
    }

}
