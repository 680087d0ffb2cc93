/*
 * Navigation directions for the Get Started screen, each wrapping one action ID in an
 * ActionOnlyNavDirections without arguments: one leads to email sign-up and one to email login.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

public class GetStartedFragmentDirections private constructor() {
  public companion object {
    public fun actionGetStartedFragmentToSignUpEmailFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_getStartedFragment_to_signUpEmailFragment)

    public fun actionGetStartedFragmentToEmailLoginFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_getStartedFragment_to_emailLoginFragment)
  }
}
