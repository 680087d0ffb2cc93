/*
 * Shows a text message bubble and copies selected messages to the clipboard. Each bind sets the
 * text and pads it with non-breaking spaces so the time and status annex overlaying the bubble
 * does not cover the last words. The action mode adds a Copy item. Copying gathers the selected
 * bubbles, loads the user's own profile on a background thread, then builds the text on the main
 * thread. A single message is copied as plain text; several are copied as lines with a bracketed
 * date, a sender name and the text. fillBodyMessage writes the accumulated body to the clipboard
 * and shows a toast when its completion flag is set.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventUtils;
import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.contactLoad.Contact;

import java.util.ArrayList;
import java.util.List;

public final class MessageBubbleView extends MediaBubbleView<ConversationListItem> {

    private static final String TAG = "MessageBubbleView";

    private TextView mMessageView;
    private LinearLayout mAnnex;

    public MessageBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    public MessageBubbleView(Context context) {
        super(context);
    }

    public MessageBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty on purpose, so Enter does nothing on a text bubble.
     */
    @Override
    protected void onEnterPressed() {
    }

    private void refreshBubbleText() {
        final StringBuilder text = new StringBuilder(mMedia.getText());

        // Zero specs are UNSPECIFIED, so the annex reports its natural width even before it has
        // been laid out.
        mAnnex.measure(0, 0);

        final float annexWidth = mAnnex.getMeasuredWidth();
        final float nbsp = mMessageView.getPaint().measureText("\u00A0");
        float measuredWidth = 0f;

        // The ordinary space lets the padding wrap onto a new line instead of joining the last
        // word.
        text.append(' ');
        // Pad the message text with non-breaking spaces to leave room for the annex
        do {
            // The do-while adds at least one space and stops once the padding covers the annex;
            // e.g. a 60px annex and 10px spaces give 6 spaces.
            measuredWidth += nbsp;
            text.append('\u00A0');
        } while (measuredWidth < annexWidth);

        mMessageView.setText(text.toString());
    }

    @Override
    protected void onContentCreated() {
        super.onContentCreated();

        mMessageView = findViewById(R.id.bubble_text);
        mAnnex = findViewById(R.id.bubble_annex);

        mMessageView.setTextColor(getColor(R.color.bubble_theme_text_color));

        int linkColor = mIsOutgoing ? getColor(R.color.bubble_message_outgoing_link) : getColor(
                R.color.bubble_message_incoming_link);
        mMessageView.setLinkTextColor(linkColor);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);
        // The base menu is created first, then the copy entry is added.
        setupCopyMenuItem(menu, true);
        return true;
    }

    @Override
    public void bind(ConversationAdapterData viewData, ConversationListItem listItem,
            Contact contact, RecordingInfo recording) {
        super.bind(viewData, listItem, contact, recording);

        refreshBubbleText();
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        super.onActionItemClicked(actionMode, menuItem);
        int menuItemId = menuItem.getItemId();

        if (menuItemId == R.id.menu_conversation_copy) {
            copySelectedMessages();
            // Finishing ends the selection mode once the copy starts; the clipboard is filled
            // later by the background task.
            actionMode.finish();
        } else {
            // False lets other handlers process items this view does not own.
            return false;
        }
        return true;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.view_bubble_content_message;
    }

    public void copySelectedMessages() {
        StringBuilder conversationBody = new StringBuilder();

        List<BubbleView<ConversationListItem>> selectedMessageViewList = new ArrayList<>();
        // Only BubbleView items are kept so their list item, contact and direction fields can be
        // read.
        for (EventView<ConversationListItem> view : getSelectedItems()) {
            if (view instanceof BubbleView) {
                selectedMessageViewList.add((BubbleView<ConversationListItem>) view);
            }
        }

        // Stored in a local so the anonymous task can capture it.
        int selectedCount = selectedMessageViewList.size();

        // The local user's name is loaded off the main thread first, then every line is appended
        // in selection order.
        new AsyncTaskWrapper<Context, Void, Profile>() {
            @Override
            protected Profile doInBackground(Context... context) {
                // Runs off the main thread, so reading the profile does not block the UI.
                return ProfileUtils.getMyProfile(context[0]);
            }

            @Override
            protected void onPostExecute(Profile result) {
                // Before the own profile is stored there is no name to give outgoing lines.
                String myName = result != null ? result.getName() : null;
                if (selectedCount > 1) {
                    for (int i = 0; i < selectedCount; i++) {
                        boolean finished = i <= selectedCount - 1;
                        BubbleView<ConversationListItem> bubble = selectedMessageViewList.get(i);
                        appendSelectedMessage(conversationBody, bubble, true, finished, myName);
                    }
                } else {
                    appendSelectedMessage(conversationBody,
                            selectedMessageViewList.get(0), false, true, myName);
                }
            }
        }.execute(getContext());
    }

    private void appendSelectedMessage(StringBuilder conversationBody,
            BubbleView<ConversationListItem> view, boolean multiSelect, boolean completion,
            String myName) {
        if (ConversationEventUtils.isMessageType(view.mListItem)) {
            // Outgoing lines use the local name; incoming ones use the bubble's contact.
            String displayName = view.mIsOutgoing ? myName : view.getContact().getDisplayName();
            fillBodyMessage(conversationBody, view.mListItem.getNewestConversationEvent(),
                    displayName, multiSelect, completion);
        }
    }

    public void fillBodyMessage(StringBuilder conversationBody,
            ConversationEvent event, final String displayName,
            boolean multiSelect, boolean completion) {
        RemoteMedia media = event.getRemoteMedia();
        // Single-item copies leave out the date, name, separator and newline, so only the raw text
        // is copied.
        String formattedDate = multiSelect ? getDateFormatted(event.getTimestamp()) : "";
        String nextLine = multiSelect ? "\n" : "";
        String senderSeparator = multiSelect ? ": " : "";
        String messageText = media.getText();
        Context context = getContext();

        // [Today 01:10 AM]  Name: Message text
        conversationBody.append(formattedDate);
        conversationBody.append(!multiSelect ? "" : displayName);
        conversationBody.append(senderSeparator);
        conversationBody.append(messageText);
        conversationBody.append(nextLine);

        // Copies everything appended so far to the clipboard, not only this event.
        if (completion) {
            String copyLabel = getContext().getString(R.string.message_copied);
            ClipData clip = ClipData.newPlainText(copyLabel, conversationBody.toString());
            ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);

            // A missing clipboard service skips the copy, but the toast still appears.
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }

            Toast.makeText(context, copyLabel, Toast.LENGTH_SHORT).show();
        }
    }

    public String getDateFormatted(long timeInMilliseconds) {
        String strTime = DateUtils.formatDateTime(getContext(), timeInMilliseconds,
                DateUtils.FORMAT_SHOW_TIME);
        // Day resolution gives a whole-day relative label, and the result is wrapped as e.g.
        // "[Today 1:10 AM]  " with two trailing spaces before the name.
        String relativeDate = (String) DateUtils.getRelativeTimeSpanString(timeInMilliseconds,
                DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS,
                DateUtils.FORMAT_NUMERIC_DATE);
        return "[" + relativeDate + " " + strTime + "]  ";
    }
}
