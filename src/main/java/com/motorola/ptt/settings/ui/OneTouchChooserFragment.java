/*
 * Lets the user choose what one PTT button does: nothing, recents, the last caller, or a fixed
 * contact, group or talkgroup. The button's preference key arrives as a fragment argument, and the
 * chosen option string is stored under that key. A picked address is stored under the key that
 * InputManager.getAddressPrefKey derives from it. Options that need no address are saved as soon
 * as they are checked. Options that need one start EntryPickerActivity, and onActivityResult
 * either saves the returned address or, on cancel, redraws the radios from preferences.
 * mPreviousChecked records which button is shown checked, so that checking another one clears it.
 */
package com.motorola.ptt.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.entry.EntryPickerActivity;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.util.AddressType;

public final class OneTouchChooserFragment extends Fragment {

    public static final String TAG = OneTouchChooserFragment.class.getSimpleName();
    private static final String ARG_TARGET_PTT = "fragment_target_ptt";
    private static final String ARG_TITLE = "fragment_title";
    /**
     * Request codes that let onActivityResult tell which picker returned and which option string
     * to save with its address.
     */
    private static final int RC_ENTRY_PICKER_CONTACTS = 0;
    private static final int RC_ENTRY_PICKER_GROUPS = 1;
    private static final int RC_ENTRY_PICKER_TALKGROUP = 2;

    private TextualRadioButton mDisabledRadio;
    private TextualRadioButton mRecentRadio;
    private TextualRadioButton mLastCaller;
    private TextualRadioButton mContactsRadio;
    private TextualRadioButton mGroupRadio;
    private TextualRadioButton mTalkgroupRadio;

    /**
     * The inner compound button that is shown checked now. The refresh and the check listener both
     * update it, and it is unchecked before a new option takes its place.
     */
    private CompoundButton mPreviousChecked;
    /**
     * The preference key for the button being configured. It is read from the arguments in
     * onViewCreated and used as the key for every read and write here.
     */
    private String mTargetPtt;

    public OneTouchChooserFragment() {
        // Required empty public constructor
    }

    /**
     * title is a string resource id, later passed to setTitle. Both values travel in the arguments
     * bundle, so a recreated fragment gets them back.
     */
    public static OneTouchChooserFragment newInstance(int title, String buttonDomain) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putString(ARG_TARGET_PTT, buttonDomain);
        OneTouchChooserFragment fragment = new OneTouchChooserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.button_shortcut_chooser_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mTargetPtt has to be set before refreshRadioSelection, which uses it as the preference
        // key.
        if (getArguments() != null) {
            mTargetPtt = getArguments().getString(ARG_TARGET_PTT);
        }

        mDisabledRadio = view.findViewById(R.id.disabledRadio);
        mRecentRadio = view.findViewById(R.id.recentRadio);
        mLastCaller = view.findViewById(R.id.lastCallerRadio);
        mContactsRadio = view.findViewById(R.id.contactsRadio);
        mTalkgroupRadio = view.findViewById(R.id.talkGroupRadio);
        mGroupRadio = view.findViewById(R.id.groupRadio);

        refreshRadioSelection();

        mDisabledRadio.setOnCheckedChangeListener(new OnCheckListener("preference_dedicated_disabled"));
        mRecentRadio.setOnCheckedChangeListener(new OnCheckListener("preference_dedicated_recents"));
        mLastCaller.setOnCheckedChangeListener(new OnCheckListener("preference_dedicated_last_caller"));
        mContactsRadio.setOnCheckedChangeListener(new OnCheckListener("preference_dedicated_contacts"));
        // The talkgroup and group options get a listener only when the feature or capability is
        // on; otherwise they are hidden.
        if (MainApp.isTalkGroupFeatureOn()) {
            mTalkgroupRadio.setOnCheckedChangeListener(new OnCheckListener("preference_dedicated_talkgroup"));
        } else {
            mTalkgroupRadio.setVisibility(View.GONE);
        }

        if (CapabilityManager.getInstance(getActivity()).isSelfCrowdCallCapable()) {
            mGroupRadio.setOnCheckedChangeListener(new OnCheckListener("preference_dedicated_group"));
        } else {
            mGroupRadio.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getArguments() != null) {
            getActivity().setTitle(getArguments().getInt(ARG_TITLE));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_ENTRY_PICKER_CONTACTS:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker's "address" extra is saved together with the option. An empty
                    // address removes any stored address instead (see setOneTouchFunction).
                    setOneTouchFunction("preference_dedicated_contacts", data.getStringExtra("address"));

                } else {
                    // On cancel, the listener has already moved the check to this option, so the
                    // radios are redrawn from the value that is still stored.
                    refreshRadioSelection();
                }
                break;
            case RC_ENTRY_PICKER_GROUPS:
                if (resultCode == Activity.RESULT_OK) {
                    setOneTouchFunction("preference_dedicated_group", data.getStringExtra("address"));
                } else {
                    refreshRadioSelection();
                }
                break;
            case RC_ENTRY_PICKER_TALKGROUP:
                if (resultCode == Activity.RESULT_OK) {
                    setOneTouchFunction("preference_dedicated_talkgroup", data.getStringExtra("address"));
                } else {
                    refreshRadioSelection();
                }

