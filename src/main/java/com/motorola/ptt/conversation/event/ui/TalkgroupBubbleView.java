/*
 * Bubble for talkgroup PTT calls. Creation adds the recorded-PTT icon, and bind sets the text to
 * "missed talkgroup" or plain "talkgroup" from the newest event. It also shows a recording notice
 * when the recording info says the call is recorded by the local user.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public class TalkgroupBubbleView extends PttBubbleView {

  public TalkgroupBubbleView(final Context context, final boolean isOutgoing) {
    super(context, isOutgoing);
  }

  public TalkgroupBubbleView(final Context context) {
    super(context);
  }

  public TalkgroupBubbleView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public TalkgroupBubbleView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onCreate(final boolean isOutgoing) {
    super.onCreate(isOutgoing);

    // The icon is inflated once at creation for the given direction, not on every bind.
    inflateRecordedPttIcon(isOutgoing);
  }

  @Override
  public void bind(final ConversationAdapterData conversation, final ConversationListItem listItem,
      final Contact contact, final RecordingInfo recordingInfo) {
    super.bind(conversation, listItem, contact, recordingInfo);

    boolean isMissed = listItem.getNewestConversationEvent().isMissed();

    setText(isMissed ? R.string.conversation_incoming_missed_tg : R.string.conversation_talkgroup);

    // A null recordingInfo or one recorded by someone else leaves the record message as the
    // superclass set it.
    if ((recordingInfo != null) && recordingInfo.getMe()) {
      setRecordMessage(R.string.talkgroup_call_being_recorded_me);
    }
  }
}
