package com.motorola.ptt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * What every screen inherits: the one-touch locked-screen level the call screen checks (set by
 * LockedScreenFragment) and the key-to-click rule of the welcome and profile screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseActivityTest {

    @Test
    public void lockedLevelFollowsTheOneTouchSetting() {
        // setup() runs create, start and resume, so the activity is in the state a user sees.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity activity = controller.get();
        // Unset: semi-locked, as the settings screen shows it.
        assertTrue(activity.isOneTouchSemiLocked());
        assertFalse(activity.isOneTouchLocked());
        assertFalse(activity.isOneTouchUnlocked());

        // commit() writes at once; the level read right after shows it is read at each call, not
        // kept from creation.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("preference_locked_level", "preference_locked_level_locked").commit();
        assertTrue(activity.isOneTouchLocked());
        assertFalse(activity.isOneTouchSemiLocked());
        controller.destroy();
    }

    @Test
    public void confirmKeyReleasedOnAViewClicksIt() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        View view = new View(activity);
        // An array, because the lambda can only capture an effectively final local.
        boolean[] clicked = {false};
        view.setOnClickListener(v -> clicked[0] = true);

        // Pressing down neither clicks nor consumes the key; only the release acts.
        assertFalse(activity.keyListenerToClick(view, KeyEvent.KEYCODE_DPAD_CENTER,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertFalse(clicked[0]);
        // DPAD_DOWN is released but is not a confirm key: no click, and the key is not consumed.
        assertFalse(activity.keyListenerToClick(view, KeyEvent.KEYCODE_DPAD_DOWN,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)));
        // Releasing ENTER clicks the view and consumes the key.
        assertTrue(activity.keyListenerToClick(view, KeyEvent.KEYCODE_ENTER,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        assertTrue(clicked[0]);
    }
}
