package com.motorola.ptt.calls;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigInteger;
import java.util.function.BooleanSupplier;

import standin.signalling.SignallingServer;

/**
 * The app logged in to the signalling stand-in with MainService bound, as the calls tests use it:
 * what the account activation and login store, XmppRil attached, MainService started and bound.
 */
final class CallSession {
    /**
     * The account this session logs in as; tests add OTHER to the server themselves before logIn.
     */
    static final String ME = "100*200*3001";
    static final String OTHER = "100*200*3002";

    /** The capability bits the signalling stand-in gives its users. */
    private static final BigInteger CAPABILITIES = bits(1, 2, 3, 5, 8, 14, 15, 16, 17, 18, 19, 20, 21,
            22, 24, 27, 28, 32);

    /**
     * getInstance hands every test in the process the same server, which is why it is reset both
     * on construction and on logout.
     */
    final SignallingServer server = SignallingServer.getInstance();
    final Application app = RuntimeEnvironment.getApplication();
    XmppRil ril;
    MainService service;
    MainService.MainServiceBinder binder;

    /** A fresh server; the test adds its users before logIn. */
    CallSession() {
        // Clears the users, crowds and calls an earlier test left on the shared server.
        server.reset();
    }

    /**
     * Order matters: permissions and the service_enabled preference come first, then the account,
     * then the XmppRil connection, and only then MainService. Users must already be on the server.
     */
    void logIn() {
        // Granted before anything is started, so no permission check in the startup path fails.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("service_enabled", true).commit();
        IdenDispatchPhone phone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        ril = (XmppRil) phone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
        // Runs the work queued while the dispatch phone and XmppRil were set up, before the
        // account is written.
        idle();
        AccountHelper.newAccount(app, ME, "secret");
        AccountHelper.setXmppAccount(app, ME + "@ptt.example;secret;localhost;5222");
        phone.setDispatchId(ME);
        // what the config registration hands out: own capabilities (Omicron, full duplex, crowd...)
        CapabilityManager.getInstance(app).setSelfCapabilities(CAPABILITIES);
        XmppAccount.initialize(app);
        // attachInternal returns before the connection is up, so the await below pumps the loopers
        // until it is.
        ril.attachInternal(false);
        await(ril::isConnected);

        // Robolectric does not create services on bindService. Registering this instance's binder
        // for MainService's component makes the app's own bind receive it.
        service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.onBind(new Intent(app, MainService.class)));
        MainApp.getInstance().startMainService();
        // The bind's ServiceConnection callback runs on the main looper. Without this idle,
        // getMainServiceBinder would still return nothing.
        idle();
        binder = MainApp.getInstance().getMainServiceBinder();
    }

    /** Logs out, so that later tests in this process find no session of this one. */
    void logOut() {
        MainApp.getInstance().detach();
        // The server is reset only after the client has disconnected, so it cannot answer a client
        // that is still logged in.
        await(() -> !ril.isConnected());
        server.reset();
    }

    ActivityController<ConversationActivity> openConversation(String address) {
        // CAN_START_CALL lets the screen's PTT key start a call. setup() takes the activity
        // through create, start and resume.
        ActivityController<ConversationActivity> screen = Robolectric.buildActivity(
                ConversationActivity.class, new Intent(app, ConversationActivity.class)
                        .putExtra("address", address).putExtra("CAN_START_CALL", true)).setup();
        idle();
        return screen;
    }

    /** The local PTT key broadcast MainService takes. */
    void ptt(boolean down) {
        // LocalBroadcastManager delivers through the main looper, so the key only takes effect
        // after the idle that follows.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                down ? "com.motorola.ptt.ACTION_PTT_DOWN" : "com.motorola.ptt.ACTION_PTT_UP"));
        idle();
    }

    /** Forgets the activities started so far. */
    void clearStarted() {
        // Empties Robolectric's started-activity queue, so the next getNextStartedActivity returns
        // only what starts after this call.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drained
        }
    }

    DispatchCall.State state() {
        return binder.getDispatchDetailState();
    }

    Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /**
     * Sets one bit for each position, for example bits(1, 2, 3) = 2 + 4 + 8 = 14. A repeated
     * position sets its bit only once, and no positions gives zero.
     */
    private static BigInteger bits(int... positions) {
        BigInteger value = BigInteger.ZERO;
        for (int position : positions) {
            value = value.setBit(position);
        }
        return value;
    }

    /**
     * Polls for up to 10 s of wall-clock time. Each round runs the queued looper work, then sleeps
     * 10 ms so real background threads can progress. A timeout or an interrupt fails the test with
     * an AssertionError.
     */
    static void await(BooleanSupplier condition) {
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
    static void idle() {
        // Only the main looper and the JingleHandler thread's looper are run. Work queued on any
        // other looper stays queued.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper == Looper.getMainLooper()
                    || "JingleHandler".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }
}
