/*
 * Brings the app's OMICRON XmppRil up against the singleton SignallingServer and watches the
 * service states it reports. setUp resets the server, prunes stale packet listeners, stores the
 * account data attach reads, sets the Omicron capability and registers a handler. That handler
 * keeps only OMICRON states, in order, and awaitState polls that list while idling the main
 * looper. One test expects state 0 and a live XMPP connection after attach. The other logs the
 * same user in from a second resource, then expects state 1 with out-of-service reason 2 and the
 * connection gone.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.frameworks.os.AsyncResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import standin.signalling.SignallingServer;

/**
 * XmppRil's login to the signalling server (stand-in) as the app attaches, and a stream error.
 * It keeps out of the MainService tests' sandbox: Play services reads the app's manifest values
 * once per sandbox, and MainService's location client may do so after its test has ended.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNdmClient.class)
public class XmppRilLoginTest {
    /**
     * Written only by the handler on the main looper. awaitState reads it there between idles, so
     * no locking is needed.
     */
    private final List<DispatchServiceState> omicronStates = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            DispatchServiceState s = (DispatchServiceState) ((AsyncResult) msg.obj).result;
            // States of other dispatch technologies are dropped, so awaitState only ever matches
            // OMICRON states.
            if (s.getDispatchTechnology() == Dispatch.Technology.OMICRON.ordinal()) {
                omicronStates.add(s);
            }
        }
    };
    private MainApp app;

    @Before
    public void setUp() throws Exception {
        // The server is a process-wide singleton, so users and sessions from earlier tests would
        // otherwise still be there.
        SignallingServer.getInstance().reset();
        app = (MainApp) RuntimeEnvironment.getApplication();
        // The XmppRil is reached through the app's dispatch phone as its OMICRON commands
        // interface, the same object attach will use.
        XmppRilSignallingTest.keepOnlyListenerOf((XmppRil) ((IdenDispatchPhone) app.getIpDispatch())
                .getDispatchCommandsInterface(Dispatch.Technology.OMICRON));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // What the account activation and the configuration registration leave behind.
        AccountHelper.newAccount(app, "100*20*3", "secret");
        // One semicolon-separated string: the JID, the same password as the account, then host and
        // port.
        AccountHelper.setXmppAccount(app, "100*20*3@ptt.example;secret;localhost;5222");
        XmppAccount.initialize(app);
        // commit writes synchronously, so the flag is stored before attach runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_config_reg_initial_complete", "true").commit();
        // A bitmask with only the bit at Omicron's ordinal set; for example, ordinal 3 gives the
        // value 8.
        CapabilityManager.getInstance(app).setSelfCapabilities(
                BigInteger.ONE.shiftLeft(CapabilitiesIndex.Omicron.ordinal()));
        app.getIpDispatch().registerForDispatchServiceStateChanged(handler, 1, null);
    }

    /**
     * Up to 400 rounds of idling plus a 25 ms sleep, about 10 s in all. Any matching state already
     * in the list counts, even an earlier one. On timeout the error lists every state seen.
     */
    private DispatchServiceState awaitState(int state) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            for (DispatchServiceState s : omicronStates) {
                if (s.getState() == state) {
                    return s;
                }
            }
            // The sleep gives threads outside the main looper time to move, such as the connection
            // to the server.
            Thread.sleep(25);
        }
        throw new AssertionError("no OMICRON state " + state + " in " + omicronStates);
    }

    @Test
    public void attachLogsInAndReportsInService() throws Exception {
        app.attach();

        awaitState(0);
        assertTrue(app.getIpDispatch().isXmppConnected());
    }

    @Test
    public void loginFromAnotherDeviceIsReportedAndTakesTheServiceDown() throws Exception {
        app.attach();
        // The first session must be in service before a second login for the same user can
        // conflict with it.
        awaitState(0);

        // the same user logs in elsewhere: the server closes this stream (conflict)
        SignallingServer.getInstance().login(new SignallingServer.Client() {
            @Override
            public void deliver(String stanza, String answeredId) {
            }

            @Override
            public void closeStream(String condition) {
            }
        }, "100*20*3@ptt.example/other-device", "secret");

        // Only states with value 1 are matched. The earlier 0 state stays in the list but is
        // skipped.
        DispatchServiceState down = awaitState(1);
        assertEquals(2, down.getOutOfServiceReason());
        assertFalse(app.getIpDispatch().isXmppConnected());
    }
}
