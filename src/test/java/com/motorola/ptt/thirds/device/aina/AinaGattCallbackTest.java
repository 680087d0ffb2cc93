/*
 * Feeds button-mask notifications straight into the GATT callback and records the PTT1 press and
 * release events it reports to a DeviceListener. buttons() builds a one-byte characteristic and
 * calls onCharacteristicChanged directly, as a notification would. awaitEvents() polls because
 * events arrive asynchronously, including the release the callback produces itself when the
 * heartbeat times out.
 */
package com.motorola.ptt.thirds.device.aina;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import com.motorola.ptt.thirds.device.DeviceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Aina BLE accessory's button mask becomes PTT presses and releases.
 */
@RunWith(RobolectricTestRunner.class)
public class AinaGattCallbackTest {
    /**
     * Copy-on-write, so the callback can append from its own thread while the test thread reads
     * size() and compares the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Only PTT1 is recorded, as "down" and "up"; every other key and connection event is ignored.
     */
    private final DeviceListener listener = new DeviceListener() {
        @Override public void onPtt1Pressed() { events.add("down"); }
        @Override public void onPtt1Released() { events.add("up"); }
        @Override public void onPtt2Pressed() { }
        @Override public void onPtt2Released() { }
        @Override public void onAlertPressed() { }
        @Override public void onAlertReleased() { }
        @Override public void onVolumeUpPressed() { }
        @Override public void onVolumeDownPressed() { }
        @Override public void onDeviceConnected(boolean hasPtt2) { }
        @Override public void onDeviceDisconnected() { }
    };

    private void buttons(AinaGattCallback callback, int mask) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                AinaBleCharacteristics.AinaBleButtons.BUTTONS_UUID, 0, 0);
        // The mask is cast to one byte, so only its low eight bits reach the callback.
        characteristic.setValue(new byte[] {(byte) mask});
        // The gatt argument is null, so the button path works from the characteristic alone.
        callback.onCharacteristicChanged(null, characteristic);
    }

    private void awaitEvents(int count) throws InterruptedException {
        // Waits at most 100 × 50 ms = 5 s, then returns without failing; a missing event shows up
        // in the assertion that follows.
        for (int i = 0; i < 100 && events.size() < count; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * A press released by the heartbeat timeout (its release notice lost), then pressed again, is
     * reported again before its release.
     */
    @Test
    public void pressAfterHeartbeatTimeoutIsReported() throws Exception {
        AinaGattCallback callback = new AinaGattCallback(listener);
        buttons(callback, AinaBleCharacteristics.AinaBleButtons.PTT1);
        // The two events are the press and the release produced by the heartbeat timeout, with no
        // NONE mask sent before it.
        awaitEvents(2);
        // The same mask again must be reported as a fresh press, since the timeout already
        // reported a release.
        buttons(callback, AinaBleCharacteristics.AinaBleButtons.PTT1);
        buttons(callback, AinaBleCharacteristics.AinaBleButtons.NONE);
        awaitEvents(4);
        assertEquals(List.of("down", "up", "down", "up"), events);
    }
}
