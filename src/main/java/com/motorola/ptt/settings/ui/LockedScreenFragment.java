/*
 * Shows three radio options for the locked-screen level and keeps them in step with the string
 * stored under "preference_locked_level", which defaults to the semi-locked value. The selection
 * is drawn from preferences when the view is created and again on each resume. Checking an option
 * stores that option's value, logs the choice to analytics, and pops this fragment off the back
 * stack to return to the previous screen.
 */
package com.motorola.ptt.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;

public final class LockedScreenFragment extends Fragment {

    public static final String TAG = LockedScreenFragment.class.getSimpleName();
    private TextualRadioButton mLock;
    private TextualRadioButton mSemiLock;
    private TextualRadioButton mUnlock;
    private CompoundButton mPreviousChecked = null;

    public LockedScreenFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.locked_level_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These three buttons must exist in the inflated layout, because
        // refreshLockedScreenSelection calls them without null checks.
        mLock = view.findViewById(R.id.lockRadio);
        mSemiLock = view.findViewById(R.id.semiLockRadio);
        mUnlock = view.findViewById(R.id.unlockRadio);

        // Selection is drawn before any listener is attached, so these first checks run with no
        // handler in place to write, log or pop.
        int currentSelectedId = refreshLockedScreenSelection();

        mLock.setOnCheckedChangeListener(new OnCheckListener("preference_locked_level_locked"));
        mUnlock.setOnCheckedChangeListener(new OnCheckListener("preference_locked_level_unlocked"));
        mSemiLock.setOnCheckedChangeListener(new OnCheckListener("preference_locked_level_semi_locked"));

        // Moves focus to the option that is selected now, using the view id returned by the
        // refresh.
        View toHighlight = view.findViewById(currentSelectedId);
        toHighlight.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on every resume so the radios match the stored value if it changed while this
        // screen was hidden.
        refreshLockedScreenSelection();
        if (getActivity() != null) {
            getActivity().setTitle(R.string.locked_screen);
        }
    }

    /**
     * Checks the button for the stored value and returns its view id. It returns 0 when there is
     * no context or the stored string matches none of the three cases, and in that case no button
     * is checked.
     */
    private int refreshLockedScreenSelection() {
        int currentSelected = 0;
        if (getContext() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            switch (prefs.getString("preference_locked_level", "preference_locked_level_semi_locked")) {
                case "preference_locked_level_unlocked":
                    mUnlock.setChecked(true);
                    currentSelected = mUnlock.getId();
                    break;
                case "preference_locked_level_semi_locked":
                    mSemiLock.setChecked(true);
                    currentSelected = mSemiLock.getId();
                    break;
                case "preference_locked_level_locked":
                    mLock.setChecked(true);
                    currentSelected = mLock.getId();
                    break;
            }
        }
        return currentSelected;
    }

    /**
     * Bound to one button, and it holds the exact string that is written to
     * "preference_locked_level" when that button becomes checked.
     */
    private class OnCheckListener implements CompoundButton.OnCheckedChangeListener {
        private String mTargetPreference;

        OnCheckListener(String preferenceLockedLevel) {
            mTargetPreference = preferenceLockedLevel;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking events are ignored, and so are events that arrive while the fragment has
            // no activity, since both the preferences and the back stack need it.
            if (isChecked && getActivity() != null) {
                if (mPreviousChecked != null) {
                    mPreviousChecked.setChecked(false);
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("preference_locked_level", mTargetPreference);
                editor.apply();
                // The same string is mapped to an analytics source enum, so the value stored and
                // the event logged always describe the same option.
                AnalyticsWrapper.logOneTouchSecurityLevelChosen(EventSource.ButtonShortcutsSecurityLevelSource.getByStringConstant(mTargetPreference));
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }
}
