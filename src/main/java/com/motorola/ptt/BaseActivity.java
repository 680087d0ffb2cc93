package com.motorola.ptt;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.motorola.ptt.analytics.AnalyticsWrapper;

/**
 * Parent of the app's activities: the screen that holds the volume bar for analytics, the mock
 * location warning, the one-touch locked-screen level and the key-to-click helper.
 */
public class BaseActivity extends AppCompatActivity {

    /** Shared by the screens that pass objects to each other as JSON extras. */
    public static final Gson gson = new Gson();

    /**
     * Stored values must equal these strings exactly. Any other stored value makes all three
     * isOneTouch* methods return false.
     */
    private static final String PREF_LOCKED_LEVEL = "preference_locked_level";
    private static final String LOCKED = "preference_locked_level_locked";
    private static final String SEMI_LOCKED = "preference_locked_level_semi_locked";
    private static final String UNLOCKED = "preference_locked_level_unlocked";

    private AnalyticsWrapper.VolumeBarHolders mActionFragment;
    private AlertDialog mMockLocationDialog;

    /** Records which screen now holds the volume bar, for the analytics of its controls. */
    public void setActionFragment(AnalyticsWrapper.VolumeBarHolders actionFragment) {
        mActionFragment = actionFragment;
    }

    public AnalyticsWrapper.VolumeBarHolders getActionFragment() {
        return mActionFragment;
    }

    /**
     * Tells the user that a mock location app is in use and that location features stay off
     * until it is turned off; the button opens the developer settings where it is chosen.
     */
    public void showMockLocationDialog() {
        // No dialog on a finishing activity, whose window is going away. No second dialog while
        // one shows, so repeated mock-location reports give a single dialog.
        if (isFinishing() || (mMockLocationDialog != null && mMockLocationDialog.isShowing())) {
            return;
        }
        mMockLocationDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.mock_location_title)
                .setMessage(R.string.mock_location_message)
                .setPositiveButton(R.string.mock_location_settings, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                    // Without an activity that handles the settings intent, startActivity would
                    // throw. The tap then only closes the dialog.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        mMockLocationDialog.show();
    }

    /** Turns a confirm key (centre, enter) released on the view into a click on it. */
    public boolean keyListenerToClick(View view, int keyCode, KeyEvent keyEvent) {
        // Only the key release counts, so one press gives one click rather than one per down or
        // repeat event.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            return view.performClick();
        }
        // False lets other keys and the down event go on to normal key handling.
        return false;
    }

    /** The locked-screen level chosen in the one-touch settings (semi-locked when unset). */
    private String getLockedLevel() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With nothing saved, the level reads as semi-locked.
        return prefs.getString(PREF_LOCKED_LEVEL, SEMI_LOCKED);
    }

    public boolean isOneTouchLocked() {
        return LOCKED.equals(getLockedLevel());
    }

    public boolean isOneTouchSemiLocked() {
        return SEMI_LOCKED.equals(getLockedLevel());
    }

    public boolean isOneTouchUnlocked() {
        return UNLOCKED.equals(getLockedLevel());
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy, so the dialog's window does not outlive the activity.
        if (mMockLocationDialog != null && mMockLocationDialog.isShowing()) {
            mMockLocationDialog.dismiss();
        }
        super.onDestroy();
    }
}
