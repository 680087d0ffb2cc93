/*
 * Supplies navigation directions for the email login screen. Each companion factory wraps one
 * navigation action id in ActionOnlyNavDirections, carrying no arguments.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

/**
 * The private constructor leaves the companion factories as the only entry point.
 */
class EmailLoginFragmentDirections private constructor() {
  companion object {
    public fun actionEmailLoginFragmentToPhoneLoginFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_emailLoginFragment_to_phoneLoginFragment)

    public fun actionEmailLoginFragmentToIdLoginFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_emailLoginFragment_to_idLoginFragment)

    public fun actionEmailLoginFragmentToSetupActivity(): NavDirections =
        ActionOnlyNavDirections(R.id.action_emailLoginFragment_to_setupActivity)

    public fun actionEmailLoginFragmentToSignUpEmailFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_emailLoginFragment_to_signUpEmailFragment)
  }
}
