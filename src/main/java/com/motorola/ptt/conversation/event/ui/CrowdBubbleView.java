/*
 * PTT call bubble for group calls. onCreate adds the recorded-PTT icon, and bind chooses between
 * the missed and normal group-call text. bind also sets a recording note that depends on the
 * group's auto voice note setting and on who is recording, and recolors that note on incoming
 * bubbles.
 */
package com.motorola.ptt.conversation.event.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

@SuppressLint("ViewConstructor")
public final class CrowdBubbleView extends PttBubbleView {

    public CrowdBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    public CrowdBubbleView(Context context) {
        super(context);
    }

    public CrowdBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrowdBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onCreate(boolean isOutgoing) {
        super.onCreate(isOutgoing);
        inflateRecordedPttIcon(isOutgoing);
    }

    @Override
    public void bind(ConversationAdapterData adapterData,
                     ConversationListItem listItem, Contact contact, RecordingInfo recordingInfo) {
        super.bind(adapterData, listItem, contact, recordingInfo);
        mListItem = listItem;

        if (listItem.getNewestConversationEvent().isMissed()) {
            setText(R.string.conversation_missed_crowd_call);
        } else {
            setText(R.string.conversation_crowd_call);
        }

        // An auto voice note value of 1 takes precedence over recordingInfo. Otherwise the note
        // depends on whether this user, others or both are recording, and no note is set when
        // recordingInfo is null or neither party is recording.
        if (mCrowd.getAutoVoiceNoteEnabled() == 1) {
            setRecordMessage(R.string.record_ptt_group);
        } else if (null != recordingInfo) {
            if (recordingInfo.getMe() && recordingInfo.getOthers()) {
                setRecordMessage(R.string.group_call_being_recorded_both);
            } else if (recordingInfo.getMe()) {
                setRecordMessage(R.string.group_call_being_recorded_me);
            } else if (recordingInfo.getOthers()) {
                setRecordMessage(R.string.group_call_being_recorded_other);
            }
        }

        // Only incoming bubbles switch the record message to the high-emphasis text color.
        if (!mIsOutgoing) {
            setRecordColor(R.color.text_emphasis_high);
        }

    }
}
