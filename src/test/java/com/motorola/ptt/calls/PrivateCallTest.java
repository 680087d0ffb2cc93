package com.motorola.ptt.calls;

import static com.motorola.ptt.calls.CallSession.await;
import static org.junit.Assert.assertEquals;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.recorder.ShadowCallRecorderManager;
import com.motorola.ptt.util.PttUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.signalling.SignallingServer;

/**
 * Private calls and the call controller's states: the app logged in to the signalling stand-in, the
 * conversation screen open, the PTT key (the local key broadcast MainService takes) dials through
 * PrivateCallController, MainService, IdenDispatchPhone and XmppRil; the server's answers move the
 * call: floor granted (talking), released, taken by the other side (listening), denied while the
 * other side holds it, ended (idle); then a busy and an unreachable target end the call with
 * their message, and an invalid address is refused before anything is sent.
 * One test: the dispatch layer's singletons keep the first test's application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaEngine.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class,
        ShadowCallRecorderManager.class})
public class PrivateCallTest {
    private static final String ME = CallSession.ME;
    private static final String OTHER = CallSession.OTHER;

    private final CallSession s = new CallSession();
    // The same server object as s.server, kept under a shorter name.
    private final SignallingServer server = s.server;

    @Test
    public void privateCallFollowsTheServersAnswers() {
        s.logIn();
        server.addUser(OTHER, null);

        // floor granted: talking
        s.openConversation(OTHER);
        s.ptt(true);
        // The session id exists only after the server has the call, so sid is read after this
        // wait.
        await(() -> server.activeCall(ME) != null);
        String sid = server.activeCall(ME);
        await(() -> s.state() == DispatchCall.State.TALKING);
        // On the server side the floor must be held by ME, to match the app's TALKING state.
        assertEquals(ME, server.floorHolder(sid));
        // released: the floor is free
        s.ptt(false);
        await(() -> server.floorHolder(sid) == null);
        // the other side talks: listening
        server.requestFloor(OTHER, sid);
        await(() -> s.state() == DispatchCall.State.LISTENING);
        // floor denied while the other side holds it
        s.ptt(true);
        // Nothing is expected to change, so the test drains pending work with idle() instead of
        // waiting for a condition. It then checks that floor and state are as before.
        CallSession.idle();
        assertEquals(OTHER, server.floorHolder(sid));
        assertEquals(DispatchCall.State.LISTENING, s.state());
        // Releases the key so the next step starts with PTT up.
        s.ptt(false);
        // ended by the other side: idle, and the call is in the conversation
        server.endCall(OTHER, sid);
        // The call ends only when both the idle state and the absence of an active dispatch call
        // hold.
        await(() -> s.state() == DispatchCall.State.IDLE_OR_DISCONNECTED && !PttUtils.isDispatchCallActive());
        ConversationEvent event = new ConversationEventDAO().getNewestPttEvent(s.app, OTHER);
        assertEquals(ConversationEvent.EventType.Call, event.getType());
        assertEquals(ConversationEvent.EventDirection.Outgoing, event.getDirection());

        // busy target
        server.addUser("100*200*3003", null);
        server.addUser("100*200*3004", null);
        // 3003 is first put in a call with 3004, so a call to 3003 finds it in another call.
        server.privateCall("100*200*3003", "100*200*3004", false);
        callAndAwaitError("100*200*3003", R.string.error_busy_in_another_call);

        // unreachable target (known, not online)
        server.addUser("100*200*3005", null);
        // Added and then set offline: known to the server but not online.
        server.setOnline("100*200*3005", false);
        callAndAwaitError("100*200*3005", R.string.error_target_not_reachable);

        // an invalid address is refused before dialing
        long dials = dials();
        callAndAwaitError("100**3001", R.string.message_dispatch_invalid_number);
        assertEquals(dials, dials());
    }

    /** The private call requests (pc IQs) the server has had. */
    private long dials() {
        // Counts every request containing "<pc ", so three dials so far give 3.
        return server.requests().stream().filter(r -> r.contains("<pc ")).count();
    }

    // The toast must equal the error string exactly. Releasing the key and waiting for the call to
    // end leaves the next case starting from idle.
    private void callAndAwaitError(String address, int error) {
        s.openConversation(address);
        s.ptt(true);
        await(() -> s.app.getString(error).equals(ShadowToast.getTextOfLatestToast()));
        s.ptt(false);
        await(() -> s.state() == DispatchCall.State.IDLE_OR_DISCONNECTED && !PttUtils.isDispatchCallActive());
    }

    @After
    public void logOut() {
        s.logOut();
    }
}
