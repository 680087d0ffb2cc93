/*
 * Static helpers for Bluetooth PTT accessories, built on the system BluetoothManager from the
 * application instance. A device counts as supported when its name starts with one of the prefixes
 * the application supplies. The paired check filters the adapter's bonded devices through that
 * name test. When the Bluetooth service or adapter is missing, the adapter helpers return null, an
 * empty list or false instead of throwing.
 */
package com.motorola.ptt.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.motorola.ptt.MainApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothUtils {
    /**
     * Indicates if the device name starts with one of the supported ptt button device names.
     */
    public static boolean isSupportedDevice(String deviceName) {
        if (deviceName != null) {
            for (String device : MainApp.getInstance().getBluetoothSupportedDevices()) {
                // Prefix match: a name such as "ABC-12" matches an entry "ABC", and the first
                // matching entry ends the loop.
                if (deviceName.startsWith(device)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if any ptt button is already paired with the phone
     */
    public static boolean isPttDevicePaired() {
        // Builds the whole filtered list only to test whether it is empty.
        return !getPairedDevices().isEmpty();
    }

    private static List<BluetoothDevice> getPairedDevices() {
        List<BluetoothDevice> deviceList = new ArrayList<>();
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

            // Guards against a null bonded set so the result is an empty list.
            if (devices != null) {
                for (BluetoothDevice bluetoothDevice : devices) {
                    // getName can be null for a device whose name is not known; isSupportedDevice
                    // rejects null.
                    if (isSupportedDevice(bluetoothDevice.getName())) {
                        deviceList.add(bluetoothDevice);
                    }
                }
            }
        }

        return deviceList;
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter bluetoothAdapter = null;
        // Uses the application instance, so no Activity context is needed.
        BluetoothManager bluetoothManager = (BluetoothManager) MainApp.getInstance()
                .getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        return bluetoothAdapter;
    }

    public static String getDeviceName(String address) {
        // The address is checked first because getRemoteDevice throws IllegalArgumentException for
        // a malformed address; the returned name can still be null.
        if (BluetoothAdapter.checkBluetoothAddress(address) && getBluetoothAdapter() != null) {
            BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(address);
            return device.getName();
        }
        return null;
    }

    public static boolean isLeSupported() {
        // Reports whether the platform declares BLE support, not whether Bluetooth is turned on.
        return MainApp.getInstance().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
