/*
 * Holds an item view that must itself be an EventView; the constructor casts it and gives every
 * row the conversation selector background.
 */
package com.motorola.ptt.conversation.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.event.ui.EventView;

public class ConversationItemViewHolder extends RecyclerView.ViewHolder {

    public final EventView<ConversationListItem> eventView;

    public ConversationItemViewHolder(View view) {
        super(view);
        // The cast fails with ClassCastException if the view passed in is not an EventView.
        this.eventView = (EventView<ConversationListItem>) view;
        this.eventView.setBackgroundResource(R.drawable.conversation_selector_color);
    }
}
