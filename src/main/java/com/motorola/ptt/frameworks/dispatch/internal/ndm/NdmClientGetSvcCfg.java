/*
 * Posts a prepared form to a configured HTTPS address, reads the service configuration XML that
 * comes back through SAX listeners, and writes the extracted values to the NDM_CONFIG shared
 * preferences. parse() registers one listener per expected child element, and each copies its text
 * into a string field. The type elements (statustype, timertype, type) set a selector field, and
 * later sibling elements read that selector to pick which field receives their value. store() then
 * copies the fields into preferences in a single editor. Fields start as empty strings (the
 * version as "0"), and parse() keeps whatever it captured before a failure, so store() after an
 * error writes a mix of parsed values and defaults.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;
import android.content.SharedPreferences;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.xml.sax.SAXException;

/**
 * Fetches the service configuration XML over HTTPS (the request's form fields posted in the body),
 * keeps each value as a string field, and writes them to shared preferences. Call parse() before
 * store(); otherwise store() writes the initial defaults.
 */
public class NdmClientGetSvcCfg {

    private static final String TAG              = "NdmClientGetSvcCfg-Omega";
    /**
     * Must match the response's root element name exactly; with a different root none of the
     * listeners fire and every field keeps its default.
     */
    private static final String NdmCfgRoot       = "ndmservices";
    /**
     * Both values are in milliseconds, so connecting and each blocking read may wait up to 20 s
     * before failing; parse() then logs the failure.
     */
    private static final int HTTPS_CONNECT_TIMEOUT_VALUE = 20000;
    private static final int HTTPS_READ_TIMEOUT_VALUE    = 20000;

    /**
     * Null until parse() opens it; parse() reassigns it on each call and disconnects it in its
     * finally block.
     */
    private HttpsURLConnection mUrlConnection;

    // XML vars
    private String statusType              = "";
    /**
     * Set only from a statusvalue whose preceding statustype was CFG_REQUEST_STATUS; otherwise it
     * stays "".
     */
    private String cfgDwldStatus           = "";
    /**
     * Defaults to "0" rather than "", so store() writes a version of "0" when the response has no
     * versionno.
     */
    private String versionno               = "0";

    /**
     * Selector read by the basetimer and spreadtimer listeners; it keeps its last value across
     * dmtimer elements, so a dmtimer without its own timertype writes into the previous type's
     * fields.
     */
    private String timerType               = "";
    private String regRenewalBaseTimer     = "";
    private String regRenewalSpreadTimer   = "";
    private String regRetryBaseTimer       = "";
    private String regRetrySpreadTimer     = "";
    private String reconnBaseTimer         = "";
    private String reconnSpreadTimer       = "";

    /**
     * Selector for the ipaddr, port and ipcolonport listeners; like timerType, it carries over
     * from one service element to the next.
     */
    private String svcType                 = "";

    private String asp1IpAddr              = "";
    private String asp1Port                = "";
    private String asp1IpColonPort         = "";

    private String ttsVoiceIpAddr          = "";
    private String ttsVoicePort            = "";
    private String ttsVoiceIpColonPort     = "";

    private String ttsVoiceFontIpAddr      = "";
    private String ttsVoiceFontPort        = "";
    private String ttsVoiceFontIpColonPort = "";

    private String pbIpAddr                = "";
    private String pbPort                  = "";
    private String pbIpColonPort           = "";

    private String asp2IpAddr              = "";
    private String asp2Port                = "";
    private String asp2IpColonPort         = "";

    private String pwdIpAddr               = "";
    private String pwdPort                 = "";
    private String pwdIpColonPort          = "";

    private String egcIpAddr               = "";
    private String egcPort                 = "";
    private String egcIpColonPort          = "";

    private String dmIpAddr                = "";
    private String dmPort                  = "";
    private String dmIpColonPort           = "";

    private final Context m_Context;

    private URL mNdmCfgReqUrl;
    /**
     * Sent as-is in the POST body after UTF-8 encoding, so the caller must supply it already in
     * application/x-www-form-urlencoded form.
     */
    private final String mNdmCfgReqForm;

