/*
 * Drives the app's OMICRON XmppRil through private calls against the singleton SignallingServer.
 * logIn resets the server, adds the peer user, prunes stale packet listeners and sets a known
 * OMICRON state. It then registers for call ends, stores the account and attaches, waiting until
 * connected. dialAndBind dials, reports the media binding by hand and returns the server's session
 * id, or null if the call ended. await and idle run the main looper and the JingleHandler thread's
 * looper in a poll loop, since answers arrive from both.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.os.AsyncResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.signalling.SignallingServer;

/**
 * XmppRil's handling of what the signalling server answers a private call: the floor granted to
 * the app as the first requester and refused to a second, a busy target, an unknown target.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNdmClient.class)
public class XmppRilSignallingTest {
    /**
     * ME is the account this test logs in as; OTHER is the only user the server knows besides it.
     */
    private static final String ME = "100*200*3001";
    private static final String OTHER = "100*200*3002";

    private final SignallingServer mServer = SignallingServer.getInstance();
    /**
     * Holds the end causes with the ERR_NORMAL_RELEASE bit cleared, so the tests compare plain
     * values such as 227 and 230.
     */
    private final List<Integer> mEndCauses = new ArrayList<>();
    private XmppRil mRil;
    // registrants hold their handler weakly
    private final Handler mCallEnded = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int[] cause = (int[]) ((AsyncResult) msg.obj).result;
            // cause[1] holds the cause code. Masking off the normal-release flag leaves the same
            // number whether that bit was set or not.
            mEndCauses.add(cause[1] & ~DispatchBaseCommands.ERR_NORMAL_RELEASE);
        }
    };

    @Before
    public void logIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        mServer.reset();
        mServer.addUser(OTHER, null);
        mRil = (XmppRil) ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch())
                .getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
        // Runs whatever the lookup of the XmppRil queued before its listeners are pruned.
        idle();
        keepOnlyListenerOf(mRil);
        // A fixed starting state: the busy and not-found tests expect the call to end back in
        // state 1.
        OmicronStates.setOmicronStateAndEvent(1, 12);
        // Registered before any dial, so every call end in a test is caught.
        mRil.registerForCallEnded(mCallEnded, 1, null);

        // what the account activation stores
        AccountHelper.newAccount(app, ME, "secret");
        AccountHelper.setXmppAccount(app, ME + "@ptt.example;secret;localhost;5222");
        XmppAccount.initialize(app);
        mRil.attachInternal(false);
        // Waits for the attach to finish before any test dials.
        await(() -> mRil.isConnected());
    }

    @Test
    public void floorGoesToTheFirstRequesterAndIsRefusedToTheSecond() {
        String sid = dialAndBind(OTHER);
        await(() -> OmicronStates.getOmicronCurrentState() == 7); // talking
        // The server records the app's user as the holder of the session's floor.
        assertEquals(ME, mServer.floorHolder(sid));

        // While ME holds the floor, the server refuses it to OTHER and the holder stays the same.
        assertFalse(mServer.requestFloor(OTHER, sid));
        assertEquals(ME, mServer.floorHolder(sid));
        // Idling lets any message the refusal caused reach XmppRil. The state stays 7, so a
        // refusal to someone else doesn't touch the app's call.
        idle();
        assertEquals(7, OmicronStates.getOmicronCurrentState());

        // Called with no result message.
        mRil.releaseFloor((Message) null);
        // OTHER may only ask once the server has cleared the holder; before that it would be
        // refused as above.
        await(() -> mServer.floorHolder(sid) == null);
        assertTrue(mServer.requestFloor(OTHER, sid));
        await(() -> OmicronStates.getOmicronCurrentState() == 8); // listening
        // The floor passing to the peer must not end the call.
        assertTrue(mEndCauses.isEmpty());
    }

    @Test
    public void busyTargetEndsTheCallAsBusy() {
        mServer.addUser("100*200*3003", null);
        mServer.addUser("100*200*3004", null);
        // Puts 3003 in a call with 3004 on the server, so it is busy when the app dials it.
        mServer.privateCall("100*200*3003", "100*200*3004", false);

        dialAndBind("100*200*3003");
        await(() -> mEndCauses.contains(227)); // target busy in another call
        // After the busy end the app is back in the state logIn set.
        assertEquals(1, OmicronStates.getOmicronCurrentState());
    }

    @Test
    public void unknownTargetEndsTheCallAsNotFound() {
        // This id was never added to the server, so the server can't find the target.
        dialAndBind("100*200*3999");
        await(() -> mEndCauses.contains(230));
        assertEquals(1, OmicronStates.getOmicronCurrentState());
    }

    /** Dials, lets the media engine report its binding, and returns the server's session id. */
    private String dialAndBind(String target) {
        mRil.dialPrivate(target, null, false);
        idle();
        // Reports the binding to XmppRil's audio listener, standing in for the media engine's
        // report.
        mRil.mAudioClientListener.notifyBindingRequestComplete(1, 4000, "10.0.0.1");
        // Stops on either outcome, so a call that ends returns quickly instead of timing out.
        await(() -> mServer.activeCall(ME) != null || !mEndCauses.isEmpty());
        // Null when the call ended without a session.
        return mServer.activeCall(ME);
    }

    /**
     * Polls every 10 ms for up to 10 s, idling both loopers between checks. A condition that
     * already holds returns at once, without idling.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is queued on the main looper and on XmppRil's JingleHandler thread. */
    private static void idle() {
        // Loopers of other threads are left alone; only the main one and JingleHandler are run.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper == Looper.getMainLooper()
                    || "JingleHandler".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Earlier tests' applications left their XmppRil listening to the process-wide PacketManager;
     * only the listener of this test's XmppRil is kept.
     */
    static void keepOnlyListenerOf(XmppRil ril) throws Exception {
        // Reflection on PacketManager's private mListeners list, where each element wraps a
        // listener field. A change to those field names breaks this with NoSuchFieldException.
        Field field = PacketManager.class.getDeclaredField("mListeners");
        field.setAccessible(true);
        List<?> wrappers = (List<?>) field.get(PacketManager.getInstance());
        // Iterates over a copy because wrappers are removed from the live list inside the loop.
        for (Object wrapper : new ArrayList<>(wrappers)) {
            Field listenerField = wrapper.getClass().getDeclaredField("listener");
            listenerField.setAccessible(true);
            PacketListener listener = (PacketListener) listenerField.get(wrapper);
            // this$0 is the enclosing instance of an inner class. It names the XmppRil that owns
            // the listener and only exists if the listener is a non-static inner class.
            Field outer = listener.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            // Compared by identity: only listeners of this exact XmppRil survive.
            if (outer.get(listener) != ril) {
                wrappers.remove(wrapper);
            }
        }
    }
}
