package com.motorola.ptt.calls;

import android.os.Handler;
import android.os.Looper;

import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The native media engine behind NdmClient, as the calls tests need it: asked for a voice stream,
 * it reports its address binding to XmppRil a moment later, once the relay answered (here: after
 * the asking task of XmppRil's handler thread, so that what the server answers at once comes
 * after it, as over a network).
 */
@Implements(NdmClient.class)
public class ShadowMediaEngine extends ShadowNdmClient {
    @RealObject
    private NdmClient mRealClient;

    @Implementation
    @Override
    protected void createVoiceStream(String stream, int mode) {
        // Reads the client's private listener field; if there is no listener, nothing is reported.
        NdmClientListener xmppListener = ReflectionHelpers.getField(mRealClient, "xmppClientListener");
        if (xmppListener != null) {
            // Threads without a looper fall back to the main looper. Posting rather than calling
            // places the report after the current task.
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            new Handler(looper).post(
                    () -> xmppListener.notifyBindingRequestComplete(1, 4000, "10.0.0.1"));
        }
    }
}
