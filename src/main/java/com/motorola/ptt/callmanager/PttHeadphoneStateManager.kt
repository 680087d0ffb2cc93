/*
 * Keeps track of whether a wired headset is connected and what the push-to-talk floor is doing,
 * and turns headset button presses into local PTT broadcasts and tones based on the stored floor
 * state. Callers must report floor changes through updateFloorState, because
 * onHeadphoneButtonPressed and updateHeadphoneState decide what to do only from that stored value.
 * Unplugging the headset while TALKING releases the floor through the dispatch phone's OMICRON
 * command interface. bindPttService and unbindPttService start and stop PttService, and a flag
 * turns repeated calls into no-ops.
 */
package com.motorola.ptt.callmanager

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.motorola.ptt.MainApp
import com.motorola.ptt.PttService
import com.motorola.ptt.PttTonePlayer
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.NetworkUtils

object PttHeadphoneStateManager {

    private val TAG = PttHeadphoneStateManager::class.java.simpleName
    /**
     * Read once, when the object is first initialized, from the audio service through
     * MainApp.getInstance(); after that it changes only through updateHeadphoneState.
     */
    private var currentPttHeadphoneState = if (isHeadsetOn()) PttHeadphoneState.PLUGGED else PttHeadphoneState.UNPLUGGED
    private var currentFloorState = FloorState.STANDARD
    /**
     * Set by bindPttService and cleared by unbindPttService, so it records only that a start was
     * requested, not whether the service is actually running.
     */
    private var isPttServiceBound = false

    enum class PttHeadphoneState {
        PLUGGED,
        UNPLUGGED
    }

    enum class FloorState {
        STANDARD,
        TALKING,
        LISTENING,
        FULL_DUPLEX,
        INHIBIT,
        CONNECTING,
        UNKNOWN
    }

    /**
     * The new state is stored every time, but only UNPLUGGED leads to any further action.
     */
    fun updateHeadphoneState(pttHeadphoneState: PttHeadphoneState) {
        OLog.v(TAG, "$pttHeadphoneState")

        currentPttHeadphoneState = pttHeadphoneState

        when (pttHeadphoneState) {
            PttHeadphoneState.UNPLUGGED -> {
                // Release a floor that is still held when the headphones are unplugged while talking.
                if (currentFloorState == FloorState.TALKING) {
                    // The floor is released through the XmppRil obtained for the OMICRON
                    // technology, so this path depends on the dispatch phone being an
                    // IdenDispatchPhone.
                    val dispatch = MainApp.getInstance().ipDispatch as IdenDispatchPhone
                    val interface2 = dispatch.getDispatchCommandsInterface(Dispatch.Technology.OMICRON) as XmppRil
                    interface2.releaseFloor()
                }
            }
            else -> {
            }
        }
    }

    fun updateFloorState(floorState: FloorState) {
        OLog.v(TAG, "$floorState")
        currentFloorState = floorState
    }

    /**
     * Returns true for STANDARD, TALKING, LISTENING, INHIBIT and FULL_DUPLEX, and false for
     * CONNECTING and UNKNOWN. The eventId is only logged and never affects the outcome.
     */
    fun onHeadphoneButtonPressed(eventId: Any): Boolean {

        OLog.v(TAG, eventId.toString())

        val context: Context = MainApp.getInstance()
        var intent: Intent? = null
        var result = false

        // At most one intent is built here and sent after the when block. STANDARD sends PTT_DOWN,
        // TALKING sends PTT_UP and plays the clear-to-send tone, LISTENING and INHIBIT only play
        // the reject tone, and FULL_DUPLEX consumes the press with no broadcast.
        when (currentFloorState) {
            FloorState.STANDARD -> {
                intent = Intent("com.motorola.ptt.ACTION_PTT_DOWN").apply {
                    putExtra("extra_event_source", "custom")
                }

                // Without a network connection and with the service disabled, also send a PTT_UP.
                if (!NetworkUtils.isNetworkConnected(context) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("service_enabled", false)) {
                    // The PTT_DOWN goes out here first; the PTT_UP is sent only after the
                    // when block.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    intent = Intent("com.motorola.ptt.ACTION_PTT_UP").apply {
                        putExtra("extra_event_source", "custom")
                    }
                }

                result = true
            }
            FloorState.TALKING -> {
                intent = Intent("com.motorola.ptt.ACTION_PTT_UP").apply {
                    putExtra("extra_event_source", "custom")
                }
                PttTonePlayer.startTone(PttTonePlayer.TONE_CLEAR_TO_SEND)
                result = true
            }
            FloorState.LISTENING, FloorState.INHIBIT -> {
                OLog.d(TAG, "Headphone button pressed when listening to other party.")
                PttTonePlayer.startTone(PttTonePlayer.TONE_REJECT)
                result = true
            }
            FloorState.FULL_DUPLEX -> {
                result = true
            }
            else -> {
                OLog.d(TAG, "Headphone button pressed but do nothing!")
            }
        }

        // The intent stays null in the LISTENING, INHIBIT, FULL_DUPLEX and fallback cases, so
        // nothing is broadcast for them.
        intent?.let {
            LocalBroadcastManager.getInstance(context).sendBroadcast(it)
        }

        return result
    }

    /**
     * Below Android M this uses the wired-headset flag. From M on, it returns true when any output
     * device from getDevices(2) has type 3 or 4, and false when there is none.
     */
    fun isHeadsetOn(): Boolean {
        val manager = MainApp.getInstance().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        var headsetFound = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return manager.isWiredHeadsetOn
        }
        for (device in manager.getDevices(2)) {
            if (device.type == 4 || device.type == 3) headsetFound = true
        }
        return headsetFound
    }

    /**
     * Uses startForegroundService on Android O and above and startService below that. Further
     * calls do nothing until unbindPttService clears the flag.
     */
    fun bindPttService(receivedContext: Context? = MainApp.getInstance()) {
        if (!isPttServiceBound) {
            OLog.d(TAG, "Binding Headset PTT Service")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                receivedContext?.startForegroundService(Intent(receivedContext, PttService::class.java))
            } else {
                receivedContext?.startService(Intent(receivedContext, PttService::class.java))
            }
            isPttServiceBound = true
        }
    }

    /**
     * Does nothing unless bindPttService ran first, and it clears the flag so a later bind starts
     * the service again.
     */
    fun unbindPttService(receivedContext: Context? = MainApp.getInstance()) {
        if (isPttServiceBound) {
            OLog.d(TAG, "Unbinding Headset PTT Service")
            receivedContext?.stopService(Intent(receivedContext, PttService::class.java))
            isPttServiceBound = false
        }
    }
}
