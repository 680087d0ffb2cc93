/*
 * Shows the group-created control message. It uses the portal string with the group alias when the
 * event came from the portal, and the owner string when this user owns the group. Otherwise it
 * uses a string naming the owner, by contact display name or by raw owner address.
 */
package com.motorola.ptt.conversation.event.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

@SuppressLint("ViewConstructor")
public final class CrowdCallJoinedControlView extends ControlView {

    public CrowdCallJoinedControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CrowdCallJoinedControlView(Context context) {
        super(context);
    }

    public CrowdCallJoinedControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bind(ConversationAdapterData adapterData, ConversationListItem listItem,
                     Contact contact, RecordingInfo recordingInfo)
    {
        super.bind(adapterData, listItem, contact, recordingInfo);
        String myId = MainApp.getInstance().getIpDispatch().getDispatchId();
        String ownerId = adapterData.getCrowd().getOwnerAddress();
        // The alias is read from the adapter's crowd, so it is the current alias rather than one
        // stored with the event.
        String alias = adapterData.getCrowd().getAlias();
        if (listItem.getNewestConversationEvent().getIsFromPortal()) {
            setText(R.string.conversation_crowd_created_portal, alias);
        } else if (myId.equals(ownerId)) {
            setText(R.string.conversation_crowd_created_owner);
        } else {
            setText(R.string.conversation_crowd_created,
                    contact != null ? contact.getDisplayName() : ownerId);
        }
    }
}
