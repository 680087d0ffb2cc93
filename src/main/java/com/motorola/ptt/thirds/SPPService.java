/*
 * Runs as a started Android service that links a saved Bluetooth push-to-talk accessory to the
 * app. On creation it resolves the accessory from preferences. Each start request then creates and
 * starts one BluetoothDeviceHandler for it, passing the service itself as the DeviceListener.
 * Button callbacks from that handler become in-process broadcasts tagged as accessory events,
 * while the volume buttons adjust the music stream directly. Connection callbacks record whether
 * the accessory has a second PTT key and persist that flag, and a disconnect releases held keys
 * and stops the service.
 */
package com.motorola.ptt.thirds;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.thirds.device.BluetoothDeviceHandler;
import com.motorola.ptt.thirds.device.BluetoothDeviceHandlerFactory;
import com.motorola.ptt.thirds.device.DeviceListener;
import com.motorola.ptt.util.BluetoothUtils;

import java.io.IOException;

public final class SPPService extends Service implements DeviceListener {
    private static final String TAG = SPPService.class.getSimpleName();

    /**
     * Set once in onCreate, before onStartCommand creates any handler, so the volume callbacks
     * always find it assigned.
     */
    private AudioManager mAudioManager;

    /**
     * Null when no address is saved or no adapter exists; onStartCommand then stops the service at
     * once.
     */
    private BluetoothDevice mDevice;

    /**
     * Reported by the last connect callback; at disconnect it decides whether a PTT2 release must
     * also be sent.
     */
    private boolean mHasPtt2;

    /**
     * Stays non-null once created; the null check in startDeviceHandler depends on that.
     */
    private BluetoothDeviceHandler mDeviceHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Runs once per service instance, so an address changed in preferences is only picked up
        // after the service is destroyed and created again.
        initDevice();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OLog.v(TAG, "onStartCommand");

        if (mDevice != null) {
            try {
                startDeviceHandler();
            } catch (IOException e) {
                // A failed connection shows a short toast and ends the service. A null handler
                // from the factory is only logged in startDeviceHandler and leaves the service
                // running.
                OLog.d(TAG, "Could not establish a connection with the BT device.");
                Context context = getApplicationContext();
                String toastMessage = getString(R.string.bluetooth_connection_not_established);
                Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
                stopSelf();
            }
        } else {
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDeviceHandler != null) {
            // stopSelf elsewhere only requests destruction; the accessory connection is released
            // here when it happens.
            mDeviceHandler.stop();
        }
    }

    private void initDevice() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The LE address wins when the platform supports LE and one is saved. For example, with LE
        // unsupported, a saved LE address is ignored and the classic one is used.
        String address = prefs.getString("preference_ptt_voice_responder_le_address", null);
        if (!BluetoothUtils.isLeSupported() || TextUtils.isEmpty(address)) {
            address = prefs.getString("preference_ptt_voice_responder_address", null);
        }
        if (!TextUtils.isEmpty(address)) {
            BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter();
            if (adapter != null) {
                // getRemoteDevice only wraps the address; no connection is made until the handler
                // starts.
                mDevice = adapter.getRemoteDevice(address);
            }
        }
    }

    private void sendAccessoryBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers use this extra to tell accessory key events apart from other sources. The
        // broadcast is local, so only receivers in this process see it.
        intent.putExtra("extra_event_source", "accessory");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPtt1Pressed() {
        sendAccessoryBroadcast("com.motorola.ptt.ACTION_PTT_DOWN");
    }

    @Override
    public void onPtt1Released() {
        sendAccessoryBroadcast("com.motorola.ptt.ACTION_PTT_UP");
    }

    @Override
    public void onPtt2Pressed() {
        sendAccessoryBroadcast("com.motorola.ptt.ACTION_PTT2_DOWN");
    }

    @Override
    public void onPtt2Released() {
        sendAccessoryBroadcast("com.motorola.ptt.ACTION_PTT2_UP");
    }

    @Override
    public void onAlertPressed() {
        sendAccessoryBroadcast("com.motorola.ptt.ACTION_ALERT_DOWN");
    }

    @Override
    public void onAlertReleased() {
        sendAccessoryBroadcast("com.motorola.ptt.ACTION_ALERT_UP");
    }

    @Override
    public void onVolumeUpPressed() {
        // FLAG_SHOW_UI makes the system show its volume panel on each step.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void onVolumeDownPressed() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void onDeviceConnected(boolean hasPtt2) {
        mHasPtt2 = hasPtt2;
        updatePtt2Visibility();
    }

    @Override
    public void onDeviceDisconnected() {
        // Simulates key up events
        sendAccessoryBroadcast("com.motorola.ptt.ACTION_PTT_UP");

        // PTT2 up is sent only if the accessory reported a PTT2 key at connect time.
        if (mHasPtt2) {
            sendAccessoryBroadcast("com.motorola.ptt.ACTION_PTT2_UP");
        }

        stopSelf();
        // The flag is cleared and saved so the stored PTT2 visibility does not stay true after the
        // accessory is gone.
        mHasPtt2 = false;
        updatePtt2Visibility();
    }

    private void startDeviceHandler() throws IOException {
        // A handler already running is kept: stopping it would report a disconnect that stops
        // this service, and a second one would stay running after onDestroy.
        if (mDevice != null && mDeviceHandler == null) {
            mDeviceHandler = BluetoothDeviceHandlerFactory.createDeviceHandler(
                    this,
                    mDevice,
                    this
            );

            if (mDeviceHandler != null) {
                mDeviceHandler.start();
            } else {
                // The service keeps running without a handler here. A later start request tries
                // the factory again, since mDeviceHandler is still null.
                OLog.e(TAG, String.format("No BluetoothDeviceHandler found to a '%s' device.",
                        mDevice.getName()));
            }
        }
    }

    private void updatePtt2Visibility() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                MainApp.getInstance());
        // apply writes to disk asynchronously, but readers in this process see the new value at
        // once.
        prefs.edit()
                .putBoolean("preference_voice_responder_has_ptt2", mHasPtt2)
                .apply();
    }
}
