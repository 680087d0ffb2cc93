/*
 * A recent-list entry built from a RecentConversation. It takes its name from the crowd alias and
 * its address from the conversation, passes null for the photo, and keeps the conversation for
 * later use.
 */
package com.motorola.ptt.entry;

import com.motorola.ptt.conversation.RecentConversation;

public class RecentEntry extends Entry {
    private final RecentConversation mRecentConversation;

    public RecentEntry(RecentConversation conversation) {
        super(
                LIST_RECENT,
                conversation.getCrowdAlias(),
                conversation.getAddress(),
                null
        );

        mRecentConversation = conversation;
    }

    public RecentConversation getRecentConversation() { return mRecentConversation; }

    /**
     * Requires equal conversations as well as the base equality.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof RecentEntry
                && mRecentConversation.equals(((RecentEntry) obj).mRecentConversation)
                && super.equals(obj);
    }
}
