/*
 * Picks a concrete BluetoothDeviceHandler for a device by testing its name against three name
 * lists held by MainApp, in a fixed order. The first list that KotlinUtilsKt.startsWithAny matches
 * decides the handler type, and null is returned when none matches.
 */
package com.motorola.ptt.thirds.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.thirds.device.aina.AinaDeviceHandler;
import com.motorola.ptt.thirds.device.dellking.DellKingBluetoothDeviceHandler;
import com.motorola.ptt.thirds.device.plantronics.PlantronicsDeviceHandler;
import com.motorola.ptt.util.KotlinUtilsKt;

import java.util.ArrayList;

public final class BluetoothDeviceHandlerFactory {

    public static BluetoothDeviceHandler createDeviceHandler(Context context,
                                                             BluetoothDevice bluetoothDevice,
                                                             DeviceListener listener) {

        String deviceName = bluetoothDevice.getName();
        ArrayList<String> ainaSupportedDevices = MainApp.getInstance().getAinaBluetoothSupportedDevices();
        ArrayList<String> plantronicsSupportedDevices = MainApp.getInstance().getPlantronicsBluetoothSupportedDevices();
        ArrayList<String> dellkingSupportedDevices = MainApp.getInstance().getDellkingBluetoothSupportedDevices();

        // Order matters when a name matches more than one list, because the first ternary branch
        // wins. Callers must handle a null result for unsupported names. Building a handler also
        // writes the PTT2 preference and logs analytics through the base constructor.
        return KotlinUtilsKt.startsWithAny(deviceName, ainaSupportedDevices)
                ? new AinaDeviceHandler(context, bluetoothDevice, listener)
                : KotlinUtilsKt.startsWithAny(deviceName, plantronicsSupportedDevices)
                ? new PlantronicsDeviceHandler(context, bluetoothDevice, listener)
                : KotlinUtilsKt.startsWithAny(deviceName, dellkingSupportedDevices)
                ? new DellKingBluetoothDeviceHandler(context, bluetoothDevice, listener)
                : null;
    }
}
