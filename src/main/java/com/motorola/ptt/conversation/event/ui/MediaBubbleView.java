/*
 * Base for bubbles whose content comes from an event's remote media. bind records the newest
 * event's media in mMedia and sets the forwarded indicator, so subclasses read mMedia only after
 * calling super.bind. isValid rejects the MediaNotAvailable and Failed statuses and accepts every
 * other status; subclasses can add further checks.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public abstract class MediaBubbleView<T extends ConversationListItem> extends StatusBubbleView<T> {

    /**
     * Replaced on every bind, so it always belongs to the currently bound list item.
     */
    protected RemoteMedia mMedia;

    public MediaBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    public MediaBubbleView(Context context) {
        super(context);
    }

    public MediaBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bind(ConversationAdapterData viewData, T listItem,
            Contact contact, RecordingInfo recording) {
        super.bind(viewData, listItem, contact, recording);

        ConversationEvent event = listItem.getNewestConversationEvent();

        setForwardedIndicationVisibility(event.isForwarded());

        mMedia = event.getRemoteMedia();
    }

    protected boolean isValid() {
        boolean isSuccess = true;

        // Statuses without a case fall through to the default true.
        switch (mStatus) {
            case MediaNotAvailable:
            case Failed:
                isSuccess = false;
                break;
        }

        return isSuccess;
    }
}
