/*
 * Holds the XMPP login settings as process-wide static fields, filled by initialize from one
 * semicolon-separated account string and read through static getters. The username, password,
 * host, port and encryption getters let a set value in AccountOverrides win over the parsed one.
 * The JID node, domain, service name and keepalive getters ignore overrides. Call initialize
 * before reading: until then the strings are empty and both the port and the keepalive interval
 * are 0.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;

public class XmppAccount {

    public static final String OMICRON_XMPP_RESOURCE_BASE = "omicron";
    public static final String DEFAULT_OMICRON_XMPP_RESOURCE = "omicron-1";
    public static final String DEFAULT_OMEGA_XMPP_RESOURCE = "omega";
    public static final String XMPP_PING_BOT = "ping-bot";
    public static final String OMICRON_PROTOCOL_VERSION = "1";
    public static final int DEFAULT_XMPP_PORT = 5222;
    public static final int DEFAULT_KEEPALIVE_INTERVAL_SEC = 280;
    public static final int DEFAULT_KEEPALIVE_INTERVAL_MSEC = DEFAULT_KEEPALIVE_INTERVAL_SEC * 1000;

    // encryption types:
    // 0 - no encyryption, 1- SSL encryption 2 - STARTTLS encryption
    private static final int mEncryption = 1;
    private static final String TAG = "XmppAccount";
    private static String mUsername = "";
    private static String mJidNode = ""; // node in JID xxx@domain.com/resource
    private static String mPassword = "";
    private static String mServerAddr = "";
    private static int mKeepAliveInterval;
    private static int mServerPort = 0;
    private static String mDomain = "";

    public static void initialize(Context context) {

        String xmpp = AccountHelper.getXmppAccount(context);
        if (!TextUtils.isEmpty(xmpp)) {

            int token = 0;
            int prev = 0;
            int i = 0;

            while ((token < 3) && (prev < xmpp.length())) {
                i = xmpp.indexOf(";", prev);
                if (i < 0) {
                    break;
                }
                String field = xmpp.substring(prev, i);
                switch (token) {
                    case 0:
                        mUsername = field;
                        mJidNode = StringUtils.parseName(field);
                        int startResource = mUsername.indexOf("@");
                        mDomain = mUsername.substring(startResource + 1);
                        break;
                    case 1:
                        mPassword = field;
                        break;
                    case 2:
                        mServerAddr = field;
                        break;
                }
                ++token;
                prev = i + 1;
            }

            if (prev < xmpp.length()) {
                String field = xmpp.substring(prev);
                try {
                    mServerPort = Integer.valueOf(field);
                } catch (Exception e) {
                    OLog.e(TAG, e.getMessage());
                }
            }
        } else {
            // clear xmpp configuration
            mUsername = "";
            mJidNode = "";
            mPassword = "";
            mServerAddr = "";
            mServerPort = 0;
            mDomain = "";
        }

        // Set on every call, with or without an account string: 280 seconds times 1000 gives
        // 280000 ms.
        mKeepAliveInterval = DEFAULT_KEEPALIVE_INTERVAL_MSEC;
    }

    /**
     * Tests only the parsed username, so a username override alone does not count as configured.
     */
    public static boolean isXmppConfigured() {
        return !mUsername.isEmpty();
    }

    public static String getUsername() {
        // A null override means unset, but an empty-string override still wins over the parsed
        // value.
        return ((AccountOverrides.xmppUsername != null) ?
                AccountOverrides.xmppUsername :
                mUsername);
    }

    public static String getPassword() {
        return ((AccountOverrides.xmppPassword != null) ?
                AccountOverrides.xmppPassword :
                mPassword);
    }

    public static String getJidNode() {
        return mJidNode;
    }

    public static String getServerAddr() {
        return ((AccountOverrides.xmppHost != null) ?
                AccountOverrides.xmppHost :
                mServerAddr);
    }

    public static int getServerPort() {
        // A nonzero override port is returned as it is, even 5222. Only a parsed port of exactly
        // 5222 becomes 443, and other parsed values, including 0, pass through unchanged.
        if (AccountOverrides.xmppPort != 0) {
            return AccountOverrides.xmppPort;
        }
        int port = mServerPort;
        if (port == DEFAULT_XMPP_PORT) {
            OLog.i(TAG, "Using xmpp port 443 instead of 5222");
            port = 443;
        }

        return port;
    }

    public static String getServiceName() {
        return mDomain;
    }

    public static int getXmppKeepAliveInterval() {
        return mKeepAliveInterval;
    }

    public static String getDomain() {
        return mDomain;
    }

    public static int getEncryptionType() {
        // The override values NONE, SSL and TLS_UPGRADE map to 0, 1 and 2. Any other override
        // value falls back to the fixed type 1.
        if (AccountOverrides.encryption == AccountOverrides.Enc.NONE) {
            return 0;
        }
        if (AccountOverrides.encryption == AccountOverrides.Enc.SSL) {
            return 1;
        }
        if (AccountOverrides.encryption == AccountOverrides.Enc.TLS_UPGRADE) {
            return 2;
        }
        return mEncryption;
    }
}
