/*
 * Supplies NavDirections for the two actions that leave the sign-up email screen, each carrying
 * only its action id and no arguments, and the private constructor leaves the companion functions
 * as the only entry points.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

class SignUpEmailFragmentDirections private constructor() {

    companion object {
        fun actionSignUpEmailFragmentToSignUpPhoneFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_signUpEmailFragment_to_signUpPhoneFragment)

        fun actionSignUpEmailFragmentToEmailSecurityCodeFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_signUpEmailFragment_to_emailSecurityCodeFragment)
    }
}