                break;
        }
    }

    /**
     * The stored option defaults to recents. The button checked before is cleared first and stays
     * disabled while it is unchecked. An unknown stored value checks nothing and leaves
     * mPreviousChecked pointing at that cleared button.
     */
    private void refreshRadioSelection() {
        if (getActivity() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String currentTarget = prefs.getString(mTargetPtt, "preference_dedicated_recents");
            if (mPreviousChecked != null) {
                mPreviousChecked.setEnabled(false);
                mPreviousChecked.setChecked(false);
                mPreviousChecked.setEnabled(true);
            }
            switch (currentTarget) {
                case "preference_dedicated_contacts":
                    // Each case checks its option through setRawChecked and records that option's
                    // inner compound button as mPreviousChecked.
                    mContactsRadio.setRawChecked(true);
                    mPreviousChecked = mContactsRadio.getCompoundButton();
                    break;
                case "preference_dedicated_disabled":
                    mDisabledRadio.setRawChecked(true);
                    mPreviousChecked = mDisabledRadio.getCompoundButton();
                    break;
                case "preference_dedicated_group":
                    mGroupRadio.setRawChecked(true);
                    mPreviousChecked = mGroupRadio.getCompoundButton();
                    break;
                case "preference_dedicated_recents":
                    mRecentRadio.setRawChecked(true);
                    mPreviousChecked = mRecentRadio.getCompoundButton();
                    break;
                case "preference_dedicated_last_caller":
                    mLastCaller.setRawChecked(true);
                    mPreviousChecked = mLastCaller.getCompoundButton();
                    break;
                case "preference_dedicated_talkgroup":
                    mTalkgroupRadio.setRawChecked(true);
                    mPreviousChecked = mTalkgroupRadio.getCompoundButton();
                    break;
            }
        }
    }

    /**
     * Saving with no address removes any address stored earlier. For example, switching from a
     * contact to recents leaves no stale contact address behind.
     */
    private void setOneTouchFunction(String value) {
        setOneTouchFunction(value, null);
    }

    /**
     * Writes the option and either stores or removes the address in one edit. It then logs the
     * choice and pops back to the previous screen, and it does nothing when there is no activity.
     */
    private void setOneTouchFunction(String value, String address) {
        Context context = getActivity();
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(mTargetPtt, value);
            if (!TextUtils.isEmpty(address)) {
                editor.putString(InputManager.getAddressPrefKey(mTargetPtt), address);
            } else {
                editor.remove(InputManager.getAddressPrefKey(mTargetPtt));
            }
            editor.apply();
            AnalyticsWrapper.logOneTouchPrimaryPTTChosen(EventSource.ButtonShortcutsPreferenceSource.getByStringConstant(value));
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Bound to one option string. Only check events act: the previous button is unchecked, then
     * the option is either saved at once or a picker is opened for it.
     */
    private class OnCheckListener implements CompoundButton.OnCheckedChangeListener {
        private final String mTargetPreference;

        OnCheckListener(String preference) {
            mTargetPreference = preference;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                Intent intent;
                if (mPreviousChecked != null) {
                    mPreviousChecked.setChecked(false);
                }
                // Disabled, last caller and recents need no address and are saved immediately.
                // Contacts, groups and talkgroups open the picker, filtered by AddressType, and
                // wait for onActivityResult.
                switch (mTargetPreference) {
                    case "preference_dedicated_contacts":
                        intent = new Intent(getContext(), EntryPickerActivity.class);
                        intent.putExtra("extra_entry_picker_type", AddressType.Private);
                        startActivityForResult(intent, RC_ENTRY_PICKER_CONTACTS);
                        break;
                    case "preference_dedicated_disabled":
                    case "preference_dedicated_last_caller":
                    case "preference_dedicated_recents":
                        setOneTouchFunction(mTargetPreference);
                        break;
                    case "preference_dedicated_group":
                        intent = new Intent(getContext(), EntryPickerActivity.class);
                        intent.putExtra("extra_entry_picker_type", AddressType.Crowd);
                        startActivityForResult(intent, RC_ENTRY_PICKER_GROUPS);
                        break;
                    case "preference_dedicated_talkgroup":
                        intent = new Intent(getContext(), EntryPickerActivity.class);
                        intent.putExtra("extra_entry_picker_type", AddressType.TalkGroup);
                        startActivityForResult(intent, RC_ENTRY_PICKER_TALKGROUP);
                        break;
                }
                // Set even when a picker was started, so that a cancel in onActivityResult lets
                // refreshRadioSelection clear this button before it checks the stored one.
                mPreviousChecked = buttonView;
            }
        }
    }
}
