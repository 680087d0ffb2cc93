/*
 * Date header row in the conversation list. Each constructor inflates the section layout into this
 * view and keeps its text view. bind then writes the newest event's timestamp, formatted by
 * DateUtils.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.DateUtils;
import com.motorola.ptt.util.contactLoad.Contact;

public final class TimeSectionView extends EventView {

  private TextView mSectionText;

  public TimeSectionView(final Context context) {
    super(context);

    // Inflation happens in every constructor, so mSectionText is set before any bind call.
    onCreateView(context);
  }

  public TimeSectionView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    onCreateView(context);
  }

  public TimeSectionView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    onCreateView(context);
  }

  private void onCreateView(final Context context) {
    LayoutInflater.from(context).inflate(R.layout.conversation_time_section, this);
    mSectionText = findViewById(R.id.time_text);
  }

  @Override
  public void bind(final ConversationAdapterData conversation, final ConversationListItem listItem,
      final Contact contact, final RecordingInfo recordingInfo) {
    ConversationEvent event = listItem.getNewestConversationEvent();

    // Only the timestamp is used; the conversation, contact and recording arguments are ignored.
    mSectionText.setText(DateUtils.getFormattedDate(getContext(), event.getTimestamp()));
  }
}
