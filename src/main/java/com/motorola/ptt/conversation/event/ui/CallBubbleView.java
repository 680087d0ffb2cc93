/*
 * Bubble for call events. A click, the Enter key or the Info action item opens
 * EventDetailsActivity for this conversation. Text and icon are tinted by direction, and
 * forwarding is turned off.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.details.EventDetailsActivity;

import java.util.List;

public class CallBubbleView extends BubbleView<ConversationListItem> implements View.OnClickListener {
    private TextView mTextView;
    private ImageView mBubbleIcon;

    public CallBubbleView(Context context) {
        super(context);
    }

    public CallBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CallBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    protected void setText(int textId) {
        mTextView.setText(textId);
    }

    protected void setBubbleIcon(int resId) {
        mBubbleIcon.setImageResource(resId);
    }

    @Override
    public void onClick(View v) {
        // Clicks and Enter are ignored while mDisableClick is set, but the Info action item is not
        // affected by it.
        if (!mDisableClick) {
            showEventDetails(mConversation, mListItem);
        }
    }

    @Override
    protected void onEnterPressed() {
        if (!mDisableClick) {
            showEventDetails(mConversation, mListItem);
        }
    }

    @Override
    protected void onContentCreated() {
        super.onContentCreated();
        // The click listener goes on the inner bubble, not on this outer view.
        this.mBubble.setOnClickListener(this);

        mTextView = findViewById(R.id.bubble_text);
        mBubbleIcon = findViewById(R.id.bubble_icon);

        int textColor;
        // Outgoing bubbles use primary_dark for text and icon, and incoming bubbles use black.
        // SRC_IN repaints the icon's opaque pixels in that single colour.
        if (mIsOutgoing) {
            textColor = getColor(R.color.primary_dark);
        } else {
            textColor = getColor(android.R.color.black);
        }

        mTextView.setTextColor(textColor);
        mBubbleIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);
        setupInfoMenuItem(menu, true);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        super.onActionItemClicked(mode, item);

        if (item.getItemId() == R.id.menu_conversation_info) {
            // The action mode is finished before the details screen opens.
            mode.finish();
            showEventDetails(mConversation, mListItem);

            return true;
        }

        return false;
    }

    /**
     * Sends the conversation address and the item's last event as the initial event. The first
     * event is added as extra_last_conversation_event only when this bubble is not the final list
     * item. The events list must be non-empty, and with a single event both extras carry the same
     * event.
     */
    private void showEventDetails(Conversation conversation, ConversationListItem item) {
        List<ConversationEvent> events = item.getEvents();
        Intent intent = new Intent(mContext, EventDetailsActivity.class);
        intent.putExtra("address", conversation.getAddress());
        intent.putExtra(
                "extra_initial_conversation_event",
                events.get(events.size() - 1));

        if (!mIsLastBubble) {
            intent.putExtra(
                    "extra_last_conversation_event",
                    events.get(0));
        }
        mContext.startActivity(intent);
    }

    @Override
    protected boolean canForward() {
        return false;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.view_bubble_content_call;
    }
}
