/*
 * Callbacks for the confirmation bar: accept, cancel, or destroyed unanswered.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

public interface ConfirmationControlBarListener extends ControlBarListener {
    void onAccept();
    void onCancel();
    void onIgnore();
}
