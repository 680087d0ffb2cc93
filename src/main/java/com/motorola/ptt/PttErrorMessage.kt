/*
 * Turns PTT failures into user feedback as toasts, dialogs and error tones.
 * showErrorMessageFromService and showErrorMessageForCallAlert both map a DisconnectCause through
 * getResIdByDisconnectCause to a string resource and a tone value. They then choose the toast text
 * from airplane mode, a reason or detail code, or the alert kind, and pass the tone to
 * PttTonePlayer. showErrorMessageFromApp checks the stored service_enabled preference, airplane
 * mode and connectivity in that order and opens a DialogActivity for the first that fails;
 * otherwise it toasts the PttErrorType's string on the UI thread. The object holds no state beyond
 * its constants.
 */
package com.motorola.ptt

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT

import androidx.preference.PreferenceManager

import com.motorola.ptt.DialogActivity.DialogType
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection.DisconnectCause
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.NetworkUtils

import java.util.Locale

import org.jetbrains.anko.runOnUiThread

object PttErrorMessage {

    /**
     * Show an error message according to a Service disconnect cause. The ID of the string to be
     * shown is paired with a tone that is played as an error tone when requested.
     */
    @JvmStatic
    @JvmOverloads
    fun showErrorMessageFromService(context: Context,
                                     disconnectCause: DisconnectCause,
                                     reason: Int? = null,
                                     needPlayErrorTone: Boolean) {
        // A var because stringId is replaced by the airplane-mode title below; errorSound keeps
        // its mapped value, so airplane mode still plays the cause's tone.
        var (stringId, errorSound) = getResIdByDisconnectCause(disconnectCause)

        // An unmapped cause yields INVALID_ERROR_ID in both halves, so the result is only a log
        // line, with no toast and no tone.
        if (stringId == INVALID_ERROR_ID) {
            OLog.e(TAG, "Invalid error ID received on PTT")
        } else if (NetworkUtils.isAirplaneModeOn(context)) {
            stringId = R.string.airplane_enabled_dialog_title
            val toastForError = Toast.makeText(context, context.getString(stringId), LENGTH_SHORT)
            toastForError.show()
            toastForError.setGravity(Gravity.CENTER, 0, 0)
        } else if (reason != null) {
            // The reason is appended in upper-case hex: reason 255 shows "FF" and 4096 shows
            // "1000". toHexString treats the value as unsigned, so -1 shows "FFFFFFFF".
            val reasonHex = Integer.toHexString(reason).uppercase(Locale.ROOT)
            val toastForError = Toast.makeText(context, context.getString(stringId) + " " + reasonHex, LENGTH_SHORT)
            toastForError.show()
            toastForError.setGravity(Gravity.CENTER, 0, 0)
        } else {
            val toastForError = Toast.makeText(context, context.getString(stringId), LENGTH_SHORT)
            toastForError.show()
            toastForError.setGravity(Gravity.CENTER, 0, 0)
        }
        // The tone is skipped when the cause was unmapped or when the caller passed
        // needPlayErrorTone as false.
        if (errorSound != INVALID_ERROR_ID) {
            if(needPlayErrorTone) PttTonePlayer.startTone(errorSound)
        }
    }

    /**
     * Shows the feedback for a failed call alert, with text chosen by cause and by whether it was
     * a Mototalk alert. Unlike the service path, there is no airplane-mode branch, and every
     * mapped cause plays a tone because all mapped tone values are 4 or 8.
     */
    @JvmStatic
    fun showErrorMessageForCallAlert(context: Context,
                                     disconnectCause: DisconnectCause,
                                     detailCause: Int,
                                     isMototalkAlert: Boolean) {
        val (stringId, errorSound) = getResIdByDisconnectCause(disconnectCause)

        if (stringId == INVALID_ERROR_ID) {
            OLog.e(TAG, "Invalid error ID received on PTT")
        } else if (disconnectCause == DisconnectCause.GENERAL_ERROR) {
            val reasonHex = Integer.toHexString(detailCause).uppercase(Locale.ROOT)
            val toastForError = Toast.makeText(context, context.getString(stringId) + " " + reasonHex, LENGTH_SHORT)
            toastForError.show()
            toastForError.setGravity(Gravity.CENTER, 0, 0)
        } else {
            if (isMototalkAlert) {
                val toastForError = Toast.makeText(context, context.getString(stringId), LENGTH_SHORT)
                toastForError.show()
                toastForError.setGravity(Gravity.CENTER, 0, 0)
            } else {
                // For a non-Mototalk alert, a fleet restriction gets its own
                // call_alert_not_allowed text. Every other cause shows call_alert_failed, then a
                // comma, then the cause's own text.
                if (disconnectCause == DisconnectCause.CALL_HAS_FLEET_RESTRICTION) {
                    val toastForError = Toast.makeText(context, context.getString(R.string.call_alert_not_allowed), LENGTH_SHORT)
                    toastForError.show()
                    toastForError.setGravity(Gravity.CENTER, 0, 0)
                } else {
                    val toastForError = Toast.makeText(context,
                        context.getString(R.string.call_alert_failed) + ", " + context.getString(stringId), LENGTH_SHORT)
                    toastForError.show()
                    toastForError.setGravity(Gravity.CENTER, 0, 0)
                }
            }
        }
        if (errorSound != INVALID_ERROR_ID) {
            // Non-Mototalk alerts play tone value 1 in place of the mapped tone; Mototalk alerts
            // play the mapped one.
            PttTonePlayer.startTone(
                if (!isMototalkAlert) 1 else errorSound)
        }
    }

