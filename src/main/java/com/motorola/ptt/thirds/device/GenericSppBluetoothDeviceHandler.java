/*
 * Connects a Bluetooth device either through BLE GATT or through an RFCOMM serial socket, and
 * passes what it receives to subclasses. The transport depends on adapter LE support and the
 * device type. The constructor and start() apply the same test, so the GATT callback from
 * createBluetoothGattCallback exists exactly when start() takes the GATT branch. In the RFCOMM
 * branch a worker thread makes up to three connection rounds, then reads text, splits it into
 * commands for handleCommand and reports connect and disconnect to the listener. stop() closes
 * whichever transport is open and interrupts the worker.
 */
package com.motorola.ptt.thirds.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.BluetoothUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Manages SPP devices. If BLE is supported and device is not a classic-only device, this class connects using
 * BLE GATT. Otherwise, connects using Rfcomm.
 */
public abstract class GenericSppBluetoothDeviceHandler extends BluetoothDeviceHandler {

    private static final String TAG = GenericSppBluetoothDeviceHandler.class.getSimpleName();
    /**
     * Used only by the service-record attempt; the reflective fallback passes 1 to
     * createRfcommSocket instead of looking up a service.
     */
    private static final UUID SPP_SERVICE_UUID = UUID.fromString("0001101-0000-1000-8000-00805F9B34FB");

    private Thread mBluetoothListenerThread;
    /**
     * Shared between the worker thread, which creates and replaces it during connection rounds,
     * and stop(), which closes and clears it on the caller's thread.
     */
    private BluetoothSocket mSppBluetoothSocket;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCallback mGattCallback;

    public GenericSppBluetoothDeviceHandler(Context context, BluetoothDevice device, DeviceListener deviceListener) {
        super(context, device, deviceListener);
        // A callback is created only when start() will take the GATT branch; otherwise
        // mGattCallback stays null.
        if (BluetoothUtils.isLeSupported() && mDevice.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            mGattCallback = createBluetoothGattCallback();
        }
    }

