/*
 * Handles crowd (group) calls on top of GenericCallInterface. Dialing and answering both log a
 * Crowd Call event with optional recording media and point the recorder at that event. On
 * disconnect, before the base runs, it decides whether the recording is sent as an automatic voice
 * note and how many other joined members to report. It also opts into recording-based call
 * duration. A disconnect for a bad crowd version or an unknown crowd triggers a query of all
 * crowds.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.os.Message;

import com.motorola.ptt.MainService;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipant;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.recorder.CallRecorderManager;

public class CrowdCallInterface extends GenericCallInterface<CrowdCallConnection> {
    /**
     * Same Context that the base also stores in its own mContext.
     */
    private final Context mContext;

    public CrowdCallInterface(Context context, Dispatch ip, MainService.MainServiceBinder binder) {
        super(context, ip, binder);
        mContext = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // Ignores all messages while the foreground connection is not a CrowdCallConnection, or
        // while there is none.
        if (!(getConnection() instanceof CrowdCallConnection)) {
            return;
        }

        super.handleMessage(msg);
    }

    @Override
    protected boolean mustUpdateCallDuration() {
        return true;
    }

    @Override
    public void processCallDisconnect(CrowdCallConnection crowdConnection) {
        // The flags must be set before super.processCallDisconnect, which reads them. Example:
        // three JOINED participants, one of them the local dispatch id, give mNumberOfStreamedPtts
        // = 2. Participants in any other status are not counted.
        if(isEnabledToSendAutoVoiceNote(crowdConnection)) {
            mShouldSendAsVoiceNote = true;
            mNumberOfStreamedPtts = 0;
            for (CrowdCallParticipant item : crowdConnection.getAllParticipants().values()) {
                if (item.getStatus().status.equals(CrowdCallParticipantStatus.Status.JOINED)
                        && !item.getAddress().equals(mIpDispatch.getDispatchId())) {
                    mNumberOfStreamedPtts++;
                }
            }
        } else {
            mShouldSendAsVoiceNote = false;
        }

        super.processCallDisconnect(crowdConnection);

        DispatchConnection.DisconnectCause disconnectCause = crowdConnection.getDisconnectCause();
        // These two causes refresh the crowd list, and only after the base disconnect handling has
        // finished.
        if (disconnectCause == DispatchConnection.DisconnectCause.BAD_CROWD_VERSION
                || disconnectCause == DispatchConnection.DisconnectCause.CROWD_NOT_FOUND) {
            CrowdManager.getInstance().queryAllCrowds();
        }
    }

    @Override
    public void processIncomingCall(CrowdCallConnection crowdConnection) {
        super.processIncomingCall(crowdConnection);

        // Nothing is logged or notified for a connection that is no longer alive.
        if (crowdConnection.isAlive()) {
            String crowdAddress = crowdConnection.getAddress();
            String originator = crowdConnection.getOriginator();

            ConversationEvent evt = new ConversationEvent();
            evt.setDirection(ConversationEvent.EventDirection.Incoming);
            evt.setType(ConversationEvent.EventType.Call);
            evt.setSubtype(ConversationEvent.EventCallSubtype.Crowd.ordinal());
            evt.setOriginatorAddress(originator);

            // Media is null unless call recording is allowed. The event is stored with it either
            // way.
            Media media = createRecordPttMedia(crowdAddress);
            ConversationEventDAO dao = new ConversationEventDAO();
            dao.addEvent(mContext, crowdAddress, evt, media);

            handlePttHeadsUpNotification(crowdAddress);

            updateCurrentRecordedPtt(evt);
        }
    }

    @Override
    public boolean dialCall(String ufmi) throws DispatchCallStateException {
        // Dials only after the base check passes. The dial is issued before the event is logged.
        boolean dialed = super.dialCall(ufmi);

        if (dialed) {
            mIpDispatch.dialCrowd(ufmi);

            ConversationEvent evt = new ConversationEvent();
            evt.setDirection(ConversationEvent.EventDirection.Outgoing);
            evt.setType(ConversationEvent.EventType.Call);
            evt.setSubtype(ConversationEvent.EventCallSubtype.Crowd.ordinal());

            // Unlike incoming calls, outgoing calls can also start an auto-voice-note recording
            // here.
            Media media = createRecordedMedia(ufmi);
            ConversationEventDAO dao = new ConversationEventDAO();
            dao.addEvent(mContext, ufmi, evt, media);

            updateCurrentRecordedPtt(evt);
        }

        return dialed;
    }

    /**
     * True only when the local user originated the call, meaning the originator equals the JID
     * built from the local dispatch id. The crowd must also have auto voice note set to 1, and the
     * call must have ended with NORMAL_COMPLETE or LOCAL.
     */
    protected boolean isEnabledToSendAutoVoiceNote(CrowdCallConnection crowdConnection) {
        String myUfmi =
                DispatchNumberUtils.getJidFromUfmi(mIpDispatch.getDispatchId());
        CrowdDAO crowdDAO = new CrowdDAO();
        return(crowdConnection.getOriginator().equals(myUfmi)
                && crowdDAO.getCrowd(mContext,
                crowdConnection.getAddress(), false).getAutoVoiceNoteEnabled() == 1)
                && (crowdConnection.getDisconnectCause() ==  DispatchConnection.DisconnectCause.NORMAL_COMPLETE
                ||  crowdConnection.getDisconnectCause() ==  DispatchConnection.DisconnectCause.LOCAL);
    }

    /**
     * Recording for the call log takes precedence. When only auto voice notes are allowed, the
     * recorder still starts but null is returned, so the event has no media attached.
     */
    Media createRecordedMedia(String ufmi) {
        Media media = null;

        if (CallRecorderManager.canRecordCalls(mContext)) {
            media = CallRecorderManager.getInstance().start(mContext, ufmi);
        } else if(CallRecorderManager.canRecordAutoVoiceNote(mContext, ufmi)) {
            CallRecorderManager.getInstance().start(mContext, ufmi);
        }

        return media;
    }
}
