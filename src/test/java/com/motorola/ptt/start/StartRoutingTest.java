/*
 * Drives the app's launcher entry under Robolectric and checks which screen it hands off to for
 * each stored state, then checks the terms dialog and the welcome screen's accept flow. Each test
 * seeds SharedPreferences before launch() builds MainActivity from the launcher intent. For the
 * logged-in cases the test also stores an account and grants permissions. routedTo() then reads
 * the one intent that activity started. All writes must come before launch(), because the route is
 * settled while the activity is being built.
 */
package com.motorola.ptt.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.WelcomeActivity;
import com.motorola.ptt.accounts.AccountHelper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Where the launcher's MainActivity sends the user, by the stored state, and the terms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowFirebaseCrashlytics.class})
public class StartRoutingTest {

    // Robolectric gives each test a fresh application and empty default preferences, so a test
    // sees only the flags it writes itself.
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        FirebaseStart.start(app);
    }

    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only create() runs first, so the finishing check can see whether MainActivity already
        // routed away and closed during onCreate.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).create();
        // As on a device, a screen that finishes in onCreate is not started.
        if (!main.get().isFinishing()) {
            main.start().postCreate(null).resume().visible();
        }
        // The activity is returned whether or not it finished, so callers can both read its
        // started intent and check isFinishing().
        return main.get();
    }

    private static Class<?> routedTo(Activity activity) throws ClassNotFoundException {
        // getNextStartedActivity() removes the intent from the shadow's queue, so a second call on
        // the same activity would see the next start or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", next);
        // The target is compared as a class, so the assertion fails as a class mismatch; a name
        // that cannot be loaded throws ClassNotFoundException instead.
        return Class.forName(next.getComponent().getClassName());
    }

    /** The stored state of a logged-in user, as the login leaves it. */
    static void logIn(Application app) {
        // The account is first created with a password and then updated with the full login data;
        // the same secret goes to both calls.
        AccountHelper.newAccount(app, "u5511987654321", "secret12");
        AccountHelper.updateAccount(app, "secret12",
                "u5511987654321;secret12;tenant2;dig.example;0", null, "u5511987654321;c2VjcmV0MTI=");
        // The two runtime permissions are granted as part of the stored logged-in state, next to
        // the account and the two flags below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO);
        // commit() writes synchronously, so the flags are stored before the caller launches
        // MainActivity. With both welcome and new-terms set, a logged-in start meets neither the
        // welcome screen nor the terms dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("preferences_welcome_complete", true)
                .putBoolean("preference_new_terms_and_condition", true).commit();
    }

    @Test
    public void pendingSetupGoesToSetup() throws Exception {
        // The mandatory-setup flag alone decides the route: no welcome flag or account is stored,
        // yet the route is SetupActivity rather than WelcomeActivity.
        prefs.edit().putBoolean("preference_mandatory_setup_screen", true).commit();
        assertEquals(SetupActivity.class, routedTo(launch()));
    }

    @Test
    public void newUserGoesToWelcome() throws Exception {
        // With no stored flags at all the route is WelcomeActivity, and MainActivity finishes
        // instead of staying behind it.
        Activity main = launch();
        assertEquals(WelcomeActivity.class, routedTo(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void acceptedTermsWithoutAccountGoToLogin() throws Exception {
        // Welcome is done but no account is stored, so the route skips WelcomeActivity and goes to
        // AuthenticatorActivity.
        prefs.edit().putBoolean("preferences_welcome_complete", true).commit();
        assertEquals(AuthenticatorActivity.class, routedTo(launch()));
    }

    @Test
    public void loggedInUserSeesTheDrawerLists() {
        logIn(app);
        Activity main = launch();
        // A logged-in start keeps MainActivity open, with its drawer and content frame in place.
        assertFalse(main.isFinishing());
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        assertEquals(app.getString(R.string.tab_conversation), drawer.getMenu().getItem(0).getTitle());
        assertNotNull(main.findViewById(R.id.content_frame));
    }

    /** New terms not yet accepted: one terms dialog, also after the user leaves and comes back. */
    @Test
    public void newTermsAreAskedInOneDialog() {
        logIn(app);
        // Only the new-terms flag is cleared after logIn, so the terms dialog is the one thing
        // left between the user and MainActivity.
        prefs.edit().putBoolean("preference_new_terms_and_condition", false).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A full leave-and-return cycle; a dialog shown again on restart or resume would add a
        // second one to the count below.
        main.pause().stop().restart().start().resume();
        // Only dialogs still showing and holding the terms checkbox are counted, so dismissed or
        // unrelated dialogs don't change the expected count of exactly 1.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.check_box_tnc) != null).count());
    }

    /** The box ticked, Start shows; Start stores the acceptance and asks for a login. */
    @Test
    public void acceptingTheTermsLeadsToLogin() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View start = welcome.findViewById(R.id.button_start);
        // Start stays INVISIBLE, still taking its layout space, until the checkbox is ticked.
        assertEquals(View.INVISIBLE, start.getVisibility());

        welcome.findViewById(R.id.checkBox).performClick();
        // Runs main-looper tasks due within the next 500 ms, so a Start reveal posted with a delay
        // of up to that long has happened before the check.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        // Start stores the welcome flag and a legal-info version; only the version's presence is
        // checked, not its value.
        assertTrue(prefs.getBoolean("preferences_welcome_complete", false));
        assertNotNull(prefs.getString("VERSION_LEGAL_INFO_ACCEPTED", null));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The follow-up intent must carry EXTRA_NEED_LOGIN as true; the false default in
        // getBooleanExtra makes a missing extra fail.
        assertTrue(next.getBooleanExtra(MainActivity.EXTRA_NEED_LOGIN, false));
    }
}
