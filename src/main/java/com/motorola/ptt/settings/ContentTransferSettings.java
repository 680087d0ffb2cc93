/*
 * Decides whether file and image transfers may run on the network that is up now, using one
 * bitmask preference per transfer kind. Callers reach the checks only through getInstance, and the
 * one-time construction first moves an older string-valued media download preference into both
 * integer preferences. Each check then reads its bitmask and asks NetworkUtils whether Wi-Fi or
 * mobile data is connected.
 */
package com.motorola.ptt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.NetworkUtils;

public final class ContentTransferSettings {

    private static final String TAG = ContentTransferSettings.class.getSimpleName();

    /**
     * Bit flags that are OR-ed or added together in the stored preference, so 3 means both Wi-Fi
     * and mobile are allowed.
     */
    public static final int WIFI = 0x2;
    public static final int MOBILE = 0x1;
    /**
     * A value with no bits set, so canTransfer returns false whatever network is up.
     */
    private static final int NEVER = 0x0;
    /**
     * When the app's manifest package equals that one string, the default is both networks (1 + 2
     * = 3); for any other package it is Wi-Fi only (2).
     */
    public static final int DEFAULT = MainApp.sManifestPackage.equals("com.motorola.ptt.prip.br") ? MOBILE + WIFI : WIFI;

    private static final String LEGACY_DOWNLOAD_MEDIA_ALWAYS = "0";
    private static final String LEGACY_DOWNLOAD_MEDIA_WIFI_ONLY = "1";
    private static final String LEGACY_SHARED_PREF_MEDIA_DOWNLOAD = "preferences_media_download";

    /**
     * Lazily created by getInstance and shared for the life of the process.
     */
    private static ContentTransferSettings sSingleton = null;

    private ContentTransferSettings() {
        migrateSettings();
    }

    /**
     * The second null check runs under the class lock, so two threads that both saw null cannot
     * each build an instance and run the migration twice.
     */
    public static ContentTransferSettings getInstance() {
        if (sSingleton == null) {
            synchronized (ContentTransferSettings.class) {
                if (sSingleton == null) {
                    sSingleton = new ContentTransferSettings();
                }
            }
        }
        return sSingleton;
    }

    public boolean canTransferFile() {
        Context context = MainApp.getInstance().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A preference that was never stored falls back to DEFAULT.
        int preference = prefs.getInt("preferences_file_transfer", DEFAULT);
        return canTransfer(preference);
    }

    public boolean canTransferImage() {
        Context context = MainApp.getInstance().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int preference = prefs.getInt("preferences_image_transfer", DEFAULT);
        return canTransfer(preference);
    }

    /**
     * Wi-Fi is checked first, and mobile is asked only if Wi-Fi is not allowed or not connected.
     * For example, 3 with Wi-Fi down and mobile up gives true, while 2 with only mobile up gives
     * false.
     */
    private boolean canTransfer(int preference) {
        Context context = MainApp.getInstance().getApplicationContext();
        boolean can = false;
        if ((preference & (WIFI)) != 0) {
            can = NetworkUtils.isNetworkConnected(context, ConnectivityManager.TYPE_WIFI);
        }
        if (!can && (preference & MOBILE) != 0) {
            can = NetworkUtils.isNetworkConnected(context, ConnectivityManager.TYPE_MOBILE);
        }
        return can;
    }

    /**
     * Runs only when the legacy key exists, and it removes that key in the same edit, so later
     * constructions find nothing to migrate.
     */
    private void migrateSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().getApplicationContext());

        if (prefs.contains(LEGACY_SHARED_PREF_MEDIA_DOWNLOAD)) {
            int newValue;
            OLog.v(TAG, "Migrating media download settings.");
            String oldValue = prefs.getString(LEGACY_SHARED_PREF_MEDIA_DOWNLOAD, LEGACY_DOWNLOAD_MEDIA_WIFI_ONLY);
            // The legacy "0" becomes 3 (both networks), "1" becomes 2 (Wi-Fi), and any other
            // string becomes 0 (never).
            switch (oldValue) {
                case LEGACY_DOWNLOAD_MEDIA_ALWAYS:
                    OLog.v(TAG, "Old settings were set to Always.");
                    newValue = WIFI + MOBILE;
                    break;
                case LEGACY_DOWNLOAD_MEDIA_WIFI_ONLY:
                    OLog.v(TAG, "Old settings were set to Wifi only.");
                    newValue = WIFI;
                    break;
                default:
                    OLog.v(TAG, "Old settings were set to Never.");
                    newValue = NEVER;
            }

            OLog.v(TAG, "Setting new values and removing old preference.");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("preferences_image_transfer", newValue);
            editor.putInt("preferences_file_transfer", newValue);
            editor.remove(LEGACY_SHARED_PREF_MEDIA_DOWNLOAD);
            // apply writes asynchronously, but the in-memory preferences already hold the new
            // values for reads that follow.
            editor.apply();
            OLog.v(TAG, "Media download settings successfully migrated.");
        }
    }
}
