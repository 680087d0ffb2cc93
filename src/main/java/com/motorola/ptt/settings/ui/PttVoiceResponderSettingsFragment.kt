/*
 * Loads the voice responder preference list and routes taps on its two rows to the hosting
 * activity. Each time the screen resumes, it sets the activity's title and rewrites both summaries
 * from the default shared preferences. That way a value changed on a sub-screen shows as soon as
 * the user comes back.
 */
package com.motorola.ptt.settings.ui

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.motorola.ptt.R

/**
 * Main list of the voice responder settings: the accessory switch, what the accessory's PTT does
 * and the accessory itself. The two rows open their sub-screens through the hosting activity.
 */
class PttVoiceResponderSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.ptt_voice_responder_settings, rootKey)
        // A host that is not a click listener gives null here, which leaves both rows without a
        // listener.
        val listener = activity as? Preference.OnPreferenceClickListener
        findPreference<Preference>("preference_voice_responder_ptt1")?.onPreferenceClickListener = listener
        findPreference<Preference>("preference_secondary_ptt_address")?.onPreferenceClickListener = listener
    }

    override fun onResume() {
        super.onResume()
        activity?.setTitle(R.string.preferences_voice_responder_title)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())

        // Only the stored value "preference_ptt_voice_responder_last_caller" shows the last-caller
        // text; a missing key and any other value both show the basic text.
        findPreference<Preference>("preference_voice_responder_ptt1")?.summary = getString(
            if (prefs.getString("preference_voice_responder_ptt1", "preference_ptt_voice_responder_basic")
                == "preference_ptt_voice_responder_last_caller") R.string.voice_responder_option_last_caller
            else R.string.voice_responder_option_basic
        )
        // While no address was ever stored, the row shows the no-device text.
        findPreference<Preference>("preference_secondary_ptt_address")?.summary =
            prefs.getString("preference_ptt_voice_responder_address", null)
                ?: getString(R.string.voice_responder_device_none)
    }
}
