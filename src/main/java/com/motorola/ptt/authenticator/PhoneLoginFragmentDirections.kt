/*
 * Navigation directions for the phone login screen: each companion factory wraps one of four
 * action IDs in an ActionOnlyNavDirections carrying no arguments.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.motorola.ptt.R

/**
 * The private constructor leaves the companion functions as the only way to use this class.
 */
class PhoneLoginFragmentDirections private constructor() {
    companion object {
        fun actionPhoneLoginFragmentToEmailLoginFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_phoneLoginFragment_to_emailLoginFragment)

        fun actionPhoneLoginFragmentToIdLoginFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_phoneLoginFragment_to_idLoginFragment)

        fun actionPhoneLoginFragmentToSetupActivity(): NavDirections =
            ActionOnlyNavDirections(R.id.action_phoneLoginFragment_to_setupActivity)

        fun actionPhoneLoginFragmentToSignUpPhoneFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_phoneLoginFragment_to_signUpPhoneFragment)
    }
}
