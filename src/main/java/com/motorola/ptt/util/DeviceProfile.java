package com.motorola.ptt.util;

import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * What the app knows of the device it runs on: maker and model (for per-device audio handling),
 * whether it is an iDEN handset, and the storage folder for tuning files and audio dumps.
 */
public final class DeviceProfile {

    private static final String STORAGE_FOLDER = "ptt";

    /** iDEN handsets have native PTT and talkgroups; this app runs PTT over IP on other phones. */
    public static boolean mPttCapable = false;
    public static boolean mIdenTalkGroupCapable = false;

    private static String sStoragePath;

    private DeviceProfile() {
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static synchronized String getStoragePath() {
        if (sStoragePath == null) {
            setStoragePath();
        }
        return sStoragePath;
    }

    /**
     * Chooses the storage folder again, after shared storage was mounted or removed: the app's
     * folder on shared storage while it is mounted, else the data directory.
     */
    public static synchronized void setStoragePath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sStoragePath = new File(Environment.getExternalStorageDirectory(), STORAGE_FOLDER).getPath();
        } else {
            sStoragePath = Environment.getDataDirectory().getPath();
        }
    }
}
