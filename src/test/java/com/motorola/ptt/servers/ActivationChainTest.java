package com.motorola.ptt.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.EventStatusDAO;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.util.UrlUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.signalling.SignallingServer;

/**
 * After the login, the app's own chain against the back-end stand-in: the account activation
 * gives the XMPP account, the configuration registration that follows stores the addresses the
 * stand-in hands out, the app attaches to the signalling server; a file sent then goes to the
 * content server named by the registration and, paged to its target, reaches Delivered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNdmClient.class)
public class ActivationChainTest {
    private static final String CARLA = "55*100*3";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    private Application app;
    private SharedPreferences prefs;

    /** Bruno's dispatch account as the login leaves it. */
    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SignallingServer.getInstance().reset();
        AccountHelper.newAccount(app, "5511990000002", "Acme#2024b");
        AccountHelper.updateAccount(app, "Acme#2024b",
                "5511990000002;Acme#2024b;acme-bu-1;localhost:" + stand.server().port() + ";0", null, null);
        MainApp.getInstance().ipDispatch.setDispatchId("55*100*2");
    }

    /**
     * One test: the app's singletons (configuration registration, content manager) keep the
     * first application of the sandbox.
     */
    @Test
    public void activationRegistersAttachesAndSentFileIsDelivered() throws Exception {
        SignallingServer.getInstance().addUser(CARLA, null);
        MainApp.getInstance().mOmegaAccountActivator.activate();
        await(() -> MainApp.getInstance().getIpDispatch().isXmppConnected());

        String[] xmpp = AccountHelper.getXmppAccount(app).split(";");
        assertEquals("55*100*2@ptt.example", xmpp[0]);
        assertEquals("localhost", xmpp[2]);
        String base = stand.server().baseUrl();
        assertEquals(base + "content/", UrlUtils.getContentUrl(app));
        assertEquals(base + "trade/", UrlUtils.INSTANCE.getTradeBaseUrl(app));
        assertEquals(base + "crowd", prefs.getString("preference_crowd_management_server", null));
        assertEquals(List.of("POST /activation", "POST /configreg"),
                stand.server().requests().subList(0, 2));

        File file = new File(app.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "shelf notes".getBytes(StandardCharsets.UTF_8));
        ContentManager manager = ContentManager.getInstance();
        manager.post(() -> manager.sendFile(Uri.fromFile(file), CARLA, false));

        await(() -> new EventStatusDAO().getEventStatusFrom(app, CARLA).getStatus()
                == EventStatus.Status.Delivered);
        assertTrue(stand.server().requests().stream().anyMatch(r -> r.endsWith("/v2/contentUpload")));
        assertTrue(SignallingServer.getInstance().received(CARLA).stream()
                .anyMatch(page -> page.contains("content-page") && page.contains("payloadSize")));
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                String name = looper.getThread().getName();
                if (looper == Looper.getMainLooper() || "JingleHandler".equals(name)
                        || "ContentMessageThread".equals(name)) {
                    shadowOf(looper).idle();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
