/*
 * Feeds crowd call participants into a RecyclerView, one row per participant, using a separate
 * status layout for anyone neither pending nor joined. Members sit in one backing list that either
 * grows by appended pages or is replaced wholesale. Every read (count, item, id, view type) goes
 * through an optional CrowdMemberSearch that derives the visible list from that backing list, so
 * all positions refer to the filtered view. Binding fills in the name, owner tag, avatar, a
 * temporary profile label and the contact link. It then either bolds joined members or shows a
 * status text and fades the avatar.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;
import com.motorola.ptt.callmanager.crowd.ParticipantStatus;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;

import java.util.ArrayList;
import java.util.List;

public class CrowdMemberListAdapter extends RecyclerView.Adapter<CrowdMemberListAdapter.CrowdMemberViewHolder> {

    /**
     * Row kinds chosen in getItemViewType: 0 for pending or joined members, 1 for every other
     * status, which gets the layout with a status text.
     */
    private static final int VIEW_TYPE_DEFAULT = 0;
    private static final int VIEW_TYPE_STATUS = 1;

    /**
     * Holds all members handed in so far; only addMembers and setMembers change it, and readers
     * see it through getSearchList.
     */
    private final List<CrowdCallParticipant> mList;

    /**
     * Null until the fragment sets it; while null the whole backing list is shown.
     */
    private CrowdMemberSearch crowdMemberSearch;

    CrowdMemberListAdapter() {
        // Row ids come from getItemId, which returns the participant id, so each participant must
        // have a distinct id.
        setHasStableIds(true);
        mList = new ArrayList<>();
    }

    /**
     * Returns the list every position refers to: the search result derived from mList when a
     * search is set, otherwise mList itself.
     */
    private List<CrowdCallParticipant> getSearchList() {
        if (crowdMemberSearch != null) {
            return crowdMemberSearch.getList(mList);
        } else {
            return mList;
        }
    }

    /**
     * Reports the insertion at the old end in backing-list positions; with 20 rows and 20 new
     * members it notifies positions 20 to 39.
     */
    public void addMembers(List<CrowdCallParticipant> members) {
        int size = mList.size();
        mList.addAll(members);
        notifyItemRangeInserted(size, members.size());
    }

    /**
     * Clears and refills the list and reports the whole data set as changed, so the rows shown
     * before, whatever search was set when they were laid out, are all replaced.
     */
    public void setMembers(List<CrowdCallParticipant> members) {
        mList.clear();
        mList.addAll(members);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CrowdMemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // onBindViewHolder tells the two layouts apart by whether the holder found a
        // contact_status view.
        int layout = viewType == VIEW_TYPE_STATUS ? R.layout.crowd_member_status_item_view : R.layout.crowd_member_item_view;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new CrowdMemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CrowdMemberViewHolder holder, int position) {
        CrowdCallParticipant mem = getItem(position);
        holder.mContactNameText.setText(mem.getDisplayName());

        holder.mOwnerText.setVisibility(mem.isOwner() ? View.VISIBLE : View.GONE);

        String ufmi = mem.getAddress();
        Profile profile = new Profile(ufmi, mem.getDisplayName());
        Context c = holder.itemView.getContext();
        ProfileUtils.loadImage(profile, holder.mContactBadge,
                ProfileUtils.AvatarSize.ITEM,
                R.drawable.ic_contact_picture_holo_light, c);

        // The label shows only when a profile name is set and the display name is itself a valid
        // PTT address. Both branches set visibility because holders are reused, so a recycled row
        // would otherwise keep another member's label.
        if (mem.getProfileName() != null
                && PttUtils.isValidPttAddress(mem.getDisplayName())) {
            holder.mProfileName.setText(
                    c.getString(R.string.temporary_profilename_label, mem.getProfileName()));
            holder.mProfileName.setVisibility(View.VISIBLE);
        } else {
            holder.mProfileName.setVisibility(View.GONE);
        }

        // Without a looked-up contact the badge still gets the address, paired with a null lookup
        // URI.
        Contact lookupContact = mem.getContact();
        if (lookupContact == null) {
            holder.mContactBadge.assignContact(null, mem.getAddress());
        } else {
            holder.mContactBadge.assignContact(
                    lookupContact.getLookupUri(), mem.getAddress());
        }

        // Default layout: joined members are bold and pending ones normal, set on every bind so a
        // recycled row does not keep the previous style.
        if (holder.mStatusText == null) {
            int isBold = (mem.getStatus() == ParticipantStatus.Joined ? Typeface.BOLD : Typeface.NORMAL);
            holder.mContactNameText.setTypeface(null, isBold);
        } else {
            // Only Left and NotCapable have a text; any other status leaves status null, and
            // setText(null) clears the view.
            String status = null;
            switch (mem.getStatus()) {
                case Left:
                    status = c.getString(R.string.status_dropped);
                    break;
                case NotCapable:
                    status = c.getString(R.string.status_not_capable);
                    break;
                default:
                    break;
            }
            holder.mStatusText.setText(status);
            // Applied on every status-row bind; default rows are never faded because RecyclerView
            // reuses holders only within one view type.
            holder.mContactBadge.setAlpha(80);     //fade the avatar
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Pending and Joined map to the default row; every other status, for example Left or
        // NotCapable, maps to the status row.
        ParticipantStatus params = getItem(position).getStatus();
        return params != ParticipantStatus.Pending && params != ParticipantStatus.Joined ? VIEW_TYPE_STATUS : VIEW_TYPE_DEFAULT;
    }

    @Override
    public int getItemCount() {
        return getSearchList().size();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    /**
     * Looks up each row view once; mStatusText is null for the default layout and non-null for the
     * status layout.
     */
    static class CrowdMemberViewHolder extends RecyclerView.ViewHolder {
        final PttContactBadge mContactBadge;
        final TextView mContactNameText;
        final TextView mStatusText;
        final TextView mOwnerText;
        final TextView mProfileName;

        CrowdMemberViewHolder(@NonNull View itemView) {
            super(itemView);
            mContactBadge = itemView.findViewById(R.id.contact_avatar);
            mContactNameText = itemView.findViewById(R.id.contact_name);
            mStatusText = itemView.findViewById(R.id.contact_status);
            mOwnerText = itemView.findViewById(R.id.contact_owner);
            mProfileName = itemView.findViewById(R.id.contact_profile);
        }
    }

    /**
     * Position indexes the filtered list, so it is valid only below getItemCount.
     */
    public CrowdCallParticipant getItem(int position) {
        return getSearchList().get(position);
    }

    public List<CrowdCallParticipant> getItems() {
        return getSearchList();
    }

    /**
     * Sends no change notice, so the caller must refresh the rows afterwards, as finishSearch does
     * with notifyDataSetChanged.
     */
    public void setCrowdMemberSearch(CrowdMemberSearch crowdMemberSearch) {
        this.crowdMemberSearch = crowdMemberSearch;
    }
}
