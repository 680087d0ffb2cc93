/*
 * Suspend block that resends the user name once the fragment's phone, view model and language code
 * are available. The request runs first. The progress dialog and the pending timeout message are
 * then cleared on every outcome. Only after that does processResponseCode decide between
 * restarting verification and re-enabling the resend button.
 */
package com.motorola.ptt.authenticator

import android.widget.Button

import com.motorola.ptt.R

import kotlinx.coroutines.CoroutineScope

/**
 * Resend step for the phone security code: sends the user name again, then restarts SMS retrieval
 * and the timer only when the response code is accepted.
 */
internal class PhoneSecurityCodeFragmentOnViewCreatedClosure(
    private val fragment: PhoneSecurityCodeFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // If phone or viewModel is null, no request is made and response stays null. That null
        // still passes through the cleanup and the response check below.
        val response = fragment.phone?.let { fragment.viewModel?.sendUserName(it, fragment.languageCode) }
        (fragment.activity as AuthenticatorActivity).dismissProgressDialog()
        // Removing the queued timeout message after the call returns keeps a late timeout from
        // acting on a request that has already completed.
        fragment.handlerTimeout.removeMessages(BaseAuthenticatorFragment.REQUEST_TIMEOUT)
        if (fragment.processResponseCode(response)) {
            fragment.startSMSRetriever()
            fragment.registerSmsReceiver()
            fragment.startTimer()
        } else {
            // On a rejected response, re-enabling resend lets the user try again.
            fragment.requireView().findViewById<Button>(R.id.btn_resend).isEnabled = true
        }
    }
}
