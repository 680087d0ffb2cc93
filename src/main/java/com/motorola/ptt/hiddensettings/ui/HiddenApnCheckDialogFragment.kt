package com.motorola.ptt.hiddensettings.ui

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.motorola.ptt.R
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.frameworks.dispatch.CbsNetworkBinder

/**
 * APN check for support, opened from the login screen by a code: whether the account uses the
 * dedicated CBS APN, whether the app is bound to that network, and the network in use now.
 */
class HiddenApnCheckDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val cbs = CbsNetworkBinder.getInstance()
        // activeNetworkInfo is null when there is no default network, which shows the no-network
        // text.
        @Suppress("DEPRECATION")
        val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // extraInfo may be null; orEmpty and trim then leave just the type name.
        val message = listOf(
            getString(R.string.apn_check_capable, yesNo(CapabilityManager.getInstance(context).isSelfCbsApnCapable())),
            getString(R.string.apn_check_use_cbs, yesNo(cbs.shouldUseCbsApn())),
            getString(R.string.apn_check_bound, yesNo(cbs.isBoundToCbsNetwork())),
            getString(R.string.apn_check_network,
                network?.let { "${it.typeName} ${it.extraInfo.orEmpty()}".trim() } ?: getString(R.string.apn_check_no_network))
        ).joinToString("\n")

        // The OK button has a null listener, so it only dismisses the dialog.
        return AlertDialog.Builder(context)
            .setTitle(R.string.apn_check_title)
            .setMessage(message)
            .setPositiveButton(R.string.ok_label, null)
            .create()
    }

    private fun yesNo(value: Boolean) = getString(if (value) R.string.yes_label else R.string.no_label)
}
