/*
 * Shows a private push-to-talk call bubble with a recording indicator. onCreate finds the icon row
 * and inflates the recorded icon. bind sets the call text to a missed or normal label. It enables
 * animated layout changes in the icon row only while recording is active. It then picks a message
 * for who is being recorded: both sides, only me, or only the others. Incoming bubbles also get an
 * emphasized record color whenever recording info is present.
 */
package com.motorola.ptt.conversation.event.ui;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public final class PrivateBubbleView extends PttBubbleView {
    /**
     * Set in onCreate; bind expects its layout to have a LayoutTransition, because
     * getLayoutTransition is called without a null check.
     */
    protected ViewGroup mIconsLayout;

    public PrivateBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    public PrivateBubbleView(Context context) {
        super(context);
    }

    public PrivateBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrivateBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onCreate(boolean isOutgoing) {
        super.onCreate(isOutgoing);

        mIconsLayout = findViewById(R.id.call_layout);

        inflateRecordedPttIcon(isOutgoing);
    }

    @Override
    public void bind(ConversationAdapterData viewData, ConversationListItem listItem,
            Contact contact, RecordingInfo recording) {
        super.bind(viewData, listItem, contact, recording);
        // CHANGING animations run only while recording, so rebinding an idle bubble does not
        // animate its icon resize.
        if (recording != null && recording.isRecording()) {
            mIconsLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        } else {
            mIconsLayout.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
        }

        ConversationEvent event = listItem.getNewestConversationEvent();
        // PTT text indication
        int textId = event.isMissed() ? R.string.conversation_incoming_missed_ptt
                : R.string.conversation_ptt_call;
        setText(textId);

        if (recording != null) {
            // Stays -1 when neither side is recorded, so no record message is set.
            int messageId = -1;
            if (recording.getMe() && recording.getOthers()) {
                messageId = R.string.private_call_being_recorded_both;
            } else if (recording.getMe()) {
                messageId = R.string.private_call_being_recorded_me;
            } else if (recording.getOthers()) {
                messageId = R.string.private_call_being_recorded_other;
            }
            if (messageId != -1) {
                setRecordMessage(messageId);
            }
            // The color is applied even when no message was chosen, as long as recording info
            // exists.
            if (!mIsOutgoing) {
                setRecordColor(R.color.text_emphasis_high);
            }
        }
    }
}
