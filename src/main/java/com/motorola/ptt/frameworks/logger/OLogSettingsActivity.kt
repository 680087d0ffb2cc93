/*
 * Debug settings screen that sets the log level, toggles the FCM and mock-location debug flags,
 * and offers two deliberate crash triggers. The spinner position is used directly as the OLog
 * level and is stored in default shared preferences. onCreate restores the stored level and FCM
 * flag and applies the level before the user touches anything. The switch and checkbox handlers
 * each take a View and write straight to the same preferences.
 */
package com.motorola.ptt.frameworks.logger

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.google.android.material.switchmaterial.SwitchMaterial
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient
import com.motorola.ptt.util.setSafeOnClickListener

class OLogSettingsActivity : BaseActivity(), AdapterView.OnItemSelectedListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.olog_settings)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val switchFcmView = findViewById<SwitchMaterial>(R.id.switch_fcm)
        val mSpinOLog = findViewById<Spinner>(R.id.olog_level)

        val adapter =
            ArrayAdapter.createFromResource(
                this,
                R.array.olog_level,
                android.R.layout.simple_spinner_item
            )
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // This is the fallback when no level has been saved yet or preferences are unavailable.
        var currentLogLevel = OLog.getDefaultLogLevel()

        setSupportActionBar(toolbar)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(false)
            it.setHomeButtonEnabled(false)
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mSpinOLog.adapter = adapter
        // The listener is attached before setSelection below, so the initial selection can also
        // reach onItemSelected, which re-applies and re-saves the same level.
        mSpinOLog.onItemSelectedListener = this


        // If preferences are null, the FCM switch shows off and the default level is kept.
        if (prefs == null) {
            switchFcmView.isChecked = false
        } else {
            currentLogLevel = prefs.getInt("preference_olog_dbg_level", currentLogLevel)
            switchFcmView.isChecked = prefs.getBoolean("preference_debug_fcm", false)
        }
        // The stored level doubles as the spinner index, so the order of the olog_level array must
        // match OLog's level numbering.
        mSpinOLog.setSelection(currentLogLevel)
        OLog.setLogLevel(currentLogLevel)

        // Nothing crashes on tap; only confirming the dialog's positive button calls crashGoesBoom
        // on a new NdmClient.
        findViewById<TextView>(R.id.text_view_crash_native).setSafeOnClickListener {
            val dialogBox = BaseDialog(this).apply {
                setTitle("Native BOOM!!!")
                setDescription("The end of a beautiful story...")
                setPositiveButton("Fin") { _, _ ->
                    NdmClient().crashGoesBoom()
                }
            }
            dialogBox.showDialog()
        }
    }

    /**
     * The cast on the first line throws for any non-CheckBox view. After it, view is smart-cast,
     * which lets the cancel handler below uncheck it.
     */
    fun onCheckboxClicked(view: View) {
        (view as CheckBox).isChecked

        when (view.getId()) {
            R.id.crash_me_box -> {
                // Cancel unchecks the box. OK throws an uncaught RuntimeException from the click
                // handler. setCancelable(false) forces one of those two choices, so the box cannot
                // stay checked without a decision.
                AlertDialog.Builder(this)
                    .setTitle("Force Crash")
                    .setMessage("What goes up, must come down...")
                    .setNegativeButton(android.R.string.cancel) { _, _ -> view.isChecked = false }
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        throw RuntimeException("This is a forced crash, bye bye!")
                    }
                    .setCancelable(false)
                    .create()
                    .show()
            }
        }
    }

    /**
     * The level is applied to OLog before the preference lookup, so it still takes effect for this
     * session even when preferences are null and nothing is saved.
     */
    override fun onItemSelected(adapterView: AdapterView<*>?, v: View?, position: Int, l: Long) {
        OLog.setLogLevel(position)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this) ?: return
        val prefsEditor = prefs.edit()
        prefsEditor.putInt("preference_olog_dbg_level", position)
        prefsEditor.apply()
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {
    }

    /**
     * Stores the switch state. When preferences are unavailable, the switch is forced back off so
     * the UI does not show an unsaved setting.
     */
    fun onFcmSwitchChanged(view: View) {
        val switchView = view as SwitchMaterial

        val checked: Boolean = switchView.isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        if (prefs == null) {
            switchView.isChecked = false
            return
        }

        if (checked) {
            prefs.edit().putBoolean("preference_debug_fcm", true).apply()
        } else {
            prefs.edit().putBoolean("preference_debug_fcm", false).apply()
        }
    }

    fun onMockLocationSwitchChanged(view: View) {
        val switchView = view as SwitchMaterial

        val checked: Boolean = switchView.isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        if (prefs == null) {
            switchView.isChecked = false
            return
        }

        // Unlike the FCM handler, the checked value is written directly rather than through
        // separate true and false branches.
        prefs.edit().putBoolean("preference_debug_mock_location", checked).apply()
    }
}
