/*
 * Callbacks from the voice-note bar; onStartRecording's result decides whether the recording UI
 * starts.
 */
package com.motorola.ptt.conversation.buttonbar.ui.vn;

import com.motorola.ptt.conversation.buttonbar.ui.ControlBarListener;

public interface VoiceNoteControlBarListener extends ControlBarListener {
    boolean onStartRecording();

    void onStopRecording();

    void onCancelVoiceNote();
}
