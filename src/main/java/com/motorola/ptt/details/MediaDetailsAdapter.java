/*
 * Binds MediaDetailsItem rows to a RecyclerView that shows, for each recipient, a name, a contact
 * badge, a delivery status icon and text, and a relative timestamp. setItems replaces the whole
 * list and clear empties it, and both are followed by a full refresh. Because stable ids are on,
 * getItemId returns each row's event status id. Binding works out how to show the status from the
 * item's EventStatus, grays out rows whose target lacks the media capability, and attaches click
 * handlers that only log analytics events.
 */
package com.motorola.ptt.details;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventAction;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.ui.PttContactBadge;

import java.util.ArrayList;
import java.util.List;

final class MediaDetailsAdapter extends RecyclerView.Adapter<MediaDetailsItemViewHolder> {

    /**
     * Starts empty, so getItemCount is 0 before setItems. After setItems this field holds the
     * caller's own list object, so clear() empties that list as well.
     */
    private List<MediaDetailsItem> mList = new ArrayList<>();

    MediaDetailsAdapter() {
        // Stable ids let RecyclerView keep views matched to rows across notifyDataSetChanged.
        // getItemId must therefore return a distinct id for each row, and it takes that id from
        // the event status.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public MediaDetailsItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = inflater.inflate(R.layout.item_media_member_status, parent, false);
        return new MediaDetailsItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaDetailsItemViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        MediaDetailsItem item = mList.get(position);

        // Set contact name and photo
        holder.mContactName.setText(item.getDisplayName());
        // The badge is tied to both the contact lookup URI and the raw address. The lookup URI
        // stays null when no contact was matched or READ_CONTACTS was not granted.
        holder.mPhoto.assignContact(item.getLookupUri(), item.getEventStatus().getAddress());
        Profile profile = new Profile(item.getEventStatus().getAddress(), item.getDisplayName());
        ProfileUtils.loadImage(profile, holder.mPhoto);

        // Set timestamp
        long timestamp = item.getEventStatus().getTimestamp();
        // A timestamp of 0 or less shows no date. Otherwise the date is relative with a day as the
        // smallest unit, anything older than a week is shown as an absolute date, all fields are
        // abbreviated and the year is included.
        CharSequence date = timestamp > 0
                ? DateUtils.getRelativeDateTimeString(context,
                        timestamp, DateUtils.DAY_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR)
                : "";

        // Set status icon and text
        EventStatus.Status status = item.getEventStatus().getStatus();
        int statusIconVisibility;
        String statusText;
        int icon;
        // Paused, Transferring and Pending share the clock icon and the pending text. Any other
        // status outside Sent and Delivered hides both the icon and the status text.
        switch (status) {
            case Paused:
            case Transferring:
            case Pending:
                icon = R.drawable.ic_schedule;
                statusIconVisibility = View.VISIBLE;
                statusText = context.getString(R.string.status_pending);
                break;
            case Sent:
                icon = R.drawable.ic_done;
                statusIconVisibility = View.VISIBLE;
                statusText = context.getString(R.string.status_sent);
                break;
            case Delivered:
                icon = R.drawable.ic_done_all;
                statusIconVisibility = View.VISIBLE;
                statusText = context.getString(R.string.status_delivered);
                break;
            default:
                icon = 0;
                statusIconVisibility = View.GONE;
                statusText = null;
                break;
        }

        boolean enabled = true;
        // A target without the capability overrides the status display unless the message was
        // already Delivered. For example, a Pending row for a non-capable member loses its clock
        // icon and pending text, shows the not-capable string in place of the date, and is
        // disabled. A Delivered row for the same member still shows normally.
        if (!item.isMediaCapable() && status != EventStatus.Status.Delivered) {
            // Grayed out item because target not media capable
            statusIconVisibility = View.GONE;
            date = context.getString(R.string.status_not_capable);
            enabled = false;
        }

        // One visibility value drives both the icon and the status text, so the two always appear
        // or hide together.
        holder.mStatusIcon.setVisibility(statusIconVisibility);
        holder.mStatusIcon.setImageResource(icon);
        holder.mContactStatus.setVisibility(statusIconVisibility);
        holder.mContactStatus.setText(statusText);
        holder.mTimestamp.setText(date);
        holder.setEnabled(enabled);

        // Listeners are recreated on every bind so each one belongs to the current row. All three
        // only log an analytics event: the source tells the badge from the row body, and the
        // action tells a short press from a long press.
        holder.mPhoto.setOnPostClickEvent(new PttContactBadge.OnPostClickListener() {
            @Override
            public void onPostClick() {
                AnalyticsWrapper.logClickOnViewDetails(
                        EventSource.ClickInsideViewDetailsSource.ContactBadge,
                        EventAction.MediaDetailsEventAction.SHORT);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsWrapper.logClickOnViewDetails(
                        EventSource.ClickInsideViewDetailsSource.ContactBody,
                        EventAction.MediaDetailsEventAction.SHORT);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AnalyticsWrapper.logClickOnViewDetails(
                        EventSource.ClickInsideViewDetailsSource.ContactBody,
                        EventAction.MediaDetailsEventAction.LONG);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        return mList.get(position).getEventStatus().getId();
    }

    void setItems(List<MediaDetailsItem> list) {
        // The list is kept by reference, not copied. Each change is followed by a full refresh
        // because no diff is computed.
        mList = list;
        notifyDataSetChanged();
    }

    void clear() {
        mList.clear();
        notifyDataSetChanged();
    }
}
