/*
 * Turns notifications from the Aina BLE button characteristic into press and release calls on the
 * listener. After connecting, it discovers services and enables notifications. Each notified byte
 * is a bitmask of AinaBleButtons, handled in order on a private handler thread. Only one button is
 * tracked as held: mCurrentPressedButton is picked from the mask by priority, and
 * mLastPressedButton is the one last reported pressed. A 2000 ms timer, restarted by presses and
 * heartbeat bits, reports a release if the device stops sending.
 */
package com.motorola.ptt.thirds.device.aina;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;

import com.motorola.ptt.thirds.device.DeviceListener;
import com.motorola.ptt.thirds.device.aina.AinaBleCharacteristics.AinaBleButtons;

import java.util.Timer;
import java.util.TimerTask;

class AinaGattCallback extends BluetoothGattCallback {

    /**
     * Milliseconds with no heartbeat or new press after which the held button is released.
     */
    private static final int HEARTBEAT_TIMEOUT = 2000;
    private final DeviceListener mDeviceListener;
    private final Handler mHandler;
    /**
     * Zero, or the single bit of the button treated as held.
     */
    private int mCurrentPressedButton;
    private int mLastPressedButton;
    private Timer mHeartbeatTimer;

    AinaGattCallback(DeviceListener deviceListener) {
        mDeviceListener = deviceListener;

        // Each instance starts its own thread. Posting work to it keeps button handling in arrival
        // order and off the thread that delivers GATT callbacks.
        HandlerThread handlerThread = new HandlerThread("AinaGattCallback");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // status is not examined; only newState chooses the action.
        switch (newState) {
        case BluetoothProfile.STATE_CONNECTED:
            gatt.discoverServices();
            // true because Aina devices are treated as having a second PTT button, as in
            // AinaDeviceHandler.hasPtt2Button.
            mDeviceListener.onDeviceConnected(true);
            break;

        case BluetoothProfile.STATE_DISCONNECTED:
            mDeviceListener.onDeviceDisconnected();
            break;
        default:
            //nothing
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(AinaBleCharacteristics.BLE_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service
                .getCharacteristic(AinaBleCharacteristics.AinaBleButtons.BUTTONS_UUID);
        // setCharacteristicNotification only enables delivery on the phone. Writing
        // ENABLE_NOTIFICATION_VALUE to the descriptor at NOTIFY_DESCRIPTOR_INDEX asks the device
        // to send notifications, and that write happens only if the local enable succeeded.
        if (gatt.setCharacteristicNotification(characteristic, true)) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptors()
                    .get(AinaBleButtons.NOTIFY_DESCRIPTOR_INDEX);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only the first byte is read, as an unsigned 0 to 255 mask.
        final Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Example, starting with nothing held: 0x05 (PTT1 and PTT2) picks PTT1, reports
                // onPtt1Pressed and arms the timer. Then 0x84 lacks the PTT1 bit, so PTT1 is
                // released, PTT2 is picked and reported, and the HEARTBEAT bit restarts the timer.
                // Another 0x84 only restarts the timer again.
                if (mCurrentPressedButton != 0 && ((value & mCurrentPressedButton) == 0)) {
                    releasePressedButton();
                    cancelHeartbeatTimer();
                }

                if (mCurrentPressedButton == 0) {
                    updateCurrentPressedButton(value);
                }

                if (mCurrentPressedButton != mLastPressedButton) {
                    handleNewButtonPressed();
                    if (mCurrentPressedButton != AinaBleButtons.NONE) {
                        startHeartbeatTimer();
                    }
                }

                if ((value & AinaBleButtons.HEARTBEAT) != 0) {
                    startHeartbeatTimer();
                }
            }
        });
    }

    private void handleNewButtonPressed() {
        // Only PTT1, ALERT and PTT2 produce callbacks. A picked CALL or soft key is still recorded
        // as held, and no other button can be picked until its bit clears or the timer fires.
        switch (mCurrentPressedButton) {
        case AinaBleButtons.PTT1:
            mDeviceListener.onPtt1Pressed();
            break;
        case AinaBleButtons.ALERT:
            mDeviceListener.onAlertPressed();
            break;
        case AinaBleButtons.PTT2:
            mDeviceListener.onPtt2Pressed();
            break;
        default:
            //nothing
        }
        mLastPressedButton = mCurrentPressedButton;
    }

    /**
     * Priority is ALERT, CALL, SOFT_LEFT, SOFT_RIGHT, PTT1, then PTT2. Each step ANDs a single
     * bit, so the result is zero or exactly one bit. HEARTBEAT and RESERVED are never picked.
     */
    private void updateCurrentPressedButton(Integer bleButtonMask) {
        if (mCurrentPressedButton == 0) {
            mCurrentPressedButton = bleButtonMask & AinaBleButtons.ALERT;
        }

        if (mCurrentPressedButton == 0) {
            mCurrentPressedButton = bleButtonMask & AinaBleButtons.CALL;
        }

        if (mCurrentPressedButton == 0) {
            mCurrentPressedButton = bleButtonMask & AinaBleButtons.SOFT_LEFT;
        }

        if (mCurrentPressedButton == 0) {
            mCurrentPressedButton = bleButtonMask & AinaBleButtons.SOFT_RIGHT;
        }

        if (mCurrentPressedButton == 0) {
            mCurrentPressedButton = bleButtonMask & AinaBleButtons.PTT1;
        }

        if (mCurrentPressedButton == 0) {
            mCurrentPressedButton = bleButtonMask & AinaBleButtons.PTT2;
        }

        if (mCurrentPressedButton == 0) {
            mCurrentPressedButton = bleButtonMask & AinaBleButtons.ALERT;
        }
    }

    /**
     * A cancelled Timer cannot schedule again, which is why startHeartbeatTimer builds a new Timer
     * each time.
     */
    private void cancelHeartbeatTimer() {
        if (mHeartbeatTimer != null) {
            mHeartbeatTimer.cancel();
            mHeartbeatTimer.purge();
        }
    }

    private void startHeartbeatTimer() {
        cancelHeartbeatTimer();
        mHeartbeatTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread rather than on mHandler's, and releases whichever
                // button is held when it fires.
                releasePressedButton();
            }
        };
        mHeartbeatTimer.schedule(task, HEARTBEAT_TIMEOUT);
    }

    private void releasePressedButton() {
        switch (mCurrentPressedButton) {
        case AinaBleButtons.PTT1:
            mDeviceListener.onPtt1Released();
            break;
        case AinaBleButtons.ALERT:
            mDeviceListener.onAlertReleased();
            break;
        case AinaBleButtons.PTT2:
            mDeviceListener.onPtt2Released();
            break;
        default:
            //nothing
        }
        // Both fields are cleared so the next notification starts with nothing held, and pressing
        // the same button again is reported as a new press.
        mCurrentPressedButton = AinaBleButtons.NONE;
        mLastPressedButton = AinaBleButtons.NONE;
    }
}
