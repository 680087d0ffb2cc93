/*
 * Shows a dialog of radio buttons for how often automatic backup runs, with the current choice
 * preselected from the stored frequency name. Picking an option maps the button id to a
 * BackupFrequency, hands it to the view model's registerWorkManager and closes the dialog. The
 * debug option is visible only when backup debug is enabled. The view, title and negative text are
 * all set up before super.showDialog() so that the base dialog shows the finished setup.
 */
package com.motorola.ptt.backup.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.backup.model.BackupFrequency
import com.motorola.ptt.backup.viewmodel.UploadBackupViewModel
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.util.toVisibility

class AutomaticBackupDialog(context: Context, val uploadViewModel: UploadBackupViewModel?) : BaseDialog(context) {

    companion object {
        const val TAG = "AutomaticBackupDialog"
    }

    override fun showDialog() {

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_backup, null)

        // The radio group lookup below goes through dialogView, so it has to be assigned before
        // that lookup.
        dialogView = view
        val title = context.getString(R.string.backup_server)
        setTitle(title)
        val cancel = context.getString(R.string.cancel_label)
        negativeText = cancel

        val radioGroup = dialogView.findViewById<RadioGroup>(R.id.radio_group)

        radioGroup?.let {
            // The stored frequency is matched by enum name string; a value that matches none of
            // the five names leaves no button checked.
            when (MainApp.getAutoBackupFrequency()) {
                BackupFrequency.NEVER.name -> radioGroup.check(R.id.radio_button_never)
                BackupFrequency.DAILY.name -> radioGroup.check(R.id.radio_button_daily)
                BackupFrequency.WEEKLY.name -> radioGroup.check(R.id.radio_button_weekly)
                BackupFrequency.MONTHLY.name -> radioGroup.check(R.id.radio_button_monthly)
                BackupFrequency.DEBUG.name -> radioGroup.check(R.id.radio_button_debug)
                else -> radioGroup.clearCheck()
            }

            val debugRadioBtn = radioGroup.findViewById<RadioButton>(R.id.radio_button_debug)
            debugRadioBtn.visibility = MainApp.hasBackupDebugEnabled().toVisibility()

            // The listener is attached only after the initial check() or clearCheck(), so
            // preselecting the stored value does not register work or dismiss the dialog.
            radioGroup.setOnCheckedChangeListener { _, checkedId ->
                val backupFrequency = when (checkedId) {
                    R.id.radio_button_never -> BackupFrequency.NEVER
                    R.id.radio_button_daily -> BackupFrequency.DAILY
                    R.id.radio_button_weekly -> BackupFrequency.WEEKLY
                    R.id.radio_button_monthly -> BackupFrequency.MONTHLY
                    R.id.radio_button_debug -> BackupFrequency.DEBUG
                    else -> BackupFrequency.NEVER
                }
                // An id that matches no button falls back to NEVER; with a null view model nothing
                // is registered, but the dialog still closes.
                uploadViewModel?.registerWorkManager(backupFrequency)
                dialog.dismiss()
            }
            // The group is made visible only when the layout contains it.
            radioGroup.visibility = View.VISIBLE
        }

        // Called last so the base dialog shows the view, title and listener that are already
        // configured.
        super.showDialog()
    }
}