    @Override
    public void start() {
        if (BluetoothUtils.isLeSupported() && mDevice.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            // With autoConnect set to true, the platform keeps the connection pending until the
            // device is reachable, and all events then arrive on mGattCallback.
            mBluetoothGatt = mDevice.connectGatt(mContext, true, mGattCallback);
        } else {
            mBluetoothListenerThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Returning here skips onDeviceDisconnected, so a worker stopped before it
                    // ran, or a missing adapter, reports nothing to the listener.
                    if (Thread.currentThread().isInterrupted() || BluetoothUtils.getBluetoothAdapter() == null) {
                        return;
                    }
                    // An active discovery scan slows RFCOMM connects, so it is cancelled before
                    // any attempt.
                    BluetoothUtils.getBluetoothAdapter().cancelDiscovery();
                    int attempts = 0;
                    // Each round tries the service-record socket and tries the reflective socket
                    // only if that fails. The loop ends on a success, an interrupt or three
                    // rounds: attempts 0, 1 and 2 run the tries, and at 3 the count check
                    // short-circuits before any further try. Failed rounds are 200 ms apart.
                    while ((attempts < 3) && !Thread.currentThread().isInterrupted() && !(tryStandardBluetoothSocketConnection()
                            || tryBadBluetoothSocketConnection()) && ((mSppBluetoothSocket == null) || !mSppBluetoothSocket
                            .isConnected())) {
                        attempts++;
                        try {
                            // The interrupt is restored here, so stop() during this loop ends the
                            // retries early.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }

                    // Checked again because the loop can also end after three failures or on
                    // interrupt, with no connected socket.
                    if (!Thread.currentThread().isInterrupted() && mSppBluetoothSocket != null
                            && mSppBluetoothSocket.isConnected()) {
                        mDeviceListener.onDeviceConnected(hasPtt2Button());
                        InputStream inputStream = null;
                        try {
                            inputStream = mSppBluetoothSocket.getInputStream();
                            // Gives the worker thread a Looper; loop() is never run here, so
                            // messages posted to it are not processed by this method.
                            Looper.prepare();
                            // Thread.interrupted() clears the flag it reads. A read blocked on the
                            // socket does not notice an interrupt; stop() closing the socket makes
                            // the read throw IOException, which ends the loop.
                            while (mSppBluetoothSocket.isConnected() && !Thread.interrupted()) {
                                // Example: one read returns "+PTT=P;+VGS=U\r". trim() drops the
                                // unused zero bytes of the 32-byte buffer and any outer
                                // whitespace, the "\r" is removed, and the split gives "+PTT=P"
                                // and "+VGS=U" for handleCommand. A command spread over two reads
                                // reaches handleCommand as two separate pieces.
                                byte[] buffer = new byte[32];
                                if (inputStream.read(buffer) != -1) {
                                    String command = new String(buffer).trim().replace("\r", "");
                                    for (String subCommand : command.split("[;]")) {
                                        handleCommand(subCommand);
                                    }
                                    OLog.d(TAG, "Bluetooth stream = " + command);
                                }
                            }
                        } catch (IOException e) {
                            OLog.e(TAG, "Fail to read socket.", e);
                        } finally {
                            if (mSppBluetoothSocket != null) {
                                try {
                                    mSppBluetoothSocket.close();
                                } catch (IOException e) {
                                    // Do nothing
                                }
                            }
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    // Do nothing
                                }
                            }
                            mDeviceListener.onDeviceDisconnected();
                        }
                    } else {
                        if (mSppBluetoothSocket != null) {
                            try {
                                mSppBluetoothSocket.close();
                            } catch (IOException e) {
                                // Do nothing
                            }
                        }
                        // A connection that never succeeded, or was interrupted, is still reported
                        // as a disconnect.
                        mDeviceListener.onDeviceDisconnected();
                    }
                }

            });
            mBluetoothListenerThread.start();
        }
    }

    @Override
    public void stop() {
        // start() opens only one transport, so only one is torn down. Clearing mBluetoothGatt
        // makes a repeated stop() take the socket branch.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        } else {
            if (mSppBluetoothSocket != null) {
                try {
                    mSppBluetoothSocket.close();
                } catch (IOException e) {
                    // Do nothing
                }
                mSppBluetoothSocket = null;
            }
        }
        if (mBluetoothListenerThread != null) {
            // The interrupt ends the retry loop or its sleep early. It does not unblock a socket
            // read, which is why the socket is closed first.
            mBluetoothListenerThread.interrupt();
            mBluetoothListenerThread = null;
        }
    }

    /**
     * Called from this class's constructor, before the subclass constructor body and its field
     * initializers run. Implementations may use only state that BluetoothDeviceHandler has already
     * set, such as mDeviceListener.
     */
    protected abstract BluetoothGattCallback createBluetoothGattCallback();

    /**
     * Called on the worker thread with each ';'-separated piece. Consecutive ';' or a read holding
     * only whitespace produce an empty string.
     */
    protected abstract void handleCommand(String command);

    /**
     * Returns true only when connect() completes. On any failure the socket is closed and the
     * field is cleared, so the fallback and later rounds begin without a leftover socket.
     */
    private boolean tryStandardBluetoothSocketConnection() {
        boolean isSocketConnected = false;
        try {
            mSppBluetoothSocket = mDevice.createRfcommSocketToServiceRecord(SPP_SERVICE_UUID);
            if (mSppBluetoothSocket != null) {
                mSppBluetoothSocket.connect();
                isSocketConnected = mSppBluetoothSocket.isConnected();
            }
        } catch (IOException e) {
            OLog.e(TAG, "Fail to create Rfcomm socket.", e);
        } finally {
            try {
                if (mSppBluetoothSocket != null && !mSppBluetoothSocket.isConnected()) {
                    mSppBluetoothSocket.close();
                    mSppBluetoothSocket = null;
                }
            } catch (IOException e1) {
                // The field is cleared even when close() itself fails.
                mSppBluetoothSocket = null;
            }
        }
        return isSocketConnected;
    }

    @SuppressWarnings("squid:S3011")
    private boolean tryBadBluetoothSocketConnection() {
        boolean isSocketConnected = false;
        try {
            // createRfcommSocket(int) is not part of the public BluetoothDevice API, so it is
            // found by reflection.
            Method connect = mDevice.getClass().getMethod("createRfcommSocket", int.class);
            mSppBluetoothSocket = (BluetoothSocket) connect.invoke(mDevice, 1);
            if (mSppBluetoothSocket != null) {
                mSppBluetoothSocket.connect();
                isSocketConnected = mSppBluetoothSocket.isConnected();
            }
        } catch (NoSuchMethodException e) {
            OLog.e(TAG, "Fail to find createRfcommSocket method.", e);
        } catch (Exception e) {
            OLog.e(TAG, "Fail to execute createRfcommSocket method.", e);
        } finally {
            // Unlike the service-record attempt, this leaves the closed socket in the field. The
            // retry loop's isConnected() check treats it as not connected.
            if (mSppBluetoothSocket != null && !mSppBluetoothSocket.isConnected()) {
                try {
                    mSppBluetoothSocket.close();
                } catch (IOException e1) {
                    // Do nothing
                }
            }
        }
        return isSocketConnected;
    }

}
