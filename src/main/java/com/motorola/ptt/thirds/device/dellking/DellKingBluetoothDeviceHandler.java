/*
 * Turns SPP text commands from a Bluetooth button into first-PTT press and release callbacks on
 * the device listener, and reports no second PTT button and no GATT callback. A press is reported
 * only when no press is pending, and a release only when it matches a reported press. stop()
 * clears the pending press so the next press after a restart is reported again.
 */
package com.motorola.ptt.thirds.device.dellking;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import com.motorola.ptt.thirds.device.DeviceListener;
import com.motorola.ptt.thirds.device.GenericSppBluetoothDeviceHandler;

public final class DellKingBluetoothDeviceHandler
        extends GenericSppBluetoothDeviceHandler {
    private static final String SPP_FIRST_PTT_PRESSED = "ET=102";
    private static final String SPP_FIRST_PTT_RELEASED = "ET=103";
    /**
     * Command of the press that was last reported, or null when none is pending; it blocks
     * repeated presses and releases that have no matching press.
     */
    private String mLastPressedButton = null;

    public DellKingBluetoothDeviceHandler(Context context,
            BluetoothDevice btDevice, DeviceListener client) {
        super(context, btDevice, client);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean hasPtt2Button() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected BluetoothGattCallback createBluetoothGattCallback() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void stop() {
        super.stop();
        mLastPressedButton = null;
    }

    /** {@inheritDoc} */
    @Override
    protected void handleCommand(String command) {
        // Commands other than the two event strings are ignored; for example, the sequence ET=102,
        // ET=102, ET=103, ET=103 gives exactly one press and one release.
        switch (command) {
            case SPP_FIRST_PTT_PRESSED:
                if (mLastPressedButton == null) {
                    mLastPressedButton = command;
                    mDeviceListener.onPtt1Pressed();
                }
                break;
            case SPP_FIRST_PTT_RELEASED:
                if (SPP_FIRST_PTT_PRESSED.equals(mLastPressedButton)) {
                    mDeviceListener.onPtt1Released();
                    mLastPressedButton = null;
                }
                break;
        }
    }
}
