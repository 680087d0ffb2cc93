/*
 * Decides from flags in the default shared preferences whether the account is in an error state,
 * and which message to show for it. The subscription status is matched against three fixed
 * strings, and a separate pending flag is also checked. An account error additionally counts a
 * suspended flag. The message lookup maps a known status to a string resource and otherwise falls
 * back to a stored free-text message.
 */
package com.motorola.ptt.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.motorola.ptt.R
import kotlin.jvm.JvmStatic

object AccountUtils {

    @JvmStatic
    fun hasSubscriptionError(context: Context): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val naturalPersonSubscriptionStatus =
            sharedPref.getString(
                "preference_subscription_status",
                null
            )
        // A null or unlisted status fails the set check, so only the pending flag can still make
        // this true.
        return naturalPersonSubscriptionStatus in setOf(
            "carrierAccountRemoved",
            "naturalPersonUnsubscribed",
            "naturalPersonBillingIssue"
        ) || sharedPref.getBoolean("preference_subscription_pending", false)
    }

    @JvmStatic
    fun getAccountErrorMessage(context: Context): String? {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val naturalPersonSubscriptionStatus =
            sharedPref.getString(
                "preference_subscription_status",
                null
            )
        // A recognised status wins over the stored message. For example,
        // "naturalPersonBillingIssue" returns the billing text even when
        // preference_account_error_message is set. Any other status returns that stored message,
        // or null if it is absent.
        return when (naturalPersonSubscriptionStatus) {
            "naturalPersonUnsubscribed" -> R.string.account_unsubscribed
            "carrierAccountRemoved" -> R.string.suspended_account_error_message
            "naturalPersonBillingIssue" -> R.string.account_billing_issue_message
            else -> null
        }?.run {
            context.getString(this)
        } ?: sharedPref.getString("preference_account_error_message", null)
    }

    @JvmStatic
    fun hasAccountError(context: Context): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        // The suspended flag is read only when there is no subscription error.
        return hasSubscriptionError(context) ||
                sharedPref.getBoolean("preference_account_suspended", false)
    }
}
