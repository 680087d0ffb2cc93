package com.motorola.ptt.view.livelocation

import androidx.appcompat.app.AlertDialog

/**
 * Shows a dialog built elsewhere; the activity argument goes unused.
 */
internal class SharingLocationListActivityStopAllLiveLocationButtonClosure1x1x3(private val dialogBuilder: AlertDialog.Builder): (SharingLocationListActivity)-> Unit {
    override fun invoke(context: SharingLocationListActivity) {
        dialogBuilder.show()
    }
}
