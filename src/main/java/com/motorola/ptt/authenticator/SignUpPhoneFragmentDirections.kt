/*
 * Provides typed navigation actions from the phone sign-up screen to the security-code and email
 * sign-up screens; each carries only its action id, with no arguments.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

class SignUpPhoneFragmentDirections private constructor() {
  companion object {
    fun actionSignUpPhoneFragmentToPhoneSecurityCodeFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_signUpPhoneFragment_to_phoneSecurityCodeFragment)

    fun actionSignUpPhoneFragmentToSignUpEmailFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_signUpPhoneFragment_to_signUpEmailFragment)
  }
}
