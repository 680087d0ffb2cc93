/*
 * Watches for the saved Voice Responder accessory and starts SPPService once its headset profile
 * is up. When the responder is enabled, start() asks for a headset profile proxy and starts the
 * service at once if the device is already connected. It always registers a receiver for ACL
 * connect and disconnect. On ACL connect the receiver polls the proxy on a Timer until the headset
 * profile reports connected, then starts the service; ACL disconnect cancels polling. The proxy
 * and the timer are shared by the listener, the receiver and stop(), which must follow start() to
 * release the receiver, the proxy and the timer.
 */
package com.motorola.ptt.thirds.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.thirds.SPPService;
import com.motorola.ptt.util.BluetoothUtils;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothConnectionHandler {
    private static final String TAG = BluetoothConnectionHandler.class.getSimpleName();

    private final Context mContext;

    /**
     * Set and cleared by the profile listener. Polling can only succeed while this is non-null,
     * which needs start() to have found the responder enabled.
     */
    private BluetoothProfile mProfileProxy;
    private ProfileReceiver mProfileReceiver = new ProfileReceiver();

    private Timer mCheckConnectionTimer;

    public BluetoothConnectionHandler(Context context) {
        // Kept as the application context, so holding it does not tie this object to the caller's
        // lifetime.
        mContext = context.getApplicationContext();
    }

    public void start() {
        // Only query the headset profile if the Voice Responder is enabled
        if (isVoiceResponderEnabled()) {
            BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    mProfileProxy = proxy;

                    String address = getVoiceResponderAddress();
                    BluetoothAdapter bluetoothAdapter = BluetoothUtils.getBluetoothAdapter();
                    if (bluetoothAdapter != null && address != null) {
                        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                        // Covers an accessory that was already connected before start(); the ACL
                        // broadcasts only report later connections.
                        if (proxy.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                            startSppService();
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    mProfileProxy = null;
                }
            };
            BluetoothAdapter bluetoothAdapter = BluetoothUtils.getBluetoothAdapter();
            if (bluetoothAdapter != null) {
                bluetoothAdapter.getProfileProxy(mContext, profileListener, BluetoothProfile.HEADSET);
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered even when the responder is disabled, so stop() always has a receiver to
        // unregister; onReceive rechecks the setting on each event.
        mContext.registerReceiver(mProfileReceiver, filter);
    }

    public void stop() {
        mContext.unregisterReceiver(mProfileReceiver);
        if (BluetoothUtils.getBluetoothAdapter() != null) {
            BluetoothUtils.getBluetoothAdapter().closeProfileProxy(BluetoothProfile.HEADSET, mProfileProxy);
        }
        // Stops any polling still running, so it cannot start the service after stop().
        mProfileReceiver.cancelTimer();

        mProfileProxy = null;
    }

    private void startSppService() {
        OLog.d(TAG, "Starting SPPService");
        Intent intent = new Intent(mContext, SPPService.class);
        mContext.startService(intent);
    }

    private String getVoiceResponderAddress() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Only the classic address is read here, whereas SPPService prefers the LE address when
        // one is saved and LE is supported.
        return prefs.getString("preference_ptt_voice_responder_address", null);
    }

    private boolean isVoiceResponderEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("preference_ptt_voice_responder_activate", false);
    }

    private class ProfileReceiver extends BroadcastReceiver {
        private static final int MAX_ATTEMPTS = 30;
        private static final long ATTEMPTS_INTERVAL = 500L;

        private int mAttempts;

        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Events for other devices are dropped. So are all events when no address is saved,
            // since equals(null) is false.
            if (device == null || !device.getAddress().equals(getVoiceResponderAddress())) {
                return;
            }

            if (!isVoiceResponderEnabled()) {
                return;
            }

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                // A repeated ACL connect restarts polling from zero instead of leaving two timers
                // running.
                cancelTimer();
                mAttempts = 0;
                mCheckConnectionTimer = new Timer();
                // The task runs on the Timer's own thread, first at once and then every 500 ms.
                // Each failed check counts one attempt. After the 31st failure, at about 15 s,
                // mAttempts exceeds 30 and polling stops without starting the service.
                mCheckConnectionTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mProfileProxy != null &&
                                mProfileProxy.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                            startSppService();
                            cancelTimer();
                        } else {
                            mAttempts += 1;
                        }
                        // After a success the timer is already cancelled, so this check only ends
                        // unsuccessful polling.
                        if (mAttempts > MAX_ATTEMPTS) {
                            cancelTimer();
                        }
                    }
                }, 0, ATTEMPTS_INTERVAL);
            } else {
                // On ACL disconnect only polling ends; a running SPPService stops itself through
                // its handler's disconnect callback.
                cancelTimer();
            }
        }

        private void cancelTimer() {
            // The null check makes repeated calls from stop(), onReceive or the timer task itself
            // do nothing after the first.
            if (mCheckConnectionTimer != null) {
                mCheckConnectionTimer.cancel();
                mCheckConnectionTimer = null;
            }
        }
    }
}
