/*
 * Sets MainApp's forced-synchronization flag before dismissing, so the flag is already set when
 * the dialog closes; the clicked view is not used.
 */
package com.motorola.ptt.schedule.task.view

import android.view.View
import com.motorola.ptt.MainApp
import com.motorola.ptt.dialogs.BaseDialog

/**
 * Click handler for the sync dialog: asks for a forced synchronization, then closes the dialog.
 */
internal class TaskDetailsActivityShowSyncDialogClosure(private val dialog: BaseDialog) : (View) -> Unit {
    override fun invoke(it: View) {
        MainApp.setTradeForceSynchronization(true)
        dialog.dismiss()
    }
}
