/*
 * Navigation directions with one action-only entry, from the generic login screen to the setup
 * activity, carrying no arguments.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

public class GenericLoginFragmentDirections private constructor() {
  public companion object {
    public fun actionGenericLoginFragmentToSetupActivity(): NavDirections =
        ActionOnlyNavDirections(R.id.action_genericLoginFragment_to_setupActivity)
  }
}
