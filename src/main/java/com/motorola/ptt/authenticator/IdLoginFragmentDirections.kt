/*
 * Builds the navigation directions for the three actions leaving the ID login screen; each carries
 * only an action id and no arguments.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

/**
 * The private constructor blocks instances, so only the companion functions are used.
 */
class IdLoginFragmentDirections private constructor() {
    companion object {
        fun actionIdLoginFragmentToEmailLoginFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_idLoginFragment_to_emailLoginFragment)

        fun actionIdLoginFragmentToPhoneLoginFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_idLoginFragment_to_phoneLoginFragment)

        fun actionIdLoginFragmentToSetupActivity(): NavDirections =
            ActionOnlyNavDirections(R.id.action_idLoginFragment_to_setupActivity)
    }
}
