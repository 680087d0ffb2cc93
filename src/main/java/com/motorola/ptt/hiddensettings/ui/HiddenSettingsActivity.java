package com.motorola.ptt.hiddensettings.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.ptt.R;
import com.motorola.ptt.settings.ui.BaseSettingsActivity;

/**
 * Hidden settings for support and development, opened by typing the code "##443336#" (HIDDEN on
 * the keypad letters) in the dialer.
 */
public class HiddenSettingsActivity extends BaseSettingsActivity {
    private static final String SECRET_CODE = "##443336#";

    /**
     * Opens the hidden settings when the typed text is the secret code; returns whether it did.
     */
    public static boolean openSesame(Context context, String typed) {
        // Only an exact match opens the screen; a null context, or the code with extra spaces,
        // returns false.
        if (context == null || !SECRET_CODE.equals(typed)) {
            return false;
        }
        Intent intent = new Intent(context, HiddenSettingsActivity.class);
        context.startActivity(intent);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.hidden_settings_title);
        // Only on the first creation: after a recreation the fragment manager restores the
        // fragment, and replacing it again would lose its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new HiddenSettingsFragment())
                    .commitNow();
        }
    }
}
