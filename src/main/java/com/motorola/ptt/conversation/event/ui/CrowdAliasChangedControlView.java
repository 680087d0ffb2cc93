/*
 * Shows a control message when a group's alias changes. It chooses between a portal wording, an
 * owner wording and a wording that names the owner, in that order of precedence. In the last case
 * both names are shortened to fixed lengths.
 */
package com.motorola.ptt.conversation.event.ui;

import android.annotation.SuppressLint;
import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

@SuppressLint("ViewConstructor")
public class CrowdAliasChangedControlView extends ControlView {

    /**
     * Character limits for the shortened owner name and the new alias.
     */
    public final int MAX_ELLIPSIZE_OWNER = 10;
    public final int MAX_ELLIPSIZE_GROUP = 20;

    public CrowdAliasChangedControlView(Context context) {
        super(context);
    }

    @Override
    public void bind(
            ConversationAdapterData adapterData, ConversationListItem listItem, Contact contact,
            RecordingInfo recordingInfo)
    {
        super.bind(adapterData, listItem, contact, recordingInfo);
        String myId = MainApp.getInstance().getIpDispatch().getDispatchId();
        String ownerId = adapterData.getCrowd().getOwnerAddress();
        // The new alias comes from the event's control data, not from the crowd, which may not
        // reflect it yet.
        String alias = listItem.getNewestConversationEvent().getControlMessageData();
        if (listItem.getNewestConversationEvent().getIsFromPortal()) {
            setText(R.string.conversation_crowd_changed_alias_portal, alias);
        } else if (myId.equals(ownerId)) {
            setText(R.string.conversation_crowd_owner_changed_alias, alias);
        } else {
            // The owner is shown by contact display name when a contact is known, or by owner
            // address otherwise, cut to 10 characters; the alias is cut to 20.
            setText(R.string.conversation_crowd_changed_alias,
                    getEllipsizeString(contact != null ? contact.getDisplayName() : ownerId,
                            MAX_ELLIPSIZE_OWNER),
                    getEllipsizeString(alias, MAX_ELLIPSIZE_GROUP));
        }
    }

    /**
     * Cuts the string to maxLength characters and appends "...", so "abcdefghijkl" with 10 becomes
     * "abcdefghij..." (13 characters). Strings within the limit are returned unchanged.
     */
    String getEllipsizeString(String content, int maxLength) {
        if (content.length() > maxLength) {
            return content.substring(0, maxLength) + "...";
        }
        return content;
    }
}
