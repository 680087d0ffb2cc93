/*
 * Shows one modal dialog, chosen by an ordinal extra, and finishes when it is dismissed, with no
 * open or close animation. onCreate decodes the extra into a DialogType, and showDialog fills a
 * BaseDialog with the title, text and buttons for that type. A dismiss listener then ends the
 * activity. Buttons either only dismiss or first open a settings screen, falling back to the
 * in-app SettingsActivity when the system has none. For APP_NOT_ENABLED the flow may pass through
 * a permission request, whose result enables the account and finishes.
 */
package com.motorola.ptt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.settings.ui.SettingsActivity

class DialogActivity : BaseActivity() {
    companion object {
        /**
         * Only builds the Intent and does not start it, so the caller must pass it to
         * startActivity. NEW_TASK lets a non-activity context start it.
         */
        @JvmStatic
        fun showNetworkUnavailableDialog(packageContext: Context) =
            Intent(packageContext, DialogActivity::class.java).apply {
                putExtra(
                    "extra_dialog_type",
                    DialogType.NO_CONNECTION.ordinal
                )
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

        const val TAG = "DialogActivity"

        /**
         * Request code handed to PermissionManager and matched in onRequestPermissionsResult;
         * other codes are left to the superclass.
         */
        private const val REQUEST_MANDATORY_PERMISSIONS = 1000
    }

    /**
     * Stays UNDEFINED until onCreate decodes the extra; a type with no branch in showDialog makes
     * the activity finish.
     */
    private var dialogType = DialogType.UNDEFINED
    private var baseDialog: BaseDialog? = null
    /**
     * Cleared only when the turn-on button finds mandatory permissions missing, so dismissing the
     * dialog leaves the activity running for the permission result.
     */
    private var shouldFinishOnDismiss = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Zero resources turn off the enter transition; finish does the same for the exit.
        overridePendingTransition(0, 0)
        // A missing extra falls back to UNDEFINED's ordinal, and toDialogType also maps any
        // ordinal without a constant to UNDEFINED.
        dialogType = DialogType.toDialogType(
            intent.getIntExtra(
                "extra_dialog_type",
                DialogType.UNDEFINED.ordinal
            )
        )
        shouldFinishOnDismiss = true
        baseDialog = BaseDialog(this)
        val dialog = baseDialog ?: return
        showDialog(dialog, this)
    }

