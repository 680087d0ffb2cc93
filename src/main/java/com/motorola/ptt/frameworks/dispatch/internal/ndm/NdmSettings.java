/*
 * Caches settings of the current NdmAccount in a map keyed by the WIFI_PTT_* integer constants,
 * behind a lazily created synchronized singleton. getInstance fills the map once through refresh;
 * later updates need an explicit refresh call. refresh marks the account configured only when
 * server, user, password and buid are all non-empty, and only then stores those four strings. The
 * talkgroup id and silent flag are written on every refresh, and the silent value is kept across
 * refreshes in mTalkgroupSilent.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.Hashtable;
import java.util.Map;

public class NdmSettings {
    public static final String TAG = "NdmSettings";

    public static final int WIFI_PTT_ACCOUNT_CONFIGURED = 0;
    public static final int WIFI_PTT_USERID = 1;
    public static final int WIFI_PTT_PASSWORD = 2;
    public static final int WIFI_PTT_BUID = 3;
    public static final int WIFI_PTT_SERVER_ADDRESS = 4;
    public static final int WIFI_PTT_TALKGROUPID = 5;
    public static final int WIFI_PTT_TALKGROUP_SILENT = 6;

    /**
     * Holds the last value given to setTalkgroupSilent, so refresh rewrites it instead of
     * resetting it to false.
     */
    private boolean mTalkgroupSilent = false;

    private static NdmSettings instance;
    /**
     * Keys are autoboxed Integer constants, and values mix Boolean, String and Integer. Each
     * getter casts to the type its matching setter stores.
     */
    private final Map settingsMap = new Hashtable();

    private NdmSettings(Context context) {
    }

    public static synchronized NdmSettings getInstance(Context context) {
        if (instance == null) {
            instance = new NdmSettings(context);
            // refresh runs here only on first creation; later getInstance calls return the cached
            // instance whatever context they pass.
            instance.refresh();
        }
        return instance;
    }

    public void refresh() {

        NdmAccount account = NdmAccount.getCurrentNdmAccount();

        String buid = "";
        String host = "";
        String user = "";
        String password = "";
        int talkgroup = 0;

        if (null != account) {
            buid = account.getBuid();
            host = account.getServer();
            user = account.getUser();
            password = account.getPassword();

            try {
                // A talkgroup that does not parse, such as "abc" or null, is logged and leaves
                // talkgroup at 0.
                talkgroup = Integer.parseInt(account.getTalkgroup());
            } catch (Throwable t) {
                OLog.e(TAG, t.getMessage());
            }
        }

        // Example: with a server of "", this check fails and ACCOUNT_CONFIGURED becomes false. Any
        // BUID, server, user and password entries stored earlier are left as they were.
        if (host != null && host.length() > 0 && user != null && user.length() > 0
                && password != null && password.length() > 0 && buid != null && buid.length() > 0) {

            // set account configured flag
            this.setBoolean(WIFI_PTT_ACCOUNT_CONFIGURED, Boolean.valueOf(true));

            this.setString(WIFI_PTT_BUID, buid);
            this.setString(WIFI_PTT_SERVER_ADDRESS, host);
            this.setString(WIFI_PTT_USERID, user);
            this.setString(WIFI_PTT_PASSWORD, password);
        } else {
            this.setBoolean(WIFI_PTT_ACCOUNT_CONFIGURED, Boolean.valueOf(false));
        }

        // Written on every refresh; with no current account this stores 0.
        this.setInt(WIFI_PTT_TALKGROUPID, talkgroup);
        this.setBoolean(WIFI_PTT_TALKGROUP_SILENT, mTalkgroupSilent);
    }

    private void setBoolean(int key, Boolean value) {
        settingsMap.put(key, value);
    }

    public Boolean getBoolean(int key) {
        return (Boolean) settingsMap.get(key);
    }

    private void setString(int key, String value) {
        settingsMap.put(key, value);

    }

    public String getString(int key) {
        Object obj = settingsMap.get(key);
        // Returns null for a key never set, such as WIFI_PTT_USERID before a fully configured
        // account has been seen.
        return (obj == null) ? null : obj.toString();
    }

    private void setInt(int key, int value) {
        settingsMap.put(key, value);

    }

    public int getInt(int key) {
        // Expects the key to hold an Integer, as WIFI_PTT_TALKGROUPID does after any refresh.
        return ((Integer) settingsMap.get(key)).intValue();
    }

    /**
     * For set if talkgroup is silent
     */
    public void setTalkgroupSilent(Boolean bValue) {
        // Updates the map at once, and the field so that later refresh calls keep this value.
        this.setBoolean(WIFI_PTT_TALKGROUP_SILENT, bValue);
        mTalkgroupSilent = bValue;
    }
}
