/*
 * Holds the BaseDialog it closes. The clicked view is ignored, and dismiss goes to the object that
 * BaseDialog exposes as dialog.
 */
package com.motorola.ptt.download.view

import android.view.View
import com.motorola.ptt.dialogs.BaseDialog

/**
 * Click handler that only closes the wrapped dialog.
 */
internal class ForceUpgradeActivityShowNoConnectionDialogClosure(private val dialog: BaseDialog) : (View) -> Unit {
    override operator fun invoke(v: View) {
        dialog.dialog.dismiss()
    }
}
