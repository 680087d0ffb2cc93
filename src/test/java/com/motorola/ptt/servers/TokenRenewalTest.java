package com.motorola.ptt.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.repository.TokenInterceptor;
import com.motorola.ptt.schedule.absence.api.AbsenceApi;
import com.motorola.ptt.schedule.absence.api.AbsenceResponse;
import com.motorola.ptt.util.HttpsUtils;
import com.motorola.ptt.util.UrlUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's token renewal (TokenInterceptor for REST, HttpsUtils for posts): a request refused with
 * 401 gets a new token from the sign-in server and goes again; a blocked account gets none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNdmClient.class)
public class TokenRenewalTest {

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    private Application app;

    /** Bruno's account as the login leaves it: the dispatch account and his ufmi. */
    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        AccountHelper.newAccount(app, "5511990000002", "Acme#2024b");
        AccountHelper.updateAccount(app, "Acme#2024b",
                "5511990000002;Acme#2024b;acme-bu-1;localhost:8443;0", null, null);
        MainApp.getInstance().ipDispatch.setDispatchId("55*100*2");
        AccountHelper.setAuthToken(app, "stale-token");
    }

    private Response<List<AbsenceResponse>> absences() throws Exception {
        // A new client for each call whose only interceptor is TokenInterceptor, so any token
        // request in the log is made through it.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new TokenInterceptor(app)).build();
        AbsenceApi api = new Retrofit.Builder().baseUrl(UrlUtils.INSTANCE.getWorkdayBaseUrl(app)).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build().create(AbsenceApi.class);
        return api.getAbsences("2000-01-01", "2999-12-31").execute();
    }

    @Test
    public void refusedTokenIsRenewedAndTheRequestRepeated() throws Exception {
        Response<List<AbsenceResponse>> response = absences();

        assertEquals(200, response.code());
        assertEquals("Summer vacation", response.body().get(0).getDescription());
        assertNotEquals("stale-token", AccountHelper.getAuthToken(app));
        List<String> requests = stand.server().requests();
        // Renewal costs exactly one token request and one repeat: a second renewal or an extra
        // retry would lengthen this list.
        assertEquals(List.of("GET /portal/absence", "POST /jwt", "GET /portal/absence"), requests);

        // a token the server no longer honours is renewed the same way
        stand.server().expireTokens();
        assertEquals(200, absences().code());
        // The stored token is refused again after expireTokens, so the second call adds the same
        // three requests: 3 + 3 = 6.
        assertEquals(6, stand.server().requests().size());
    }

    @Test
    public void payloadPostRenewsTheTokenToo() throws Exception {
        // the crowd management's query of the caller's crowds, as CrowdManager posts it
        byte[] query = ("{\"from\":\"" + Base64.encodeToString("55*100*2".getBytes(),
                Base64.NO_WRAP) + "\"}").getBytes(StandardCharsets.UTF_8);

        HttpsUtils.HttpResponse response = HttpsUtils.sendPayloadWithAuthorization(
                new URL(stand.server().baseUrl() + "crowd/query"), query, "application/json", false);

        assertEquals(200, response.getStatusCode());
        assertTrue(new String(response.getBody(), StandardCharsets.UTF_8).contains("\"code\":\"FF\""));
        assertEquals(List.of("POST /crowd/query", "POST /jwt", "POST /crowd/query"),
                stand.server().requests());
    }

    @Test
    public void blockedAccountGetsNoToken() throws Exception {
        stand.server().setAccountState("5511990000002", "blocked");

        Response<List<AbsenceResponse>> response = absences();

        assertEquals(401, response.code());
        // Only checks that a token was requested; how many token requests come before the 401 is
        // left open.
        assertTrue(stand.server().requests().contains("POST /jwt"));
    }
}
