/*
 * Covers full-duplex calls in three phases that share one logged-in CallSession. First an incoming
 * call is answered from its notification's accept action, then a second incoming call is rejected
 * with the reject action, and last an outgoing call is started from the conversation menu.
 * Notification actions are found by their title text, and their intents are replayed synchronously
 * into FullDuplexIntentService. Each phase waits in awaitIdle before the next call is placed, so
 * no call state or notification carries over between phases.
 */
package com.motorola.ptt.calls;

import static com.motorola.ptt.calls.CallSession.ME;
import static com.motorola.ptt.calls.CallSession.OTHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.fd.ui.FullDuplexActivity;
import com.motorola.ptt.fd.ui.FullDuplexIntentService;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.recorder.ShadowCallRecorderManager;
import com.motorola.ptt.util.PttUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An incoming full-duplex call answered, and another rejected, from its notification's
 * actions (FullDuplexIntentService); one started from the conversation screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaEngine.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class,
        ShadowCallRecorderManager.class})
public class FullDuplexTest {
    // Id of the incoming full-duplex call's notification.
    private static final int FD_NOTIFICATION = 3;

    private final CallSession s = new CallSession();

    // Requires both the idle call state and no active dispatch call, so the next phase starts with
    // nothing left of the last call.
    private void awaitIdle() {
        CallSession.await(() -> s.state() == DispatchCall.State.IDLE_OR_DISCONNECTED
                && !PttUtils.isDispatchCallActive());
    }

    /** The incoming call's notification action with the given label. */
    private Intent incomingAction(int label) {
        // Waits for the notification, then compares each action's title with the text of the given
        // string resource. If no action matches, the test fails with that text.
        CallSession.await(() -> s.notification(FD_NOTIFICATION) != null);
        for (Notification.Action action : s.notification(FD_NOTIFICATION).actions) {
            if (s.app.getString(label).contentEquals(action.title)) {
                return shadowOf(action.actionIntent).getSavedIntent();
            }
        }
        throw new AssertionError("no action " + s.app.getString(label));
    }

    @Test
    public void fullDuplexStartAnswerReject() {
        s.server.addUser(OTHER, null);
        s.logIn();
        // Turns off the full-duplex confirmation before the menu click in the last phase; commit()
        // stores it synchronously.
        PreferenceManager.getDefaultSharedPreferences(s.app).edit()
                .putBoolean("has_fd_confirmation", false).commit();

        // answer an incoming full-duplex call from its notification
        String incoming = s.server.privateCall(OTHER, ME, true);
        Intent answer = incomingAction(R.string.fd_heads_up_accept_btn);
        // Drops the activities started so far, so the next read returns the one the accept action
        // starts.
        s.clearStarted();
        Robolectric.buildIntentService(FullDuplexIntentService.class, answer).create().handleIntent();
        Intent started = shadowOf(s.app).getNextStartedActivity();
        assertEquals(FullDuplexActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(OTHER, started.getStringExtra("address"));
        CallSession.await(() -> s.state() == DispatchCall.State.FULL_DUPLEX);
        // The answered call is the same session the server placed, not a new one.
        assertEquals(incoming, s.server.activeCall(OTHER));
        assertNull(s.notification(FD_NOTIFICATION));
        s.server.endCall(OTHER, incoming);
        awaitIdle();

        // reject the next one: the call ends at the server
        String rejected = s.server.privateCall(OTHER, ME, true);
        Intent reject = incomingAction(R.string.fd_heads_up_reject_btn);
        Robolectric.buildIntentService(FullDuplexIntentService.class, reject).create().handleIntent();
        // The rejection is checked at the server: the other side no longer has an active call.
        CallSession.await(() -> s.server.activeCall(OTHER) == null);
        assertNull(s.notification(FD_NOTIFICATION));
        awaitIdle();

        // start one from the conversation screen's menu: both sides talk at once
        ConversationActivity screen = s.openConversation(OTHER).get();
        shadowOf(screen).clickMenuItem(R.id.menu_fd);
        CallSession.await(() -> s.state() == DispatchCall.State.FULL_DUPLEX);
        String sid = s.server.activeCall(ME);
        // A full-duplex call has no floor holder, since both sides talk at once.
        assertNull(s.server.floorHolder(sid));
        s.server.endCall(OTHER, sid);
        awaitIdle();
    }

    @After
    public void logOut() {
        s.logOut();
    }
}
