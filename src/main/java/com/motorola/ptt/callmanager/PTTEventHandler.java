/*
 * Receiver for push-to-talk button presses and releases, each tagged with the input source that
 * produced it.
 */
package com.motorola.ptt.callmanager;

import com.motorola.ptt.input.DeviceInputEvent;

public interface PTTEventHandler {
    void onDispatchButtonUp(DeviceInputEvent.Source keyCode);

    void onDispatchButtonDown(DeviceInputEvent.Source keyCode);
}
