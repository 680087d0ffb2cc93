/*
 * A click handler bound to one BaseDialog; whatever view is clicked, it only dismisses that
 * dialog's inner dialog.
 */
package com.motorola.ptt.report.view

import android.view.View
import com.motorola.ptt.dialogs.BaseDialog

internal class NewReportActivityShowDiscardReportConfigDialogCancelClosure(
    private val dialog: BaseDialog
)
    : (View) -> Unit {

    override fun invoke(view: View) {
        // Closes the dialog and keeps the report open.
        dialog.dialog.dismiss()
    }

}
