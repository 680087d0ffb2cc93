/*
 * Runs one Robolectric scenario on a CallSession: the other user opens a private call, and the
 * test waits for the PTT notification and the LISTENING state. It then feeds the notification's
 * saved content intent to PttIntentService by hand and checks the activity started and that the
 * notification is gone. After that call ends and the service is destroyed, the next call reaches
 * LISTENING on the dispatch phone while the session's state stays idle. The @After logout ends the
 * session after the test.
 */
package com.motorola.ptt.calls;

import static com.motorola.ptt.calls.CallSession.ME;
import static com.motorola.ptt.calls.CallSession.OTHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.PttIntentService;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.recorder.ShadowCallRecorderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The other side's PTT call with no conversation screen open posts the incoming PTT
 * notification; tapping it (PttIntentService) opens the call's conversation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaEngine.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class,
        ShadowCallRecorderManager.class})
public class IncomingPttNotificationTest {
    // The notification id the test looks up; it has to match the id the app posts the incoming PTT
    // notification with.
    private static final int PTT_NOTIFICATION = 4;

    private final CallSession s = new CallSession();

    @Test
    public void incomingPttOpensItsConversationFromTheNotification() {
        s.server.addUser(OTHER, null);
        s.logIn();

        String sid = s.server.privateCall(OTHER, ME, false);
        CallSession.await(() -> s.notification(PTT_NOTIFICATION) != null);
        CallSession.await(() -> s.state() == DispatchCall.State.LISTENING);
        assertEquals(OTHER, s.server.floorHolder(sid));

        Intent tap = shadowOf(s.notification(PTT_NOTIFICATION).contentIntent).getSavedIntent();
        // Clears earlier starts so getNextStartedActivity below returns the one the service
        // starts.
        s.clearStarted();
        // The service is built and handed the tapped intent directly, with no PendingIntent
        // actually sent.
        Robolectric.buildIntentService(PttIntentService.class, tap).create().handleIntent();
        Intent started = shadowOf(s.app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(OTHER, started.getStringExtra("address"));
        assertTrue(started.getBooleanExtra("extra_call_direction_incoming", false));
        assertNull(s.notification(PTT_NOTIFICATION));

        // the service destroyed: the next call no longer reaches it
        s.server.endCall(OTHER, sid);
        CallSession.await(() -> s.state() == DispatchCall.State.IDLE_OR_DISCONNECTED);
        s.service.onDestroy();
        // Taken before the next call, so the wait below watches the dispatch phone itself rather
        // than the destroyed service.
        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        String next = s.server.privateCall(OTHER, ME, false);
        CallSession.await(() -> dispatch.getForegroundDispatchCall().getState() == DispatchCall.State.LISTENING);
        CallSession.idle();
        assertEquals(DispatchCall.State.IDLE_OR_DISCONNECTED, s.state());
        // Ends the second call so logOut starts with no active call.
        s.server.endCall(OTHER, next);
    }

    @After
    public void logOut() {
        s.logOut();
    }
}
