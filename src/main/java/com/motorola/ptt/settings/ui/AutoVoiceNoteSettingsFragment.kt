/*
 * Keeps two switch preferences in step with two integer preferences that store 1 for on and 0 for
 * off. onCreatePreferences copies the integers into the boolean keys before inflating the XML, so
 * the switches start from the stored integers. The listener copies each switch change back to its
 * integer. The listener is registered in onViewCreated and unregistered in onDestroy.
 */
package com.motorola.ptt.settings.ui

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.motorola.ptt.R

class AutoVoiceNoteSettingsFragment : PreferenceFragmentCompat() {

    /**
     * The listener is kept in a field because SharedPreferences holds registered listeners only
     * weakly. The integer writes it makes fire it again with the integer keys, which match no
     * branch, so there is no loop.
     */
    private val sharedPrefListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        when (key) {
            "preference_auto_voice_note_source_enabled" -> {
                // For example, turning the source switch on stores 1 under the source integer key,
                // and turning it off stores 0.
                val enableSource = prefs.getBoolean(key, false)
                prefs.edit()
                    .putInt(
                        "preference_source_auto_voice_note",
                        if (enableSource) 1 else 0
                    )
                    .apply()
            }
            "preference_auto_voice_note_target_enabled" -> {
                val enableTarget = prefs.getBoolean(key, false)
                prefs.edit()
                    .putInt(
                        "preference_target_auto_voice_note",
                        if (enableTarget) 1 else 0
                    )
                    .apply()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .registerOnSharedPreferenceChangeListener(sharedPrefListener)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())

        // A missing key reads as 0, so the switch starts off. Any stored value other than 1, such
        // as 2, also counts as off.
        val enableSource =
            prefs.getInt("preference_source_auto_voice_note", 0) == 1
        val enableTarget =
            prefs.getInt("preference_target_auto_voice_note", 0) == 1

        // These writes run before the listener is registered in onViewCreated, so they do not echo
        // back into the integer keys. They also happen before inflation, so the switches read the
        // copied values.
        prefs.edit()
            .apply {
                putBoolean("preference_auto_voice_note_source_enabled", enableSource)
                putBoolean("preference_auto_voice_note_target_enabled", enableTarget)
            }
            .apply()

        setPreferencesFromResource(R.xml.auto_voice_note_settings, rootKey)
    }

    /**
     * The context is still attached in onDestroy, so requireContext does not throw here.
     */
    override fun onDestroy() {
        super.onDestroy()
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .unregisterOnSharedPreferenceChangeListener(sharedPrefListener)
    }

    companion object {
        const val TAG = "AutoVoiceNoteSettingsFragment"
    }
}