    /**
     * Creates object to request the service config
     */
    public NdmClientGetSvcCfg(String url, String form, Context context) throws MalformedURLException {
        m_Context = context;
        // Throws MalformedURLException for an unparseable address; parse() later casts the opened
        // connection to HttpsURLConnection, so the address must use https or that cast fails
        // outside parse()'s try block.
        mNdmCfgReqUrl = new URL(url);
        mNdmCfgReqForm = form;
    }

    /**
     * Closes connection with server.
     */
    public void closeConnection() {
        // Does nothing before the first parse(), because the field is still null.
        if (mUrlConnection != null) {
            mUrlConnection.disconnect();
        }
    }

    /**
     * Downloads and parses Config file and stores it in object.
     * Errors while reading or parsing are logged, not thrown.
     * @throws IOException if connection cannot be opened or the stream cannot be closed.
     */
    public void parse() throws IOException, SAXException {
        // Listeners are attached by child path under this root, so an element with another name or
        // at another depth is ignored.
        final RootElement ndmcfg = new RootElement(NdmCfgRoot);

        final Element statusElement         = ndmcfg.getChild("status");
        final Element versionElement        = ndmcfg.getChild("version");
        final Element dmTimerElement        = ndmcfg.getChild("dmtimer");
        final Element serviceElement        = ndmcfg.getChild("service");

        statusElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {}
        });

        versionElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {}
        });

        dmTimerElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {}
        });

        serviceElement.setEndElementListener(new EndElementListener() {
            /* dummy */
            @Override
            public void end() {
           }
        });

        /*
         * An EndTextElementListener: soon after an End Element occurs, the text
         * contained in this element can be listened to
         */
        statusElement.getChild("statustype").setEndTextElementListener(
                new EndTextElementListener() {
            public void end(String body) {
                statusType = body;
            }
        });

        statusElement.getChild("statusvalue").setEndTextElementListener(
                new EndTextElementListener() {
            public void end(String body) {
                // Status values are filtered by the type seen just before them: for
                // <statustype>CFG_REQUEST_STATUS</statustype><statusvalue>X</statusvalue>,
                // cfgDwldStatus becomes "X". A value of any other type, or one that comes before
                // any statustype, is dropped.
                if (statusType.equals("CFG_REQUEST_STATUS")) {
                    cfgDwldStatus = body;
                }
            }
        });

        versionElement.getChild("versiontype").setEndTextElementListener(
                new EndTextElementListener() {
            public void end(String body) {
                /* dummy */
            }
        });

        versionElement.getChild("versionno").setEndTextElementListener(
                new EndTextElementListener() {
            public void end(String body) {
                // versiontype is read but discarded, so the last versionno in the document wins,
                // whatever its type.
                versionno = body;
            }
        });

        dmTimerElement.getChild("timertype").setEndTextElementListener(
                new EndTextElementListener() {
            public void end(String body) {
                timerType = body;
            }
        });

        dmTimerElement.getChild("basetimer").setEndTextElementListener(
                new EndTextElementListener() {
            public void end(String body) {
                // Example: <timertype>REG_RETRY</timertype><basetimer>30</basetimer> stores "30"
                // in regRetryBaseTimer; a type matching no case drops the value.
                switch(timerType) {
                    case "REG_RENEWAL":
                        regRenewalBaseTimer = body;
                        break;
                    case "REG_RETRY":
                        regRetryBaseTimer = body;
                        break;
                    case "RECONNECTION":
                        reconnBaseTimer = body;
                        break;
                }
            }
        });

        dmTimerElement.getChild("spreadtimer").setEndTextElementListener(
                new EndTextElementListener() {
            public void end(String body) {
                // Uses the same selection as basetimer, so within a dmtimer element the timertype
                // must come before both timer values.
                switch(timerType) {
                    case "REG_RENEWAL":
                        regRenewalSpreadTimer = body;
                        break;
                    case "REG_RETRY":
                        regRetrySpreadTimer = body;
                        break;
                    case "RECONNECTION":
                        reconnSpreadTimer = body;
                        break;
                }
            }
        });

        serviceElement.getChild("type").setEndTextElementListener(
                new EndTextElementListener() {
            public void end(String body) {
                svcType = body;
            }
        });

        serviceElement.getChild("ipaddr").setEndTextElementListener(
                new EndTextElementListener() {
            public void end(String body) {
                // Example: <type>PHONEBOOK</type><ipaddr>A</ipaddr> sets pbIpAddr to "A". The
                // eight type strings here match those in the port and ipcolonport switches, so
                // adding a service means adding a case to all three switches and keys in store().
                switch (svcType) {
                    case "DISP_ASP1":
                        asp1IpAddr = body;
                        break;
                    case "TTS_VOICE":
                        ttsVoiceIpAddr = body;
                        break;
                    case "TS_VOICE_FONT":
                        ttsVoiceFontIpAddr = body;
                        break;
                    case "PHONEBOOK":
                        pbIpAddr = body;
                        break;
                    case "DISP_ASP2":
                        asp2IpAddr = body;
                        break;
                    case "PWD_CHANGE":
                        pwdIpAddr = body;
                        break;
                    case "EGC":
                        egcIpAddr = body;
                        break;
                    case "DM_PORT":
                        dmIpAddr = body;
                        break;
                }
            }
        });

        serviceElement.getChild("port").setEndTextElementListener(
                new EndTextElementListener() {
            public void end(String body) {
                switch (svcType) {
                    case "DISP_ASP1":
                        asp1Port = body;
                        break;
                    case "TTS_VOICE":
                        ttsVoicePort = body;
                        break;
                    case "TS_VOICE_FONT":
                        ttsVoiceFontPort = body;
                        break;
                    case "PHONEBOOK":
                        pbPort = body;
                        break;
                    case "DISP_ASP2":
                        asp2Port = body;
                        break;
                    case "PWD_CHANGE":
                        pwdPort = body;
                        break;
                    case "EGC":
                        egcPort = body;
                        break;
                    case "DM_PORT":
                        dmPort = body;
                        break;
                }
            }
        });

        serviceElement.getChild("ipcolonport").setEndTextElementListener(
                new EndTextElementListener() {
            public void end(String body) {
                switch (svcType) {
                    case "DISP_ASP1":
                        asp1IpColonPort = body;
                        break;
                    case "TTS_VOICE":
                        ttsVoiceIpColonPort = body;
                        break;
                    case "TS_VOICE_FONT":
                        ttsVoiceFontIpColonPort = body;
                        break;
                    case "PHONEBOOK":
                        pbIpColonPort = body;
                        break;
                    case "DISP_ASP2":
                        asp2IpColonPort = body;
                        break;
                    case "PWD_CHANGE":
                        pwdIpColonPort = body;
                        break;
                    case "EGC":
                        egcIpColonPort = body;
                        break;
                    case "DM_PORT":
                        dmIpColonPort = body;
                        break;
                }
            }
        });

        // If the connection cannot be created this throws IOException out of parse() and leaves
        // mUrlConnection unchanged; no network traffic has happened yet.
        mUrlConnection = (HttpsURLConnection) mNdmCfgReqUrl.openConnection();
        mUrlConnection.setConnectTimeout(HTTPS_CONNECT_TIMEOUT_VALUE);
        mUrlConnection.setReadTimeout(HTTPS_READ_TIMEOUT_VALUE);
        // POST with output enabled is required for getOutputStream() below; the form goes in the
        // body rather than the URL.
        mUrlConnection.setRequestMethod("POST");
        mUrlConnection.setDoOutput(true);
        mUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        try {
            // Replaces the default socket factory; if building it fails, the error is only logged
            // and the request proceeds with the default factory.
            NdmClientSSLFactory sslFac = new NdmClientSSLFactory();
            mUrlConnection.setSSLSocketFactory(sslFac);
        }
        catch (Throwable e) {
            OLog.e(TAG, "Throwable during SSL initialization", e);
        }

        InputStream is = null;
        try {
            // getOutputStream() makes the actual connection, so connect timeouts and handshake
            // failures surface here and are caught below.
            OutputStream os = mUrlConnection.getOutputStream();
            os.write(mNdmCfgReqForm.getBytes("UTF-8"));
            os.close();
            is = mUrlConnection.getInputStream();
            // The root element's content handler drives all the listeners registered above while
            // the stream is read, so fields fill in document order.
            Xml.parse(is, Xml.Encoding.UTF_8, ndmcfg.getContentHandler());
        }
        catch (Throwable e) {
            // Catches every failure from connecting, writing, reading or parsing and only logs it,
            // so parse() returns normally with the fields captured before the failure.
            OLog.e(TAG, "Throwable in Xml.parse", e);
        }
        finally {
            // is stays null when the failure came before the response stream was opened; close()
            // can itself throw IOException, which then propagates from parse().
            if (is != null) {
                is.close();
            }

            if (mUrlConnection != null) {
                // Disconnecting here means each parse() call works on a fresh connection.
                mUrlConnection.disconnect();
            }
        }
    }

    /**
     * Stores NDM information in preferences
     */
    public void store() {
        String NDM_CONFIG_PREFS = "NDM_CONFIG";
        SharedPreferences ndmPrefs;
        SharedPreferences.Editor editor;

        // The preferences file is NDM_CONFIG in MODE_PRIVATE, and every call overwrites the same
        // keys.
        ndmPrefs = m_Context.getSharedPreferences(NDM_CONFIG_PREFS, Context.MODE_PRIVATE);
        editor = ndmPrefs.edit();

        editor.putString("CfgStatus", cfgDwldStatus);
        editor.putString("CfgVersion", versionno);

        // Renewal, retry and reconnection timers are stored as the raw strings from the XML, with
        // no numeric check, under ...BT keys for base values and ...ST keys for spread values.
        editor.putString("RenewalBT", regRenewalBaseTimer);
        editor.putString("RetryBT", regRetryBaseTimer);
        editor.putString("ReconnBT", reconnBaseTimer);

        editor.putString("RenewalST", regRenewalSpreadTimer);
        editor.putString("RetryST", regRetrySpreadTimer);
        editor.putString("ReconnST", reconnSpreadTimer);

        // Each service stores its address, port and combined ipcolonport value; key names differ
        // per service (for example asp1IpPort versus ttsURI), so readers must use these exact
        // keys.
        editor.putString("asp1Ip", asp1IpAddr);
        editor.putString("asp1Port", asp1Port);
        editor.putString("asp1IpPort", asp1IpColonPort);

        editor.putString("ttsIp", ttsVoiceIpAddr);
        editor.putString("ttsPort", ttsVoicePort);
        editor.putString("ttsURI", ttsVoiceIpColonPort);

        editor.putString("ttsFontIp", ttsVoiceFontIpAddr);
        editor.putString("ttsFontPort", ttsVoiceFontPort);
        editor.putString("ttsFontURI", ttsVoiceFontIpColonPort);

        editor.putString("pbIp", pbIpAddr);
        editor.putString("pbPort", pbPort);
        editor.putString("pbURI", pbIpColonPort);

        editor.putString("asp2Ip", asp2IpAddr);
        editor.putString("asp2Port", asp2Port);
        editor.putString("asp2IpPort", asp2IpColonPort);

        editor.putString("pwdIp", pwdIpAddr);
        editor.putString("pwdPort", pwdPort);
        editor.putString("pwdURI", pwdIpColonPort);

        editor.putString("egcIp", egcIpAddr);
        editor.putString("egcPort", egcPort);
        editor.putString("egcAvail", egcIpColonPort);

        // The DM_PORT service stores only its port and ipcolonport values.
        editor.putString("dmPort", dmPort);
        editor.putString("dmIpPort", dmIpColonPort);

        // apply() commits to memory at once and writes to disk in the background without reporting
        // failure.
        editor.apply();
    }

    /**
     * Returns "" until parse() has seen a CFG_REQUEST_STATUS value.
     */
    public String getCfgDwldStatus() { return cfgDwldStatus; }
}
