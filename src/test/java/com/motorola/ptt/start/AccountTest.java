/*
 * Logs an account in before each test through StartRoutingTest.logIn and starts a fresh
 * MockWebServer to answer the HTTP calls the account screens make. The tests cover logout, a
 * password change, the password screen closing with the service off, the billing-issue and
 * pending-payment account states, and the home-screen widget's service switch. Each test drives
 * real activities under Robolectric and reads results back from shared preferences, NdmAccount,
 * started intents and toasts. Asynchronous outcomes are awaited with Waits.until or by advancing
 * the main looper's clock.
 */
package com.motorola.ptt.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.LoggedOutActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.SwitchWidget;
import com.motorola.ptt.WelcomeActivity;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.settings.ui.AccountInfoActivity;
import com.motorola.ptt.settings.ui.ChangePasswordActivity;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.subscription.HowToSubscribeActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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
import org.robolectric.shadows.ShadowToast;

/** Logging out, changing the password, account-state dialogs, the widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowFirebaseCrashlytics.class})
public class AccountTest {

    // JUnit creates a new instance per test, so these fields, including the mock server, are new
    // for every test.
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // Each test gets its own server, with its own queue of responses and its own log of requests.
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        FirebaseStart.start(app);
        // On a device WorkManager starts with the process (androidx.startup); logout cancels backups.
        try {
            // A default configuration is enough, because only the cancellation of backups at
            // logout needs a WorkManager.
            androidx.work.WorkManager.initialize(app, new androidx.work.Configuration.Builder().build());
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test of this run
        }
        // Started before each test and shut down after it, so its host and port are valid inside
        // the test.
        server.start();
        StartRoutingTest.logIn(app);
        // Safe-click buttons take a click only once the clock is past their one-second guard.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down releases the port before the next test starts its own server.
        server.shutdown();
    }

    @Test
    public void logoutClearsTheAccount() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Calls the logout handler directly rather than reaching it through a preference click.
        settings.onRequestLogout();

        // The settings screen finishing marks the end of the logout. Only then are the cleared
        // account and the next screen checked.
        Waits.until("the welcome screen", () -> settings.isFinishing());
        assertNull(AccountHelper.getCurrentAccount(app));
        assertNull(NdmAccount.getCurrentNdmAccount());
        // The welcome flag is read with a default of false, so a removed key passes just as a
        // false value does.
        assertFalse(prefs.getBoolean("preferences_welcome_complete", false));
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordChangeIsStored() throws Exception {
        // Replaces the account record so its server field points at the mock server. The record's
        // semicolon-separated fields are user, password, tenant and server URL.
        AccountHelper.updateAccount(app, "secret12",
                "u5511987654321;secret12;tenant2;http://" + server.getHostName() + ":" + server.getPort() + ";0", null, null);
        // Queues one response for the password-change request. MockWebServer serves queued
        // responses in order, one per request.
        server.enqueue(new MockResponse().setBody("100"));
        AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        // The business-unit field shows the tenant from the account record.
        assertEquals("tenant2", ((TextView) info.findViewById(R.id.text_view_buid_value)).getText().toString());
        info.findViewById(R.id.btn_change_password).performClick();
        // Robolectric only records the intent the button starts, and that same intent then builds
        // the password screen.
        Intent change = shadowOf(info).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());

        ChangePasswordActivity activity =
                Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get();
        ((EditText) activity.findViewById(R.id.old_password_edit)).setText("secret12");
        ((EditText) activity.findViewById(R.id.new_password_edit)).setText("better-34");
        ((EditText) activity.findViewById(R.id.confirm_password_edit)).setText("better-34");
        // The change is sent asynchronously, so completion is detected by polling NdmAccount for
        // the new password.
        activity.findViewById(R.id.ok_button).performClick();

        Waits.until("the new password", () -> "better-34".equals(NdmAccount.getCurrentNdmAccount().getPassword()));
        // takeRequest returns the first request the server recorded.
        RecordedRequest request = server.takeRequest();
        assertEquals("/chgpwd/chgpwd", request.getPath());
        // The body is user, old password, tenant and new password, in that order, separated by
        // semicolons.
        assertEquals("u5511987654321;secret12;tenant2;better-34", request.getBody().readUtf8());
        // A toast confirms the change after it is stored.
        assertEquals(app.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
    }

    /** With the service off the password screen closes at once, and closing it does not crash. */
    @Test
    public void passwordScreenClosesWhenTheServiceIsOff() {
        // Turning the NDM service preference off makes the screen finish during setup. destroy()
        // then checks that tearing it down does not crash.
        NdmAccount.updateNdmEnabledPreference(false);
        ChangePasswordActivity activity =
                Robolectric.buildActivity(ChangePasswordActivity.class).setup().destroy().get();
        assertTrue(activity.isFinishing());
    }

    /** An unpaid subscription shown while the app is in front, and it stays blocked. */
    @Test
    public void accountStateDialogsAreShown() throws Exception {
        // With the listener on, the app reacts to the subscription status written below.
        MainApp.getInstance().enableServiceEnabledListener(true);
        // An activity is put in front, since the dialog is shown while the app is in front.
        Robolectric.buildActivity(AccountInfoActivity.class).setup();
        // commit() is synchronous, and the started activity is read immediately afterwards with no
        // wait, so the reaction has to happen within the write.
        prefs.edit().putString("preference_subscription_status", "naturalPersonBillingIssue").commit();

        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(LoggedOutActivity.ID_BILLING_ISSUE, dialog.getIntExtra(LoggedOutActivity.DLG_TYPE, -1));
        // Building LoggedOutActivity from the intent shows its dialog, whose message text is then
        // checked.
        LoggedOutActivity activity = Robolectric.buildActivity(LoggedOutActivity.class, dialog).setup().get();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.account_billing_issue_message), message.getText().toString());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's handler runs on the main looper and starts the subscription
        // screen.
        ShadowLooper.idleMainLooper();
        assertEquals(HowToSubscribeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Turning the service on checks the subscription again; an unpaid one stays blocked.
        prefs.edit().putString("preference_provisioning_info_server_address", server.url("/p").toString()).commit();
        // The response reports an error with PAYMENT_PENDING, answering the provisioning lookup
        // sent to the /p address set just above.
        server.enqueue(new MockResponse().setBody("<omega><provisioning-info><response><status>ERROR</status>"
                + "<errorcode>PAYMENT_PENDING</errorcode></response></provisioning-info></omega>"));
        // Enabling the service sends exactly one lookup. The looper is idled after it arrives, so
        // the result is applied before the check.
        MainApp.getInstance().setEnabled();
        Waits.until("the lookup", () -> server.getRequestCount() == 1);
        ShadowLooper.idleMainLooper();
        assertTrue(com.motorola.ptt.util.AccountUtils.hasAccountError(app));
    }

    @Test
    public void widgetSwitchesTheServiceOn() throws Exception {
        // The service is forced off first, so the widget's click has something to switch on.
        NdmAccount.setNdmEnabled(false);
        // Calls the widget's receiver directly with its click action, as a tap on the widget would
        // deliver.
        new SwitchWidget().onReceive(app, new Intent(SwitchWidget.SWITCHWIDGET_ACTION_CLICK));
        assertTrue(NdmAccount.getNdmEnabled());

        // Without the PTT service coming up, the widget gives up after 30 s.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.switch_widget_timeout_info), ShadowToast.getTextOfLatestToast());
        // When the 30 s clock advance passes with no service, the widget shows its timeout toast
        // and turns the service back off.
        assertFalse(NdmAccount.getNdmEnabled());
    }
}
