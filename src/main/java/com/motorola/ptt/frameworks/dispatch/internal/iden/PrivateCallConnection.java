/*
 * Private-call connection that reports a stored UFMI string as its address. It also carries
 * full-duplex, waiting and remote-recording flags on top of the base connection state.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

public class PrivateCallConnection extends IdenDispatchConnection {
    private String ufmi;
    private boolean waiting;
    private boolean fullDuplex;
    private boolean isRemoteRecording;

    public void setUfmi(String ufmi) {
        this.ufmi = ufmi;
    }
    /**
     * The dial string becomes the UFMI returned by getAddress until setUfmi replaces it; waiting
     * is fixed here and has no setter.
     */
    PrivateCallConnection(Context context, String dialString, IdenCallTracker ct, int index,
            boolean isIncomingCall, Dispatch.Technology tech,
            boolean fullDuplex, final boolean waiting) {
        super(context, ct, index, isIncomingCall, tech);
        ufmi = dialString;
        this.fullDuplex = fullDuplex;
        this.waiting = waiting;
    }
    /**
     * Creates a half-duplex connection that is not waiting.
     */
    PrivateCallConnection(Context context, String dialString, IdenCallTracker ct, int index,
            boolean isIncomingCall, Dispatch.Technology tech) {
        this(context, dialString, ct, index, isIncomingCall, tech, false, false);
    }

    @Override
    public String getAddress() {
        return ufmi;
    }

    public boolean isFullDuplex() {
        return fullDuplex;
    }

    /**
     * Only turns full duplex on; this class offers no way to turn it back off.
     */
    public void setFullDuplex() {
        fullDuplex = true;
    }

    /**
     * Overwrites the isIncoming field inherited from the base connection, so the call direction
     * can change after construction.
     */
    public void setIncoming(boolean isIncoming) {
        this.isIncoming = isIncoming;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public boolean isRemoteRecording() {
        return isRemoteRecording;
    }

    public void setRemoteRecording(boolean isRemoteRecording) {
        this.isRemoteRecording = isRemoteRecording;
    }
}
