/*
 * Supplies argument-free navigation directions from the set-password screen to the email login or
 * phone login destination via companion factory functions.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.motorola.ptt.R

class SetPasswordFragmentDirections private constructor() {
    companion object {
        fun actionSetPasswordFragmentToEmailLoginFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_setPasswordFragment_to_emailLoginFragment)

        fun actionSetPasswordFragmentToPhoneLoginFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_setPasswordFragment_to_phoneLoginFragment)
    }
}
