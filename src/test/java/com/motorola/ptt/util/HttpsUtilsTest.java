/*
 * Checks HttpsUtils against an OkHttp MockWebServer that is started before each test and shut down
 * after it, so queued answers and the request count belong to one test. Each test queues answers,
 * calls HttpsUtils, then reads the recorded request to check method, path, headers and body as
 * sent. It covers a post that carries the account token, a gzipped post without one, a failure
 * status, and httpConnection's attempts.
 */
package com.motorola.ptt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.motorola.ptt.accounts.AccountHelper;

import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The POSTs the discovery, crowd, token, activation and metrics clients make through HttpsUtils. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNdmClient.class)
public class HttpsUtilsTest {

    private MockWebServer server;

    @Before
    public void startServer() throws IOException {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /**
     * The server chooses its port at start, so URLs are built only after startServer; HttpsUtils
     * takes java.net.URL rather than OkHttp's HttpUrl.
     */
    private URL url(String path) {
        return server.url(path).url();
    }

    @Test
    public void payloadGoesWithTheAccountsBearerToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An account must exist for the token to be stored, and sendPayloadWithAuthorization is
        // expected to send that token as Bearer jwt-token-1.
        AccountHelper.newAccount(context, "100*200*3", "secret");
        AccountHelper.setAuthToken(context, "jwt-token-1");
        server.enqueue(new MockResponse().setBody("{\"members\":[]}"));

        HttpsUtils.HttpResponse response = HttpsUtils.sendPayloadWithAuthorization(url("/crowd/create"),
                "{\"alias\":\"Team\"}".getBytes(StandardCharsets.UTF_8), "application/json", false);

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/crowd/create", request.getPath());
        assertEquals("Bearer jwt-token-1", request.getHeader("Authorization"));
        assertEquals("application/json", request.getHeader("Content-Type"));
        assertEquals("{\"alias\":\"Team\"}", request.getBody().readUtf8());
        assertEquals(200, response.getStatusCode());
        assertEquals("{\"members\":[]}", new String(response.getBody(), StandardCharsets.UTF_8));
    }

    @Test
    public void compressedPayloadIsSentGzipped() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        byte[] payload = "<token-request/>".getBytes(StandardCharsets.UTF_8);
        // the caller compresses (as contact discovery does) and says so
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(payload);
        }

        HttpsUtils.sendPayload(url("/jwt"), gzipped.toByteArray(), "application/xml", true);

        RecordedRequest request = server.takeRequest();
        // sendPayload attaches no Authorization header. The body unzips once to the payload, so
        // the bytes go out as given and the true flag only adds Content-Encoding.
        assertNull(request.getHeader("Authorization"));
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(request.getBody().readByteArray()))) {
            assertArrayEquals(payload, in.readAllBytes());
        }
    }

    @Test
    public void failureStatusIsReportedWithoutBody() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503).setBody("maintenance"));
        HttpsUtils.HttpResponse response = HttpsUtils.sendPayload(url("/discovery"), new byte[]{1}, "application/json", false);
        assertEquals(503, response.getStatusCode());
        // On a failure status getBody is null and the server's text is in getErrorResponse
        // instead.
        assertNull(response.getBody());
        assertEquals("maintenance", response.getErrorResponse());

        // The activation and configuration clients get an IOException, which starts their retries.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        Context context = RuntimeEnvironment.getApplication();
        assertThrows(IOException.class, () -> HttpsUtils.httpConnection(context,
                url("/activation").toString(), new byte[]{1}, 2, false, null, 0, false));
        // The count includes the earlier /discovery request: 1 + 2 = 3. So the 2 passed above is
        // the total number of attempts, both answered with 500 before the IOException.
        assertEquals(3, server.getRequestCount());

        server.enqueue(new MockResponse().setBody("100"));
        // With one attempt and a 200 answer, the response body comes back as the raw bytes.
        assertArrayEquals("100".getBytes(StandardCharsets.UTF_8), HttpsUtils.httpConnection(context,
                url("/activation").toString(), new byte[]{1}, 1, false, null, 0, false));
    }
}
