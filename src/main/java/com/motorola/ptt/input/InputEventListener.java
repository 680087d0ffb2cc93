/*
 * Callbacks for key press and release of DeviceInputEvents, each returning a boolean result.
 */
package com.motorola.ptt.input;

public interface InputEventListener {

    boolean onKeyDown(DeviceInputEvent event);

    boolean onKeyUp(DeviceInputEvent event);
}
