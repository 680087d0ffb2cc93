package com.motorola.ptt.settings.ui

import androidx.preference.SwitchPreferenceCompat

/**
 * Re-enables the service switch after a delayed post.
 */
class SettingsFragmentHandleServiceClickInlinedPostDelayedDefaultClosure : Runnable {
    /**
     * Does nothing if serviceEnabledSwitch is null, for example when no settings screen is holding
     * it.
     */
    override fun run() {
        val compat: SwitchPreferenceCompat? = SettingsFragment.serviceEnabledSwitch
        compat?.let {
            it.isEnabled = true
        }
    }
}
