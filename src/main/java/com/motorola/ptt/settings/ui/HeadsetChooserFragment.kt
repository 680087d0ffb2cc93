/*
 * Lets the user choose what a headset push-to-talk key targets, and saves that choice under the
 * preference key passed in the fragment arguments. onViewCreated attaches a listener to each radio
 * option. Fixed targets are saved at once. Contact, crowd and talk group targets first open
 * EntryPickerActivity, and the picked address is saved in onActivityResult. Every save goes
 * through setTargetPttPreference, which also pops the back stack. previousChecked holds the one
 * checked button, and refreshRadioSelection re-checks the stored choice on creation or when a
 * picker returns without success.
 */
package com.motorola.ptt.settings.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.entry.EntryPickerActivity
import com.motorola.ptt.input.InputManager
import com.motorola.ptt.util.AddressType

class HeadsetChooserFragment : Fragment() {
    /**
     * The option currently shown as checked; the listener unchecks it before a new choice is
     * recorded, so only one option stays checked.
     */
    private var previousChecked: CompoundButton? = null
    /**
     * Preference key that receives the chosen target, and from which the address key is derived;
     * kept when the arguments carry no ARG_TARGET_PTT.
     */
    private var pttKey: String = "preference_headset_ptt1"
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.headset_chooser_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before refreshRadioSelection, which reads the stored choice under pttKey.
        pttKey = arguments?.getString(ARG_TARGET_PTT) ?: pttKey

        // Runs before any listener is attached, so restoring the checked state neither saves
        // anything nor opens a picker.
        refreshRadioSelection()

        var button = this.view?.findViewById<TextualRadioButton>(R.id.radio_headset_disabled)
        val headset_disabled = "preference_headset_disabled"
        button?.setOnCheckedChangeListener(OnCheckListener(headset_disabled))
        button = this.view?.findViewById(R.id.radio_headset_conversation)
        val conversationListener = OnCheckListener("preference_headset_recents")
        button?.setOnCheckedChangeListener(conversationListener)
        button = this.view?.findViewById(R.id.radio_headset_last_caller)
        val callerListener = OnCheckListener("preference_headset_last_caller")
        button?.setOnCheckedChangeListener(callerListener)
        button = this.view?.findViewById(R.id.radio_headset_contact)
        val contactListener = OnCheckListener("preference_headset_contacts")
        button?.setOnCheckedChangeListener(contactListener)
        // The group option is hidden, with no listener, unless the own account is crowd-call
        // capable.
        if (CapabilityManager.getInstance(activity).isSelfCrowdCallCapable) {
            button = this.view?.findViewById(R.id.radio_headset_group)
            val button_group = "preference_headset_group"
            button?.setOnCheckedChangeListener(OnCheckListener(button_group))
        } else {
            button = this.view?.findViewById(R.id.radio_headset_group)
            button?.visibility = View.GONE
        }
        // The talk group option is likewise hidden, with no listener, unless the talk group
        // feature is on.
        if (MainApp.isTalkGroupFeatureOn()) {
            button = this.view?.findViewById(R.id.radio_headset_talk_group)
            val talkgroupListener = OnCheckListener("preference_headset_talkgroup")
            button?.setOnCheckedChangeListener(talkgroupListener)
        } else {
            button = this.view?.findViewById(R.id.radio_headset_talk_group)
            button?.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        val args = arguments
        if (activity == null || args == null) {
            return
        }
        // Title resource id that newInstance stored in the arguments.
        val titleId = args.getInt(ARG_TITLE)
        activity?.setTitle(titleId)
    }