    private fun showDialog(
        dialog: BaseDialog,
        activity: DialogActivity
    ) {
        baseDialog?.apply {
            when (dialogType) {
                DialogType.APP_NOT_ENABLED,
                -> {
                    setTitle(
                        getString(
                            R.string.app_not_enabled_dialog_title,
                            getString(R.string.app_name)
                        )
                    )
                    setDescription(
                        getString(
                            R.string.app_not_enabled_dialog_message,
                            getString(R.string.app_name)
                        )
                    )
                    setPositiveButton(R.string.turn_on_label) {
                        // When permissions are already held, the account is enabled at once.
                        // Otherwise the activity is kept open for onRequestPermissionsResult,
                        // which handles the same request code.
                        if (PermissionManager.hasMandatoryPermissions(
                                activity,
                                REQUEST_MANDATORY_PERMISSIONS
                            )
                        ) {
                            NdmAccount.setNdmEnabled(true)
                        } else {
                            shouldFinishOnDismiss = false
                        }
                        this.dialog.dismiss()
                    }
                    setNegativeButton(R.string.cancel_label) {
                        this.dialog.dismiss()
                    }
                }

                DialogType.IN_AIRPLANE_MODE,
                -> {
                    setTitle(R.string.airplane_enabled_dialog_title)
                    // When no system activity can show airplane mode settings, the text switches
                    // to the manual message and the button opens the in-app SettingsActivity
                    // instead.
                    var action = Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
                    if (action.resolveActivity(packageManager) != null) {
                        setDescription(R.string.airplane_enabled_dialog_message)
                    } else {
                        setDescription(R.string.airplane_enabled_manual_dialog_message)
                        action = Intent(activity, SettingsActivity::class.java)
                    }
                    setPositiveButton(R.string.activity_label_settings) {
                        startActivity(action)
                        this.dialog.dismiss()
                    }
                    setNegativeButton(R.string.cancel_label) {
                        this.dialog.dismiss()
                    }
                }

                DialogType.NO_CONNECTION,
                -> {
                    setTitle(R.string.internet_not_available_dialog_title)
                    setDescription(R.string.internet_not_available_dialog_message)
                    // Same fallback as airplane mode, but the description is the same either way.
                    val action = Intent(Settings.ACTION_WIRELESS_SETTINGS).let {
                        if (it.resolveActivity(packageManager) == null) {
                            Intent(activity, SettingsActivity::class.java)
                        } else {
                            it
                        }
                    }
                    setPositiveButton(R.string.activity_label_settings) {
                        startActivity(action)
                        this.dialog.dismiss()
                    }
                    setNegativeButton(R.string.cancel_label) {
                        this.dialog.dismiss()
                    }
                    setCancelable(false)
                }

                DialogType.DATA_ROAMING_DISABLED,
                -> {
                    setTitle(R.string.data_roaming_disabled_dialog_title)
                    setDescription(R.string.data_roaming_disabled_dialog_message)
                    val action = Intent(Settings.ACTION_DATA_ROAMING_SETTINGS).let {
                        if (it.resolveActivity(packageManager) == null) {
                            Intent(activity, SettingsActivity::class.java)
                        } else {
                            it
                        }
                    }
                    setPositiveButton(R.string.activity_label_settings) {
                        startActivity(action)
                        this.dialog.dismiss()
                    }
                    setNegativeButton(R.string.cancel_label) {
                        this.dialog.dismiss()
                    }
                    setCancelable(false)
                }
                DialogType.FILE_NAME_NOT_EXIST -> {
                    setTitle(R.string.file_name_not_exist_dialog_title)
                    setPositiveButton(android.R.string.ok) {
                        this.dialog.dismiss()
                    }
                }

                DialogType.AUDIO_DUMP_INSUFFICIENT_MEMORY,
                -> {
                    setTitle(R.string.audio_dump_low_memory_title)
                    setDescription(R.string.audio_dump_low_memory_message)
                    setPositiveButton(android.R.string.ok) {
                        this.dialog.dismiss()
                    }
                }

                DialogType.OUTSIDE_COMMUNICATION_RESTRICTION,
                -> {
                    setTitle(R.string.operation_not_allowed)
                    setDescription(R.string.outside_communication_restricted_description)
                    setPositiveButton(android.R.string.ok) {
                        this.dialog.dismiss()
                    }
                }

                DialogType.UPDATING_WHITELIST -> {
                    setTitle(R.string.operation_not_allowed)
                    setDescription(R.string.updating_whitelist_description)
                    setPositiveButton(android.R.string.ok) {
                        this.dialog.dismiss()
                    }
                }

                else -> finish()
            }
            // Applied after every branch, so every type ends up non-cancelable, including those
            // whose branch did not set it.
            setCancelable(false)
        }
        // The isFinishing check avoids finishing twice, such as when finish led to onDestroy
        // dismissing the dialog.
        dialog.setOnDismissListener {
            if (shouldFinishOnDismiss && !isFinishing) finish()
        }
        dialog.showDialog()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Handles only the code from the turn-on button. The account is enabled only when
        // verifyPermissions accepts the grant results, and the activity finishes either way,
        // because the dismiss listener was told not to.
        if (requestCode == REQUEST_MANDATORY_PERMISSIONS) {
            if (PermissionManager.verifyPermissions(*grantResults)) {
                NdmAccount.setNdmEnabled(true)
            }
            finish()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog window from outliving the activity.
        baseDialog?.dialog?.dismiss()
    }

    override fun finish() {
        super.finish()
        // Also drops the exit animation; this runs for every finish call, including those from the
        // dismiss listener and the permission result.
        overridePendingTransition(0, 0)
    }

    /**
     * Sent between components by ordinal, so inserting or reordering constants shifts the meaning
     * of the numbers senders put in the extra.
     */
    enum class DialogType {
        UNDEFINED,
        APP_NOT_ENABLED,
        IN_AIRPLANE_MODE,
        NO_CONNECTION,
        DATA_ROAMING_DISABLED,
        FILE_NAME_NOT_EXIST,
        AUDIO_DUMP_INSUFFICIENT_MEMORY,
        OUTSIDE_COMMUNICATION_RESTRICTION,
        UPDATING_WHITELIST,
        ;

        companion object {
            /**
             * Built once from values(), giving each ordinal its constant; for example, 3 maps to
             * NO_CONNECTION.
             */
            private val fromOrdinal = DialogType.values().associateBy(DialogType::ordinal)

            /**
             * A map lookup, not values()[ordinal], so an out-of-range number such as -1 or 9
             * returns UNDEFINED instead of throwing.
             */
            fun toDialogType(ordinal: Int) =
                fromOrdinal[ordinal] ?: UNDEFINED
        }
    }
}
