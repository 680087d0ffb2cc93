/*
 * Holds the overrides in public static fields and in the public fields of the Env constants, so
 * every reader in the process sees one shared copy. loadFromSharedPrefs first fills each
 * non-DEFAULT Env with the addresses from its string resources, then lays the saved JSON over
 * them. saveToSharedPrefs writes the whole set back as a single JSON string, and resetToDefaults
 * clears memory and preferences together. enabled() reports whether any value differs from the
 * defaults.
 */
package com.motorola.ptt.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.ptt.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide overrides of the account's servers and XMPP connection, set from the hidden XMPP
 * connection settings and kept in the default preferences as one JSON value. An environment other
 * than DEFAULT makes the activation, config registration, contact discovery and crowd requests go
 * to that environment's servers; each server address comes from the resources of the environment
 * unless the saved overrides name another one.
 */
public final class AccountOverrides {

    private static final String PREF_ACCOUNT_OVERRIDES = "preference_account_overrides";

    public enum Env {
        /**
         * DEFAULT carries zero resource ids, which are never read because loadDefaults returns
         * early for it.
         */
        DEFAULT(0, 0, 0, 0),
        PRODUCTION(R.string.prod_activation_server, R.string.prod_config_reg_server,
                R.string.prod_contact_discovery_server, R.string.prod_crowd_server),
        STAGING(R.string.stag_activation_server, R.string.stag_config_reg_server,
                R.string.stag_contact_discovery_server, R.string.stag_crowd_server),
        DEVELOPMENT(R.string.dev_activation_server, R.string.dev_config_reg_server,
                R.string.dev_contact_discovery_server, R.string.dev_crowd_server);

        /**
         * These addresses are mutable and shared by the whole process. They are null until
         * loadDefaults or fromJson sets them, and DEFAULT gets none from resources.
         */
        public String activationServer;
        public String configRegServer;
        public String contactDiscoveryServer;
        public String crowdServer;

        private final int mActivationRes;
        private final int mConfigRegRes;
        private final int mContactDiscoveryRes;
        private final int mCrowdRes;

        Env(int activationRes, int configRegRes, int contactDiscoveryRes, int crowdRes) {
            mActivationRes = activationRes;
            mConfigRegRes = configRegRes;
            mContactDiscoveryRes = contactDiscoveryRes;
            mCrowdRes = crowdRes;
        }

        /**
         * DEFAULT has no servers of its own: its callers use the app's regular addresses.
         */
        private void loadDefaults(Context context) {
            if (this == DEFAULT) {
                return;
            }
            activationServer = context.getString(mActivationRes);
            configRegServer = context.getString(mConfigRegRes);
            contactDiscoveryServer = context.getString(mContactDiscoveryRes);
            crowdServer = context.getString(mCrowdRes);
        }

        private JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("activationServer", activationServer)
                    .put("configRegServer", configRegServer)
                    .put("contactDiscoveryServer", contactDiscoveryServer)
                    .put("crowdServer", crowdServer);
        }

        private void fromJson(JSONObject json) {
            // Each key absent from the saved entry falls back to the current value. A saved entry
            // therefore overrides only the addresses it names, and the rest keep the resource
            // defaults.
            activationServer = json.optString("activationServer", activationServer);
            configRegServer = json.optString("configRegServer", configRegServer);
            contactDiscoveryServer = json.optString("contactDiscoveryServer",
                    contactDiscoveryServer);
            crowdServer = json.optString("crowdServer", crowdServer);
        }
    }

    public enum Enc {
        DEFAULT,
        NONE,
        SSL,
        TLS_UPGRADE
    }

    public static Env environment = Env.DEFAULT;
    public static Enc encryption = Enc.DEFAULT;
    public static boolean allowAnySslCert = false;
    public static String xmppUsername = null;
    public static String xmppPassword = null;
    public static String xmppHost = null;
    /** 0 means no override. */
    public static int xmppPort = 0;

    private AccountOverrides() {
    }

    /**
     * True when any value differs from the defaults.
     */
    public static boolean enabled() {
        // For example, a port of 5223 with everything else untouched already makes this true.
        return environment != Env.DEFAULT
                || encryption != Enc.DEFAULT
                || allowAnySslCert
                || xmppUsername != null
                || xmppPassword != null
                || xmppHost != null
                || xmppPort != 0;
    }

    /**
     * Reads the saved overrides. Without a saved value everything stays at the defaults.
     */
    public static void loadFromSharedPrefs(Context context) throws JSONException {
        // Resource addresses are loaded before the saved JSON so that fromJson has them as its
        // fallbacks.
        for (Env env : Env.values()) {
            env.loadDefaults(context);
        }

        String saved = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_ACCOUNT_OVERRIDES, null);
        if (saved == null) {
            return;
        }

        JSONObject json = new JSONObject(saved);
        // Enum names are stored as text; a name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        environment = Env.valueOf(json.optString("environment", Env.DEFAULT.name()));
        encryption = Enc.valueOf(json.optString("encryption", Enc.DEFAULT.name()));
        allowAnySslCert = json.optBoolean("allowAnySslCert", false);
        // org.json drops a key whose put value is null. A null saved by saveToSharedPrefs
        // therefore reads back as an absent key, and so as null here.
        xmppUsername = json.has("xmppUsername") ? json.getString("xmppUsername") : null;
        xmppPassword = json.has("xmppPassword") ? json.getString("xmppPassword") : null;
        xmppHost = json.has("xmppHost") ? json.getString("xmppHost") : null;
        xmppPort = json.optInt("xmppPort", 0);

        // Entries are matched by constant name; names with no matching constant are ignored.
        JSONObject servers = json.optJSONObject("servers");
        if (servers != null) {
            for (Env env : Env.values()) {
                JSONObject envServers = servers.optJSONObject(env.name());
                if (envServers != null) {
                    env.fromJson(envServers);
                }
            }
        }
    }

    public static void saveToSharedPrefs(Context context) throws JSONException {
        JSONObject servers = new JSONObject();
        for (Env env : Env.values()) {
            // DEFAULT is left out; its addresses are null, so its entry would be empty anyway.
            if (env != Env.DEFAULT) {
                servers.put(env.name(), env.toJson());
            }
        }

        JSONObject json = new JSONObject()
                .put("environment", environment.name())
                .put("encryption", encryption.name())
                .put("allowAnySslCert", allowAnySslCert)
                .put("xmppUsername", xmppUsername)
                .put("xmppPassword", xmppPassword)
                .put("xmppHost", xmppHost)
                .put("xmppPort", xmppPort)
                .put("servers", servers);

        // apply() writes in the background. The in-memory fields already hold the new values, so
        // readers in this process see them at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_ACCOUNT_OVERRIDES, json.toString()).apply();
    }

    /**
     * Drops every override, in memory and in the preferences.
     */
    public static void resetToDefaults(Context context) {
        environment = Env.DEFAULT;
        encryption = Enc.DEFAULT;
        allowAnySslCert = false;
        xmppUsername = null;
        xmppPassword = null;
        xmppHost = null;
        xmppPort = 0;
        // Reloading from resources discards any per-environment address overrides kept in memory.
        for (Env env : Env.values()) {
            env.loadDefaults(context);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With the key removed, the next loadFromSharedPrefs returns right after loading the
        // resource addresses.
        prefs.edit().remove(PREF_ACCOUNT_OVERRIDES).apply();
    }
}
