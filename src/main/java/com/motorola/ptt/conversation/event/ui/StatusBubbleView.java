/*
 * Adds a delivery-status icon to conversation bubbles. bind reads the global status of the list
 * item's newest event and passes it to setStatus, which picks the icon, tint and accessibility
 * text. The icon view must come from onContentCreated before bind runs, because setStatus uses it
 * directly. The action-mode menu gets an info item that opens MediaDetailsActivity for the same
 * newest event.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.details.MediaDetailsActivity;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public abstract class StatusBubbleView<T extends ConversationListItem> extends BubbleView<T> {

  private ImageView mStatusImage;
  /**
   * Last status read in bind; subclasses can branch on it after calling super.bind.
   */
  protected EventStatus.Status mStatus;

  public StatusBubbleView(final Context context, final boolean isOutgoing) {
    super(context, isOutgoing);
  }

  public StatusBubbleView(final Context context) {
    super(context);
  }

  public StatusBubbleView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public StatusBubbleView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onContentCreated() {
    super.onContentCreated();

    mStatusImage = findViewById(R.id.bubble_status);
  }

  @Override
  public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
    super.onCreateActionMode(mode, menu);

    // The info item is requested only for outgoing bubbles in a crowd conversation, meaning one
    // with a non-null mCrowd.
    setupInfoMenuItem(menu, mCrowd != null && mIsOutgoing);
    return true;
  }

  @Override
  public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
    super.onActionItemClicked(mode, item);

    // The result of super is ignored, so this returns true only when the info item was handled
    // here.
    boolean ret = false;

    int itemId = item.getItemId();
    if (itemId == R.id.menu_conversation_info) {
      // The action mode is closed before the details screen starts, so selection mode isn't left
      // open behind it.
      mode.finish();
      showMediaDetails();
      ret = true;
    }

    return ret;
  }

  @Override
  public void bind(final ConversationAdapterData conversation, final T listItem,
      final Contact contact, final RecordingInfo recordingInfo) {
    super.bind(conversation, listItem, contact, recordingInfo);

    boolean isCrowd = (mCrowd != null);

    ConversationEvent mediaEvent = listItem.getNewestConversationEvent();
    // The icon reflects the newest event of the list item, not any older events grouped into it.
    mStatus = mediaEvent.getGlobalStatus();
    setStatus(mStatus, isCrowd);
  }

  /**
   * Incoming bubbles and a null status hide the icon. Otherwise the icon is tinted with the theme
   * status color using MULTIPLY. Delivered shows a double check and Sent a single check, but both
   * are hidden in crowds. Cancelled, Pending, Paused, Transferring and any other status get the
   * clock icon.
   */
  protected void setStatus(EventStatus.Status status, boolean isCrowd) {
    if ((status == null) || !mIsOutgoing) {
      mStatusImage.setVisibility(View.GONE);
      return;
    }

    mStatusImage.setVisibility(View.VISIBLE);
    int color = getColor(R.color.bubble_theme_status_color);
    mStatusImage.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

    switch (status) {
      case Delivered:
        if (isCrowd) {
          mStatusImage.setVisibility(View.GONE);
        } else {
          mStatusImage.setImageResource(R.drawable.ic_done_all);
          mStatusImage.setContentDescription(getResources().getString(R.string.status_delivered));
        }
        break;
      case Sent:
        if (isCrowd) {
          mStatusImage.setVisibility(View.GONE);
        } else {
          mStatusImage.setImageResource(R.drawable.ic_done);
          mStatusImage.setContentDescription(getResources().getString(R.string.status_sent));
        }
        break;
      case Cancelled:
        mStatusImage.setVisibility(View.GONE);
        // hidden, but still gets the pending image and description
      case Pending:
      case Paused:
      case Transferring:
      default:
        mStatusImage.setImageResource(R.drawable.ic_schedule);
        mStatusImage.setContentDescription(getResources().getString(R.string.status_pending));
        break;
    }
  }

  protected void showMediaDetails() {
    Intent intent = new Intent(getContext(), MediaDetailsActivity.class);
    intent.putExtra("address", mConversation.getAddress());
    intent.putExtra("extra_conversation_event",
        mListItem.getNewestConversationEvent());
    // NEW_TASK lets the activity start from a context that may not be an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(intent);
  }
}
