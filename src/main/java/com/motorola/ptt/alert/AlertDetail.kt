/*
 * Drives the audible part of one incoming call alert from address, from construction until
 * removeAlertSound. The constructor starts everything: a 15-minute exact alarm that broadcasts a
 * dismiss intent to CallAlertReceiver, an optional timeout that stops the tone, and a tone loop
 * repeating every 15 s on a Handler. It also requests transient audio focus, overrides the PTT
 * input address with the alerting party, and registers a call-state listener. A cellular call, the
 * timeout, and removeAlertSound all end the tone through stopAlertRingtone. Only removeAlertSound
 * also cancels the alarm, drops the address override and unregisters the listener.
 */
package com.motorola.ptt.alert

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.preference.PreferenceManager
import com.motorola.ptt.CallAlertReceiver
import com.motorola.ptt.MainApp
import com.motorola.ptt.PttTonePlayer
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.input.InputManager
import com.motorola.ptt.input.OverriddenAddress
import com.motorola.ptt.input.OverriddenOrigin
import com.motorola.ptt.notification.alert.AlertNotificationManager
import com.motorola.ptt.settings.ui.SettingsFragment
import com.motorola.ptt.util.DeviceProfile
import com.motorola.ptt.util.PttUtils

class AlertDetail(val address: String, val context: Context = MainApp.getInstance()) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val telephonyManager =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Logged as milliseconds; defaults to SettingsFragment.DEFAULT_DURATION when unset.
     */
    private var alertRingtoneTimeout =
        sharedPreferences.getInt("alertdurationId", SettingsFragment.DEFAULT_DURATION)
    /**
     * The stored tone index is an offset from TONE_CA_STYLE_1. For example, index 2 plays
     * TONE_CA_STYLE_1 + 2.
     */
    private var ringtoneId =
        sharedPreferences.getInt("alerttoneId", 0) + PttTonePlayer.TONE_CA_STYLE_1
    /**
     * A nullable var so the runnable can refer to itself to repost.
     */
    private var alertRingtoneRunnable: Runnable? = null

    /**
     * A ringing or off-hook cellular call stops the tone and clears the pending alert
     * notification. Idle is only logged, and the alert object itself stays registered.
     */
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    OLog.d(TAG, "Call is in idle state")
                }
                TelephonyManager.CALL_STATE_RINGING,
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    stopAlertRingtone()
                    AlertNotificationManager.clearPendingAlertNotification()
                }
                else -> {
                    OLog.e(TAG, "Call state unidentified")
                }
            }
        }
    }
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * The alert's only alarm; the ringtone timeout stops just the tone, on alertRingtoneHandler.
     */
    private val clearAllTimerOutPendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent("com.motorola.ptt.DISMISS_INCALL_ALERT").setClass(
                context,
                CallAlertReceiver::class.java
            ),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    /**
     * Created on the constructing thread's Looper, so construction needs a Looper thread. Both the
     * timeout and the loop post here, so one removeCallbacksAndMessages(null) cancels both.
     */
    private val alertRingtoneHandler: Handler = Handler()
    /**
     * Focus changes are only logged; losing focus never stops the tone.
     */
    private val audioFocusListener: AudioManager.OnAudioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                    OLog.i(TAG, "PttMTCallAlert: Received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
                    OLog.i(TAG, "PttMTCallAlert: Received AUDIOFOCUS_LOSS_TRANSIENT")
                AudioManager.AUDIOFOCUS_LOSS ->
                    OLog.i(TAG, "PttMTCallAlert: Received AUDIOFOCUS_LOSS")
                AudioManager.AUDIOFOCUS_GAIN ->
                    OLog.i(TAG, "PttMTCallAlert: received AUDIOFOCUS_GAIN")
                else -> OLog.e(TAG, "PttMTCallAlert: Unknown audio focus change code")
            }
        }

    init {
        // 900000 ms is 15 minutes. Each instance builds an equal PendingIntent (same request code
        // and intent), so AlarmManager replaces an earlier alert's alarm, and cancel removes
        // whichever was set last.
        alarmManager
            .setExact(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900000,
                clearAllTimerOutPendingIntent
            )
        OLog.d(TAG, "Alert ringtone timeout is $alertRingtoneTimeout ms")
        // A timeout of 0 or less never stops the tone, leaving only the 15 min dismissal; the
        // 500 ms margin lets the last tone start before the tone is stopped.
        if (alertRingtoneTimeout > 0) {
            // For example, a timeout of 30000 stops at 30.5 s, after tones at 0, 15 and 30 s.
            alertRingtoneHandler.postDelayed({ stopAlertRingtone() }, alertRingtoneTimeout + 500L)
        }
        // Plays the tone only when the foreground dispatch call has no connection, a dead one, or
        // a call-alert connection. It reposts itself every 15 s either way, so tones resume once a
        // live call ends.
        alertRingtoneRunnable = Runnable {
            val currentCall = MainApp.getInstance().ipDispatch.foregroundDispatchCall
            val connection = currentCall.connection
            if ((connection == null || !connection.isAlive || connection is CallAlertConnection)) {
                PttTonePlayer.startTone(ringtoneId)
            }
            alertRingtoneRunnable?.let { alertRingtoneHandler.postDelayed(it, 15000) }
        }
        // The first tone is queued, not played inline; it runs after the constructor returns to
        // the Looper.
        alertRingtoneRunnable?.let { alertRingtoneHandler.post(it) }
        // The manufacturer is matched case-insensitively.
        val streamType =
            if (DeviceProfile.getManufacturer().equals(
                    "motorola",
                    true
                )
            ) AudioManager.STREAM_NOTIFICATION else AudioManager.STREAM_RING
        // The request's result is ignored; the loop already posted plays even if focus is denied.
        audioManager.requestAudioFocus(
            audioFocusListener, streamType,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
        // removeAlertSound clears only overrides from the ALERT origin.
        InputManager.getInstance().setOverriddenAddress(OverriddenAddress(address, OverriddenOrigin.ALERT))
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    private fun stopAlertRingtone() {
        // The null token removes every pending callback here, both the timeout and the next loop
        // run.
        alertRingtoneHandler.removeCallbacksAndMessages(null)
        // The shared tone player is left untouched while a dispatch call is active.
        if (!PttUtils.isDispatchCallActive()) {
            PttTonePlayer.stopTone()
        }
        audioManager.abandonAudioFocus(audioFocusListener)
    }

    /**
     * Cancels the alarm before stopping so no broadcast fires after teardown; must be called to
     * unregister the call-state listener.
     */
    fun removeAlertSound() {
        alarmManager.cancel(clearAllTimerOutPendingIntent)
        stopAlertRingtone()
        InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.ALERT)
        // Unregistration uses the application's TelephonyManager; listen with LISTEN_NONE removes
        // this listener object's registration.
        val telephonyService =
            MainApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyService.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    companion object {
        private const val TAG = "AlertDetail"
    }
}
