/*
 * Checked exception thrown by DispatchCall's requestFloor, releaseFloor, upgradeToFullDuplex and
 * hangup, optionally with a message.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * {@hide}
 */
public class DispatchCallStateException extends Exception {
    public DispatchCallStateException() {
        super();
    }

    public DispatchCallStateException(String message) {
        super(message);
    }
}
