/*
 * Sets up a connected headset-profile accessory and the voice responder preferences before logging
 * in, then drives PTT from two hardware paths within one call. A wired headset plug broadcast
 * starts PttService. The test builds that service from its recorded start intent and passes its
 * media session callback a key-down and a key-up of the headset hook, checking that the floor is
 * taken and then freed. SPPService, whose start was recorded at login, is then built and started.
 * Vendor-specific headset event broadcasts for the TALK button take and release the floor in the
 * same session.
 */
package com.motorola.ptt.calls;

import static com.motorola.ptt.calls.CallSession.ME;
import static com.motorola.ptt.calls.CallSession.OTHER;
import static com.motorola.ptt.calls.CallSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.PttService;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.recorder.ShadowCallRecorderManager;
import com.motorola.ptt.thirds.SPPService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Headset and Bluetooth PTT keys (the key broadcasts are in KeyMappingTest): in an open
 * conversation, a wired headset plugged in starts PttService, whose media button talks; a paired
 * voice responder accessory found at start (BluetoothConnectionHandler) starts SPPService, whose
 * device handler turns the accessory's TALK button into the accessory PTT key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaEngine.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class,
        ShadowCallRecorderManager.class})
public class HardwareKeysTest {
    // Accessory's Bluetooth address, stored again below as the voice responder address so the two
    // match.
    private static final String ACCESSORY = "00:11:22:33:44:55";

    private final CallSession s = new CallSession();

    // Pops recorded service starts until one names the given class. Starts of other services
    // popped on the way are lost, and a class that was never started fails the test.
    private Intent startedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(s.app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    /** What Android hands the active media session for a headset hook key. */
    private void mediaButton(PttService service, int action) throws Exception {
        // Reaches the callback by reflection, through PttService's private mediaSession,
        // MediaSessionCompat's mImpl and then getCallback. Renaming any of these breaks this
        // helper.
        Field field = PttService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        MediaSessionCompat session = (MediaSessionCompat) field.get(service);
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Object sessionImpl = impl.get(session);
        Method getCallback = sessionImpl.getClass().getMethod("getCallback");
        getCallback.setAccessible(true);
        MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) getCallback.invoke(sessionImpl);
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
        // Idles so the work the key posted runs before the caller awaits the call state.
        CallSession.idle();
    }

    /** The vendor-specific headset event the accessory's buttons send. */
    private void accessoryButton(String button, int pressed) {
        // The event arguments are the button name and the pressed value, which the calls below
        // pass as 1 for down and 0 for up.
        s.app.sendBroadcast(new Intent("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT")
                .addCategory("android.bluetooth.headset.intent.category.companyid.85")
                .putExtra("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS",
                        new Object[] {button, pressed}));
        CallSession.idle();
    }

    @Test
    public void headsetMediaButtonAndBluetoothAccessoryTalk() throws Exception {
        s.server.addUser(OTHER, null);
        shadowOf(s.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) s.app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ACCESSORY);
        shadowOf(device).setName("PLT Voyager");
        // The accessory is registered as connected on the headset proxy that the adapter hands
        // out.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // the accessory chosen in the voice responder settings; the device list from remote config
        PreferenceManager.getDefaultSharedPreferences(s.app).edit()
                .putBoolean("preference_ptt_voice_responder_activate", true)
                .putString("preference_ptt_voice_responder_address", ACCESSORY)
                .putString("preference_bluetooth_devices", "{\"plantronics\":[\"PLT\"]}").commit();
        // Login runs only after the headset and preferences are in place, because SPPService's
        // start is recorded during it.
        s.logIn();
        // Read before the headset plug: startedService consumes the queue, and PttService's start
        // must still be found after this.
        Intent spp = startedService(SPPService.class);
        s.openConversation(OTHER);

        // wired headset: its media button talks and releases
        s.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        CallSession.idle();
        // Only create() runs on the service, and that is enough for its media session callback to
        // exist.
        PttService pttService = Robolectric.buildService(PttService.class, startedService(PttService.class))
                .create().get();
        mediaButton(pttService, KeyEvent.ACTION_DOWN);
        await(() -> s.state() == DispatchCall.State.TALKING);
        // This session id is reused for the accessory's floor checks, so both keys act on one
        // call.
        String sid = s.server.activeCall(ME);
        assertNotNull(sid);
        assertEquals(ME, s.server.floorHolder(sid));
        mediaButton(pttService, KeyEvent.ACTION_UP);
        await(() -> s.server.floorHolder(sid) == null);

        // Bluetooth accessory: its TALK button takes and releases the floor
        Robolectric.buildService(SPPService.class, spp).create().startCommand(0, 1);
        accessoryButton("TALK", 1);
        await(() -> ME.equals(s.server.floorHolder(sid)));
        accessoryButton("TALK", 0);
        await(() -> s.server.floorHolder(sid) == null);
    }

    @After
    public void logOut() {
        s.logOut();
    }
}
