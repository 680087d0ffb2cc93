/*
 * Host callbacks for the message and voice note buttons.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

public interface ContentControlBarListener extends DispatchControlBarListener {
    void onMessageClicked();
    void onVoiceNoteClicked();
}
