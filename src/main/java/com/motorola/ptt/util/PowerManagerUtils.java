package com.motorola.ptt.util;

import android.content.Context;
import android.os.PowerManager;

import com.motorola.ptt.MainApp;

/** Screen state checks for the call and key handling. */
public final class PowerManagerUtils {

    private PowerManagerUtils() {
    }

    /** Whether the device is interactive (screen on); false when the service is not available. */
    public static boolean isScreenOn() {
        // The application context is used, so this works from services and receivers too, with no
        // Activity at hand.
        PowerManager powerManager = (PowerManager) MainApp.getInstance().getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }
}
