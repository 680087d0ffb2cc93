/*
 * Callbacks for dispatch button touch down and touch up, and for cancelling a call.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

public interface DispatchControlBarListener extends ControlBarListener {
    void onDispatchButtonTouchDown();

    void onDispatchButtonTouchUp();

    void onCancelCall();
}
