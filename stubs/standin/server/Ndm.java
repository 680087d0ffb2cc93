// Part of the back-end stand-in (standin.server.StandInServer): the NDM dispatch network of the
// companies that have it ("ndm": true in the data file), which cannot be had here. Its service
// configuration (/cfgsrvc/CfgSrvc, the XML the app's NdmClientGetSvcCfg reads) and the
// registration of the NDM engine at the dispatch server the configuration names (/asp/registration,
// asked by the engine's test stand-in, ShadowNdmClient). Addresses handed out are this machine's
// only (the data file's "ndm.asp" hosts, the stand-in's port).
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

final class Ndm {
    private final StandInServer mServer;

    Ndm(StandInServer server) {
        mServer = server;
    }

    private JsonObject config() {
        return mServer.data.getAsJsonObject("ndm");
    }

    private JsonObject company(JsonObject user) {
        return mServer.find("companies", "id", StandInServer.str(user, "companyId"));
    }

    /**
     * Whether NDM is offered: to a user whose company has it; before a login (no user named) when
     * a company here has it, as a given-server login learns its dispatch id from NDM only.
     */
    boolean offered(JsonObject user, boolean named) {
        if (named) {
            return user != null && StandInServer.bool(company(user), "ndm");
        }
        return mServer.find("companies", "ndm", true) != null;
    }

    /**
     * The configuration status for an NDM login (user name, password, business unit): null when
     * it may use NDM, else SRVC_CFG_UNAUTHENTICATED_USER (unknown user, wrong password or
     * business unit) or SRVC_CFG_UNAUTHORIZED_USER (account not active, company without NDM).
     */
    private String refusal(JsonObject user, String password, String buid) {
        JsonObject company = company(user);
        String companyBuid = StandInServer.str(company, "buid");
        if (user == null || password == null || !password.equals(StandInServer.str(user, "password"))
                || buid == null || !buid.equals(companyBuid != null ? companyBuid
                        : mServer.data.get("buid").getAsString())) {
            return "SRVC_CFG_UNAUTHENTICATED_USER";
        }
        if (!"active".equals(StandInServer.str(user, "state")) || !StandInServer.bool(company, "ndm")) {
            return "SRVC_CFG_UNAUTHORIZED_USER";
        }
        return null;
    }

    /** POST /cfgsrvc/CfgSrvc, form usrname, pwd, buid, cfgver: the status, version, timers, servers. */
    void serviceConfig(StandInServer.Request request) throws IOException {
        JsonObject user = mServer.accounts.user(request.param("usrname"));
        String refusal = refusal(user, request.param("pwd"), request.param("buid"));
        JsonObject config = config();
        StringBuilder answer = new StringBuilder("<?xml version=\"1.0\"?><ndmservices><status>")
                .append(Accounts.element("statustype", "CFG_REQUEST_STATUS"))
                .append(Accounts.element("statusvalue", refusal == null ? "SRVC_CFG_SUCCESS" : refusal))
                .append("</status>");
        if (refusal == null) {
            answer.append("<version>").append(Accounts.element("versiontype", "SRVC_CFG"))
                    .append(Accounts.element("versionno", config.get("configVersion").getAsString()))
                    .append("</version>");
            for (Map.Entry<String, JsonElement> timer : config.getAsJsonObject("timers").entrySet()) {
                answer.append("<dmtimer>").append(Accounts.element("timertype", timer.getKey()))
                        .append(Accounts.element("basetimer",
                                timer.getValue().getAsJsonArray().get(0).getAsString()))
                        .append(Accounts.element("spreadtimer",
                                timer.getValue().getAsJsonArray().get(1).getAsString()))
                        .append("</dmtimer>");
            }
            int index = 1;
            for (JsonElement host : config.getAsJsonArray("asp")) {
                String port = String.valueOf(mServer.port());
                answer.append("<service>").append(Accounts.element("type", "DISP_ASP" + index++))
                        .append(Accounts.element("ipaddr", host.getAsString()))
                        .append(Accounts.element("port", port))
                        .append(Accounts.element("ipcolonport", host.getAsString() + ":" + port))
                        .append("</service>");
            }
        }
        request.xml(answer.append("</ndmservices>").toString());
    }

    /**
     * GET /asp/registration?usrname=&pwd=&buid=: the engine registers the account. Answers its
     * ufmi and the configuration version; 403 with the cause (1 unauthenticated, 2 unauthorized)
     * otherwise.
     */
    void registration(StandInServer.Request request) throws IOException {
        JsonObject user = mServer.accounts.user(request.param("usrname"));
        String refusal = refusal(user, request.param("pwd"), request.param("buid"));
        JsonObject answer = new JsonObject();
        if (refusal != null) {
            answer.addProperty("cause", refusal.equals("SRVC_CFG_UNAUTHENTICATED_USER") ? 1 : 2);
            request.json(403, answer);
            return;
        }
        answer.addProperty("ufmi", StandInServer.str(user, "ufmi"));
        answer.addProperty("configVersion", config().get("configVersion").getAsString());
        request.json(200, answer);
    }
}
