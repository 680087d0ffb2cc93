package com.motorola.ptt.entry.ui;

import static android.text.format.DateUtils.DAY_IN_MILLIS;
import static android.text.format.DateUtils.FORMAT_NUMERIC_DATE;
import static android.text.format.DateUtils.FORMAT_SHOW_TIME;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.ConversationEventUtils;
import com.motorola.ptt.conversation.RecentConversation;
import com.motorola.ptt.entry.RecentEntry;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.DateUtils;
import com.motorola.ptt.util.ViewUtilsKt;

import java.util.List;

/**
 * Row for a recent conversation: the name, last event summary, time, attachment and status icons,
 * and the unread count.
 */
public final class RecentViewHolder extends NamedItemViewHolder<RecentEntry> {

  /**
   * The largest unread count shown as a number. Higher counts display as "+99".
   */
  private static final int LIMIT_EVENTS = 99;

  private final View mItemView;
  private final TextView mName;
  private final TextView mProfileName;
  private final TextView mSubtitle;
  private final TextView mDate;
  private final TextView mNewConversation;
  private final PttContactBadge mPhoto;
  private final ImageView mAttachment;
  private final ImageView mStatus;
  private final ImageView mGroupEnterprise;

  /**
   * Each holder creates its own DAO, and bind queries it for new events on every call.
   */
  private final ConversationEventDAO mConversationEventDao = new ConversationEventDAO();

  public RecentViewHolder(@NonNull final View itemView, final ViewGroup parent, boolean contactClickable) {
    super(itemView, parent);

    mItemView = itemView;
    mName = itemView.findViewById(R.id.title);
    mProfileName = itemView.findViewById(R.id.text_view_profile_name);
    mSubtitle = itemView.findViewById(R.id.subtitle);
    mDate = itemView.findViewById(R.id.date);
    mNewConversation = itemView.findViewById(R.id.text_view_new_conversations);
    mPhoto = itemView.findViewById(R.id.photo);
    mAttachment = itemView.findViewById(R.id.image_view_attachment_type);
    mStatus = itemView.findViewById(R.id.image_view_call_status);
    mGroupEnterprise = itemView.findViewById(R.id.group_enterprise_badge);

    mPhoto.setDontPressWithParent(true); // The badge is not pressed together with its parent row
    mPhoto.setClickable(contactClickable);
    mDate.setVisibility(View.VISIBLE);
  }

  @Override
  public void bind(final RecentEntry item) {

    final Context context = mItemView.getContext();

    mProfileName.setText(item.getProfileName());

    final RecentConversation recent = item.getRecentConversation();

    if (mPhoto.isClickable()) {
      mPhoto.assignContact(item.getLookupUri(), item.getAddress());
    }

    mGroupEnterprise.setVisibility(ViewUtilsKt.toVisibility(recent.getCrowdIsEnterprise()));

    // A profile image is loaded only when the conversation has no crowd owner address.
    if (recent.getCrowdOwnerAddress() == null) {
      ProfileUtils.loadImage(
          new Profile(item.getAddress(), ConversationEventUtils.getInitials(item)), mPhoto);
    }

    // The attachment is reset to hidden first, so a recycled row never keeps an icon from another
    // conversation. Only Location, LiveLocation and Media types show it.
    mAttachment.setVisibility(View.GONE);

    switch (recent.getType()) {
      case Location:
        mAttachment.setVisibility(View.VISIBLE);
        mAttachment.setImageResource(R.drawable.ic_location);
        break;
      case LiveLocation:
        mAttachment.setVisibility(View.VISIBLE);
        mAttachment.setImageResource(R.drawable.ic_gps_fixed);
        break;
      case Media:
        mAttachment.setVisibility(View.VISIBLE);
        // The subtype is used as an ordinal into EventMediaSubtype. A value outside that enum's
        // range throws ArrayIndexOutOfBoundsException.
        switch (ConversationEvent.EventMediaSubtype.values()[recent.getSubtype()]) {
          case AutoVoiceNotes:
          case VoiceNote:
            mAttachment.setImageResource(R.drawable.ic_mic_conversation);
            break;
          // Text-only media has no attachment, so it undoes the VISIBLE set just above.
          case TextOnly:
            mAttachment.setVisibility(View.GONE);
            break;
          case File:
            mAttachment.setImageResource(R.drawable.ic_insert_drive_file);
            break;
          case Image:
            mAttachment.setImageResource(R.drawable.ic_image_attachment);
            break;
          case Contact:
            mAttachment.setImageResource(R.drawable.ic_contact_page);
            break;
        }
        break;
    }

    mAttachment.setColorFilter(ContextCompat.getColor(context, R.color.theme_color));

    // Without a name, the title's end constraint is dropped
    final String name = item.getName();
    // The row's ConstraintLayout is cloned, the title's END constraint is cleared, and the result
    // is applied back. Ellipsizing is turned off too. This change is never reversed when the row
    // is later bound to an entry that has a name.
    if (TextUtils.isEmpty(name)) {
      final ConstraintSet constraints = new ConstraintSet();
      constraints.clone((ConstraintLayout) mItemView);
      constraints.clear(mName.getId(), ConstraintSet.END);
      constraints.applyTo((ConstraintLayout) mItemView);
      mName.setEllipsize(null);
    }
    mName.setText(item.getDisplayName());

    final long timestamp = recent.getTimestamp();
    final String date;
    // Today shows the time only. Adding one day to the timestamp and finding it is today means it
    // was yesterday. Anything older gets a numeric date.
    if (DateUtils.isToday(timestamp)) {
      date = DateUtils.formatDateTime(context, timestamp, FORMAT_SHOW_TIME);
    } else if (DateUtils.isToday(timestamp + DAY_IN_MILLIS)) {
      date = context.getResources().getString(R.string.yesterday);
    } else {
      date = String.valueOf(DateUtils.getRelativeTimeSpanString(timestamp, DAY_IN_MILLIS,
          DAY_IN_MILLIS, FORMAT_NUMERIC_DATE));
    }
    mDate.setText(date);

    final List<?> events = mConversationEventDao
        .getNewEvents(context, item.getAddress());
    // The count is the size of the full list of new events, so every new event is loaded just to
    // count them.
    final int newEventsCount = events.size();
    final boolean hasNewEvents = newEventsCount > 0;
    mNewConversation.setVisibility(hasNewEvents ? View.VISIBLE : View.GONE);

    mNewConversation.setText(String.valueOf(newEventsCount));
    // The count text is set first and then replaced once it is over the limit. For example, 150
    // new events shows "+99".
    if (newEventsCount > LIMIT_EVENTS) {
      mNewConversation.setText(String.format("+%s", LIMIT_EVENTS));
    }

    final int statusImage = ConversationEventUtils.getEventStatus(recent, mAttachment);
    // A resource id of 0 or less means there is no status icon for this event.
    if (statusImage > 0) {
      mStatus.setVisibility(View.VISIBLE);
      mStatus.setImageResource(statusImage);
    } else {
      mStatus.setVisibility(View.GONE);
    }

    // The subtitle is bold while the conversation has unread events.
    mSubtitle.setTypeface(null, hasNewEvents ? Typeface.BOLD : Typeface.NORMAL);
    mSubtitle.setText(ConversationEventUtils.getEventDescription(context, recent, false));
  }
}
