/*
 * Base for Bluetooth device handlers. The constructor keeps the application context, the device
 * and the listener, logs the device name to analytics, and saves in default shared preferences
 * whether the subclass reports a PTT2 button. Subclasses supply start and stop.
 */
package com.motorola.ptt.thirds.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.ptt.analytics.AnalyticsWrapper;

public abstract class BluetoothDeviceHandler {

    protected final Context mContext;

    protected final DeviceListener mDeviceListener;

    BluetoothDevice mDevice;

    BluetoothDeviceHandler(Context context, BluetoothDevice device, DeviceListener listener) {
        mContext = context.getApplicationContext();
        mDevice = device;
        mDeviceListener = listener;

        AnalyticsWrapper.logBluetoothVoiceResponder(device.getName());
        // hasPtt2Button runs inside this constructor, before any subclass constructor body runs,
        // so overrides must not rely on subclass fields.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit()
                .putBoolean("preference_voice_responder_has_ptt2", hasPtt2Button())
                .apply();
    }

    public abstract void start();

    public abstract void stop();

    protected abstract boolean hasPtt2Button();
}
