/*
 * Checks two parts of onboarding without any mock server: the help and new-account links on the
 * login screen, which is opened through LoginTest.openLogin, and the end of SetupActivity once
 * StartRoutingTest.logIn has put an account in place. Both tests read the started activities from
 * the shadow in the order they were started.
 */
package com.motorola.ptt.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.setup.view.SetupActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The get-started links, finishing setup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowFirebaseCrashlytics.class})
public class OnboardingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        FirebaseStart.start(app);
        // Safe-click buttons take a click only once the clock is past their one-second guard.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void getStartedLinksOpenHelpAndAccountCreation() {
        // Set before the screen opens, since the test expects this flag to make the new-account
        // link visible.
        prefs.edit().putBoolean("preference_has_create_account", true).commit();
        AuthenticatorActivity activity = LoginTest.openLogin("com.motorola.ptt.prip.br");

        activity.findViewById(R.id.text_view_help).performClick();
        // getNextStartedActivity removes the intent it returns, so the later call below sees the
        // new-account intent and not the help one.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Only the prefix up to "?m=" is checked, because the app appends a value after it.
        assertTrue(help.getDataString().startsWith(app.getString(R.string.help_url) + "?m="));

        View newAccount = activity.findViewById(R.id.text_view_new_account);
        assertEquals(View.VISIBLE, newAccount.getVisibility());
        newAccount.performClick();
        assertEquals("https://trial.accounts.example",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void finishingSetupOpensTheMainScreen() {
        StartRoutingTest.logIn(app);
        // The login leaves the service off until setup ends.
        prefs.edit().putBoolean("service_enabled", false).commit();
        Intent setup = new Intent(app, SetupActivity.class).putExtra("is_after_login", true);
        // The extra marks setup as coming straight from login; the phone login sends the same
        // extra.
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
        ((EditText) activity.findViewById(R.id.first_field_edit)).setText("Ana");
        // With the first field filled in, Next ends setup; idling runs whatever the click posted
        // to the main looper.
        activity.findViewById(R.id.text_view_next).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Each default is the opposite of the expected value, so a key that was never written
        // fails its check.
        assertFalse(prefs.getBoolean("preference_mandatory_setup_screen", true));
        assertTrue(prefs.getBoolean("preference_is_login_completed", false));
        assertTrue(prefs.getBoolean("service_enabled", false));
    }
}
