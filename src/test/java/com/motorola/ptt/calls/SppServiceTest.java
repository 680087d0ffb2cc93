/*
 * Names the remote Bluetooth device at ACCESSORY and stores the preferences the service reads: the
 * responder address and a JSON map of device-name prefixes. It then counts ACTION_PTT_DOWN local
 * broadcasts. SPPService is created once and started twice, then one vendor headset TALK event is
 * broadcast and the main looper is idled. A count of 2 would mean each start set up its own
 * handler.
 */
package com.motorola.ptt.calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.thirds.SPPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * One test: LocalBroadcastManager is a process singleton that keeps the first test's application.
 * A second start request to SPPService (a repeated connect event) keeps one device
 * handler, so one press of the accessory's TALK button gives one PTT down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNdmClient.class)
public class SppServiceTest {
    /**
     * The Bluetooth address used for the remote device and stored as the responder address.
     */
    private static final String ACCESSORY = "00:11:22:33:44:55";

    @Test
    public void secondStartKeepsOneDeviceHandler() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the device is looked up and before the service starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The device name begins with the prefix listed in the preference_bluetooth_devices JSON
        // below.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getRemoteDevice(ACCESSORY)).setName("PLT Voyager");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_ptt_voice_responder_address", ACCESSORY)
                .putString("preference_bluetooth_devices", "{\"plantronics\":[\"PLT\"]}").commit();
        // A one-element array lets the anonymous receiver add to a count the test reads
        // afterwards.
        int[] downs = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downs[0]++;
            }
        }, new IntentFilter("com.motorola.ptt.ACTION_PTT_DOWN"));

        // One create, then two start commands with flags 0 and start ids 1 and 2, like a repeated
        // connect.
        Robolectric.buildService(SPPService.class).create().startCommand(0, 1).startCommand(0, 2);
        // A single TALK event with argument 1, sent as an ordinary app broadcast.
        app.sendBroadcast(new Intent("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT")
                .addCategory("android.bluetooth.headset.intent.category.companyid.85")
                .putExtra("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS",
                        new Object[] {"TALK", 1}));
        // Delivers the broadcast and the local PTT broadcast it leads to before the count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, downs[0]);
    }
}
