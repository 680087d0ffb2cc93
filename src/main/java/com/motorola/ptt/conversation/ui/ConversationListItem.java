/*
 * Represents one row of a conversation list: either a date header (TIME) or a run of grouped
 * events that share one adapter type. The event list holds the most recently added event at index
 * 0, and every accessor here treats that event as the newest. The row id instead comes from the
 * other end of the list, which holds the event added first.
 */
package com.motorola.ptt.conversation.ui;

import android.os.Bundle;

import com.motorola.ptt.conversation.ConversationEvent;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ConversationListItem {
    private final long mId;
    private final AdapterEventType mType;
    private final List<ConversationEvent> mConversationEventList;
    private final boolean mIsGroupHead;
    /**
     * Starts empty for each item and is handed out by getSaveStateBundle for callers to keep state
     * in.
     */
    private final Bundle mSaveStateBundle = new Bundle();


    enum AdapterEventType {
        CONTROL,
        TIME,
        CALL,
        ALERT,
        VOICE_NOTE,
        FULL_DUPLEX,
        TALKGROUP_CALL,
        CROWD,
        LOCATION,
        LIVE_LOCATION,
        IMAGE,
        MESSAGE,
        FILE,
        CONTACT,
        AUTO_VOICE_NOTES,
    }

    /**
     * The list must hold at least one event, since both branches read from it. For example, a
     * group built as [7, 6, 5] gets id 5, while a TIME row takes its single event's timestamp as
     * its id.
     */
    public ConversationListItem(AdapterEventType type,
                                List<ConversationEvent> list,
                                boolean isGroupHead) {
        mType = type;
        mConversationEventList = list;
        mIsGroupHead = isGroupHead;
        if (mType == AdapterEventType.TIME) {
            mId = getNewestConversationEvent().getTimestamp();
        } else {
            mId = list.get(list.size() - 1).getId();
        }
    }

    public long getId() {
        return mId;
    }

    public int getEventCount() {
        return mConversationEventList.size();
    }

    public AdapterEventType getType() {
        return mType;
    }

    public ConversationEvent getNewestConversationEvent() {
        return mConversationEventList.get(0);
    }

    public Bundle getSaveStateBundle() {
        return mSaveStateBundle;
    }

    public List<ConversationEvent> getEvents() {
        return mConversationEventList;
    }

    public ConversationEvent.EventDirection getDirection() {
        return getNewestConversationEvent().getDirection();
    }

    public boolean isGroupHead() {
        return mIsGroupHead;
    }

    public boolean hasEvent(long eventId) {
        boolean hasEvent = false;

        // -1 is treated as no event and always yields false.
        if (eventId != -1) {
            for (int i = mConversationEventList.size() - 1; i >= 0; i--) {
                if (mConversationEventList.get(i).getId() == eventId) {
                    hasEvent = true;
                    break;
                }
            }
        }
        return hasEvent;
    }

    /**
     * True once any event has media whose path names an existing file. The loop stops at the first
     * match, and events without media are skipped.
     */
    public boolean hasRecordedPtt() {
        boolean recorded = false;
        Iterator<ConversationEvent> it = mConversationEventList.iterator();
        while ((!recorded) && (it.hasNext())) {
            ConversationEvent event = it.next();
            if (event.getMedia() != null) {
                final String path = event.getMedia().getPath();
                recorded = new File(path).exists();
            }
        }
        return recorded;
    }
}
