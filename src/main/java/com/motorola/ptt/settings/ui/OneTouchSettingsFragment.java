/*
 * Builds the button-shortcut settings screen and keeps its summaries in step with stored choices.
 * Preferences come from an XML resource. The primary and headset entries are shown only when the
 * hardware checks pass. Every click goes to the host activity, which onAttach stores before
 * onCreatePreferences runs. Each onResume reads the default SharedPreferences and turns the stored
 * option keys into summaries. Contact and talkgroup choices are resolved through a
 * ContactLoadTask, and group choices through a CrowdDAO lookup, so those summaries arrive later on
 * the UI thread.
 */
package com.motorola.ptt.settings.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadTask;

public final class OneTouchSettingsFragment extends PreferenceFragmentCompat {
    /**
     * Host activity cast in onAttach and cleared in onDetach; the same listener is shared by all
     * three preferences.
     */
    private Preference.OnPreferenceClickListener mOnPreferenceClickListener;
    private Preference mPrimaryPtt;
    private Preference mHeadsetPtt;
    private Preference mLockedLevel;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.button_shortcut_options);

        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        // The key must exist in the XML resource; if findPreference returns null, the next line
        // throws a NullPointerException.
        mPrimaryPtt = preferenceScreen.findPreference("preference_dedicated_ptt1");
        mPrimaryPtt.setOnPreferenceClickListener(mOnPreferenceClickListener);
        // Visibility is decided only when the preferences are created; onResume does not recheck
        // it.
        mPrimaryPtt.setVisible(InputManager.getInstance().hasDedicatedPttButton());

        mHeadsetPtt = preferenceScreen.findPreference("preference_headset_ptt1");
        mHeadsetPtt.setOnPreferenceClickListener(mOnPreferenceClickListener);
        // The headset state is sampled once here, so plugging in a headset later does not show
        // this entry until the screen is rebuilt.
        mHeadsetPtt.setVisible(MDTAudioSystem.getInstance().isHeadSetPlugged());

        mLockedLevel = preferenceScreen.findPreference("preference_locked_level");
        mLockedLevel.setOnPreferenceClickListener(mOnPreferenceClickListener);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.requestFocus();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            // Wrapping the cast failure adds a message that names the context lacking the
            // interface.
            mOnPreferenceClickListener = (Preference.OnPreferenceClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnPreferenceClickListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Detached fragment: every summary keeps its previous value.
        if (getActivity() == null) {
            return;
        }

        getActivity().setTitle(R.string.button_shortcut);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // With nothing stored, the shortcut reads as the recent-conversations option; the address
        // key defaults to an empty string.
        final String primaryButtonOption = sp.getString("preference_dedicated_ptt1",
                "preference_dedicated_recents");
        final String presetInfo = sp.getString("preference_dedicated_ptt1_address", "");

        switch (primaryButtonOption) {
            case "preference_dedicated_recents":
                mPrimaryPtt.setSummary(R.string.button_shortcut_option_conversation);
                break;
            case "preference_dedicated_disabled":
                mPrimaryPtt.setSummary(R.string.button_shortcut_option_disabled);
                break;
            // Contact and talkgroup share one lookup, and neither sets a summary here; the old
            // summary stays until the task's onPostExecute replaces it.
            case "preference_dedicated_contacts":
            case "preference_dedicated_talkgroup":
                updateContactInfo(presetInfo);
                break;
            case "preference_dedicated_group":
                updateGroupInfo(presetInfo);
                break;
            case "preference_dedicated_last_caller":
                mPrimaryPtt.setSummary(R.string.button_shortcut_option_last_caller);
                break;
            default:
                // Unrecognised stored values clear the summary rather than leaving a stale one.
                mPrimaryPtt.setSummary(null);
                break;
        }

        final String headsetButtonOption = sp.getString("preference_headset_ptt1", "preference_headset_recents");
        final String headsetPresetInfo = sp.getString("preference_headset_ptt1_address", "");

        switch (headsetButtonOption) {
            case "preference_headset_recents":
                mHeadsetPtt.setSummary(R.string.headset_option_conversation);
                break;
            case "preference_headset_disabled":
                mHeadsetPtt.setSummary(R.string.headset_option_disabled);
                break;
            case "preference_headset_contacts":
            case "preference_headset_talkgroup":
                updateHeadsetContactInfo(headsetPresetInfo);
                break;
            case "preference_headset_group":
                updateHeadsetGroupInfo(headsetPresetInfo);
                break;
            case "preference_headset_last_caller":
                mHeadsetPtt.setSummary(R.string.headset_option_last_caller);
                break;
            default:
                mHeadsetPtt.setSummary(null);
                break;
        }

        // With no stored value, semi-locked is shown as the default level.
        final String lockedScreenLevel =
                sp.getString("preference_locked_level", "preference_locked_level_semi_locked");

        switch (lockedScreenLevel) {
            case "preference_locked_level_unlocked":
                mLockedLevel.setSummary(R.string.locked_screen_unlock);
                break;
            case "preference_locked_level_semi_locked":
                mLockedLevel.setSummary(R.string.locked_screen_semi_lock);
                break;
            case "preference_locked_level_locked":
                mLockedLevel.setSummary(R.string.locked_screen_lock);
                break;
            default:
                mLockedLevel.setSummary(null);
                break;
        }
    }

    /**
     * The address type from PttUtils picks the path: only TalkGroup and Private addresses start a
     * ContactLoadTask, and any other type leaves the summary untouched. The contact-read
     * permission result is passed to the task. A found contact gives name plus UFMI; a null result
     * falls back to the raw stored address.
     */
    private void updateContactInfo(final String address) {
        if (getActivity() == null) {
            return;
        }

        AddressType addressType = PttUtils.getAddressType(address);
        final boolean canReadContacts = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        switch (addressType) {
            case TalkGroup:
            case Private:
                new ContactLoadTask(getActivity(), canReadContacts) {
                    @Override
                    protected void onPostExecute(Contact contact) {
                        super.onPostExecute(contact);

                        if (contact != null) {
                            updatePrimaryPttSummary(contact.getName(), contact.getUfmi());
                        } else {
                            updatePrimaryPttSummary(address);
                        }
                    }
                }.execute(address);
                break;
            default:
                break;
        }
    }

    /**
     * Headset twin of updateContactInfo, with the same type filter and fallback; results go to
     * mHeadsetPtt instead.
     */
    private void updateHeadsetContactInfo(final String address) {
        if (getActivity() == null) {
            return;
        }

        AddressType addressType = PttUtils.getAddressType(address);
        final boolean canReadContacts = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        switch (addressType) {
            case TalkGroup:
            case Private:
                new ContactLoadTask(getActivity(), canReadContacts) {
                    @Override
                    protected void onPostExecute(Contact contact) {
                        super.onPostExecute(contact);

                        if (contact != null) {
                            updateHeadsetPttSummary(contact.getName(), contact.getUfmi());
                        } else {
                            updateHeadsetPttSummary(address);
                        }
                    }
                }.execute(address);
                break;
            default:
                break;
        }
    }

    private void updatePrimaryPttSummary(final String name) {
        updatePrimaryPttSummary(name, null);
    }

    /**
     * Builds a one- or two-line summary. With name "Dispatch" and address "12*34*5", the summary
     * is "Dispatch\n12*34*5". An empty name gives just the address, and a name equal to the
     * address gives it once. When both are empty, the summary is the address value itself,
     * possibly null, which clears it.
     */
    private void updatePrimaryPttSummary(final String name, final String address) {
        String title = name;
        if (TextUtils.isEmpty(title)) {
            title = address;
        } else if (!TextUtils.isEmpty(address) && !name.equals(address)) {
            title += "\n" + address;
        }
        mPrimaryPtt.setSummary(title);
    }

    /**
     * The one-argument form passes a null address, so the summary is the name alone, or null if
     * the name is empty.
     */
    private void updateHeadsetPttSummary(final String name) {
        updateHeadsetPttSummary(name, null);
    }

    private void updateHeadsetPttSummary(final String name, final String address) {
        String title = name;
        if (TextUtils.isEmpty(title)) {
            title = address;
        } else if (!TextUtils.isEmpty(address) && !name.equals(address)) {
            title += "\n" + address;
        }
        mHeadsetPtt.setSummary(title);
    }

    /**
     * Looks up the group off the UI thread through CrowdDAO; the varargs are ignored and the
     * captured address is used. The summary changes only for a found, active group; otherwise it
     * keeps its previous text.
     */
    private void updateGroupInfo(final String address) {
        new AsyncTaskWrapper<String, Void, Crowd>() {
            @Override
            protected Crowd doInBackground(String... params) {
                return new CrowdDAO().getCrowd(MainApp.getInstance(), address, false);
            }

            @Override
            protected void onPostExecute(Crowd crowd) {
                super.onPostExecute(crowd);

                if (crowd != null && crowd.isActive()) {
                    mPrimaryPtt.setSummary(crowd.getAlias());
                }
            }
        }.execute(address);
    }

    /**
     * Headset twin of updateGroupInfo, writing the alias to mHeadsetPtt.
     */
    private void updateHeadsetGroupInfo(final String address) {
        new AsyncTaskWrapper<String, Void, Crowd>() {
            @Override
            protected Crowd doInBackground(String... params) {
                return new CrowdDAO().getCrowd(MainApp.getInstance(), address, false);
            }

            @Override
            protected void onPostExecute(Crowd crowd) {
                super.onPostExecute(crowd);

                if (crowd != null && crowd.isActive()) {
                    mHeadsetPtt.setSummary(crowd.getAlias());
                }
            }
        }.execute(address);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference taken in onAttach once the fragment is detached from it.
        mOnPreferenceClickListener = null;
    }
}
