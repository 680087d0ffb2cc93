/*
 * Sets up the generic Bluetooth headset handler for one headset type: it reports that there is no
 * second PTT button and supplies 0x55 as the headset vendor ID.
 */
package com.motorola.ptt.thirds.device.plantronics;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.motorola.ptt.thirds.device.DeviceListener;
import com.motorola.ptt.thirds.device.GenericBluetoothDeviceHandler;

public final class PlantronicsDeviceHandler extends GenericBluetoothDeviceHandler {

    public PlantronicsDeviceHandler(Context context, BluetoothDevice btDevice,
            DeviceListener client) {
        super(context, btDevice, client);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasPtt2Button() {
        return false;
    }

    @Override
    protected int getHeadsetVendorId() {
        return 0x55;
    }
}
