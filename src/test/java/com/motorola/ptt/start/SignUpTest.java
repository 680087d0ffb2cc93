/*
 * Drives sign-up from the login screen: identity first, then a six-digit security code, then a new
 * password. Two back ends serve it. The phone test reaches the StandInServerRule server by
 * removing the saved provisioning address. The email tests reach, through that saved address, a
 * MockWebServer whose dispatcher answers every request with the SUCCESS registration XML. Because
 * the dispatcher answers any path, a test can take several steps without queuing one answer per
 * request, and body() reads the recorded requests back in the order they arrived.
 */
package com.motorola.ptt.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.servers.StandInServerRule;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sign-up (or a new password) by phone or email and a six-digit code; the phone
 * sign-up against the back-end stand-in, the email steps against a mock server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowFirebaseCrashlytics.class})
public class SignUpTest {

    // A success answer for any registration step, which is why a made-up code such as 654321 is
    // accepted too.
    private static final String SUCCESS =
            "<omega><registration><response><status>SUCCESS</status></response></registration></omega>";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        FirebaseStart.start(app);
        // A dispatcher is used instead of enqueue, so the same answer goes out however many
        // requests a flow sends.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(SUCCESS);
            }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_provisioning_info_server_address", server.url("/provisioning").toString())
                .commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void type(AuthenticatorActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // Each call takes the next recorded request and blocks until one arrives, so two calls in a
    // row return the first and second requests.
    private String body() throws InterruptedException {
        return server.takeRequest().getBody().readUtf8();
    }

    private static String shownTitle(AuthenticatorActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_view_title)).getText().toString();
    }

    /** The number signed up with its new password then logs in. */
    @Test
    public void phoneSignUpThenLogsIn() throws Exception {
        // no saved address: the app's default provisioning server, which is the stand-in
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .remove("preference_provisioning_info_server_address").commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        AuthenticatorActivity activity = LoginTest.openLogin("com.motorola.ptt.prip.br");
        activity.findViewById(R.id.btn_signup).performClick();
        ShadowLooper.idleMainLooper();
        type(activity, R.id.identification, "11987654321");
        activity.findViewById(R.id.btn_continue).performClick();
        // The code screen arrives only after the server answers, so the test polls for its field.
        Waits.until("the code screen", () -> activity.findViewById(R.id.edit_text_security_code) != null);
        assertEquals(app.getString(R.string.simp_login_sms_confirmation), shownTitle(activity));

        // the code the stand-in sent to the number
        type(activity, R.id.edit_text_security_code, stand.server().challengeCode("5511987654321"));
        activity.findViewById(R.id.btn_next).performClick();
        Waits.until("the password screen", () -> activity.findViewById(R.id.edit_text_confirm_password) != null);
        type(activity, R.id.edit_text_password, "newpass12");
        type(activity, R.id.edit_text_confirm_password, "newpass12");
        // Matching passwords finish sign-up, and the flow then returns to the phone login screen,
        // which is detected by its identification view.
        activity.findViewById(R.id.btn_next).performClick();
        Waits.until("the login screen", () -> activity.findViewById(R.id.identification_view_phone) != null);

        type(activity, R.id.identification, "11987654321");
        type(activity, R.id.edit_text_password, "newpass12");
        activity.findViewById(R.id.btn_login).performClick();
        // Waits for either outcome, so a refusal ends the wait as an alert instead of a timeout;
        // the next line requires that no alert appeared.
        Waits.until("the answer", () -> AccountHelper.getCurrentAccount(app) != null || !LoginTest.alertMessage().isEmpty());
        assertEquals("", LoginTest.alertMessage());
        // The account name is "u" followed by the number with its country code: 11987654321
        // becomes u5511987654321.
        assertEquals("u5511987654321", AccountHelper.getCurrentAccount(app).name);
    }

    @Test
    public void emailSignUpSendsTheCode() throws Exception {
        AuthenticatorActivity activity = LoginTest.openLogin("com.motorola.mototalk");
        activity.findViewById(R.id.btn_signup).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_change_type).performClick();
        ShadowLooper.idleMainLooper();
        type(activity, R.id.edit_text_email, "ana@company.example");
        activity.findViewById(R.id.btn_continue).performClick();
        Waits.until("the code screen", () -> activity.findViewById(R.id.edit_text_security_code) != null);
        assertEquals(app.getString(R.string.security_code_email_title), shownTitle(activity));

        // Any six digits will do, since the dispatcher answers SUCCESS whatever code arrives.
        type(activity, R.id.edit_text_security_code, "654321");
        activity.findViewById(R.id.btn_next).performClick();
        Waits.until("the password screen", () -> activity.findViewById(R.id.edit_text_confirm_password) != null);
        // The first request, sent on continue, names the email and marks it as not a phone number;
        // the second, sent on next, carries the code.
        assertTrue(body().contains("<username>ana@company.example</username><phone>false</phone>"));
        assertTrue(body().contains("<challengecode>654321</challengecode>"));
    }

    /** Next takes exactly six characters, and only digits are sent. */
    @Test
    public void securityCodeNeedsSixDigits() throws Exception {
        AuthenticatorActivity activity = LoginTest.openLogin("com.motorola.mototalk");
        activity.findViewById(R.id.btn_signup).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_change_type).performClick();
        ShadowLooper.idleMainLooper();
        type(activity, R.id.edit_text_email, "ana@company.example");
        activity.findViewById(R.id.btn_continue).performClick();
        Waits.until("the code screen", () -> activity.findViewById(R.id.edit_text_security_code) != null);

        // Five and seven characters both leave Next disabled, while the six-character "12a456"
        // enables it, so the button checks only the length.
        type(activity, R.id.edit_text_security_code, "12345");
        assertFalse(activity.findViewById(R.id.btn_next).isEnabled());
        type(activity, R.id.edit_text_security_code, "1234567");
        assertFalse(activity.findViewById(R.id.btn_next).isEnabled());
        type(activity, R.id.edit_text_security_code, "12a456");
        assertTrue(activity.findViewById(R.id.btn_next).isEnabled());
        // Cleared so that the dialog read below is the one this click opens.
        ShadowDialog.reset();
        activity.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.simp_login_challenge_wrong), message.getText().toString());
        // Only one request arrived, the one sent on continue, because the code containing a letter
        // was refused on the device and never reached the server.
        assertEquals(1, server.getRequestCount());
    }
}
