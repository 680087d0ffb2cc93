/*
 * Keeps one headset-connected flag for the process, fed by two sources. The HEADSET profile proxy
 * gives the state once its service connects, and ACTION_CONNECTION_STATE_CHANGED broadcasts give
 * later changes. Both paths pass through updateStatus, which sends the status broadcasts only when
 * the flag actually changes. connectAudio relies on that flag and opens SCO only while a headset
 * is known to be connected.
 */
package com.motorola.ptt.frameworks.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Tracks the Bluetooth headset (HEADSET profile) and its SCO audio link. Each change of the
 * headset connection is broadcast as ACTION_BLUETOOTH_STATUS_CHANGED with BLUETOOTH_STATUS_EXTRA
 * 1 (connected) or 0, locally (NDMAudioManager) and to the app's own receivers (settings).
 */
public final class BluetoothManager {
    private static final String TAG = "BluetoothManager";

    public static final String ACTION_BLUETOOTH_STATUS_CHANGED =
            "com.motorola.ptt.frameworks.audio.ACTION_BLUETOOTH_STATUS_CHANGED";
    public static final String BLUETOOTH_STATUS_EXTRA = "bluetooth_status";

    private static BluetoothManager sInstance;

    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * Volatile because the Bluetooth callbacks write it and callers read it without a lock.
     */
    private volatile boolean mHeadsetConnected;

    private BluetoothManager(Context context) {
        // The application context is kept so the singleton holds no activity; the receiver is
        // registered on it.
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // With no adapter there is no initial query, and only the connection broadcasts can change
        // the flag.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            try {
                adapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        try {
                            // Any connected device on the HEADSET profile counts as connected.
                            updateStatus(!proxy.getConnectedDevices().isEmpty());
                        } catch (SecurityException e) {
                            OLog.w(TAG, "no Bluetooth permission: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        // Losing the profile service is treated as a headset disconnect.
                        updateStatus(false);
                    }
                }, BluetoothProfile.HEADSET);
            } catch (SecurityException e) {
                OLog.w(TAG, "no Bluetooth permission: " + e.getMessage());
            }
        }

        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                        BluetoothProfile.STATE_DISCONNECTED);
                // Intermediate states such as connecting or disconnecting leave the flag as it is.
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    updateStatus(true);
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    updateStatus(false);
                }
            }
        }, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
    }

    public static synchronized BluetoothManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothManager(context);
        }
        return sInstance;
    }

    private void updateStatus(boolean connected) {
        // The proxy and the broadcast can report the same state, so only real changes are sent.
        // The flag starts false, so a first report of disconnected sends nothing.
        if (connected == mHeadsetConnected) {
            return;
        }
        mHeadsetConnected = connected;
        OLog.v(TAG, "headset " + (connected ? "connected" : "disconnected"));
        Intent intent = new Intent(ACTION_BLUETOOTH_STATUS_CHANGED)
                .putExtra(BLUETOOTH_STATUS_EXTRA, connected ? 1 : 0);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        // The broadcast is copied into a new Intent so that setPackage, which limits delivery to
        // this app, does not change the intent already sent locally.
        mContext.sendBroadcast(new Intent(intent).setPackage(mContext.getPackageName()));
    }

    public boolean isBluetoothHeasetConnected() {
        return mHeadsetConnected;
    }

    /** Opens the SCO audio link to the headset. */
    public void connectAudio() {
        // With no headset connected this does nothing.
        if (mHeadsetConnected) {
            mAudioManager.startBluetoothSco();
        }
    }

    /**
     * Stops SCO whether or not a headset is connected.
     */
    public void disconnectAudio() {
        mAudioManager.stopBluetoothSco();
    }
}
