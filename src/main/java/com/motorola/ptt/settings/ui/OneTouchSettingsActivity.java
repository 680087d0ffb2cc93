/*
 * Shows the button shortcut list and swaps in a sub-screen for each row the user taps. onCreate
 * puts the list into content_frame only on a fresh start, because after recreation the fragment
 * manager restores what was shown. onPreferenceClick maps the tapped row's key to a chooser or the
 * locked screen fragment. It places that screen over the list with a back-stack entry, so Back, or
 * Up through the base class, returns to the list.
 */
package com.motorola.ptt.settings.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import com.motorola.ptt.R;

/**
 * Hosts the button shortcut settings (OneTouchSettingsFragment); its rows open the choice of the
 * dedicated PTT button's target, the headset button's target and the locked screen level.
 */
public final class OneTouchSettingsActivity extends BaseSettingsActivity implements Preference.OnPreferenceClickListener {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // The null tag keeps the list off the back stack, so Back from the list closes the
            // activity instead of leaving an empty frame.
            setContentFragment(new OneTouchSettingsFragment(), null);
        }
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        Fragment fragment;
        String tag;
        // An unknown key returns false, so the preference carries on with its own click handling.
        switch (preference.getKey()) {
            case "preference_dedicated_ptt1":
                fragment = OneTouchChooserFragment.newInstance(R.string.button_shortcut_dedicated_ptt,
                        "preference_dedicated_ptt1");
                tag = OneTouchChooserFragment.TAG;
                break;
            case "preference_headset_ptt1":
                fragment = HeadsetChooserFragment.Companion.newInstance(R.string.button_shortcut_headset_ptt,
                        "preference_headset_ptt1");
                tag = HeadsetChooserFragment.TAG;
                break;
            case "preference_locked_level":
                fragment = new LockedScreenFragment();
                tag = LockedScreenFragment.TAG;
                break;
            default:
                return false;
        }
        setContentFragment(fragment, tag);
        return true;
    }

    private void setContentFragment(final Fragment fragment, final String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (tag != null) {
            fragmentTransaction.addToBackStack(tag);
        }
        // commitAllowingStateLoss lets the swap run even after the activity saved its state, but a
        // change made then can be lost if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
