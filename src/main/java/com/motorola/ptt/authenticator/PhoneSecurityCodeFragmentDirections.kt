/*
 * Supplies argument-free navigation directions from the phone security code screen to either the
 * phone sign-up or the set-password destination, exposed only through companion factory functions
 * on an uninstantiable holder.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.motorola.ptt.R

class PhoneSecurityCodeFragmentDirections private constructor() {
    companion object {
        fun actionPhoneSecurityCodeFragmentToSignUpPhoneFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_phoneSecurityCodeFragment_to_signUpPhoneFragment)

        fun actionPhoneSecurityCodeFragmentToSetPasswordFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_phoneSecurityCodeFragment_to_setPasswordFragment)
    }
}
