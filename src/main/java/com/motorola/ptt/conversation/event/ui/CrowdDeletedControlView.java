/*
 * Shows the group-deleted control message. It uses the portal string with the alias for portal
 * events, the owner string when this user owns the group, and otherwise a string naming the owner
 * by contact name or address.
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
public final class CrowdDeletedControlView extends ControlView {

    public CrowdDeletedControlView(Context context) {
        super(context);
    }

    @Override
    public void bind(ConversationAdapterData adapterData, ConversationListItem listItem,
                     Contact contact, RecordingInfo recordingInfo)
    {
        super.bind(adapterData, listItem, contact, recordingInfo);
        String myId = MainApp.getInstance().getIpDispatch().getDispatchId();
        String ownerId = adapterData.getCrowd().getOwnerAddress();
        String alias = adapterData.getCrowd().getAlias();
        if (listItem.getNewestConversationEvent().getIsFromPortal()) {
            setText(R.string.conversation_crowd_deleted_portal, alias);
        } else if (myId.equals(ownerId)) {
            setText(R.string.conversation_crowd_deleted_owner);
        } else {
            setText(R.string.conversation_crowd_deleted,
                    contact != null ? contact.getDisplayName() : ownerId);
        }
    }
}
