/*
 * Caches the child views of one member status row so binding does not repeat findViewById. It also
 * switches their enabled state together for rows whose target cannot receive the media.
 */
package com.motorola.ptt.details;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.ViewUtils;

final class MediaDetailsItemViewHolder extends RecyclerView.ViewHolder {
    final ImageView mStatusIcon;
    final PttContactBadge mPhoto;
    final TextView mContactName;
    final TextView mContactStatus;
    final TextView mTimestamp;

    public MediaDetailsItemViewHolder(@NonNull View itemView) {
        super(itemView);
        mStatusIcon = itemView.findViewById(R.id.status_icon);
        mPhoto = itemView.findViewById(R.id.photo);
        mContactName = itemView.findViewById(R.id.title);
        mContactStatus = itemView.findViewById(R.id.status_text);
        mTimestamp = itemView.findViewById(R.id.timestamp);
        mPhoto.setDontPressWithParent(true);
    }

    /**
     * Applies one enabled flag to all four text and icon views, and through ViewUtils to the
     * badge. The adapter calls this on every bind, so a recycled row never keeps a previous row's
     * gray state.
     */
    public void setEnabled(boolean enabled) {
        mStatusIcon.setEnabled(enabled);
        mContactName.setEnabled(enabled);
        mContactStatus.setEnabled(enabled);
        mTimestamp.setEnabled(enabled);
        ViewUtils.setViewEnabled(enabled, mPhoto);
    }
}
