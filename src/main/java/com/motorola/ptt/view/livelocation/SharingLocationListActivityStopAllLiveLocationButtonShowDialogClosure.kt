/*
 * UI-thread half of the stop-all flow. It calls show on a builder prepared by the build closure,
 * which creates and displays a new dialog each time it runs.
 */
package com.motorola.ptt.view.livelocation

import androidx.appcompat.app.AlertDialog

/**
 * Shows a dialog built elsewhere; the activity argument goes unused.
 */
internal class SharingLocationListActivityStopAllLiveLocationButtonShowDialogClosure(private val dialogBuilder: AlertDialog.Builder): (SharingLocationListActivity)-> Unit {
    override fun invoke(context: SharingLocationListActivity) {
        dialogBuilder.show()
    }
}
