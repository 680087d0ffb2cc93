/*
 * Chooses the notice text for a crowd event in which users were removed. The test order is the
 * same as in the added view: whether the current user originated the newest event, then whether
 * that event came from the portal, then whether the current user owns the crowd. Items grouping
 * more than one event are worded with the count. Single events use the originator's display name,
 * or a fixed text when the current user is the originator.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public class CrowdUserRemovedControlView extends ControlView {

    public CrowdUserRemovedControlView(Context context) {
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
        // Falls back to the raw originator address when no contact was resolved.
        String originatorDisplayName = originatorAddress;
        if (contact != null) {
            originatorDisplayName = contact.getDisplayName();
        }
        int eventCount = listItem.getEventCount();

        // For example, an item with four events whose newest event came from the portal and not
        // from the current user shows the portal-removed-multiple text formatted with 4.
        if (eventCount > 1) {
            if (originatorAddress.equals(userDispatchId)) {
                 setText(R.string.conversation_crowd_removed_you_and_others, eventCount);
            }  else {
               if (listItem.getNewestConversationEvent().getIsFromPortal()) {
                    setText(R.string.conversation_crowd_portal_removed_multiple, eventCount);
               } else if (crowdOwnerAddress.equals(userDispatchId)) {
                   setText(R.string.conversation_crowd_you_removed_multiple, eventCount);
               } else {
                   setText(R.string.conversation_crowd_owner_removed_multiple,
                           eventCount);
               }
            }
        } else {
            if (originatorAddress.equals(userDispatchId)) {
                setText(R.string.conversation_crowd_removed_you);
            } else {
                if (listItem.getNewestConversationEvent().getIsFromPortal()) {
                    setText(R.string.conversation_crowd_removed_portal, originatorDisplayName);
                } else if (crowdOwnerAddress.equals(userDispatchId)) {
                    setText(R.string.conversation_crowd_owner_removed, originatorDisplayName);
                } else {
                    setText(R.string.conversation_crowd_removed, originatorDisplayName);
                }
            }
        }
    }
}
