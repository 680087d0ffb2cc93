package com.motorola.ptt.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.download.view.ForceUpgradeActivity;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.logout.ui.LockedLogoutActivity;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.repository.ProfileRepository;
import com.motorola.ptt.repository.Resource;
import com.motorola.ptt.servers.StandInServerRule;
import com.motorola.ptt.settings.TestWaitKt;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.setup.view.SetupActivity;
import com.motorola.ptt.subscription.HowToSubscribeActivity;

import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs run against the back-end stand-in (stubs/standin/server, https://localhost:8443/) and the
 * signalling stand-in: 2 the whole phone login to the setup screen, 9 the locked logout, 11 how to
 * subscribe, 13 a forced-upgrade campaign. The stand-in's accounts are those of its data file (Bruno: 5511990000002).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowFirebaseCrashlytics.class})
public class StandInJobsTest {

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    // JUnit builds a new instance for each test method, so this is the application Robolectric
    // made for the running test.
    private final Application app = RuntimeEnvironment.getApplication();

    // The steps run before each test, in this order, and set up state that the activities and
    // helpers below read.
    @Before
    public void setUp() throws Exception {
        MainThreadCallbacks.install();
        TestWaitKt.forgetOldApplication();
        FirebaseStart.start(app);
        // The two runtime permissions are granted through the application's shadow, so code that
        // checks them finds them held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        // Safe-click buttons take a click only once the clock is past their one-second guard.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /**
     * Provisioning look-up, account, activation, configuration, XMPP login, my profile and
     * the company's features; then the login screen hands over to setup.
     */
    @Test
    public void phoneLoginGoesOnToSetup() throws Exception {
        AuthenticatorActivity activity = LoginTest.openLogin("com.motorola.ptt.prip.br");
        // The first click is made before the fields are filled; idling the main looper lets
        // whatever it posts run before the second click submits the number and password.
        activity.findViewById(R.id.btn_login).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.identification)).setText("11990000002");
        ((EditText) activity.findViewById(R.id.edit_text_password)).setText("Acme#2024b");
        // This click starts the chain of server requests listed further down; it runs off the main
        // thread, so the test polls for its outcome.
        activity.findViewById(R.id.btn_login).performClick();

        // peekNextStartedActivity does not consume the recorded start, so getNextStartedActivity
        // on the next line still returns the same intent.
        Waits.until("the setup screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // The default passed is false, so an intent without the is_after_login extra fails here.
        assertTrue(setup.getBooleanExtra("is_after_login", false));
        assertTrue(activity.isFinishing());

        // The number typed without its prefix becomes the account name: 11990000002 entered gives
        // the account u5511990000002.
        assertEquals("u5511990000002", AccountHelper.getCurrentAccount(app).name);
        assertEquals("acme-bu-1", NdmAccount.getCurrentNdmAccount().getBuid());
        assertEquals("55*100*2", MainApp.getInstance().ipDispatch.getDispatchId());
        assertTrue(AccountHelper.getXmppAccount(app).startsWith("55*100*2@ptt.example;"));
        // Each expected entry only has to occur at least once, in any order; the message prints
        // the whole log when one is missing.
        List<String> requests = stand.server().requests();
        for (String request : new String[] {"POST /provisioning", "POST /activation", "POST /configreg",
                "GET /publicprofile/profile", "GET /portal/portal-info/55*100*2"}) {
            assertTrue(request + " in " + requests, requests.contains(request));
        }
        // This flag is checked last, after the portal-info request is known to have been made.
        assertTrue(MainApp.areFeaturesLoaded());
    }

    /** Activation with an '&' in the password: the stand-in reads it and gives the XMPP account. */
    @Test
    public void passwordWithAnAmpersandStillActivates() throws Exception {
        HttpsURLConnection change = (HttpsURLConnection) new URL(stand.server().baseUrl() + "chgpwd").openConnection();
        change.setDoOutput(true);
        change.getOutputStream().write("5511990000002;Acme#2024b;acme-bu-1;Acme&2024b".getBytes(StandardCharsets.UTF_8));
        // Reading the input stream sends the request; the test goes on only if the reply starts
        // with 100.
        assertTrue(new String(change.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("100"));
        // The local account is created and updated with the same new password, so the activator
        // sends it.
        AccountHelper.newAccount(app, "5511990000002", "Acme&2024b");
        AccountHelper.updateAccount(app, "Acme&2024b", "5511990000002;Acme&2024b;acme-bu-1;localhost:8443;0", null, null);
        MainApp.getInstance().ipDispatch.setDispatchId("55*100*2");

        // activate returns before the XMPP account arrives; the wait below watches the stored
        // value instead.
        MainApp.getInstance().mOmegaAccountActivator.activate();
        // String.valueOf turns a null account into the text "null", which fails the prefix check
        // without throwing, so polling can start before activation ends.
        Waits.until("the XMPP account",
                () -> String.valueOf(AccountHelper.getXmppAccount(app)).startsWith("55*100*2@ptt.example;"));
    }

    /** Locked logout: a wrong PIN is refused; the company's PIN logs out once the user confirms. */
    @Test
    public void lockedLogoutNeedsTheCompanyPin() throws Exception {
        try {
            // WorkManager.initialize throws IllegalStateException once WorkManager is already
            // initialized in the process, so the catch lets this test run whether or not another
            // test came first.
            androidx.work.WorkManager.initialize(app, new androidx.work.Configuration.Builder().build());
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test of this run
        }
        // The account state is written directly; the capability set next marks the account as
        // locked.
        signInBruno();
        // A locked account, as the configuration registration marks it.
        CapabilityManager.getInstance(app).setSelfCapabilities(
                BigInteger.ONE.shiftLeft(CapabilitiesIndex.LockedAccount.ordinal()));

        // onRequestLogout is called directly. With the locked-account bit set it must start
        // LockedLogoutActivity.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.onRequestLogout();
        Intent locked = shadowOf(settings).getNextStartedActivity();
        assertEquals(LockedLogoutActivity.class.getName(), locked.getComponent().getClassName());
        // The locked screen is built from the intent settings started, so it gets the same extras.
        LockedLogoutActivity activity = Robolectric.buildActivity(LockedLogoutActivity.class, locked).setup().get();
        // The clock is moved two seconds again, as in setUp, so the logout button takes the click
        // below.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // Clearing the latest dialog makes the wait below see only a dialog shown by this click.
        ShadowDialog.reset();
        ((EditText) activity.findViewById(R.id.edit_text_password)).setText("1357");
        activity.findViewById(R.id.btn_logout).performClick();
        Waits.until("the refusal", () -> ShadowDialog.getLatestDialog() != null);
        // A wrong PIN sets an error on the field and shows the failure dialog. Dismissing that
        // dialog leaves the account in place.
        assertEquals(app.getString(R.string.locked_logout_invalid_password),
                ((TextInputLayout) activity.findViewById(R.id.input_layout_password)).getError().toString());
        assertEquals(app.getString(R.string.locked_logout_failed_dialog_description), description());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertTrue(AccountHelper.getCurrentAccount(app) != null);

        // The second try starts from a cleared dialog again, and the clock is moved on so the
        // button's guard accepts a second click.
        ShadowDialog.reset();
        ((EditText) activity.findViewById(R.id.edit_text_password)).setText("2468");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.btn_logout).performClick();
        Waits.until("the confirmation", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.locked_logout_successful_dialog_description,
                app.getString(R.string.app_name)), description());
        // Exactly two validate-pin posts, one for each click, show that the server checked both
        // PINs.
        assertEquals(2, stand.server().requests().stream()
                .filter("POST /portal/locked-logout/validate-pin"::equals).count());
        // The logout happens only after the confirmation dialog's button is pressed, so the wait
        // starts here. NDM's account is cleared as well.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Waits.until("the logout", () -> AccountHelper.getCurrentAccount(app) == null);
        assertNull(NdmAccount.getCurrentNdmAccount());
    }

    /** Bruno's account as his login and activation leave it. */
    private void signInBruno() {
        // The account data, dispatch id, server token and XMPP account are stored in this order,
        // and XmppAccount.initialize is called last, after the string it reads is in place.
        AccountHelper.newAccount(app, "5511990000002", "Acme#2024b");
        AccountHelper.updateAccount(app, "Acme#2024b", "5511990000002;Acme#2024b;acme-bu-1;localhost:8443;0", null, null);
        MainApp.getInstance().ipDispatch.setDispatchId("55*100*2");
        AccountHelper.setAuthToken(app, stand.server().tokenFor("5511990000002"));
        AccountHelper.setXmppAccount(app, "55*100*2@ptt.example;xmpp-pw;localhost;5222");
        XmppAccount.initialize(app);
    }

    /**
     * A forced-upgrade campaign of the configuration registration turns the service off and
     * opens the upgrade screen (through settings); its button opens the campaign's store link.
     */
    @Test
    public void forcedUpgradeCampaignOpensTheStore() throws Exception {
        signInBruno();
        // The campaign is set on the server before configuration registration runs, so the
        // registration's answer carries it.
        stand.server().setCampaign("FORCE_UPGRADE", "Version 8", "Update to keep talking", "https://store.example/app");
        NotificationBoss.getInstance().initConfigRegistration(false);

        // No activity exists yet, so the start is looked for on the application's shadow rather
        // than an activity's.
        Waits.until("the settings screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // NDM is already off by the time settings is started.
        assertFalse(NdmAccount.getNdmEnabled());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // Settings, once created from that intent, starts ForceUpgradeActivity by itself.
        Intent upgrade = shadowOf(settings).getNextStartedActivity();
        assertEquals(ForceUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());

        ForceUpgradeActivity activity = Robolectric.buildActivity(ForceUpgradeActivity.class, upgrade).setup().get();
        // The title shown is the campaign's version text.
        assertEquals("Version 8", ((TextView) activity.findViewById(R.id.text_view_title)).getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The clock was moved two seconds first, so the update button's guard accepts this click;
        // the started intent's data is the campaign's store link.
        activity.findViewById(R.id.btn_update).performClick();
        assertEquals("https://store.example/app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // Reads the description of the most recent dialog. It throws NullPointerException when no
    // dialog has been shown, so callers wait for one first.
    private static String description() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.description)).getText().toString();
    }

    /** The activation server's steps, in the device's language, fill the list. */
    @Test
    public void howToSubscribeListsTheSteps() throws Exception {
        HowToSubscribeActivity activity = Robolectric.buildActivity(HowToSubscribeActivity.class,
                new Intent(app, HowToSubscribeActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        Waits.until("the steps", () -> list.getAdapter().getItemCount() == 2);
        // Without a measure and layout no item views are bound, and
        // findViewHolderForAdapterPosition would return null. A measure spec of 0 means
        // unspecified, and 1000 by 1000 gives the rows room.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textview_title);
        assertEquals("Choose a plan", title.getText().toString());
        assertTrue(stand.server().requests().contains("GET /activation/how-to-subscribe"));
    }

    /** A server that cannot be reached ends a request in an error, never an endless wait. */
    @Test
    public void unreachableServerEndsInAnError() throws Exception {
        // Both server addresses point at a local port where nothing listens. commit() writes
        // synchronously, so the values are in place before the activity reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_activation_server_address", "https://localhost:1/")
                .putString("preference_public_profile_server_address", "https://localhost:1/").commit();
        HowToSubscribeActivity activity = Robolectric.buildActivity(HowToSubscribeActivity.class,
                new Intent(app, HowToSubscribeActivity.class)).setup().get();
        // The error group shown with the progress bar gone means the load ended; a hung request
        // would leave the progress bar up.
        Waits.until("the error", () -> activity.findViewById(R.id.error_group).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());

        // getValue is read without an observer; the poll waits until the repository posts a
        // result, which must have ERROR status.
        LiveData<Resource<Object>> deletion = new ProfileRepository(app).deleteProfile(new Profile("55*100*2"));
        Waits.until("the deletion's outcome", () -> deletion.getValue() != null);
        assertEquals(Resource.Status.ERROR, deletion.getValue().getStatus());
    }
}
