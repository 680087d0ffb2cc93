/*
 * Turns text commands from an Aina device over SPP into listener calls, letting at most one
 * push-to-talk button count as held at a time. mLastPressedButton records which PTT press was
 * reported. A release is forwarded only for that same button, and alert events go through only
 * while no PTT is held. stop() releases a held PTT so the listener is not left pressed.
 */
package com.motorola.ptt.thirds.device.aina;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import com.motorola.ptt.thirds.device.DeviceListener;
import com.motorola.ptt.thirds.device.GenericSppBluetoothDeviceHandler;

/**
 * Handles commands sent over SPP from Aina devices.
 */
public final class AinaDeviceHandler extends GenericSppBluetoothDeviceHandler {

    private static final String SPP_ALERT_PRESSED = "+PTTE=P";
    private static final String SPP_SECONDARY_PTT_PRESSED = "+PTTS=P";
    private static final String SPP_SECONDARY_PTT_RELEASED = "+PTTS=R";
    private static final String SPP_ALERT_RELEASED = "+PTTE=R";
    private static final String SPP_FIRST_PTT_PRESSED = "+PTT=P";
    private static final String SPP_FIRST_PTT_RELEASED = "+PTT=R";
    private static final String SPP_VOLUME_UP_PRESSED = "+VGS=U";
    private static final String SPP_VOLUME_DOWN_PRESSED = "+VGS=D";

    /**
     * Either null or one of the two PTT press strings; only handleCommand sets a value other than
     * null.
     */
    private String mLastPressedButton = null;

    public AinaDeviceHandler(Context context, BluetoothDevice device, DeviceListener deviceListener) {
        super(context, device, deviceListener);
    }

    @Override
    public void stop() {
        super.stop();
        // Reports the release of a PTT still held at stop, then clears the state so a later
        // start() begins with nothing pressed.
        releasePressedSppButton();
        mLastPressedButton = null;
    }

    private void releasePressedSppButton() {
        if (mLastPressedButton != null) {
            onReleaseButton(mLastPressedButton);
        }
    }

    private void onReleaseButton(String pressedButton) {
        // Keys on the stored press string. Alert presses are never stored, so they are never
        // released here.
        switch (pressedButton) {
        case SPP_SECONDARY_PTT_PRESSED:
            mDeviceListener.onPtt2Released();
            break;
        case SPP_FIRST_PTT_PRESSED:
            mDeviceListener.onPtt1Released();
            break;
        default:
            //nothing
        }
    }

    @Override
    protected void handleCommand(String command) {
        // Example: "+PTT=P" followed by "+PTTS=P" reports only onPtt1Pressed. "+PTTS=R" is then
        // ignored because PTT2 was never recorded, and "+PTT=R" reports onPtt1Released and clears
        // the state. Unknown or empty commands fall to default.
        switch (command) {
        case SPP_ALERT_PRESSED:
            if (mLastPressedButton == null) {
                mDeviceListener.onAlertPressed();
            }
            break;
        case SPP_ALERT_RELEASED:
            if (mLastPressedButton == null) {
                mDeviceListener.onAlertReleased();
            }
            break;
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
        case SPP_SECONDARY_PTT_PRESSED:
            if (mLastPressedButton == null) {
                mLastPressedButton = command;
                mDeviceListener.onPtt2Pressed();
            }
            break;
        case SPP_SECONDARY_PTT_RELEASED:
            if (SPP_SECONDARY_PTT_PRESSED.equals(mLastPressedButton)) {
                mDeviceListener.onPtt2Released();
                mLastPressedButton = null;
            }
            break;
        // Volume presses go through whatever the PTT state is, and they have no release command.
        case SPP_VOLUME_UP_PRESSED:
            mDeviceListener.onVolumeUpPressed();
            break;
        case SPP_VOLUME_DOWN_PRESSED:
            mDeviceListener.onVolumeDownPressed();
            break;
        default:
            //nothing
        }
    }

    @Override
    protected BluetoothGattCallback createBluetoothGattCallback() {
        return new AinaGattCallback(mDeviceListener);
    }

    @Override
    protected boolean hasPtt2Button() {
        // Passed to onDeviceConnected when the socket path connects.
        return true;
    }

}
