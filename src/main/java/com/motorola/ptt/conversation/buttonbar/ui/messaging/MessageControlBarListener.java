/*
 * Callbacks from the message bar: onSend gets trimmed text, onCancel follows clearing the field.
 */
package com.motorola.ptt.conversation.buttonbar.ui.messaging;

import com.motorola.ptt.conversation.buttonbar.ui.ControlBarListener;

public interface MessageControlBarListener extends ControlBarListener {
    void onSend(String message);

    void onCancel();
}
