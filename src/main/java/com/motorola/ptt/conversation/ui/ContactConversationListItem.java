/*
 * List item for a contact entry in a conversation, carrying that contact's vCard next to the
 * collapsed events held by the base class.
 */
package com.motorola.ptt.conversation.ui;

import com.motorola.ptt.conversation.ConversationEvent;

import ezvcard.VCard;

import java.util.List;

public final class ContactConversationListItem extends ConversationListItem {
    /**
     * Null until setVCardContact is called.
     */
    private VCard mVCardContact;

    /**
     * Package-private, so only classes in this package can create these items.
     */
    ContactConversationListItem(AdapterEventType adapterEventType, List<ConversationEvent> collapsedEvents, boolean enableCollapse) {
        super(adapterEventType, collapsedEvents, enableCollapse);
    }

    public VCard getVCardContact() {
        return mVCardContact;
    }

    public void setVCardContact(VCard vcardContact) {
        mVCardContact = vcardContact;
    }
}
