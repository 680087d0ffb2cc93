/*
 * A semicircle push-to-record button whose stroke color and label follow the recording state. The
 * idle label prompts to record, and while recording the label shows elapsed time above a recording
 * message.
 */
package com.motorola.ptt.conversation.buttonbar.ui.vn;

import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.buttonbar.ui.SemiCircleButton;
import com.motorola.ptt.util.HtmlUtils;

public class VoiceNoteButton extends SemiCircleButton {

    private boolean mIsRecording;

    public VoiceNoteButton(Context context) {
        super(context);
        // Each constructor applies the idle look, since mIsRecording starts false.
        updateUiForVoiceNoteState();
    }

    public VoiceNoteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateUiForVoiceNoteState();
    }

    public VoiceNoteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateUiForVoiceNoteState();
    }

    public void setRecording(boolean isRecording) {
        mIsRecording = isRecording;
        updateUiForVoiceNoteState();
    }

    private void updateUiForVoiceNoteState() {
        int colorStroke;
        // Entering recording mode only changes the stroke; the label stays until
        // setRecordingTimeText replaces it.
        if (mIsRecording) {
            colorStroke = R.color.ptt_button_stroke_talking;
        } else {
            colorStroke = R.color.theme_color;
            setText(getResources().getString(R.string.vn_pushtorecord));
        }
        setStrokeColor(colorStroke);
    }

    public void setRecordingTimeText(int recordTimer) {
        // Seconds are split into minutes and zero-padded seconds, e.g. 75 gives "1:15" and 5 gives
        // "0:05".
        int mins = recordTimer / 60;
        int secs = recordTimer % 60;
        StringBuilder timerShow = new StringBuilder()
                .append(String.format("%d:%02d", mins, secs));
        StringBuilder data = new StringBuilder()
                .append("<small> <font color='#FFFFFF'>").append(timerShow)
                .append("</font><br/><br/></small>")
                .append("<medium> <font color='#FFFFFF'>")
                .append(getResources().getString(R.string.heads_up_recording_message))
                .append("</font> ").append("</medium>");
        // The HTML string is converted to styled text, placing the small timer line above the
        // recording message.
        setText(HtmlUtils.fromHtml(data.toString()));
        setStrokeColor(R.color.ptt_button_stroke_talking);
    }
}
