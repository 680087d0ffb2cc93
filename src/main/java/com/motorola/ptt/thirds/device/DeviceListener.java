/*
 * Callbacks a Bluetooth device handler uses to report button presses and releases, volume keys,
 * and connection changes to its owner.
 */
package com.motorola.ptt.thirds.device;

public interface DeviceListener {
    void onPtt1Pressed();
    void onPtt1Released();

    void onPtt2Pressed();
    void onPtt2Released();

    void onAlertPressed();
    void onAlertReleased();

    void onVolumeUpPressed();
    void onVolumeDownPressed();

    void onDeviceConnected(boolean hasPtt2);
    void onDeviceDisconnected();
}
