/*
 * Drives the real settings screens under Robolectric and checks that each choice lands where other
 * code reads it. The PTT key choice must be seen by PttUtils, the roaming switch must become a
 * broadcast to MainReceiver, and the voice-responder and auto voice note choices must appear in
 * the default shared preferences. Dialog clicks and fragment navigation post their work, so each
 * such step is followed by idling the main looper or executing pending transactions before
 * anything is asserted.
 */
package com.motorola.ptt.settings

import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.motorola.ptt.MainApp
import com.motorola.ptt.MainReceiver
import com.motorola.ptt.R
import com.motorola.ptt.settings.ui.AutoVoiceNoteSettingsActivity
import com.motorola.ptt.settings.ui.PrimaryPttVoiceResponderFragment
import com.motorola.ptt.settings.ui.PttVoiceResponderSettingsActivity
import com.motorola.ptt.settings.ui.SettingsActivity
import com.motorola.ptt.settings.ui.SettingsFragment
import com.motorola.ptt.settings.ui.TextualRadioButton
import com.motorola.ptt.util.PttUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Robolectric supplies the Android framework on the JVM, and ShadowNdmClient stands in for the NDM
 * client class during these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class SettingsJobsTest {
    /**
     * A getter, not a stored value, so every access follows the application of the test that is
     * running now.
     */
    private val app get() = MainApp.getInstance()

    @org.junit.Before
    fun setUp() = forgetOldApplication()
    /**
     * Re-read on every access for the same reason, always from the current application's default
     * preferences.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * The cast fails at once if nothing is registered under the activity's tag, instead of letting
     * a later call hit null.
     */
    private fun SettingsActivity.settings() =
        supportFragmentManager.findFragmentByTag(SettingsActivity.SETTINGS_FRAGMENT_TAG) as SettingsFragment

    private fun PreferenceFragmentCompat.click(key: String) {
        // The !! makes a wrong key fail loudly with a NullPointerException rather than silently
        // clicking nothing.
        val preference = findPreference<Preference>(key)!!
        preference.performClick()
    }

    /** The PTT key chosen in the settings is the key the app takes as PTT; roaming goes to MainReceiver. */
    @Test
    fun settingsTakeEffectWhereTheyAreRead() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val settings = activity.settings()

        // The click opens a list dialog of keys, which is then the latest dialog.
        settings.click("preference_push_to_talk")
        val keyDialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The item is picked by position, so SettingsFragment.PPT_CAMERA_ITEM_INDEX must match the
        // order of the list.
        shadowOf(keyDialog.listView).performItemClick(SettingsFragment.PPT_CAMERA_ITEM_INDEX)
        // The click listener's preference write and summary update run on the main looper, so they
        // only happen once it idles.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The key code is stored as a string, not an int.
        assertEquals("27", prefs.getString("preferences_ptt_key", null))
        // PttUtils reads the stored choice, so the camera key now counts as the PTT key.
        assertTrue(PttUtils.isPttKeycode(KeyEvent.KEYCODE_CAMERA, app))
        assertEquals(activity.getString(R.string.ptt_camera_button_warning_title),
            settings.findPreference<Preference>("preference_push_to_talk")!!.summary)

        // Toggling roaming asks for confirmation. The dialog only appears once the looper idles,
        // and its positive button confirms.
        settings.findPreference<SwitchPreferenceCompat>("preferences_data_roaming_flag")!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The confirmation's broadcast is the last one sent. It names MainReceiver as its explicit
        // component.
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals("com.motorola.ptt.data_roaming_on_action", sent.action)
        assertEquals(MainReceiver::class.java.name, sent.component!!.className)
    }

    /** The voice-responder PTT choice and the auto voice note switches are stored where the app reads them. */
    @Test
    fun voiceResponderAndAutoVoiceNoteChoicesAreStored() {
        val responder = Robolectric.buildActivity(PttVoiceResponderSettingsActivity::class.java).setup().get()
        // Calls the activity's click handler with a bare Preference that carries only the key,
        // bypassing any view click.
        responder.onPreferenceClick(Preference(responder).apply { key = "preference_voice_responder_ptt1" })
        // Runs the fragment transaction the click queued, so the primary fragment is attached in
        // content_frame before it is looked up.
        responder.supportFragmentManager.executePendingTransactions()
        val primary = responder.supportFragmentManager.findFragmentById(R.id.content_frame) as PrimaryPttVoiceResponderFragment
        // Choosing the last-caller option stores the value and also pops the fragment, which
        // leaves the back stack at 0.
        primary.requireView().findViewById<TextualRadioButton>(R.id.lastCallerRadio).performClick()
        responder.supportFragmentManager.executePendingTransactions()
        assertEquals("preference_ptt_voice_responder_last_caller", prefs.getString("preference_voice_responder_ptt1", null))
        assertEquals(0, responder.supportFragmentManager.backStackEntryCount)

        val autoVoiceNote = Robolectric.buildActivity(AutoVoiceNoteSettingsActivity::class.java).setup().get()
        val fragment = autoVoiceNote.supportFragmentManager.findFragmentByTag(
            AutoVoiceNoteSettingsActivity.AUTO_VOICE_NOTE_SETTINGS_FRAGMENT_TAG) as PreferenceFragmentCompat
        // One click turns the source switch on, which stores it as the int 1. Since 0 is also
        // getInt's default, the target assertion cannot tell 0 from a missing value.
        fragment.findPreference<SwitchPreferenceCompat>("preference_auto_voice_note_source_enabled")!!.performClick()
        assertEquals(1, prefs.getInt("preference_source_auto_voice_note", 0))
        assertEquals(0, prefs.getInt("preference_target_auto_voice_note", 0))
    }
}
