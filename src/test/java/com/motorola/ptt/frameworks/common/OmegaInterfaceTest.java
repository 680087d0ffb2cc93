/*
 * Checks both ways into MainService: another app binds it and gets an IOmegaInterface, and the app
 * binds it itself through MainApp.startMainService. The first half calls onBind directly with an
 * intent whose action is the interface name and wraps the binder with Stub.asInterface. The second
 * half tells the shadow application which binder a bind to MainService yields, then runs the main
 * looper so the connection callback can store it. NdmClient and MDTAudioSystem are shadowed so the
 * service can be created under Robolectric.
 */
package com.motorola.ptt.frameworks.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** MainService's IOmegaInterface binder for other apps, and the app's own bind of MainService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowMDTAudioSystem.class})
public class OmegaInterfaceTest {

    @Test
    public void mainServiceHandsOtherAppsTheOmegaInterface() throws Exception {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        MainService service = Robolectric.buildService(MainService.class).create().get();

        IBinder binder = service.onBind(new Intent(IOmegaInterface.class.getName()));
        IOmegaInterface omega = IOmegaInterface.Stub.asInterface(binder);
        final List<Integer> states = new ArrayList<>();
        // The check on states below runs without idling any looper, so the listener must already
        // have been called inside listen with the current state.
        omega.listen(new IOmegaListener.Stub() {
            @Override
            public void onOmegaCallStateChanged(int state) {
                states.add(state);
            }
        }, 2);
        // The state read back and the state pushed to the listener must agree; here both are 0.
        assertEquals(0, omega.getOmegaPttCallState());
        assertEquals(List.of(0), states);

        // the app's own bind gets the service's binder (MainApp.startMainService)
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), service.onBind(new Intent(app, MainService.class)));
        app.startMainService();
        // The bind's connection callback is queued on the main looper, so the binder is only
        // stored once the looper is idled.
        ShadowLooper.idleMainLooper();
        assertNotNull(app.getMainServiceBinder());
    }
}
