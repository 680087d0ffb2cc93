package com.motorola.ptt.conversation.buttonbar.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.util.HtmlUtils;

/**
 *
 * View for Dispatch Button
 *
 */
public class DispatchButton extends SemiCircleButton {

    public DispatchButton(Context context) {
        super(context);
    }

    public DispatchButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DispatchButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Connecting and unlisted states keep the theme stroke color; only talking and listening
     * change it. Each label is wrapped in white, medium HTML before display.
     */
    public void dispatchCallStateChanged(DispatchCall.State dispatchState) {
        int strokeColorId = R.color.theme_color;
        CharSequence buttonTextId;
        switch (dispatchState) {
            case CONNECTING:
                buttonTextId = getResources().getText(R.string.ptt_status_connecting);
                break;
            case TALKING:
                buttonTextId = getResources().getText(R.string.ptt_status_talking);
                strokeColorId = R.color.ptt_button_stroke_talking;
                break;
            case LISTENING:
                buttonTextId = getResources().getText(R.string.ptt_status_listening);
                strokeColorId = R.color.ptt_button_stroke_listening;
                break;
            default:
                buttonTextId = getResources().getText(R.string.ptt_push_to_talk_btn);
        }

        setText(HtmlUtils.fromHtml("<medium>" + " <font color='#FFFFFF'>" + buttonTextId + "</font>" + " </medium>"));
        setStrokeColor(strokeColorId);
    }

    /**
     * Both update methods set the stroke, so the later call wins: a TALKING state followed by a
     * POOR report leaves the poor color. Qualities other than FAIR and POOR get the good color.
     */
    public void audioCallQualityChanged(AudioQuality audioQuality) {
        int color;
        switch (audioQuality) {
            case POOR:
                color = R.color.audio_quality_poor;
                break;
            case FAIR:
                color = R.color.audio_quality_fair;
                break;
            default:
                color = R.color.audio_quality_good;
                break;
        }
        setStrokeColor(color);
    }

}
