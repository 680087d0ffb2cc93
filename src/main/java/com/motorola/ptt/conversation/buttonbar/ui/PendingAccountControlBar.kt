/*
 * A text-only control bar for pending accounts. newInstance stores the pending-account message id
 * under the key text, and @JvmStatic lets Java call it statically.
 */
package com.motorola.ptt.conversation.buttonbar.ui

import android.os.Bundle

import com.motorola.ptt.R

class PendingAccountControlBar : TextControlBar<ControlBarListener>() {

    companion object {
        @JvmStatic
        fun newInstance(): PendingAccountControlBar {
            val res = R.string.pending_account_message
            val args = Bundle()
            val fragment = PendingAccountControlBar()
            args.putInt("text", res)
            fragment.arguments = args
            return fragment
        }
    }
}
