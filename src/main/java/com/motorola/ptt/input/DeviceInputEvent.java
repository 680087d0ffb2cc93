/*
 * Immutable pair of an input action (one of two PTT keys or an alert) and the source it came from,
 * passed to InputEventListener callbacks.
 */
package com.motorola.ptt.input;

public final class DeviceInputEvent {

    public enum Action {
        ACTION_PTT1,
        ACTION_PTT2,
        ACTION_ALERT
    }

    public enum Source {
        SOURCE_DEDICATED,
        SOURCE_ACCESSORY,
        SOURCE_CUSTOM,
        SOURCE_HEADSET
    }

    private final Action mAction;
    private final Source mSource;

    public DeviceInputEvent(Action action, Source source) {
        mAction = action;
        mSource = source;
    }

    public Action getAction() {
        return mAction;
    }

    public Source getSource() {
        return mSource;
    }
}