    /**
     * Receives the picker result. An unknown request code saves nothing. Any result other than
     * RESULT_OK restores the stored selection, which undoes the radio check that opened the
     * picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val address = data?.getStringExtra("address")
        if (resultCode == Activity.RESULT_OK) {
            val preference = when (requestCode) {
                RC_ENTRY_PICKER_CONTACTS -> "preference_headset_contacts"
                RC_ENTRY_PICKER_GROUPS -> "preference_headset_group"
                RC_ENTRY_PICKER_TALK_GROUP -> "preference_headset_talkgroup"
                else -> null
            }
            preference?.let {
                // When the picker returns no address, "***" is saved; being non-empty, it is
                // written under the address key rather than removing that key.
                activity?.setTargetPttPreference(it, address ?: "***")
            }
        } else {
            refreshRadioSelection()
        }
    }

    /**
     * One listener per option, bound to the preference value that option stands for.
     */
    private inner class OnCheckListener(private val mTargetPreference: String) :
        CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
            // Ignores unchecks, including the one caused by clearing previousChecked below.
            if (!isChecked) {
                return
            }
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Marked as configured on any pick, even if a picker opened here is later cancelled.
            prefs.edit().putBoolean("preference_headset_configured", true)
                .apply()
            previousChecked?.isChecked = false
            when (mTargetPreference) {
                "preference_headset_last_caller",
                "preference_headset_disabled",
                "preference_headset_recents" -> {
                    // Fixed targets carry no address, so any stored address is removed and the
                    // screen closes right away.
                    activity?.setTargetPttPreference(mTargetPreference)
                }
                "preference_headset_contacts" -> {
                    val entryPicker = Intent(context, EntryPickerActivity::class.java)
                    entryPicker.putExtra(
                        "extra_entry_picker_type",
                        AddressType.Private
                    )
                    // Nothing is saved yet; onActivityResult stores the choice once the picker
                    // returns RESULT_OK.
                    startActivityForResult(entryPicker, RC_ENTRY_PICKER_CONTACTS)
                }
                "preference_headset_group" -> {
                    val groupPicker = Intent(context, EntryPickerActivity::class.java)
                    groupPicker.putExtra(
                        "extra_entry_picker_type",
                        AddressType.Crowd
                    )
                    startActivityForResult(groupPicker, RC_ENTRY_PICKER_GROUPS)
                }
                "preference_headset_talkgroup" -> {
                    val entryPicker = Intent(context, EntryPickerActivity::class.java)
                    entryPicker.putExtra(
                        "extra_entry_picker_type",
                        AddressType.TalkGroup
                    )
                    startActivityForResult(entryPicker, RC_ENTRY_PICKER_TALK_GROUP)
                }
            }
            // Recorded after the picker starts; if the picker is cancelled, refreshRadioSelection
            // unchecks this button.
            previousChecked = compoundButton
        }
    }

    /**
     * Checks the button that matches the stored value, which defaults to disabled. A stored value
     * with no matching case leaves every option unchecked, since the previous one is cleared
     * first.
     */
    private fun refreshRadioSelection() {
        if (activity == null) {
            return
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val prefString = prefs.getString(
            pttKey,
            "preference_headset_disabled"
        )
        previousChecked?.let {
            it.isEnabled = false
            it.isChecked = false
            it.isEnabled = true
        }
        prefString?.let {
            val button = when (it) {
                "preference_headset_contacts" ->
                    view?.findViewById<TextualRadioButton>(R.id.radio_headset_contact)
                "preference_headset_recents" ->
                    view?.findViewById<TextualRadioButton>(R.id.radio_headset_conversation)
                "preference_headset_disabled" ->
                    view?.findViewById<TextualRadioButton>(R.id.radio_headset_disabled)
                "preference_headset_last_caller" ->
                    view?.findViewById<TextualRadioButton>(R.id.radio_headset_last_caller)
                "preference_headset_group" ->
                    view?.findViewById<TextualRadioButton>(R.id.radio_headset_group)
                "preference_headset_talkgroup" ->
                    view?.findViewById<TextualRadioButton>(R.id.radio_headset_talk_group)
                else -> null
            }
            button?.let {
                it.setRawChecked(true)
                // The wrapped CompoundButton is kept so the listener can uncheck it on the next
                // choice.
                previousChecked = button.compoundButton
            }
        }
    }

    /**
     * Extension on a nullable activity so callers can pass activity directly; it does nothing when
     * the fragment is detached. It writes prefValue under pttKey, and writes the address under its
     * derived key when the address is non-empty, otherwise removes that key. It applies the edit
     * and then pops the back stack to leave the chooser.
     */
    private fun FragmentActivity?.setTargetPttPreference(
        prefValue: String,
        address: String? = null
    ) {
        this?.let {
            val prefs = PreferenceManager.getDefaultSharedPreferences(it)
            prefs?.edit()?.let { editor ->
                editor.putString(pttKey, prefValue)
                if (!TextUtils.isEmpty(address)) {
                    editor.putString(InputManager.getAddressPrefKey(pttKey), address)
                } else {
                    editor.remove(InputManager.getAddressPrefKey(pttKey))
                }
                editor.apply()
            }
            it.supportFragmentManager.popBackStack()
        }
    }

    companion object {
        const val TAG = "HeadsetChooserFragment"
        /**
         * These request codes tell onActivityResult which picker returned, and so which preference
         * value to save.
         */
        private const val RC_ENTRY_PICKER_CONTACTS = 0
        private const val RC_ENTRY_PICKER_GROUPS = 1
        private const val RC_ENTRY_PICKER_TALK_GROUP = 2
        private const val ARG_TITLE = "fragment_title"
        private const val ARG_TARGET_PTT = "fragment_target_ptt"

        /**
         * A null targetPtt leaves pttKey at its default, because onViewCreated falls back when the
         * argument is absent.
         */
        fun newInstance(title: Int, targetPtt: String?): HeadsetChooserFragment {
            val args = Bundle()
            args.putInt(ARG_TITLE, title)
            args.putString(ARG_TARGET_PTT, targetPtt)
            return HeadsetChooserFragment().apply {
                arguments = args
            }
        }
    }
}
