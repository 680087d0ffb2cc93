/*
 * Finds the Bluetooth accessory used as a voice responder and saves its addresses. onPreExecute
 * shows a cancelable progress dialog. doInBackground starts a helper thread, which asks the
 * adapter for an A2DP or else a headset proxy and takes the first connected device that
 * BluetoothUtils accepts. Where LE is usable, it then scans for a device with the same name
 * advertising the AinaBleCharacteristics service. The background thread waits on mScanLock until a
 * callback clears mScanning and notifies, or until SCAN_TIMEOUT passes. onPostExecute stores the
 * results in the default SharedPreferences, dismisses the dialog and toasts when nothing was
 * found.
 */
package com.motorola.ptt.settings.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;
import com.motorola.ptt.thirds.device.aina.AinaBleCharacteristics;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.BluetoothUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Background task to scan for bluetooth devices exclusive for Mototalk and gather their properties,
 * locally store the results and handle possible scan cancellations by the user
 *
 */
class PttVoiceResponderScannerTask extends
        AsyncTaskWrapper<Void, String, String> {
    /**
     * 15,000 ms, counted from when doInBackground starts waiting, not per step.
     */
    private static final long SCAN_TIMEOUT = 15 * 1000;

    private ProgressDialog mProgressDialog;
    private String mDeviceAddress;
    private String mLeDeviceAddress;
    /**
     * Weak reference to the UI context, used only for the dialog and toast. The application
     * context handles strings, preferences and Bluetooth, since it outlives the activity.
     */
    private final WeakReference<Context> mContextReference;
    private final Context mApplicationContext;

    private final Object mScanLock = new Object();
    /**
     * True while the wait loop should keep blocking; releaseLock or the timeout clears it. It is
     * volatile because Bluetooth callbacks write it from other threads.
     */
    private volatile boolean mScanning;

    /**
     * Volatile so stopLeScan on the background thread sees the scanner and callback set from a
     * Bluetooth callback thread.
     */
    private volatile BluetoothLeScanner mLeScanner;
    private volatile ScanCallback mLeScanCallback;

    PttVoiceResponderScannerTask(final Context context) {
        mContextReference = new WeakReference<>(context);
        mApplicationContext = context.getApplicationContext();
    }

    @Override
    protected void onPreExecute() {
        final Context context = mContextReference.get();

        if (context != null) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(context.getString(R.string.voice_responder_scanner_msg_scanning_bt));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Backing out of the dialog calls cancel() on the task; touches outside it are
                    // ignored because of setCanceledOnTouchOutside(false).
                    cancel();
                }
            });
            mProgressDialog.show();
        } else {
            // Without a live context no dialog can be shown, so the task is cancelled before
            // scanning.
            cancel();
        }
    }

    @Override
    protected String doInBackground(final Void... params) {
        startBtScan();

        synchronized (mScanLock) {
            final long started = System.currentTimeMillis();
            while (mScanning) {
                try {
                    // Waits only for the time left; a wake-up 4,000 ms in waits at most 11,000 ms
                    // more.
                    mScanLock.wait(started + SCAN_TIMEOUT - System.currentTimeMillis());

                    // Ends the loop on timeout even when no callback has released the lock.
                    if (System.currentTimeMillis() >= started + SCAN_TIMEOUT) {
                        mScanning = false;
                    }
                } catch (final InterruptedException e) {
                    // If there's an interruption, ignore it
                }
            }
        }

        // Stops a still-running LE scan, for instance after a timeout; it does nothing if no LE
        // scan was started.
        stopLeScan();

        // Only the classic address is returned; the LE address reaches onPostExecute through
        // mLeDeviceAddress.
        return mDeviceAddress;
    }

    /**
     * Tries to discover bluetooth devices exclusive for Mototalk
     */
    private void startBtScan() {
        // Runs on its own thread; getProfileProxy answers later through the listener, which then
        // releases the wait.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The following class will handle profile connection services
                final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        // Find supported device among the bluetooth peripherals already connected to the phone for either headset or A2DP profiles
                        final List<BluetoothDevice> devices = proxy.getConnectedDevices();

                        BluetoothDevice foundDevice = null;
                        // The first connected device with a supported name is taken; the rest are
                        // skipped.
                        for (BluetoothDevice device : devices) {
                            if (BluetoothUtils.isSupportedDevice(device.getName())) {
                                foundDevice = device;
                                break;
                            }
                        }

                        if (foundDevice != null) {
                            publishProgress(new String[]{mApplicationContext.getString(R.string.voice_responder_scanner_msg_supported_device_found)});

                            onSupportedDeviceFound(foundDevice);
                        } else {
                            publishProgress(new String[]{mApplicationContext.getString(R.string.voice_responder_scanner_msg_no_device_found)});

                            // A null address makes onPostExecute show the no-device toast.
                            setDeviceAddressReleasingLock(null);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        publishProgress(new String[]{mApplicationContext.getString(R.string.voice_responder_scanner_msg_no_device_found)});

                        // Releases the wait with whatever classic address was already recorded.
                        setDeviceAddressReleasingLock(mDeviceAddress);
                    }
                };

                final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();

                // Try to find a connected A2DP device first. Headset is the next option
                if (defaultAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) {
                    defaultAdapter.getProfileProxy(mApplicationContext, serviceListener,
                            BluetoothProfile.A2DP);
                } else if (defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                    defaultAdapter.getProfileProxy(mApplicationContext, serviceListener,
                            BluetoothProfile.HEADSET);
                } else {
                    // Nothing found
                    publishProgress(new String[]{mApplicationContext.getString(R.string.voice_responder_scanner_msg_no_device_found)});

                    setDeviceAddressReleasingLock(null);
                }
            }
        }).start();

        mScanning = true;
    }

    /**
     * In the LE path, the classic address is recorded but the lock is not released, so the wait
     * ends on the first LE match or the timeout. Without LE support or coarse location, the
     * classic address is set and the wait released at once. If the LE scan finds nothing, the
     * classic address is still saved, but no LE address is.
     */
    private void onSupportedDeviceFound(final BluetoothDevice device) {
        boolean scanLe = false;

        final boolean acessCoarseLocationGranted = ContextCompat.checkSelfPermission(mApplicationContext,
                "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        // If either coarse location permission is missing or LE is unsupported, try to collect the most
        // information possible without searching for an LE device as usual
        if (BluetoothUtils.isLeSupported() && acessCoarseLocationGranted) {
            scanLe = true;
            mDeviceAddress = device.getAddress();
        }

        if (scanLe) {
            publishProgress(new String[]{mApplicationContext.getString(R.string.voice_responder_scanner_msg_scanning_ble_devices)});

            scanLe(device.getName());
        } else {
            setDeviceAddressReleasingLock(device.getAddress());
        }
    }

    /**
     * The filter requires both the classic device's name and the service UUID, scanned in
     * low-latency mode. With no adapter, no scan starts, and only the timeout ends the wait.
     */
    private void scanLe(final String a2dpDeviceName) {
        if (BluetoothUtils.getBluetoothAdapter() != null) {
            final BluetoothLeScanner scanner = BluetoothUtils.getBluetoothAdapter()
                    .getBluetoothLeScanner();
            final ScanFilter filter = new ScanFilter.Builder()
                    .setDeviceName(a2dpDeviceName)
                    .setServiceUuid(new ParcelUuid(AinaBleCharacteristics.BLE_SERVICE_UUID))
                    .build();
            final ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            mLeScanner = scanner;
            mLeScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // The first matching result stops the scan and ends the wait.
                    stopLeScan();
                    setLeDeviceAddressReleasingLock(result.getDevice().getAddress());
                }
            };
            scanner.startScan(Collections.singletonList(filter), settings, mLeScanCallback);
        }
    }

    private void stopLeScan() {
        // Reads the volatile fields once, so the null check and stopScan use the same pair.
        final BluetoothLeScanner scanner = mLeScanner;
        final ScanCallback callback = mLeScanCallback;
        if (scanner != null && callback != null) {
            scanner.stopScan(callback);
        }
    }

    @SuppressWarnings("deprecation")
    private void scanLeLegacy(final String a2dpDeviceName) {
        if (BluetoothUtils.getBluetoothAdapter() != null) {
            BluetoothUtils.getBluetoothAdapter().startLeScan(
                    new UUID[]{AinaBleCharacteristics.BLE_SERVICE_UUID},
                    new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(final BluetoothDevice device, final int rssi,
                                             final byte[] scanRecord) {
                            if (device.getName().equals(a2dpDeviceName)) {
                                setLeDeviceAddressReleasingLock(device.getAddress());
                            }
                        }
                    });
        }
    }

    @Override
    protected void onProgressUpdate(final String... values) {
        mProgressDialog.setMessage(values[0]);
    }

    @Override
    protected void onPostExecute(final String deviceAddress) {
        final SharedPreferences.Editor sp = PreferenceManager
                .getDefaultSharedPreferences(mApplicationContext).edit();
        // A null address removes the key, since SharedPreferences treats putString with null as
        // remove.
        sp.putString("preference_ptt_voice_responder_address", deviceAddress);

        // The LE key is written only when an LE device was found, so an earlier LE address
        // survives a scan that finds none.
        if (!TextUtils.isEmpty(mLeDeviceAddress)) {
            sp.putString("preference_ptt_voice_responder_le_address", mLeDeviceAddress);
        }

        sp.apply();

        mProgressDialog.dismiss();

        if (mDeviceAddress == null) {
            Context context = mContextReference.get();

            if (context != null) {
                Toast.makeText(context, R.string.voice_responder_scanner_msg_no_device_found,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setDeviceAddressReleasingLock(final String deviceAddress) {
        mDeviceAddress = deviceAddress;
        releaseLock();
    }

    private void setLeDeviceAddressReleasingLock(final String leDeviceAddress) {
        mLeDeviceAddress = leDeviceAddress;
        releaseLock();
    }

    /**
     * mScanning is cleared before the notify, so the woken thread leaves its loop instead of
     * waiting again.
     */
    private void releaseLock() {
        mScanning = false;

        synchronized (mScanLock) {
            mScanLock.notifyAll();
        }
    }
}
