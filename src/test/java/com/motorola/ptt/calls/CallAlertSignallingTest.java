/*
 * Drives call alerts end to end through the CallSession in field s. The test adds the other user
 * to the session's server, logs in and turns off the alert confirmation preference. It then sends
 * two alerts from the conversation menu and checks that each reaches the other side. Next the
 * server alerts us, and the test follows the resulting notification's call-back action into a
 * full-duplex call. Each phase waits until no dispatch call is active before the next one starts,
 * so the second alert is only checked after the first has ended.
 */
package com.motorola.ptt.calls;

import static com.motorola.ptt.calls.CallSession.ME;
import static com.motorola.ptt.calls.CallSession.OTHER;
import static com.motorola.ptt.calls.CallSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.AlertIntentService;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationActivity;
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
 * Call alerts sent, and received from the server (CallAlertTest has its open, dismiss and
 * timeout): the
 * conversation screen's alert menu sends a call alert (PrivateCallController,
 * MainService.dialCallAlert, AlertCallInterface, XmppRil's ca request); the target gets it, and
 * the server's answer ends the alert so that the next one goes out; an alert from the other side
 * posts the alert notification, whose call-back action calls back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaEngine.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class,
        ShadowCallRecorderManager.class})
public class CallAlertSignallingTest {
    private final CallSession s = new CallSession();

    // Opens the conversation for the address and clicks its alert menu item. It checks nothing
    // itself; callers await the result on the server side.
    private void alertFromMenu(String address) {
        ConversationActivity screen = s.openConversation(address).get();
        shadowOf(screen).clickMenuItem(R.id.menu_alert);
    }

    @Test
    public void callAlertsGoOutAndComeIn() {
        s.server.addUser(OTHER, null);
        s.logIn();
        // commit() writes synchronously, so the confirmation setting is stored before the menu
        // click that follows.
        PreferenceManager.getDefaultSharedPreferences(s.app).edit()
                .putBoolean("has_alert_confirmation", false).commit();

        alertFromMenu(OTHER);
        await(() -> s.server.received(OTHER).contains("call-alert " + ME));
        // the server's answer ends the alert: a second one goes out
        await(() -> !PttUtils.isDispatchCallActive());
        alertFromMenu(OTHER);
        // The received list keeps earlier messages, so the second alert is proven by counting two
        // matching entries rather than by contains.
        await(() -> s.server.received(OTHER).stream().filter(("call-alert " + ME)::equals).count() == 2);
        await(() -> !PttUtils.isDispatchCallActive());

        // an alert from the other side: the alert notification (AlertCallInterface, Q and later)
        s.server.callAlert(OTHER, ME);
        // Id 25 is the alert notification id, the value CallAlertTest names ALERT_NOTIFICATION_ID.
        await(() -> s.notification(25) != null);
        assertEquals(OTHER, shadowOf(s.notification(25).contentIntent).getSavedIntent()
                .getStringExtra("address"));
        // its call-back action (AlertIntentService) calls the other side in full duplex
        Intent callBack = shadowOf(s.notification(25).actions[0].actionIntent).getSavedIntent();
        // Replays the action's saved intent into a freshly created AlertIntentService and handles
        // it synchronously.
        Robolectric.buildIntentService(AlertIntentService.class, callBack).create().handleIntent();
        await(() -> s.state() == DispatchCall.State.FULL_DUPLEX);
        // Both sides report the same session id, so the call-back joined the other user's call.
        // The alert notification must also be gone once the call-back has run.
        String sid = s.server.activeCall(ME);
        assertEquals(sid, s.server.activeCall(OTHER));
        assertNull(s.notification(25));
        // Ending the call from the other side brings the session back to no active call before
        // logOut.
        s.server.endCall(OTHER, sid);
        await(() -> !PttUtils.isDispatchCallActive());
    }

    // Runs after the test even when it fails, so the session is always logged out.
    @After
    public void logOut() {
        s.logOut();
    }
}
