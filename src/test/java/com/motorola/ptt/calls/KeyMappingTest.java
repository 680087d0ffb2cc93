/*
 * Feeds key broadcasts straight into DeviceInputBroadcastReceiver.onReceive and reads back what
 * InputManager did: the activity started, the events that reached a registered listener, and the
 * toast shown. With no listener registered, the first keys open screens chosen by preferences.
 * With the listener registered, alert and PTT keys go to it under a rule that only one key is held
 * at a time. After the listener is removed, PTT2 opens the secondary address or shows a
 * not-configured toast.
 */
package com.motorola.ptt.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.input.DeviceInputEvent;
import com.motorola.ptt.input.InputEventListener;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.thirds.DeviceInputBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * One test: InputManager is a process singleton that keeps the first test's application.
 * The hardware key broadcasts that DeviceInputBroadcastReceiver takes, mapped by
 * InputManager to a screen or to the listening call screen (which key, down/up, PTT2, alert).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNdmClient.class)
public class KeyMappingTest {
    /**
     * Set in setUp before every test.
     */
    private Application app;
    /**
     * Log of the listener's calls, one "down" or "up" entry with action and source per event,
     * compared as a whole to the expected order.
     */
    private final List<String> events = new ArrayList<>();
    private final InputEventListener listener = new InputEventListener() {
        @Override
        public boolean onKeyDown(DeviceInputEvent e) {
            events.add("down " + e.getAction() + " " + e.getSource());
            return true;
        }

        @Override
        public boolean onKeyUp(DeviceInputEvent e) {
            events.add("up " + e.getAction() + " " + e.getSource());
            return true;
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Empties the started-activity queue so later reads see only what the keys start.
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    private void send(String action, String source) {
        Intent intent = new Intent(action);
        // A null source leaves the extra out, which the assertions below show maps to
        // SOURCE_CUSTOM.
        if (source != null) intent.putExtra("extra_event_source", source);
        new DeviceInputBroadcastReceiver().onReceive(app, intent);
    }

    @Test
    public void keysMapToScreensOrToTheCallScreen() {
        // With no dedicated PTT preference set, the key's down and up pair opens MainActivity with
        // show_recents.
        send("com.motorola.ptt.DEDICATED_PTT_DOWN", null);
        send("com.motorola.ptt.DEDICATED_PTT_UP", null);
        Intent recents = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), recents.getComponent().getClassName());
        assertTrue(recents.getBooleanExtra("show_recents", false));

        // Maps the dedicated PTT1 key to a contact address, so the next press opens that
        // conversation with CAN_START_CALL set.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_dedicated_ptt1", "preference_dedicated_contacts")
                .putString("preference_dedicated_ptt1_address", "123*456*789").commit();
        send("com.sonim.intent.action.PTT_KEY_DOWN", null);
        send("com.sonim.intent.action.PTT_KEY_UP", null);
        Intent conversation = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("123*456*789", conversation.getStringExtra("address"));
        assertTrue(conversation.getBooleanExtra("CAN_START_CALL", false));

        // Alert and custom keys reach the listener, and only the held key is released.
        InputManager.getInstance().registerInputEventListener(listener);
        try {
            send("com.motorola.ptt.ACTION_ALERT_DOWN", "accessory");
            // a second key while the alert is held is dropped
            send("com.motorola.ptt.ACTION_PTT_DOWN", null);
            send("com.motorola.ptt.ACTION_ALERT_UP", "accessory");
            send("com.motorola.ptt.ACTION_PTT_DOWN", null);
            // PTT2 released while PTT1 is held is ignored
            send("com.motorola.ptt.ACTION_PTT2_UP", null);
            // so is the alert pressed and released while PTT1 is held
            send("com.motorola.ptt.ACTION_ALERT_DOWN", "accessory");
            send("com.motorola.ptt.ACTION_ALERT_UP", "accessory");
            // PTT1 still counts as held, because only its own up releases it.
            assertTrue(InputManager.getInstance().isDispatchButtonDown());
            send("com.motorola.ptt.ACTION_PTT_UP", null);
            assertFalse(InputManager.getInstance().isDispatchButtonDown());
            // Only three events arrive: the alert down, then PTT1 down and up. Dropped are the PTT
            // down while the alert was held, the stray PTT2 up, and the alert pair pressed during
            // PTT1. The alert's own up is not reported either.
            assertEquals(List.of("down ACTION_ALERT SOURCE_ACCESSORY",
                    "down ACTION_PTT1 SOURCE_CUSTOM", "up ACTION_PTT1 SOURCE_CUSTOM"), events);
            // None of the keys the listener took opened a screen.
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            InputManager.getInstance().unregisterInputEventListener(listener);
        }

        // Accessory PTT2 calls the secondary address, or says it is not set.
        send("com.motorola.ptt.ACTION_PTT2_DOWN", "accessory");
        send("com.motorola.ptt.ACTION_PTT2_UP", "accessory");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(com.motorola.ptt.PttErrorType.MESSAGE_SECONDARY_PTT_NOT_CONFIGURED
                .getStringResource()), ShadowToast.getTextOfLatestToast());

        // Once the secondary address is set, the same key pair opens its conversation.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_secondary_ptt_address", "#1234").commit();
        send("com.motorola.ptt.ACTION_PTT2_DOWN", "accessory");
        send("com.motorola.ptt.ACTION_PTT2_UP", "accessory");
        conversation = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("#1234", conversation.getStringExtra("address"));
    }
}
