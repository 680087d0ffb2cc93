/*
 * Adapts the recent-conversations list, making non-header rows long-clickable and finding the
 * address of the first real conversation.
 */
package com.motorola.ptt.recents.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.EntrySelectedListener;
import com.motorola.ptt.entry.NamedItemAdapter;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.ui.NamedItemViewHolder;

final class ConversationListAdapter extends NamedItemAdapter {
    ConversationListAdapter(EntrySelectedListener listener) {
        super(listener);
    }

    @Override
    public NamedItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        NamedItemViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        // item type 1 marks section headers, which are not long-clickable
        if (viewType != 1) {
            viewHolder.itemView.setLongClickable(true);
        }
        return viewHolder;
    }

    /**
     * Scans rows in order, skipping null items and headers of type 1, and returns the first
     * conversation's address. It returns null for an empty or header-only list, and it treats
     * every non-header item as an Entry.
     */
    @Nullable
    String findFirstConversation() {
        for (int i = 0; i < getItemCount(); i++) {
            NamedListItem item = getItem(i);
            if (item != null && item.getItemType() != 1) {
                return ((Entry)item).getAddress();
            }
        }
        return null;
    }
}
