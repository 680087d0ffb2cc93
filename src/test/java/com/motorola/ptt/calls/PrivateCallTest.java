package com.motorola.ptt.calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.recorder.ShadowCallRecorderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.signalling.SignallingServer;

/**
 * Job 15 and the call controller's states: the app logged in to the signalling stand-in, the
 * conversation screen open, the PTT key (the local key broadcast MainService takes) dials through
 * PrivateCallController, MainService, IdenDispatchPhone and XmppRil; the server's answers move the
 * call: floor granted (talking), released, taken by the other side (listening), denied while the
 * other side holds it, ended (idle); then a busy and an unreachable target end the call with
 * their message, and an invalid address is refused before anything is sent.
 * One test: the dispatch layer's singletons keep the first test's application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class,
        ShadowCallRecorderManager.class})
public class PrivateCallTest {
    private static final String ME = "100*200*3001";
    private static final String OTHER = "100*200*3002";

    private final SignallingServer server = SignallingServer.getInstance();
    private Application app;
    private XmppRil ril;
    private MainService.MainServiceBinder binder;

    @Test
    public void privateCallFollowsTheServersAnswers() {
        logIn();
        server.addUser(OTHER, null);

        // floor granted: talking
        openConversation(OTHER);
        ptt(true);
        await(() -> server.activeCall(ME) != null);
        String sid = server.activeCall(ME);
        await(() -> state() == DispatchCall.State.TALKING);
        assertEquals(ME, server.floorHolder(sid));
        // released: the floor is free
        ptt(false);
        await(() -> server.floorHolder(sid) == null);
        // the other side talks: listening
        server.requestFloor(OTHER, sid);
        await(() -> state() == DispatchCall.State.LISTENING);
        // floor denied while the other side holds it
        ptt(true);
        idle();
        assertEquals(OTHER, server.floorHolder(sid));
        assertEquals(DispatchCall.State.LISTENING, state());
        ptt(false);
        // ended by the other side: idle, and the call is in the conversation
        server.endCall(OTHER, sid);
        await(() -> state() == DispatchCall.State.IDLE_OR_DISCONNECTED && !PttUtils.isDispatchCallActive());
        ConversationEvent event = new ConversationEventDAO().getNewestPttEvent(app, OTHER);
        assertEquals(ConversationEvent.EventType.Call, event.getType());
        assertEquals(ConversationEvent.EventDirection.Outgoing, event.getDirection());

        // busy target
        server.addUser("100*200*3003", null);
        server.addUser("100*200*3004", null);
        server.privateCall("100*200*3003", "100*200*3004", false);
        callAndAwaitError("100*200*3003", R.string.error_busy_in_another_call);

        // unreachable target (known, not online)
        server.addUser("100*200*3005", null);
        server.setOnline("100*200*3005", false);
        callAndAwaitError("100*200*3005", R.string.error_target_not_reachable);

        // an invalid address is refused before dialing
        long dials = dials();
        callAndAwaitError("100**3001", R.string.message_dispatch_invalid_number);
        assertEquals(dials, dials());
    }

    /** The private call requests (pc IQs) the server has had. */
    private long dials() {
        return server.requests().stream().filter(r -> r.contains("<pc ")).count();
    }

    private void callAndAwaitError(String address, int error) {
        openConversation(address);
        ptt(true);
        await(() -> app.getString(error).equals(ShadowToast.getTextOfLatestToast()));
        ptt(false);
        await(() -> state() == DispatchCall.State.IDLE_OR_DISCONNECTED && !PttUtils.isDispatchCallActive());
    }

    /** Logs out, so that later tests in this process find no session of this one. */
    @After
    public void logOut() {
        MainApp.getInstance().detach();
        await(() -> !ril.isConnected());
        server.reset();
    }

    private void logIn() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        server.reset();
        IdenDispatchPhone phone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        ril = (XmppRil) phone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
        idle();
        // what the account activation and login store
        AccountHelper.newAccount(app, ME, "secret");
        AccountHelper.setXmppAccount(app, ME + "@ptt.example;secret;localhost;5222");
        phone.setDispatchId(ME);
        XmppAccount.initialize(app);
        ril.attachInternal(false);
        await(ril::isConnected);

        MainService service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.onBind(new Intent(app, MainService.class)));
        MainApp.getInstance().startMainService();
        idle();
        binder = MainApp.getInstance().getMainServiceBinder();
    }

    private void openConversation(String address) {
        Robolectric.buildActivity(ConversationActivity.class, new Intent(app, ConversationActivity.class)
                .putExtra("address", address).putExtra("CAN_START_CALL", true)).setup();
        idle();
    }

    private void ptt(boolean down) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                down ? "com.motorola.ptt.ACTION_PTT_DOWN" : "com.motorola.ptt.ACTION_PTT_UP"));
        idle();
        if (down) {
            // the media engine reports its address binding
            ril.mAudioClientListener.notifyBindingRequestComplete(1, 4000, "10.0.0.1");
            idle();
        }
    }

    private DispatchCall.State state() {
        return binder.getDispatchDetailState();
    }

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
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper == Looper.getMainLooper()
                    || "JingleHandler".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }
}
