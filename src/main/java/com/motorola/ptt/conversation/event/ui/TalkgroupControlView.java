/*
 * Control row that announces a talkgroup membership change. bind compares the newest event's
 * subtype with the TalkgroupJoined value to show "joined" or "left".
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public class TalkgroupControlView extends ControlView {

  public TalkgroupControlView(final Context context) {
    super(context);
  }

  public TalkgroupControlView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public TalkgroupControlView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void bind(final ConversationAdapterData conversation, final ConversationListItem listItem,
      final Contact contact, final RecordingInfo recordingInfo) {
    super.bind(conversation, listItem, contact, recordingInfo);

    // Any subtype other than TalkgroupJoined, including unexpected values, falls through to the
    // "left" text.
    if (listItem.getNewestConversationEvent()
        .getSubtype() == ConversationEvent.EventControlSubtype.TalkgroupJoined.getValue()) {
      setText(R.string.conversation_tg_joined);
    } else {
      setText(R.string.conversation_tg_left);
    }
  }
}
