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
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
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
 * content server named by the registration and, paged to its target, reaches Delivered; a file
 * paged to the app is downloaded from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNdmClient.class)
public class ActivationChainTest {
    /**
     * Dispatch id of the target user: it is added to the signalling server, receives the sent
     * file, and its event status is polled.
     */
    private static final String CARLA = "55*100*3";

    /**
     * A Java rule field has to be public for JUnit to apply it.
     */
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
        // The signalling server is reached through getInstance, so it is reset here and users and
        // pages from an earlier test cannot remain.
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
        // The target has to exist on the signalling server before anything is paged to it.
        SignallingServer.getInstance().addUser(CARLA, null);
        MainApp.getInstance().mOmegaAccountActivator.activate();
        // XMPP connects only after activation and registration have both answered, so this one
        // wait covers both.
        await(() -> MainApp.getInstance().getIpDispatch().isXmppConnected());

        // The stored XMPP account is a semicolon-separated record: the first field is the full id
        // and the third is the host.
        String[] xmpp = AccountHelper.getXmppAccount(app).split(";");
        assertEquals("55*100*2@ptt.example", xmpp[0]);
        assertEquals("localhost", xmpp[2]);
        String base = stand.server().baseUrl();
        assertEquals(base + "content/", UrlUtils.getContentUrl(app));
        assertEquals(base + "trade/", UrlUtils.INSTANCE.getTradeBaseUrl(app));
        assertEquals(base + "crowd/", prefs.getString("preference_crowd_management_server", null));
        // Activation must come before the configuration registration, and both must come before
        // any other request.
        assertEquals(List.of("POST /activation", "POST /configreg"),
                stand.server().requests().subList(0, 2));

        File file = new File(app.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "shelf notes".getBytes(StandardCharsets.UTF_8));
        ContentManager manager = ContentManager.getInstance();
        // sendFile is posted to the manager's own thread. await idles that thread's looper
        // ("ContentMessageThread"), so the send only moves forward during the waits.
        manager.post(() -> manager.sendFile(Uri.fromFile(file), CARLA, false));

        // Delivered means the upload finished and the page reached the target.
        await(() -> new EventStatusDAO().getEventStatusFrom(app, CARLA).getStatus()
                == EventStatus.Status.Delivered);
        assertTrue(stand.server().requests().stream().anyMatch(r -> r.endsWith("/v2/contentUpload")));
        assertTrue(SignallingServer.getInstance().received(CARLA).stream()
                .anyMatch(page -> page.contains("content-page") && page.contains("payloadSize")));

        // a file Carla's device uploads for Bruno is paged to the app, which downloads it (files
        // download at once on any network when the setting says so)
        prefs.edit().putInt("preferences_file_transfer", 3).commit();
        // The token lets the test act as the target's device on the content server.
        String token = stand.server().tokenFor("5511990000003");
        // The JSON is deliberately left without its closing brace, so the upload below can add a
        // contentId field before closing it. The values are Base64-encoded.
        String info = "{\"targetJID\":\"" + b64("55*100*2@ptt.example") + "\",\"ctype\":\"" + b64("document") + "\"";
        HttpsURLConnection handshake = post("handshake", token, info + "}",
                ("{\"fileName\":\"" + b64("prices.txt") + "\"}").getBytes(StandardCharsets.UTF_8), null);
        // The handshake returns the new content id in its Content-Info response header.
        String id = new JSONObject(handshake.getHeaderField("Content-Info")).getString("contentId");
        // "price list" is 10 bytes, so the range is bytes 0 to 9 of 10, and the whole file goes in
        // one request.
        post("contentUpload", token, info + ",\"contentId\":\"" + id + "\"}",
                "price list".getBytes(StandardCharsets.UTF_8), "bytes 0-9/10");

        // Received is reached only after the app pages in and downloads the file.
        await(() -> new EventStatusDAO().getEventStatusFrom(app, CARLA).getStatus()
                == EventStatus.Status.Received);
        assertTrue(stand.server().requests().stream().anyMatch(r -> r.endsWith("/v2/contentDownload")));
    }

    /**
     * The java.util basic encoder adds no line breaks, so each value fits inside one header line.
     */
    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A request of another user's device to the content server; fails unless answered 200. */
    private HttpsURLConnection post(String route, String token, String contentInfo, byte[] body,
            String range) throws Exception {
        // The cast assumes the base URL is https. Every route sits under content/v2/.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                stand.server().baseUrl() + "content/v2/" + route).openConnection();
        // Enabling output makes HttpURLConnection send a POST rather than a GET.
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Info", contentInfo);
        // Only the upload carries a byte range; the handshake does not.
        if (range != null) {
            connection.setRequestProperty("Content-Range", range);
        }
        connection.getOutputStream().write(body);
        // Reading the status code completes the request, and anything but 200 fails the test.
        assertEquals(200, connection.getResponseCode());
        // The connection is returned so the caller can read response headers such as Content-Info.
        return connection;
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any pumping, so a condition that already holds returns
        // at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Only the main looper and the loopers named JingleHandler and ContentMessageThread
            // are idled, so their queued work runs between checks; all other loopers are left
            // alone.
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
                // An interrupt is turned into a test failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }
}
