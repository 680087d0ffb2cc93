/*
 * Shows a one-button notice that the account is still pending.
 */
package com.motorola.ptt.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.motorola.ptt.R

class SubscriptionPendingDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Builder.show() already displays the dialog; activity!! throws if the fragment is
        // detached.
        return AlertDialog.Builder(activity!!)
            .setMessage(R.string.pending_account_message)
            .setPositiveButton(R.string.got_it, null)
            .show()
    }

}
