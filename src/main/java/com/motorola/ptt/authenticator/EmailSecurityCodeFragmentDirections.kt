/*
 * Supplies NavDirections for the two actions leaving the security code screen, to the set-password
 * screen and the sign-up email screen. Each carries only its action id and no argument bundle.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

/**
 * The private constructor leaves the companion factories as the only way to use this class.
 */
class EmailSecurityCodeFragmentDirections private constructor() {
    companion object {
        fun actionEmailSecurityCodeFragmentToSetPasswordFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_emailSecurityCodeFragment_to_setPasswordFragment)

        fun actionEmailSecurityCodeFragmentToSignUpEmailFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_emailSecurityCodeFragment_to_signUpEmailFragment)
    }
}