    /**
     * Show an error message for the PTT App, or open a dialog when the service is disabled, the
     * device is in airplane mode or there is no network connection.
     */
    @JvmStatic
    fun showErrorMessageFromApp(context: Context, pttErrorType: PttErrorType) {

        // service_enabled defaults to true, so a device with no stored preference counts as
        // enabled.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val serviceState = prefs.getBoolean("service_enabled", true)

        // Only the first failing check opens a dialog, and no toast is shown in that case; the
        // order means a disabled service wins over airplane mode, and airplane mode wins over a
        // missing connection.
        if (!serviceState) {
            openDialogActivity(context, DialogType.APP_NOT_ENABLED)
        } else if (NetworkUtils.isAirplaneModeOn(context)) {
            openDialogActivity(context, DialogType.IN_AIRPLANE_MODE)
        } else if (!NetworkUtils.isNetworkConnected(context)) {
            openDialogActivity(context, DialogType.NO_CONNECTION)
        } else {
            // Anko's runOnUiThread lets background callers show the toast, and inside the block
            // this is the context. INVALID_ERROR_ID has a null stringResource, so it shows
            // nothing.
            context.runOnUiThread {
                pttErrorType.stringResource?.let {
                    val toast = Toast.makeText(this, it, LENGTH_SHORT)
                    toast.show()
                    toast.setGravity(Gravity.CENTER, 0, 0)
                }
            }
        }
    }

    @JvmStatic
    fun openDialogActivity(context: Context, dialogType: DialogType) {
        val intent = Intent(context, DialogActivity::class.java)
        // The type travels as its ordinal, which depends on the declaration order of DialogType,
        // so reordering those constants changes the number sent.
        intent.putExtra("extra_dialog_type", dialogType.ordinal)
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context such
        // as a service or the application.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * Several causes share a pair. For example, INTERNET_TROUBLE and the three timeout causes give
     * error_internet_trouble with tone 4, while the two OMICRON_ALLOWED causes give the same text
     * with tone 8. Any cause not listed is logged and returns (-1, -1).
     */
    private fun getResIdByDisconnectCause(disconnectCause: DisconnectCause): Pair<Int, Int> {
        return when (disconnectCause) {
            DisconnectCause.NUMBER_NOT_IN_SERVICE -> {
                R.string.error_number_not_in_service to 8
            }
            DisconnectCause.INTERNET_TROUBLE,
            DisconnectCause.OMEGA_NATIVE_TIMEOUT,
            DisconnectCause.OMICRON_CALL_TIMEOUT,
            DisconnectCause.OMICRON_BINDING_TIMEOUT -> {
                R.string.error_internet_trouble to 4
            }
            DisconnectCause.OUT_OF_ORDER -> {
                R.string.error_out_of_order to 4
            }
            DisconnectCause.SERVICE_RESTRICTED -> {
                R.string.order_service_restricted to 8
            }
            DisconnectCause.NOT_AVAILABLE -> {
                R.string.error_not_available to 8
            }
            DisconnectCause.SERVICE_CONFLICT -> {
                R.string.error_service_conflict to 8
            }
            DisconnectCause.TARGET_UNAVAILABLE,
            DisconnectCause.CALL_TARGET_REJECTED,
            DisconnectCause.TARGET_UNAUTHORIZED -> {
                R.string.error_target_unauthorized to 8
            }
            DisconnectCause.GENERAL_ERROR,
            DisconnectCause.CROWD_NOT_FOUND -> {
                R.string.error_generic to 8
            }
            DisconnectCause.OUT_OF_SERVICE -> {
                R.string.error_out_of_service to 8
            }
            DisconnectCause.TARGET_NOT_REACHABLE -> {
                R.string.error_target_not_reachable to 8
            }
            DisconnectCause.UNDEFINED -> {
                R.string.error_undefined to 8
            }
            DisconnectCause.BUSY_IN_DISPATCH -> {
                R.string.error_busy_in_dispatch to 8
            }
            DisconnectCause.BUSY_IN_ANOTHER_CALL -> {
                R.string.error_busy_in_another_call to 8
            }
            DisconnectCause.BUSY_IN_DATA -> {
                /* Busy in a data call */
                R.string.error_busy_in_data to 8
            }
            DisconnectCause.EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED,
            DisconnectCause.TARGET_NOT_OMICRON_ALLOWED -> {
                R.string.error_internet_trouble to 8
            }
            DisconnectCause.BAD_CROWD_VERSION -> {
                R.string.wrong_version_message to 8
            }
            DisconnectCause.CALL_TARGETS_NOT_RESPONDING -> {
                R.string.no_crowdcall_members_available to 8
            }
            DisconnectCause.CROWD_BUSY_IN_ANOTHER_CALL -> {
                R.string.crowd_busy_in_another_call to 8
            }
            DisconnectCause.CALL_HAS_FLEET_RESTRICTION,
            DisconnectCause.CALL_NOT_ALLOWED -> {
                R.string.call_not_allowed to 8
            }
            else -> {
                OLog.e(TAG, "Invalid error ID received on PTT")
                Pair(INVALID_ERROR_ID, INVALID_ERROR_ID)
            }
        }
    }

    private const val TAG = "PttErrorMessage"
    /**
     * Sentinel for both halves of the pair; it cannot collide with a mapped tone, since those are
     * only 4 or 8.
     */
    private const val INVALID_ERROR_ID = -1
}
