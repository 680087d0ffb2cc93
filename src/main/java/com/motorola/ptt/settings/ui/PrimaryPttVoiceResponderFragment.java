/*
 * Lets the user pick the primary PTT voice-responder mode with two radio buttons. onViewCreated
 * checks the button matching the stored value and records it in mPreviousChecked. It attaches the
 * listeners only after that, so the initial check writes nothing. Picking a button unchecks the
 * previous one by hand, stores the matching key under "preference_voice_responder_ptt1", and pops
 * the back stack to leave the screen.
 */
package com.motorola.ptt.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.R;

public final class PrimaryPttVoiceResponderFragment extends Fragment {
    public static final String TAG = PrimaryPttVoiceResponderFragment.class.getSimpleName();
    /**
     * The button checked when the view was built; the listener unchecks it when the other button
     * is chosen.
     */
    private TextualRadioButton mPreviousChecked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voice_responder_primary_ptt_fragment, container, false);
    }

    @Override
    public void onViewCreated(final @NonNull View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null) {
            return;
        }

        TextualRadioButton basicRadio = view.findViewById(R.id.basicRadio);
        TextualRadioButton lastCallerRadio = view.findViewById(R.id.lastCallerRadio);

        // A missing value counts as the basic mode.
        String voiceResponderOption =
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("preference_voice_responder_ptt1",
                                "preference_ptt_voice_responder_basic");

        // Any value other than last-caller, including unknown ones, falls through to basic.
        switch (voiceResponderOption) {
            case "preference_ptt_voice_responder_last_caller":
                lastCallerRadio.setChecked(true);
                mPreviousChecked = lastCallerRadio;
                break;
            case "preference_ptt_voice_responder_basic":
            default:
                basicRadio.setChecked(true);
                mPreviousChecked = basicRadio;
                break;
        }

        mPreviousChecked.requestFocus();
        // Listeners are set after setChecked above; set earlier, the initial check would save the
        // preference and pop the screen at once.
        basicRadio.setOnCheckedChangeListener(new OnCheckListener("preference_ptt_voice_responder_basic"));
        lastCallerRadio.setOnCheckedChangeListener(new OnCheckListener("preference_ptt_voice_responder_last_caller"));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            getActivity().setTitle(R.string.dedicated_button);
        }
    }

    private class OnCheckListener implements CompoundButton.OnCheckedChangeListener {
        private String mTargetPreference;

        OnCheckListener(String targetPreference) {
            mTargetPreference = targetPreference;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Uncheck events are ignored, including the one caused by
            // mPreviousChecked.setChecked(false) below.
            if (isChecked) {
                if (mPreviousChecked != null) {
                    mPreviousChecked.setChecked(false);
                }

                buttonView.setChecked(true);

                if (getActivity() != null) {
                    SharedPreferences.Editor editor =
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    // apply() writes asynchronously; OneTouch-style screens reading the key on
                    // resume see the in-memory value.
                    editor.putString("preference_voice_responder_ptt1", mTargetPreference);
                    editor.apply();

                    // Returns to the screen below, which the activity placed on the back stack
                    // under this fragment's TAG.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        }
    }
}
