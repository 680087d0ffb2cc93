/*
 * Button action for a sync dialog: it asks MainApp for a forced trade synchronization and then
 * closes the captured dialog, ignoring the clicked view.
 */
package com.motorola.ptt.schedule.view

import android.view.View
import com.motorola.ptt.MainApp
import com.motorola.ptt.dialogs.BaseDialog

@Suppress("LocalVariableName", "PropertyName", "FunctionNaming")
internal class ScheduleFragmentShowSyncDialogClosure(
    private val dialog: BaseDialog
) : Function1<View, Unit> {
    /**
     * The sync flag is set before dismissing, so it is already true when the dialog closes.
     */
    override operator fun invoke(it: View) {
        MainApp.setTradeForceSynchronization(true)
        dialog.dismiss()
    }
}
