/*
 * Hosts the voice-responder settings. It shows PttVoiceResponderSettingsFragment on first creation
 * and serves as its preference click listener. Clicking the primary or secondary responder entry
 * swaps in the matching fragment and adds it to the back stack under that fragment's TAG, so the
 * child fragment's popBackStack returns to the list.
 */
package com.motorola.ptt.settings.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import com.motorola.ptt.R;

public final class PttVoiceResponderSettingsActivity extends BaseSettingsActivity implements Preference.OnPreferenceClickListener {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the existing fragment, so none is added
        // again.
        if (savedInstanceState == null) {
            setContentFragment(new PttVoiceResponderSettingsFragment(), null);
        }
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        Fragment fragment;
        String tag;
        switch (preference.getKey()) {
            case "preference_voice_responder_ptt1":
                fragment = new PrimaryPttVoiceResponderFragment();
                tag = PrimaryPttVoiceResponderFragment.TAG;
                break;
            case "preference_secondary_ptt_address":
                fragment = new SecondaryPttVoiceResponderFragment();
                tag = SecondaryPttVoiceResponderFragment.TAG;
                break;
            default:
                fragment = null;
                tag = null;
                break;
        }

        if (fragment != null) {
            setContentFragment(fragment, tag);
            return true;
        }

        // Other keys return false, leaving the preference's default click handling in place.
        return false;
    }

    private void setContentFragment(final Fragment fragment, final String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // The initial fragment has no tag and gets no back-stack entry, so Back leaves the
        // activity from it.
        if (tag != null) {
            fragmentTransaction.addToBackStack(tag);
        }

        // Allows the commit even after the activity state is saved; the change can then be lost if
        // that state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
