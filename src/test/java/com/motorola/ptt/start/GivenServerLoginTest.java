/*
 * One test follows the app's launch through login to a given server, first with an address where
 * nothing answers, then with the rule's local server. setUp installs main-thread callbacks,
 * forgets the previous application, starts Firebase, grants the phone state and audio permissions
 * and marks the welcome as complete. logIn builds the login screen from the intent the launch
 * started, advances the clock, fills the four fields and clicks login. The test then reads started
 * intents, shared preferences, account state and the server's recorded request lines through to
 * SetupActivity and MainActivity. It ends by detaching and waiting for XMPP to disconnect.
 */
package com.motorola.ptt.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.LoggedOutActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.servers.StandInServerRule;
import com.motorola.ptt.settings.TestWaitKt;
import com.motorola.ptt.setup.view.SetupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The login to a given server (user, password, business unit, server) of the NDM dispatch
 * network, against the back-end stand-in: NDM service configuration, the engine's registration
 * (its dispatch id), activation, configuration and XMPP login, then setup and the main screen;
 * first with a server that does not answer. One test: the dispatch layer's singletons keep the
 * first test's application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowNdmClient.ShadowXml.class,
        ShadowFirebaseCrashlytics.class})
public class GivenServerLoginTest {

    // Runs the local server for the test; its requests() are "METHOD path" strings, checked with
    // contains, and port() gives where to point the login.
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        MainThreadCallbacks.install();
        TestWaitKt.forgetOldApplication();
        FirebaseStart.start(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        // commit writes synchronously, so the flag is stored before the launch reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("preferences_welcome_complete", true).commit();
    }

    /** Ivo's login typed in the login screen the app's start opened. */
    private static ActivityController<AuthenticatorActivity> logIn(Intent login, String server) {
        // Built with setup from the shared login intent, so both attempts use the same intent and
        // differ only in the server field.
        ActivityController<AuthenticatorActivity> screen =
                Robolectric.buildActivity(AuthenticatorActivity.class, login).setup();
        AuthenticatorActivity activity = screen.get();
        // Safe-click buttons take a click only once the clock is past their one-second guard.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        type(activity, R.id.edit_text_userid, "2001");
        type(activity, R.id.edit_text_password, "Delta#2024a");
        type(activity, R.id.edit_text_buid, "delta-bu-1");
        type(activity, R.id.edit_text_server, server);
        activity.findViewById(R.id.btn_login).performClick();
        return screen;
    }

    // Sets the text directly, without key events.
    private static void type(AuthenticatorActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void givenServerLoginGoesOnToTheMainScreen() throws Exception {
        // the app's start opens the login screen, its configuration asked first
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only created: the launch's first act is to start the login screen, whose intent is taken
        // from the activity's shadow.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).create().get();
        Intent login = shadowOf(main).getNextStartedActivity();
        Waits.until("the configuration", () -> CapabilityManager.getInstance(app).isSelfOmegaCapable());

        // a server that does not answer: no dispatch id, so the login times out and the account goes
        ActivityController<AuthenticatorActivity> refused = logIn(login, "localhost:1");
        // The CfgStatus key shows that the NDM configuration attempt has finished, whatever its
        // result.
        Waits.until("the NDM configuration tried", () ->
                app.getSharedPreferences("NDM_CONFIG", 0).contains("CfgStatus"));
        // Sixty seconds of looper time drive the login to its timeout.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(LoggedOutActivity.ID_LOGIN_TIMEOUT_FAILURE,
                dialog.getIntExtra(LoggedOutActivity.DLG_TYPE, -1));
        Waits.until("the account removal", () -> AccountHelper.getCurrentAccount(app) == null);
        // No dispatch id was obtained, and no activation request was ever made.
        assertEquals("", MainApp.getInstance().ipDispatch.getDispatchId());
        assertFalse(stand.server().requests().contains("POST /activation"));
        // The first screen is torn down before the second attempt starts.
        refused.pause().stop().destroy();

        ActivityController<AuthenticatorActivity> accepted =
                logIn(login, "localhost:" + stand.server().port());
        // a new account is asked to change its password, then the login hands over to setup
        List<Intent> started = new ArrayList<>();
        // Each poll drains every started intent into started, keeping their order; the wait ends
        // once the last one targets SetupActivity.
        Waits.until("the setup screen", () -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(next);
            }
            return !started.isEmpty() && started.get(started.size() - 1).getComponent()
                    .getClassName().equals(SetupActivity.class.getName());
        });
        assertTrue(accepted.get().isFinishing());
        accepted.pause().stop().destroy();
        // The first dialog started is the password change.
        assertEquals(LoggedOutActivity.ID_CHANGE_PASSWORD_DIALOG,
                started.get(0).getIntExtra(LoggedOutActivity.DLG_TYPE, -1));
        // The dispatch id comes from the local server's registration answer, and the XMPP account
        // is built from it.
        assertEquals("55*400*21", MainApp.getInstance().ipDispatch.getDispatchId());
        assertTrue(AccountHelper.getXmppAccount(app).startsWith("55*400*21@ptt.example;"));
        List<String> requests = stand.server().requests();
        // Each expected request line must appear; the message shows the full list on failure.
        for (String request : new String[] {"POST /cfgsrvc/CfgSrvc", "GET /asp/registration",
                "POST /activation", "POST /configreg", "GET /portal/portal-info/55*400*21"}) {
            assertTrue(request + " in " + requests, requests.contains(request));
        }

        Intent setup = started.get(started.size() - 1);
        SetupActivity setupActivity = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
        ((EditText) setupActivity.findViewById(R.id.first_field_edit)).setText("Ivo");
        setupActivity.findViewById(R.id.text_view_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(),
                shadowOf(setupActivity).getNextStartedActivity().getComponent().getClassName());
        Dispatch dispatch = MainApp.getInstance().ipDispatch;
        // Waits for XMPP to be connected and the NDM service state to read 0.
        Waits.until("NDM and XMPP in service", () -> dispatch.isXmppConnected()
                && dispatch.getDispatchServiceState(Dispatch.Technology.NDM).getState() == 0);
        // detach ends the session; the wait confirms XMPP has disconnected before the test
        // returns.
        MainApp.getInstance().detach();
        Waits.until("the logout", () -> !dispatch.isXmppConnected());
    }
}
