/*
 * Tests that drive AuthenticatorActivity's login against a MockWebServer that answers provisioning
 * requests with XML: an email login, a phone login whose NDM password holds ';', two refusal
 * codes, and the login timeout. setUp starts the server and points the provisioning-address
 * preference at its /provisioning URL, so every login in the class posts there; tearDown shuts it
 * down. openLogin sets MainApp.sManifestPackage before building the screen, and the tests use two
 * package names to reach the email and phone forms. Each test enqueues its reply first, then
 * clicks login and waits on the account, the alert or the started dialog intent.
 */
package com.motorola.ptt.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.LoggedOutActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Logging in by email from AuthenticatorActivity; refusals and the login timeout of the
 * phone login (the phone login's whole chain is in StandInJobsTest, the given-server login in
 * GivenServerLoginTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowFirebaseCrashlytics.class})
public class LoginTest {

    // A provisioning reply with status ACTIVE, giving the NDM user, password, buid, server and
    // ufmid. ndmPasswordWithSemicolonIsKept edits it with replace, which relies on the password
    // text appearing only once.
    static final String ACTIVE = "<omega><provisioning-info><response><status>ACTIVE</status>"
            + "<username>u5511987654321</username><password>ndm-pw</password><buid>tenant2</buid>"
            + "<serveraddress>dig.example</serveraddress><ufmid>55*11*1234</ufmid>"
            + "<omicronprovisioned>true</omicronprovisioned></response></provisioning-info></omega>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // JUnit makes a new instance for each test, so each test gets its own server and request
    // queue.
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        FirebaseStart.start(app);
        server.start();
        // commit writes synchronously, so the address is stored before any login screen reads it.
        prefs.edit().putString("preference_provisioning_info_server_address",
                server.url("/provisioning").toString()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The login screen as the app opens it, for a build of the given package. */
    static AuthenticatorActivity openLogin(String manifestPackage) {
        MainApp.sManifestPackage = manifestPackage;
        // The same auto-login intent the app uses, built for the package name set just above.
        Intent login = NdmAccount.getAutoLoginIntent(null, "com.motorola.ptt", false);
        AuthenticatorActivity activity =
                Robolectric.buildActivity(AuthenticatorActivity.class, login).setup().get();
        // Safe-click buttons take a click only once the clock is past their one-second guard.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return activity;
    }

    private static void type(AuthenticatorActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // The first click on btn_login brings up the phone form; the caller clicks btn_login again to
    // submit it.
    private static AuthenticatorActivity phoneLogin() {
        AuthenticatorActivity activity = openLogin("com.motorola.ptt.prip.br");
        activity.findViewById(R.id.btn_login).performClick();
        ShadowLooper.idleMainLooper();
        // The Brazilian build fills in the country code 55.
        type(activity, R.id.identification, "11987654321");
        type(activity, R.id.edit_text_password, "secret12");
        return activity;
    }

    @Test
    public void emailLogsIn() throws Exception {
        // MockWebServer answers in enqueue order, so the reply must be queued before the login is
        // sent.
        server.enqueue(new MockResponse().setBody(ACTIVE));
        // In this build the email form is reached through its own switch button after the first
        // click.
        AuthenticatorActivity activity = openLogin("com.motorola.mototalk");
        activity.findViewById(R.id.btn_login).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_switch_to_email_login).performClick();
        ShadowLooper.idleMainLooper();
        type(activity, R.id.edit_text_email, "ana@company.example");
        type(activity, R.id.edit_text_password, "secret12");
        activity.findViewById(R.id.btn_login).performClick();

        Waits.until("the account", () -> AccountHelper.getCurrentAccount(app) != null);
        // takeRequest returns the first recorded request; its XML body carries the email as the
        // username.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("<username>ana@company.example</username>"));
        assertEquals("ana@company.example", AccountHelper.getCurrentAccount(app).name);
    }

    /** An NDM password holding ';' is read back whole, also after the talkgroup is stored. */
    @Test
    public void ndmPasswordWithSemicolonIsKept() throws Exception {
        // Same ACTIVE reply, but with ';' inside the NDM password.
        server.enqueue(new MockResponse().setBody(ACTIVE.replace("ndm-pw", "ndm;pw")));
        phoneLogin().findViewById(R.id.btn_login).performClick();
        Waits.until("the account", () -> NdmAccount.getCurrentNdmAccount() != null);
        // The talkgroup reads "0" before any is set; after setTalkgroupId the password and the
        // other fields must still read back unchanged.
        assertNdmAccount("0");
        NdmAccount.setTalkgroupId("42");
        assertNdmAccount("42");
    }

    // Every value checked comes from the ACTIVE reply, apart from the talkgroup passed in.
    private static void assertNdmAccount(String talkgroup) {
        NdmAccount account = NdmAccount.getCurrentNdmAccount();
        assertEquals("ndm;pw", account.getPassword());
        assertEquals("tenant2", account.getBuid());
        assertEquals("dig.example", account.getServer());
        assertEquals(talkgroup, account.getTalkgroup());
    }

    @Test
    public void wrongPasswordAndUnknownUserAreReported() throws Exception {
        // An ERROR reply with CREDENTIAL_INVALID: the first alert text is shown and no account is
        // created.
        server.enqueue(new MockResponse().setBody("<omega><provisioning-info><response><status>ERROR</status>"
                + "<errorcode>CREDENTIAL_INVALID</errorcode></response></provisioning-info></omega>"));
        AuthenticatorActivity activity = phoneLogin();
        activity.findViewById(R.id.btn_login).performClick();
        Waits.until("the alert", () -> !alertMessage().isEmpty());
        assertEquals(app.getString(R.string.account_invalid_first_message), alertMessage());
        assertNull(AccountHelper.getCurrentAccount(app));

        // CONTACT_CARRIER gives the contact-the-carrier message instead.
        server.enqueue(new MockResponse().setBody("<omega><provisioning-info><response><status>ERROR</status>"
                + "<errorcode>CONTACT_CARRIER</errorcode></response></provisioning-info></omega>"));
        // Clears the recorded dialogs, so alertMessage waits for the new alert rather than reading
        // the first one.
        ShadowDialog.reset();
        // Same screen, with the form still filled in from phoneLogin.
        activity.findViewById(R.id.btn_login).performClick();
        Waits.until("the alert", () -> !alertMessage().isEmpty());
        assertEquals(app.getString(R.string.login_activity_invalid_account_msg_contact), alertMessage());
    }

    /** The message of the alert on top, "" while there is none. */
    static String alertMessage() {
        // Only a dialog that is still showing counts; its text is read from android.R.id.message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Accepted by the server but no PTT service within 60 s: the account is dropped. */
    @Test
    public void loginTimesOut() throws Exception {
        server.enqueue(new MockResponse().setBody(ACTIVE));
        AuthenticatorActivity activity = phoneLogin();
        activity.findViewById(R.id.btn_login).performClick();
        Waits.until("the account", () -> AccountHelper.getCurrentAccount(app) != null);

        // Sixty seconds of looper time pass with no PTT service coming up after the account was
        // created.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoggedOutActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(LoggedOutActivity.ID_LOGIN_TIMEOUT_FAILURE,
                dialog.getIntExtra(LoggedOutActivity.DLG_TYPE, -1));
        Waits.until("the account removal", () -> AccountHelper.getCurrentAccount(app) == null);
        // The attempt status preference reads 1 afterwards; 0 is the default when it is absent.
        assertEquals(1, prefs.getInt("preference_login_attempt_status", 0));
    }
}
