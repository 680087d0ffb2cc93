/*
 * Hosts AutoVoiceNoteSettingsFragment under a toolbar titled with the offline PTT settings string,
 * with Up navigation turned on.
 */
package com.motorola.ptt.settings.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R

class AutoVoiceNoteSettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_auto_voice_note_settings)

        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            this.setDisplayHomeAsUpEnabled(true)
            this.setHomeButtonEnabled(true)
            this.title = getString(R.string.preferences_settings_offline_ptt_title)
        }

        val fragmentManager = supportFragmentManager
        // Each onCreate, including after rotation, puts a new fragment under the tag in place of
        // any restored one.
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(
            R.id.view_content,
            AutoVoiceNoteSettingsFragment(),
            AUTO_VOICE_NOTE_SETTINGS_FRAGMENT_TAG
        )
        // Committing now attaches the fragment before onCreate returns. The state-loss variant
        // does not throw if state is already saved.
        transaction.commitNowAllowingStateLoss()
    }

    companion object {
        const val TAG = "AutoVoiceNoteSettingsActivity"
        const val AUTO_VOICE_NOTE_SETTINGS_FRAGMENT_TAG =
            "AUTO_VOICE_NOTE_SETTINGS_FRAGMENT_TAG"
    }
}
