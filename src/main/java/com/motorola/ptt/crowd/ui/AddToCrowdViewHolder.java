/*
 * Binds an add-to-crowd entry to a row that shows its name, a group icon and an enterprise badge.
 * The row is enabled only when canAdd holds; otherwise a subtitle says why it is disabled.
 */
package com.motorola.ptt.crowd.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.ui.NamedItemViewHolder;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.ViewUtils;
import com.motorola.ptt.util.ViewUtilsKt;

public class AddToCrowdViewHolder extends NamedItemViewHolder<AddToCrowdEntry> {

    private final TextView mTitle, mSubtitle;
    private final PttContactBadge mPhoto;
    private final ImageView mGroupEnterprise;


    public AddToCrowdViewHolder(View itemView, ViewGroup parent) {
        super(itemView, parent);

        mTitle = (TextView) itemView.findViewById(R.id.title);
        mSubtitle = (TextView) itemView.findViewById(R.id.subtitle);
        mPhoto = (PttContactBadge) itemView.findViewById(R.id.photo);
        mGroupEnterprise = (ImageView) itemView.findViewById(R.id.group_enterprise_badge);

        // Stops the badge from taking clicks of its own.
        mPhoto.setClickable(false);
    }

    @Override
    public void bind(AddToCrowdEntry item) {
        mTitle.setText(item.getName());
        mPhoto.setImageResource(R.drawable.ic_menu_group_call);
        mGroupEnterprise.setVisibility(ViewUtilsKt.toVisibility(item.isEnterprise()));

        if (item.canAdd()) {
            setEnabled(true);
            mSubtitle.setVisibility(View.GONE);
        } else {
            // Reasons are checked in order, so a non-owner sees the not-owner text even if the
            // crowd is also full; the last branch is reached only by owners who are not members,
            // where a false canAdd means the limit was reached.
            int subtitleRes;
            if (!item.isOwner()) subtitleRes = R.string.add_to_crowd_not_owner;
            else if (item.isAlreadyMember()) subtitleRes = R.string.add_to_crowd_already_added;
            else subtitleRes = R.string.add_to_crowd_full;

            mSubtitle.setText(subtitleRes);

            setEnabled(false);
            mSubtitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the state to the row and to each child view so the text and photo match it; bind
     * sets it on every call because rows are recycled.
     */
    private void setEnabled(boolean enabled) {
        itemView.setEnabled(enabled);
        mTitle.setEnabled(enabled);
        mSubtitle.setEnabled(enabled);
        ViewUtils.setViewEnabled(enabled, mPhoto);
    }

}
