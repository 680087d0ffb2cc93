package com.motorola.ptt.calls;

import static com.motorola.ptt.calls.CallSession.ME;
import static com.motorola.ptt.calls.CallSession.OTHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.NewEvent;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.notification.NotificationAddressHandlerService;
import com.motorola.ptt.recorder.ShadowCallRecorderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * An alert that came while we were offline is handed over at login (XmppRil's missed
 * calls, MissedCallInterface): a missed event in the conversation and the event notification,
 * whose tap (NotificationAddressHandlerService) opens that conversation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaEngine.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class,
        ShadowCallRecorderManager.class})
public class MissedCallTest {
    private static final int EVENT_NOTIFICATION = 1000;

    // JUnit makes a new instance for each test method, so every test gets its own CallSession and
    // server users.
    private final CallSession s = new CallSession();

    @Test
    public void missedAlertIsNotifiedAtLogin() {
        s.server.addUser(OTHER, null);
        s.server.addUser(ME, null);
        // ME goes offline before the alert is sent, which makes the alert a missed one that logIn
        // hands over.
        s.server.setOnline(ME, false);
        s.server.callAlert(OTHER, ME);
        s.logIn();

        // Waiting for the notification first puts the database read after the app has handled the
        // missed alert. A read any earlier could find no events.
        CallSession.await(() -> s.notification(EVENT_NOTIFICATION) != null);
        List<NewEvent> missed = new ConversationEventDAO().getNewEvents(s.app, OTHER);
        assertEquals(1, missed.size());
        assertTrue(missed.get(0).isMissed());
        assertEquals(ConversationEvent.EventType.Alert, missed.get(0).getType());

        Notification notification = s.notification(EVENT_NOTIFICATION);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Clears earlier started activities so the getNextStartedActivity call below returns the
        // one the tap starts, not one left over from login.
        s.clearStarted();
        // Runs the service at once with the saved tap intent, as a tap would. idle() then drains
        // posted work before the started activity is read.
        Robolectric.buildIntentService(NotificationAddressHandlerService.class, tap).create().handleIntent();
        CallSession.idle();
        Intent started = shadowOf(s.app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(OTHER, started.getStringExtra("address"));
    }

    @After
    public void logOut() {
        s.logOut();
    }
}
