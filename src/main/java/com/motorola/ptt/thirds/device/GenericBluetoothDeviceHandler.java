/*
 * Turns vendor-specific Bluetooth headset events into DeviceListener calls. start reports the
 * connection and registers a receiver filtered by the subclass's vendor id category. The receiver
 * maps TALK and SOS name and value pairs to PTT1 and alert presses or releases, and drops exact
 * repeats by remembering the last event string. stop clears that state and unregisters the
 * receiver, so start and stop are called in pairs.
 */
package com.motorola.ptt.thirds.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public abstract class GenericBluetoothDeviceHandler extends BluetoothDeviceHandler {

    private static final String TALK_EVENT = "TALK";
    private static final String PRESSED_TALK_EVENT = "TALK+1";
    private static final String SOS_EVENT = "SOS";

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds the last event as name plus "+" plus value, for example "TALK+1" for a talk press or
     * "SOS+0" for an SOS release. Null means no event since start, stop or a disconnect.
     */
    private String mLastEvent = null;

    protected abstract int getHeadsetVendorId();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // A disconnect is reported only when the last recorded event is a talk press. The
                // dedupe state is reset in every case, so the first event after reconnecting is
                // not dropped.
                if (PRESSED_TALK_EVENT.equals(mLastEvent)) {
                    mDeviceListener.onDeviceDisconnected();
                }
                mLastEvent = null;
            } else if ("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras == null) return;

                Object[] args = (Object[]) extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
                if (args == null || args.length != 2) return;

                String name = (String) args[0];
                // Any value other than 1 counts as a release, and the cast needs args[1] to be an
                // Integer that can be unboxed.
                boolean isPressed = (int) args[1] == 1;
                String event = name + "+" + args[1];

                // Bluetooth devices may repeat events, which the app shall ignore.
                // Example: TALK+1, TALK+1, TALK+0, TALK+0, TALK+1, TALK+0, TALK+1, TALK+0
                if (event.equals(mLastEvent)) return;

                switch (name) {
                    case TALK_EVENT:
                        if (isPressed) {
                            mDeviceListener.onPtt1Pressed();
                        } else {
                            mDeviceListener.onPtt1Released();
                        }
                        break;
                    case SOS_EVENT:
                        if (isPressed) {
                            mDeviceListener.onAlertPressed();
                        } else {
                            mDeviceListener.onAlertReleased();
                        }
                        break;
                }

                // The event is recorded after dispatch, even for names other than TALK or SOS,
                // which are otherwise ignored, so a repeated unknown event is dropped too.
                mLastEvent = event;
            }
        }
    };

    public GenericBluetoothDeviceHandler(Context context, BluetoothDevice bluetoothDevice, DeviceListener listener) {
        super(context, bluetoothDevice, listener);
    }

    @Override
    public void start() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            // The listener learns of the connection before the receiver is registered. With no
            // adapter it gets a disconnect instead and no receiver is registered.
            mDeviceListener.onDeviceConnected(this.hasPtt2Button());

            IntentFilter filter = new IntentFilter("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
            // The category ends in "." plus getHeadsetVendorId(), so only events tagged with that
            // vendor's id match this filter.
            filter.addCategory("android.bluetooth.headset.intent.category.companyid" + "." + getHeadsetVendorId());
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mContext.registerReceiver(mReceiver, filter);
        } else {
            mDeviceListener.onDeviceDisconnected();
        }
    }

    @Override
    public void stop() {
        mBluetoothAdapter = null;
        mLastEvent = null;
        mContext.unregisterReceiver(mReceiver);
    }
}
