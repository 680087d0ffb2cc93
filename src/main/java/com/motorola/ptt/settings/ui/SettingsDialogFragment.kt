/*
 * Builds one of several warning dialogs for the settings screen, chosen by the integer id that
 * newInstance stores in the fragment arguments. onCreateDialog reads that id and fills either a
 * plain AlertDialog.Builder or a BaseDialog. It then wires button handlers that write boolean
 * flags to the default shared preferences or send an explicit broadcast to MainReceiver. Every
 * preference write goes through one editor created before the branch.
 */
package com.motorola.ptt.settings.ui

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainReceiver
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog

class SettingsDialogFragment: AppCompatDialogFragment() {
    companion object {
        const val EXTRA_DIALOG_ID = "extra_dialog_id"
        const val WARN_MOBILE_NETWORK = 1
        const val WARN_WIFI_SLEEP_POLICY = 2
        const val WARN_SCREEN_BUTTON = 3
        const val WARN_CAMERA_BUTTON = 5
        const val WARN_ROAMING_PTT_ACTIVATED = 6
        const val WARN_ROAMING_PTT_DEACTIVATED = 7
        /**
         * Keeping the id in the arguments bundle rather than in a field lets it survive the
         * fragment being recreated, because the framework restores arguments.
         */
        fun newInstance(dialogId: Int): SettingsDialogFragment {
            val bundle = Bundle().apply { putInt(EXTRA_DIALOG_ID, dialogId) }
            return SettingsDialogFragment().apply { arguments = bundle }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        var builder = AlertDialog.Builder(requireActivity())
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // The button handlers below all share this one editor, and each calls apply itself, so
        // nothing is written until a button is pressed.
        val edit: SharedPreferences.Editor = preferences.edit()
        // An id that matches no branch, such as 4, leaves the builder with no title, message or
        // buttons.
        when (requireArguments().getInt(EXTRA_DIALOG_ID)) {
            WARN_SCREEN_BUTTON -> {
                builder.setTitle(R.string.ptt_touch_button_warning_title)
                builder.setMessage(R.string.ptt_touch_button_warning_desc)
                builder.setPositiveButton(R.string.ok_label, null)
            }
            WARN_CAMERA_BUTTON -> {
                builder.setTitle(R.string.ptt_camera_button_warning_title)
                builder.setMessage(R.string.ptt_camera_button_warning_desc)
                builder.setPositiveButton(R.string.ok_label, null)
            }
            WARN_MOBILE_NETWORK -> {
                // BaseDialog replaces the plain builder here. Since the variable is typed as
                // AlertDialog.Builder, BaseDialog must be assignable to it, and the final show
                // call serves both kinds.
                builder = BaseDialog(requireActivity())
                builder.setTitle(R.string.wifi_change_dialog_title)
                builder.setDescription(R.string.wifi_change_dialog_message)
                builder.setCancelable(false)
                // The fragment's own cancelable flag is applied to the dialog it hosts, so the
                // builder flag alone would not stop dismissal by back press or outside touch.
                isCancelable = false
                builder.setPositiveButton(R.string.talkback_send_btn) { dialog, which ->
                    // Do nothing
                }
                builder.setNegativeColor(R.color.moto_btn_textcolor_disabled)
                // Only the negative choice changes settings, by turning preferences_wifi_only on;
                // the positive choice leaves preferences as they are.
                builder.setNegativeButton(R.string.cancel_label) { dialog, which ->
                    edit.putBoolean("preferences_wifi_only", true).apply()
                }
            }
            WARN_WIFI_SLEEP_POLICY -> {
                builder.setTitle(R.string.wifi_sleep_policy_dialog_title)
                builder.setMessage(R.string.wifi_sleep_policy_dialog_message)
                builder.setCancelable(false)
                isCancelable = false
                builder.setPositiveButton(R.string.yes_label) { dialog, which ->
                    edit.putBoolean("preferences_wifi_only", true).apply()
                }
                builder.setNegativeButton(R.string.no_label) { dialog, which ->
                    edit.putBoolean("preferences_wifi_only", false).apply()
                }
            }
            WARN_ROAMING_PTT_ACTIVATED -> {
                builder = BaseDialog(requireActivity())
                builder.setTitle(R.string.data_roaming_attention_title)
                builder.setDescription(R.string.data_roaming_on_summary)
                builder.setPositiveButton(R.string.yes_label) { dialog, _ ->
                    val intent = Intent()
                    intent.action = "com.motorola.ptt.data_roaming_on_action"
                    // The explicit component addresses the broadcast to MainReceiver only, by
                    // class.
                    intent.setClass(builder.context, MainReceiver::class.java)
                    builder.context.sendBroadcast(intent)
                    dialog.dismiss()
                }
                builder.setNegativeButton(R.string.no_label) { dialog, _ ->
                    edit.putBoolean("preferences_data_roaming_flag", false)
                    edit.apply()
                    dialog.dismiss()
                }
                builder.setCancelable(true)
            }
            WARN_ROAMING_PTT_DEACTIVATED -> {
                builder = BaseDialog(requireActivity())
                builder.setTitle(R.string.data_roaming_attention_title)
                builder.setDescription(R.string.data_roaming_off_summary)
                builder.setPositiveButton(R.string.ok_label) { dialog, _ ->
                    val intent = Intent()
                    intent.action = "com.motorola.ptt.data_roaming_off_action"
                    intent.setClass(builder.context, MainReceiver::class.java)
                    builder.context.sendBroadcast(intent)
                    dialog.dismiss()
                }
                builder.setCancelable(true)
            }
        }
        return builder.show()
    }
}
