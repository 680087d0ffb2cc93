/*
 * Chooses the notice text for a crowd event in which users were added, after the base control view
 * has bound the item. It compares the current user's dispatch id, the originator of the item's
 * newest event and the crowd owner's address, together with how many events the item groups. From
 * these it picks one string resource, formatted with either the event count or the originator's
 * name.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public class CrowdUserAddedControlView extends ControlView {

    public CrowdUserAddedControlView(Context context) {
        super(context);
    }

    public void bind(ConversationAdapterData data,
            ConversationListItem listItem,
            Contact contact,
            RecordingInfo recordingInfo) {
        super.bind(data, listItem, contact, recordingInfo);

        String userDispatchId = MainApp.getInstance().getIpDispatch().getDispatchId();
        String originatorAddress = listItem.getNewestConversationEvent().getOriginatorAddress();
        String crowdOwnerAddress = data.getCrowd().getOwnerAddress();
        // Falls back to the raw originator address when no contact was resolved for it.
        String originatorDisplayName = originatorAddress;
        if (contact != null) {
            originatorDisplayName = contact.getDisplayName();
        }
        int eventCount = listItem.getEventCount();

        // An item can group several events. With more than one, the text carries the count instead
        // of a name: an item holding three events passes 3 to the chosen multiple-added string.
        if (eventCount > 1) {
            // Only the newest event's originator is tested, so that single event decides the
            // wording for the whole group.
            if (originatorAddress.equals(userDispatchId)) {
                setText(R.string.conversation_crowd_added_you_and_others, eventCount);
            } else {
                // The portal test comes before the owner test, so a portal event is worded as such
                // even when the current user owns the crowd.
                if (listItem.getNewestConversationEvent().getIsFromPortal()) {
                    setText(R.string.conversation_crowd_portal_added_multiple,
                            eventCount);
                } else if (crowdOwnerAddress.equals(userDispatchId)) {
                    setText(R.string.conversation_crowd_you_added_multiple, eventCount);
                } else {
                    setText(R.string.conversation_crowd_owner_added_multiple, eventCount);
                }
            }
        } else {
            if (originatorAddress.equals(userDispatchId)) {
                setText(R.string.conversation_crowd_added_you);
            } else {
                if (listItem.getNewestConversationEvent().getIsFromPortal()) {
                    setText(R.string.conversation_crowd_added_portal,
                            originatorDisplayName);
                } else if (crowdOwnerAddress.equals(userDispatchId)) {
                    setText(R.string.conversation_crowd_owner_added, originatorDisplayName);
                } else {
                    setText(R.string.conversation_crowd_added, originatorDisplayName);
                }
            }
        }
    }
}
