/*
 * Lets a Fragment answer an account-authenticator request. onCreate takes the response from the
 * hosting activity's intent and signals that the request is continuing. finish reports
 * resultBundle as the result, or a canceled error if no bundle was set.
 */
package com.motorola.ptt.compat

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.os.Bundle

import androidx.fragment.app.Fragment

/**
 * Limited implementation of android.accounts.AccountAuthenticatorActivity for a Fragment.
 */
open class SupportAccountAuthenticatorFragment : Fragment() {

    private var accountAuthenticatorResponse: AccountAuthenticatorResponse? = null
    /**
     * Assign this before calling finish; if it is still null, finish reports ERROR_CODE_CANCELED
     * instead of a result.
     */
    var resultBundle: Bundle? = null

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        accountAuthenticatorResponse = activity?.intent?.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)
        accountAuthenticatorResponse?.onRequestContinued()
    }

    /**
     * Only the first call reports anything, because the response is cleared afterwards. It does
     * not close the fragment or the activity.
     */
    fun finish() {
        accountAuthenticatorResponse?.let {
            resultBundle?.let { bundle ->
                it.onResult(bundle)
            } ?: run {
                it.onError(AccountManager.ERROR_CODE_CANCELED, "canceled")
            }
            accountAuthenticatorResponse = null
        }
    }
}
