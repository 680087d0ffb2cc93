/*
 * Holds both the BaseDialog and the NewReportActivity behind it, so one click can act on each; the
 * clicked view itself is not used.
 */
package com.motorola.ptt.report.view

import android.view.View
import com.motorola.ptt.dialogs.BaseDialog

internal class NewReportActivityShowDiscardReportConfigDialogLeaveClosure(
    private val dialog: BaseDialog,
    private val activity: NewReportActivity
)
    : (View) -> Unit {

    override fun invoke(view: View) {
        // Dismisses first, then leaves the screen through the normal back handling.
        dialog.dialog.dismiss()
        activity.onBackPressed()

    }

}
