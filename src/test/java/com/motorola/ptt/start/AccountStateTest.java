package com.motorola.ptt.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.LoggedOutActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.servers.StandInServerRule;
import com.motorola.ptt.settings.ui.AccountInfoActivity;
import com.motorola.ptt.util.AccountUtils;

import java.math.BigInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An account state set on the server's side: the back end removes Bruno's account while the app
 * is in front and signed in to the signalling stand-in; the push takes the service down and shows
 * why.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowFirebaseCrashlytics.class})
public class AccountStateTest {

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void removedAccountIsTakenOffline() throws Exception {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        FirebaseStart.start(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        // Bruno as his login, activation and configuration registration leave him.
        AccountHelper.newAccount(app, "u5511990000002", "Acme#2024b");
        AccountHelper.updateAccount(app, "Acme#2024b", "5511990000002;Acme#2024b;acme-bu-1;localhost:8443;0",
                null, "u5511990000002;QWNtZSMyMDI0Yg==");
        app.ipDispatch.setDispatchId("55*100*2");
        AccountHelper.setXmppAccount(app, "55*100*2@ptt.example;xmpp-pw;localhost;5222");
        XmppAccount.initialize(app);
        // commit() writes synchronously, so the flag is stored before the service is attached
        // below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_config_reg_initial_complete", "true").commit();
        // Sets a capability mask with exactly one bit, at Omicron's ordinal. For example, an
        // ordinal of 3 would give 1 << 3 = 8.
        CapabilityManager.getInstance(app).setSelfCapabilities(
                BigInteger.ONE.shiftLeft(CapabilitiesIndex.Omicron.ordinal()));
        app.enableServiceEnabledListener(true);
        app.attach();
        // Blocks until the XMPP session is up, so the account state change lands on a signed-in
        // app.
        Waits.until("the XMPP login", () -> app.ipDispatch.isXmppConnected());
        // Puts an activity in front, so the push arrives while the app is showing.
        Robolectric.buildActivity(AccountInfoActivity.class).setup();

        stand.server().setAccountState("5511990000002", "removed");

        // The dialog starts asynchronously. Peeking waits without consuming it, and
        // getNextStartedActivity then takes it off the queue.
        Waits.until("the dialog", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(LoggedOutActivity.class.getName(), dialog.getComponent().getClassName());
        // The default of -1 makes a missing dialog-type extra fail the assertion.
        assertEquals(11, dialog.getIntExtra(LoggedOutActivity.DLG_TYPE, -1));
        assertTrue(AccountUtils.hasAccountError(app));
        // The XMPP logout can come after the dialog, so it is awaited separately.
        Waits.until("the XMPP logout", () -> !app.ipDispatch.isXmppConnected());
    }
}
