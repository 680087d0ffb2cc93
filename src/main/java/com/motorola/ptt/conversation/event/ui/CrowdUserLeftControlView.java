/*
 * Chooses the notice text for a crowd event in which users left, after the base control view has
 * bound the item. A portal event takes precedence. Otherwise the originator is compared with both
 * the current user and the crowd owner, and either match selects the self-initiated wording. Items
 * grouping more than one event are worded with the count, and single events with the originator's
 * display name.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public class CrowdUserLeftControlView extends ControlView {

    public CrowdUserLeftControlView(Context context) {
        super(context);
    }

    public void bind(ConversationAdapterData data,
                     ConversationListItem conversationListItem, Contact contact,
                     RecordingInfo recordingInfo) {
        super.bind(data, conversationListItem, contact, recordingInfo);

        String userDispatchId = MainApp.getInstance().getIpDispatch().getDispatchId();
        String originatorAddress = conversationListItem.getNewestConversationEvent()
                .getOriginatorAddress();
        String crowdOwnerAddress = data.getCrowd().getOwnerAddress();
        // Falls back to the raw address when no contact is known for the originator.
        String originatorDisplayName = originatorAddress;
        if (contact != null) {
            originatorDisplayName = contact.getDisplayName();
        }
        int eventCount = conversationListItem.getEventCount();

        // For example, five grouped events not from the portal, with an originator who is neither
        // the user nor the owner, give the owner-removed-multiple text formatted with 5.
        if (eventCount > 1) {
            if (conversationListItem.getNewestConversationEvent().getIsFromPortal()) {
                setText(R.string.conversation_crowd_portal_removed_multiple,
                        eventCount);
            } else if (userDispatchId.equals(originatorAddress) || crowdOwnerAddress
                    .equals(originatorAddress)) {
                setText(R.string.conversation_crowd_self_and_others_left, eventCount);
            } else {
                setText(R.string.conversation_crowd_owner_removed_multiple, eventCount);
            }
        } else {
            if (conversationListItem.getNewestConversationEvent().getIsFromPortal()) {
                setText(R.string.conversation_crowd_removed_portal, originatorDisplayName);
            } else if (userDispatchId.equals(originatorAddress) || crowdOwnerAddress
                    .equals(originatorAddress)) {
                // The self-initiated single-event text takes no name argument.
                setText(R.string.conversation_crowd_removed_self);
            } else {
                setText(R.string.conversation_crowd_removed, originatorDisplayName);
            }
        }
    }
}
