/*
 * Bundles the conversation, optional crowd, items and contacts that the adapter shows, replacing a
 * null list or map with an empty one so the adapter's copying never sees null. It also keeps a
 * reference to an adapter so clearSelectionData can clear that adapter's selection.
 */
package com.motorola.ptt.conversation.ui;

import androidx.annotation.Nullable;

import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.util.contactLoad.Contact;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConversationAdapterData {

    private final Conversation mConversation;
    private final Crowd mCrowd;
    private final List<ConversationListItem> mConversationListItems;
    private final Map<String, Contact> mContactMap;
    /**
     * Not set by the constructor; it stays null until setConversationAdapter is called.
     */
    private ConversationAdapter mConversationAdapter;

    ConversationAdapterData(@Nullable Conversation conversation,
                            @Nullable Crowd crowd,
                            @Nullable List<ConversationListItem> conversationListItems,
                            @Nullable Map<String, Contact> contactMap) {

        mConversation = conversation;
        mCrowd = crowd;
        // The empty defaults are read-only, so callers must not write through the getters.
        mContactMap = contactMap == null
                ? Collections.emptyMap()
                : contactMap;
        mConversationListItems = conversationListItems == null
                ? Collections.emptyList()
                : conversationListItems;
    }

    public Conversation getConversation() {
        return mConversation;
    }

    public Crowd getCrowd() {
        return mCrowd;
    }

    public List<ConversationListItem> getConversationListItems() {
        return mConversationListItems;
    }

    public Map<String, Contact> getContactMap() {
        return mContactMap;
    }

    public void setConversationAdapter(ConversationAdapter conversationAdapter){
        mConversationAdapter = conversationAdapter;
    }

    public void clearSelectionData() {
        // Does nothing when no adapter has been attached.
        if(mConversationAdapter != null){
            mConversationAdapter.clearSelection();
        }
    }
}
