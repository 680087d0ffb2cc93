package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.audio.PTXMyInfoSender;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.RILConstants;
import com.motorola.ptt.frameworks.dispatch.internal.RingData;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.CapbilityRequestStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.presence.PresenceInfo;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * IdenCallTracker tracks and maintains all iDEN related calls and associated
 * state (registrations, notficiations, etc). Each IdenDispatchCall object contains the
 * actual connection data (e.g. private call connection). The call tracker is
 * responsible for creating the dispatch call objects, and updating their state
 * (e.g. incoming call ring notification).
 */
public final class IdenCallTracker extends Handler
{
    static final String LOG_TAG = "Omega";
    
    private static final boolean DBG = false;

    // Events for registered iDEN events
    static final int EVENT_CALL_STATUS = 260;

    static final int EVENT_CALL_RING = 262;

    static final int EVENT_CALL_SENT = 258;
    
    static final int EVENT_CALL_ENDED = 256;
    
    static final int EVENT_MISSED_CALL = 270;
    
    static final int EVENT_DISPATCH_CALL_STATE_CHANGE = 259;
    
    static final int EVENT_CAPABILITY_REQUEST_STATUS = 273;
    
    static final int EVENT_REJECTED_PENDING_CALL = 277;

    // Events for DispatchCommandsInterface calls
    static final int EVENT_DISPATCH_CALL_ORIG_RESPONSE = 257;
    
    static final int EVENT_DISPATCH_HANGUP_RESPONSE = 261;
    
    static final int EVENT_REQUEST_FLOOR_RESPONSE = 268;
    
    static final int EVENT_DISPATCH_BUSY = 269;
    
    static final int EVENT_LISTENER_AUDIO_QUALITY_SCORE = 275;
    
    static final int EVENT_PRESENCE_CHANGED = 276;

    final IdenDispatchPhone phone;

    final Object dispatchConnectionLock = new Object();
    
    IdenDispatchConnection dispatchConnection;

    final IdenDispatchCall foregroundDispatchCall = new IdenDispatchCall(this);

    Dispatch.DispatchState dispatchState = Dispatch.DispatchState.IDLE;
    
    private static final long DISPATCH_SESSION_TIMER_VALUE = 20 * 1000; //ms
    
    static final int EVENT_EXTENDED_DISPATCH_SESSION_ENDED = 500;

    boolean mIsWifiHijacked = false;
    
    private PTXMyInfoSender mPTXMyInfoSender = new PTXMyInfoSender();
    
    IdenCallTracker(IdenDispatchPhone phone)
    {
        this.phone = phone;

        // Either interface may be null. Only the technologies that are present get registered, and
        // Omicron alone registers capability, audio quality, presence and rejected-call events.
        DispatchCommandsInterface ndmRil = phone.mNdmRil;
        DispatchCommandsInterface xmppRil = phone.mXmppRil;

        // Register for iDEN intents.
        // Note: getting events from phone.mIdenRadio will also result in the
        // event getting propagated to IdenDispatchPhone class (e.g.
        // registerForCallRing()).

        if(ndmRil != null)
        {
            // NDM 1 technology
            // Inbound calls
            ndmRil.setOnCallRing(this, EVENT_CALL_RING,
                    Dispatch.Technology.NDM);
    
            // Outgoing call sent
            ndmRil.setOnCallSent(this, EVENT_CALL_SENT,
                    Dispatch.Technology.NDM);
    
            // Call status/updates
            ndmRil.setOnCallStatus(this, EVENT_CALL_STATUS,
                    Dispatch.Technology.NDM);
    
            // State changes for calls
            ndmRil.registerForDispatchCallStateChanged(this,
                    EVENT_DISPATCH_CALL_STATE_CHANGE, Dispatch.Technology.NDM);
    
            // Busy indication
            ndmRil.registerForDispatchBusy(this,
                    EVENT_DISPATCH_BUSY, Dispatch.Technology.NDM);
    
            // Services/call end events
            ndmRil.registerForCallEnded(this, EVENT_CALL_ENDED,
                    Dispatch.Technology.NDM);
            
            // Missed call indicator
            ndmRil.registerForMissedCallEvents(this, EVENT_MISSED_CALL,
                    Dispatch.Technology.NDM);
        }

        if (xmppRil != null)
        {
            // Omicron technology
            // Inbound calls
            xmppRil.setOnCallRing(this, EVENT_CALL_RING,
                    Dispatch.Technology.OMICRON);
    
            // Outgoing call sent
            xmppRil.setOnCallSent(this, EVENT_CALL_SENT,
                    Dispatch.Technology.OMICRON);
    
            // Call status/updates
            xmppRil.setOnCallStatus(this, EVENT_CALL_STATUS,
                    Dispatch.Technology.OMICRON);
    
            // State changes for calls
            xmppRil.registerForDispatchCallStateChanged(this,
                    EVENT_DISPATCH_CALL_STATE_CHANGE, Dispatch.Technology.OMICRON);
    
            // Busy indication
            xmppRil.registerForDispatchBusy(this,
                    EVENT_DISPATCH_BUSY, Dispatch.Technology.OMICRON);
    
            // Services/call end events
            xmppRil.registerForCallEnded(this, EVENT_CALL_ENDED,
                    Dispatch.Technology.OMICRON);
            
            // Missed call indicator
            xmppRil.registerForMissedCallEvents(this, EVENT_MISSED_CALL,
                    Dispatch.Technology.OMICRON);
            
            // Capability Request Status
            xmppRil.registerForCapabilityRequestStatus(this, EVENT_CAPABILITY_REQUEST_STATUS,
                    Dispatch.Technology.OMICRON);
            
            // Listener Audio Quality Score
            xmppRil.registerForListenerAudioQualityScore(this, EVENT_LISTENER_AUDIO_QUALITY_SCORE,
                    Dispatch.Technology.OMICRON);
            
            // Presence State
            xmppRil.registerForPresenceState(this, EVENT_PRESENCE_CHANGED,
                    Dispatch.Technology.OMICRON);
            
            // Rejected Pending Call
            xmppRil.registerForRejectedPendingCall(this, EVENT_REJECTED_PENDING_CALL,
                    Dispatch.Technology.OMICRON);
        }
    }

    // ***** DispatchCall-related APIs

    /**
     * Gets the only connection in use in this IdenCallTracker.
     * 
     * @return the relevant IdenDispatchConnection object
     */
    DispatchConnection getConnection()
    {
    	// Readers take the same lock as the handler, so they never see a connection that is half
    	// set up or half torn down.
    	synchronized (dispatchConnectionLock) {
    		return dispatchConnection;
    	}
    }

    /**
     * @return whether a call can be dialed with the given technology
     */
    boolean canDialDispatch(Dispatch.Technology dispatchTech)
    {
        // Dialing needs a technology whose service state is not 2 and a foreground call that is
        // idle. The dial methods still check the connection field under the lock, because this
        // check holds no lock.
        return (phone.getDispatchServiceState(dispatchTech).getState() != 2 &&
            foregroundDispatchCall.isIdle());
    }

    /**
     * Updates the global dispatch state to reflect the current set of calls.
     */
    private void updateDispatchState()
    {
        Dispatch.DispatchState oldDispatchState = dispatchState;

        if (foregroundDispatchCall.isIdle())
        {
            dispatchState = Dispatch.DispatchState.IDLE;
        } else
        {
            dispatchState = Dispatch.DispatchState.IN_DISPATCH;
        }

        // The pending session timer is cancelled only on the move out of IDLE, so a call that
        // starts within the 20 s window keeps Wi-Fi off. Moving back to IDLE leaves no timer
        // running unless startExtendedDispatchSession() is called.
        if(dispatchState != oldDispatchState && oldDispatchState == Dispatch.DispatchState.IDLE)
            cancelExtendedDispatchSession();
    }

    /**
     * Respond to call sent indication. DispatchConnectionBase interprets whether the data
     * is actually relevant to the connection of interest based on the iDEN
     * unique call ID details.
     * 
     * @param ar the iDEN result data
     */
    private void handleCallSent(AsyncResult ar)
    {   
        CallSentData callSentData = (CallSentData)ar.result;
        
        // Only the listed service values are dispatch calls. Other values are logged and dropped.
        switch(callSentData.service)
        {
            case CallSentData.SERVICE_PRIVATE:
            case CallSentData.SERVICE_CALL_ALERT:
            case CallSentData.SERVICE_GROUP:
            case CallSentData.SERVICE_CROWDCALL:
                handleDispatchCallSent(callSentData, (Dispatch.Technology)ar.userObj);
                break;
                
            default:
                logw("handleCallSent(): received unknown service" + callSentData.service);
        }
    }
    
    /**
     * Respond to dispatch call sent indication. DispatchConnectionBase interprets whether the
     * data is actually relevant to the connection of interest based on the iDEN
     * unique call ID details.
     * 
     * @param callSentData the iDEN result data
     */
    private void handleDispatchCallSent(CallSentData callSentData, Dispatch.Technology tech)
    {
        synchronized (dispatchConnectionLock) {
            // An outgoing connection is created with index -1 until this sent indication supplies
            // its call id. After that, state, status, busy and end indications are matched against
            // the id. A second sent indication, or one for the other technology, is ignored and
            // cannot overwrite the id.
            if (dispatchConnection != null &&
                    dispatchConnection.index == -1 &&
                    dispatchConnection.technology == tech)
            {
                // This is the first point where an outgoing call has a network call id.
                // Indications that arrive before it cannot match the connection, because its index
                // is still -1.
                dispatchConnection.index = callSentData.callId;
                hijackWifi();
            } else {
                OLog.w(LOG_TAG, "handleDispatchCallSent, received unexpected sent");
            }
        }
    }

    /**
     * Respond to call state change indication by mapping iDEN call state values
     * to Dispatch API values. DispatchConnectionBase interprets whether the data is actually
     * relevant to the connection of interest based on the iDEN unique call ID
     * details.
     * 
     * @param ar the iDEN result data
     */
    private void handleDispatchCallStateChange(AsyncResult ar)
    {
        int state = ((int[]) ar.result)[0];
        int callId = ((int[]) ar.result)[1];
        Dispatch.Technology dispatchTech = (Dispatch.Technology) ar.userObj;

        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null &&
                    dispatchConnection.technology == dispatchTech &&
                    dispatchConnection.index == callId)
            {
                // A 1032 state while already listening is handled as 1034
                if (state == RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_TALK_OPEN
                        && foregroundDispatchCall.getState() == DispatchCall.State.LISTENING)
                {
                    state = RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_LISTEN_OPEN;
                }
    
                // update() returning false means the state did not change. No notification is
                // sent, but the dispatch state is still refreshed below.
                if (foregroundDispatchCall.update(dispatchConnection, state))
                {
                    DispatchCall.State currentState = foregroundDispatchCall.getState();
                    OLog.v(LOG_TAG, "handleDispatchCallStateChange, changed, state=" + currentState);
                    // The caller's own info is loaded when the local user starts talking. For NDM
                    // calls it is sent later, when the floor is released.
                    if (currentState == DispatchCall.State.TALKING) {
                    	mPTXMyInfoSender.loadMyInfo();
                    }
                    // The talker id is kept only while someone holds the floor. Any other state
                    // clears it, so a stale talker is not shown.
                    if(currentState != DispatchCall.State.LISTENING && currentState != DispatchCall.State.TALKING)
                    {
                        // Reset transient talker id
                        if(dispatchConnection instanceof GroupCallConnection)
                        {
                              ((GroupCallConnection)dispatchConnection).setTalkerId(null);
                        }
                    }
                    
                    if((currentState == DispatchCall.State.LISTEN_INHIBIT
                            || currentState == DispatchCall.State.TALK_INHIBIT)
                            && 
                            IdenDispatchCall.mShouldSendMyInfoXmpp
                    )
                    {
                        // The one-shot flag for sending own info is cleared on an inhibit state
                        // only for Omicron private calls. For every other call it stays set.
                        if(dispatchConnection instanceof PrivateCallConnection
                           && dispatchConnection.getTechnology() == Dispatch.Technology.OMICRON) //XMPP
                        {
                            IdenDispatchCall.mShouldSendMyInfoXmpp = false;
                        }
                    }
                    
                    if(currentState == DispatchCall.State.RINGING)
                    {
                        // An incoming private call is marked as incoming full duplex when it
                        // starts ringing. respondToFullDuplex() then answers it.
                        if(dispatchConnection instanceof PrivateCallConnection)
                        {
                            ((PrivateCallConnection)dispatchConnection).setFullDuplex();
                            ((PrivateCallConnection)dispatchConnection).setIncoming(true);    
                        }                        
                    }
                    
                    // Notify registrant(s) of the state change.
                    phone.notifyDispatchCallStateChanged(currentState);
    
                }
                updateDispatchState();
            } else
            {
                logw("handleDispatchCallStateChange(): received call dispatch call state change ind for unknown connection, ignoring");
            }
        }
    }

    /**
     * Respond to call status indication. DispatchConnectionBase interprets whether the
     * data is actually relevant to the connection of interest based on the iDEN
     * unique call ID details.
     * 
     * @param ar the iDEN result data
     */
    @SuppressWarnings("unchecked")
    private void handleCallStatus(AsyncResult ar)
    {
        ArrayList<CallStatusData> callStatusData = (ArrayList<CallStatusData>) ar.result;
        
        // Only entry 0 decides how the list is handled. An empty list throws
        // IndexOutOfBoundsException.
        switch(callStatusData.get(0).type)
        {
            case CallStatusData.STATUS_TYPE_UFMI:
            case CallStatusData.STATUS_TYPE_TALK_GROUP_ID:
            case CallStatusData.STATUS_TYPE_CROWDCALL_PARTICIPANT_STATUS:
            case CallStatusData.STATUS_TYPE_REMOTE_RECORDING:
                handleDispatchCallStatus(callStatusData, (Dispatch.Technology)ar.userObj);
                break;
            	
            default:
                logw("handleCallStatus(): received invalid call status, type=" + callStatusData.get(0).type);
        }
    }
    
    private void handleMissedCallEvent(AsyncResult ar)
    {
        DispatchCallMissedEvent dispatchCallMissedEvent = (DispatchCallMissedEvent) ar.result;
        phone.notifyMissedCall(dispatchCallMissedEvent);
    }
    
    private void handleRejectedPendingCall(AsyncResult ar)
    {
        String pin = (String) ar.result;
        phone.notifyRejectedPendingCall(pin);
    }
    
    private void handleCapabilityReqStatus(AsyncResult ar)
    {
        phone.notifyCapabilityRequestStatus((CapbilityRequestStatus) ar.result);
    }
    
    private void handleListenerAudioQualityScore(AsyncResult ar)
    {
    	AudioQuality score = (AudioQuality) ar.result;
    	phone.notifyListenerAudioQualityScore(score);
    }
    
    private void handlePresenceChanged(AsyncResult ar)
    {
        PresenceInfo info = (PresenceInfo) ar.result;
        phone.notifyPresenceChanged(info);
    }

    /**
     * Respond to dispatch call status indication. DispatchConnectionBase interprets whether
     * the data is actually relevant to the connection of interest based on the
     * iDEN unique call ID details.
     * 
     * @param callStatusData the iDEN result data
     */
    @SuppressWarnings("unchecked")
    private void handleDispatchCallStatus(ArrayList<CallStatusData> callStatusData, Dispatch.Technology dispatchTech)
    {        
        // Find the callId for this call from the TLVs in the call status indication
        int callId = -1;
        int tlvCount = callStatusData.size();
        // Entry 0 is the primary status. Entries from 1 onward are sub-entries, so the call id is
        // searched for only in entries 1 and later. The last type-9 entry wins. With no type-9
        // entry the whole indication is dropped below.
        for(int i = 1; i < tlvCount; i++)
        {
            // The call id travels as a decimal string. Integer.parseInt throws
            // NumberFormatException on a value that is not a number, and that exception is not
            // caught here.
            if(callStatusData.get(i).type == CallStatusData.STATUS_SUBTYPE_CALL_IDENTIFIER) callId = Integer.parseInt((String) callStatusData.get(i).data);
            synchronized (dispatchConnectionLock) {
            	// The crowd address is applied before the call id has been checked. It goes to any
            	// current crowd connection, whatever call id the indication carries.
            	if(callStatusData.get(i).type == CallStatusData.STATUS_SUBTYPE_CROWD_ID)
            	{
            		if(dispatchConnection instanceof CrowdCallConnection)
            		{
            			((CrowdCallConnection) dispatchConnection).setCrowdAddress((String) callStatusData.get(i).data);
            		}
            	}
            }
        }

        if(callId == -1)
        {
            logw("handleDispatchCallStatus: callId not found, ignoring");
            return;
        }
        
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null && dispatchConnection.technology == dispatchTech && dispatchConnection.index == callId)
            {
                // The first status for a new incoming connection is reported as a new connection
                // plus a state change, not as a status update. The flag is cleared at once, so
                // every later status goes to the update branch.
                boolean newIncomingConnection = false; 
                if(dispatchConnection.isNewIncomingConnection())
                {
                    dispatchConnection.setIsNewIncomingConnection(false);
                    newIncomingConnection = true;
                }
                
                Object address = callStatusData.get(0).data;
                
                if(callStatusData.get(0).type == CallStatusData.STATUS_TYPE_UFMI)
                {
                    if(dispatchConnection instanceof PrivateCallConnection)
                    {
                        ((PrivateCallConnection) dispatchConnection).setUfmi((String) address);
                    } else if (dispatchConnection instanceof CallAlertConnection)
                    {
                        ((CallAlertConnection) dispatchConnection).setAddress((String) address);
                    } else if(dispatchConnection instanceof GroupCallConnection)
                    {
                        ((GroupCallConnection) dispatchConnection).setTalkerId((String) address);
                    } else if (dispatchConnection instanceof CrowdCallConnection)
                    {
                    	((CrowdCallConnection) dispatchConnection).setOriginator((String) address);
                        ((CrowdCallConnection) dispatchConnection).setTalker((String) address);
                    } else
                    {
                        logw("handleDispatchCallStatus: received STATUS_TYPE_UFMI for invalid conn type");
                    }
                } else if (callStatusData.get(0).type == CallStatusData.STATUS_TYPE_CROWDCALL_PARTICIPANT_STATUS)
                {
                	((CrowdCallConnection) dispatchConnection).updateParticipantStatus((HashMap) address);
                } else if (callStatusData.get(0).type == CallStatusData.STATUS_TYPE_REMOTE_RECORDING)
                {
                    if(dispatchConnection instanceof PrivateCallConnection)
                    {
                        ((PrivateCallConnection) dispatchConnection).setRemoteRecording((Boolean) address);
                    }
                }
                
                boolean fullDuplex = false;
                for(int i = 1; i < tlvCount; i++)
                {
                    address = callStatusData.get(i).data;
                    switch(callStatusData.get(i).type)
                    {
                        // Talker-id sub-entries are cast straight to a group connection. The same
                        // sub-entry arriving on a private or crowd call throws ClassCastException.
                        case CallStatusData.STATUS_SUBTYPE_TALKER_ID_FMI_FORMAT:
                        case CallStatusData.STATUS_SUBTYPE_TALKER_ID_UFMI_FORMAT:
                            address = callStatusData.get(i).data;
                            ((GroupCallConnection)dispatchConnection).setTalkerId((String) address);
                            break;
                            
                        case CallStatusData.STATUS_SUBTYPE_CROWDCALL_ORIGINATOR:
                			if(dispatchConnection instanceof CrowdCallConnection)
                			{
                				((CrowdCallConnection) dispatchConnection).setOriginator((String) address);
                			} else {
                				OLog.e(LOG_TAG, "Received crowd call status data but there is no crowd call connection. Ignoring status data");
                			}
                        	break;
                        
                        case CallStatusData.STATUS_SUBTYPE_CALL_IDENTIFIER:
                            // Already processed earlier, ignore
                            break;
                            
                        // The value must be a Boolean. It is used only for the first status of a
                        // new incoming connection, which is the only case that reads
                        // fullDuplex.
                        case CallStatusData.STATUS_SUBTYPE_FULL_DUPLEX:
                            fullDuplex = (Boolean) address;
                            break;
    
                        default:
                            logw("handleDispatchCallStatus(): unknown subtype found: " + callStatusData.get(i).type);
                    }
                    
                }
                
                if (newIncomingConnection)
                {
                    phone.notifyNewIncomingDispatchConnection(dispatchConnection);
                    phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
                    if (fullDuplex) {
                        // A new incoming full-duplex call gets a second state update, and a second
                        // notification, after the initial state. Listeners see the plain state
                        // first and then the ringing state.
                        foregroundDispatchCall
                                .update(dispatchConnection, RILConstants.RIL_UNSOL_OMICRON_STATE_RINGING);
                        phone.notifyDispatchCallStateChanged(foregroundDispatchCall
                                .getState());
                    }
                } else
                {
                    // Notify the registrant
                    DispatchCallStatusData notifyDispatchCallStatusData = new DispatchCallStatusData();
                    // A synthetic type-0 entry with the connection's own address is appended, so
                    // the notification list always ends with the address. For crowd calls a
                    // type-15 entry follows it. The caller's list is changed in place.
                    CallStatusData statusData = new CallStatusData();
                    statusData.data = dispatchConnection.getAddress();
                    statusData.type = CallStatusData.STATUS_TYPE_UFMI;
                    callStatusData.add(statusData);
                    
                    if(dispatchConnection instanceof GroupCallConnection)
                    {
                        notifyDispatchCallStatusData.statusType = DispatchCallStatusData.StatusType.GROUP_CALL_TALKER_ID;
                    }
                    else if(dispatchConnection instanceof CrowdCallConnection)
                    {
                    	notifyDispatchCallStatusData.statusType = DispatchCallStatusData.StatusType.CROWDCALL_DATA;
                    	// The crowd call counts as recorded if any one participant reports
                    	// recording. The search stops at the first one found, and no participants
                    	// means false.
                    	boolean isRecording = false;
                    	for(CrowdCallParticipant participant : ((CrowdCallConnection) dispatchConnection).getAllParticipants().values())
                    	{
                    		if(participant.getStatus().recordingCall)
                    		{
                    			isRecording = true;
                    			break;
                    		}
                    	}
                    	CallStatusData remoteRecordingSet = new CallStatusData();
                    	remoteRecordingSet.type = CallStatusData.STATUS_TYPE_REMOTE_RECORDING;
                    	remoteRecordingSet.data = isRecording;
                    	callStatusData.add(remoteRecordingSet);
                    }
                    
                    // Only group and crowd connections send a typed status notification. Every
                    // connection type still gets the call-notification update below.
                    if(notifyDispatchCallStatusData.statusType != DispatchCallStatusData.StatusType.NONE)
                    {
	                    notifyDispatchCallStatusData.dispatchConnection = dispatchConnection;
	                    phone.notifyDispatchCallStatus(notifyDispatchCallStatusData);
                    }
                    phone.notifyUpdateCallNotification(callStatusData);
                }
    
                updateDispatchState();
            } else
            {
                logw("handleDispatchCallStatus: received call status ind for unknown connection, ignoring");
            }
        }
    }

    /**
     * Respond to call ring indication. DispatchConnectionBase interprets whether the data is
     * actually relevant to the connection of interest based on the iDEN unique
     * call ID details.
     * 
     * @param ar the iDEN result data
     */
    private void handleCallRing(AsyncResult ar)
    {
        RingData ringIndData = (RingData)ar.result;
        
        int callType = ringIndData.getCallType();
        // Call types outside the listed ones are dropped and no connection is created.
        switch(callType)
        {
            case RILConstants.RIL_CALL_TYPE_PRIVATE:
            case RILConstants.RIL_CALL_TYPE_CALL_ALERT:
            case RILConstants.RIL_CALL_TYPE_GROUP:
            case RILConstants.RIL_CALL_TYPE_CROWDCALL:
            case RILConstants.RIL_CALL_TYPE_FULL_DUPLEX:
                handleDispatchCallRing(callType, ringIndData.getCallId(), (Dispatch.Technology)ar.userObj, ringIndData.isAccepted());
                break;
                
            default:
                logw("handleCallRing(): invalid calltype: " + callType);
        }
    }
    
    /**
     * Respond to dispatch call ring indication.DispatchConnectionBase interprets whether the
     * data is actually relevant to the connection of interest based on the iDEN
     * unique call ID details.
     * 
     * @param callType the type of call
     */
    private void handleDispatchCallRing(int callType, int callId, Dispatch.Technology dispatchTech, boolean accepted)
    {
        OLog.v(LOG_TAG, "handleDispatchCallRing, callType=" + callType);
        
        synchronized (dispatchConnectionLock) {
            // Only one dispatch connection exists at a time. A ring on either technology while one
            // is in use is refused with a hangup. The existing call keeps the field and the new
            // call id is never recorded.
            if (dispatchConnection != null)
            {
                // Already a connection, send hangup and ignore.
                logw("handleDispatchCallRing: conn already exists, hang up new conn");
                
                DispatchCommandsInterface ril = phone.getDispatchCommandsInterface(dispatchTech);
                
                if(ril != null)
                    ril.hangupDispatch(null);
            } else
            {
                // Wi-Fi is turned off before the connection object exists, and for every ring
                // type, including an unknown one that creates no connection.
                hijackWifi();
                switch(callType)
                {
                    case RILConstants.RIL_CALL_TYPE_GROUP:
                        Context context = phone.getContext();
                        String address  = PttUtils.getTalkGroupAddress(context);
                        dispatchConnection = new GroupCallConnection(context, GroupCallConnection.AREA_TYPE_UNKNOWN, 0, this,
                                callId, true, dispatchTech, address);
                        break;
    
                    case RILConstants.RIL_CALL_TYPE_PRIVATE:
                        dispatchConnection = new PrivateCallConnection(phone.getContext(),
                                null, this, callId, true, dispatchTech);
                        break;
                        
                    case RILConstants.RIL_CALL_TYPE_FULL_DUPLEX: // full duplex private call
                        dispatchConnection = new PrivateCallConnection(phone.getContext(),
                                null, this, callId, true, dispatchTech, true, accepted);
                        break;
    
                    case RILConstants.RIL_CALL_TYPE_CALL_ALERT:
                        dispatchConnection = new CallAlertConnection(phone.getContext(), null, this, callId, true, dispatchTech);
                        break;
                        
                    case RILConstants.RIL_CALL_TYPE_CROWDCALL:
                    	dispatchConnection = new CrowdCallConnection(phone.getContext(), this, callId, true, dispatchTech);
                    	break;
    
                    // An unknown call type leaves the field null even though Wi-Fi may already
                    // have been turned off above.
                    default:
                        logw("handleDispatchCallRing(): invalid calltype: " + callType);
                }
            }
        }
    }

    /**
     * Respond to call ended indication by reporting the reason the call was
     * ended on the proper iDEN unique call ID. DispatchConnectionBase interprets whether
     * the data is actually relevant to the connection of interest based on the
     * iDEN unique call ID details.
     * 
     * @param ar the iDEN result data
     */
    private void handleDispatchCallEnded(AsyncResult ar)
    {
        int callId = ((int[]) ar.result)[0];
        int causeCode = ((int[]) ar.result)[1];
        Dispatch.Technology dispatchTech = (Dispatch.Technology) ar.userObj;
        log("handleDispatchCallEnded, callId=" + callId + ", causeCode=" + causeCode + ", tech=" + dispatchTech);
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null && dispatchConnection.technology == dispatchTech && dispatchConnection.index == callId)
            {
                // A call that was hung up here, or one ended with cause 280, is reported as a
                // local disconnect. Any other cause goes to the remote-disconnect path with the
                // raw cause code.
                if(dispatchConnection.cause == DispatchConnection.DisconnectCause.LOCAL || causeCode == IdenCallFailCause.EERC_HANGUP)
                {
                    log("handleDispatchCallEnded(), cause=local hangup");
                    dispatchConnection.onDisconnect(DispatchConnection.DisconnectCause.LOCAL);
                } else
                {
                    dispatchConnection.onRemoteDisconnect(causeCode);
                }
                // Clearing the field is what lets canDialDispatch(), ring handling and the dial
                // methods accept a new call. updateDispatchState() then sees the idle foreground
                // call.
                dispatchConnection = null;
                updateDispatchState();
            } else
            {
                logw("handleDispatchCallEnded(): received call end ind for unknown connection, ignoring");
            }
        }
    }

    /**
     * Respond to call end response for Dispatch cal lhangup initiated by the
     * user. This does not mean the call has ended, but rather that the phone
     * can now begin process taking down the call.
     * 
     * @param ar the iDEN result data
     */
    private void handleDispatchCallHangupResponse(AsyncResult ar)
    {
        synchronized (dispatchConnectionLock) {
            // The hangup response and the end indication may both try to tear down the call.
            // Whichever comes second finds the field null or the state disconnected and only
            // refreshes the dispatch state.
            if (dispatchConnection != null && dispatchConnection.getState() != DispatchCall.State.IDLE_OR_DISCONNECTED)
            {
                dispatchConnection.onDisconnect(DispatchConnection.DisconnectCause.LOCAL);
                dispatchConnection = null;
            } else
            {
                OLog.w(LOG_TAG, "handleDispatchCallHangupResponse, connection already disconnected");
            }
    
            updateDispatchState();
        }
    }

    private void handleRequestFloorErrorResponse(AsyncResult ar)
    {
        Dispatch.Technology dispatchTech = (Dispatch.Technology) ar.userObj;

        OLog.d(LOG_TAG, "handleRequestFloorErrorResponse");

        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null && dispatchConnection.technology == dispatchTech)
            {
                DispatchCallStatusData notifyDispatchCallStatusData = new DispatchCallStatusData(DispatchCallStatusData.StatusType.DISPATCH_FLOOR_REQUEST_FAILED, dispatchConnection); 
                phone.notifyDispatchCallStatus(notifyDispatchCallStatusData);
            } else
            {
                logw("handleRequestFloorErrorResponse(): received request floor error response for unknown connection, ignoring");
            }
        }
    }

    /**
     * Respond to dispatch busy indication. DispatchConnectionBase interprets whether the data
     * is actually relevant to the connection of interest based on the iDEN
     * unique call ID details.
     * 
     * @param ar the iDEN result data
     */
    private void handleDispatchBusy(AsyncResult ar)
    {
        // The busy indication's result is an Integer call id. Unboxing throws NullPointerException
        // if it is null.
        int callId = (Integer) ar.result;
        Dispatch.Technology dispatchTech = (Dispatch.Technology) ar.userObj;

        OLog.d(LOG_TAG, "handleDispatchBusy");

        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null && dispatchConnection.technology == dispatchTech && dispatchConnection.index == callId)
            {
                // Notify the registrant(s) of the busy indication
                DispatchCallStatusData notifyDispatchCallStatusData = new DispatchCallStatusData(DispatchCallStatusData.StatusType.DISPATCH_BUSY, dispatchConnection);
                phone.notifyDispatchCallStatus(notifyDispatchCallStatusData);
            } else
            {
                logw("handleDispatchBusy: received dispatch busy for unknown connection, ignoring");
            }
        }
    }

    /**
     * Places a Private call with the given address and technology.
     * 
     * @param address
     * @param technology the NDM or Omicron technology enumeration
     * @return the Connection object
     * @throws DispatchCallStateException if the call cannot be placed in the
     *             current state
     */
    DispatchConnection dialPrivate(String address, Dispatch.Technology technology, boolean isFullDuplex)
            throws DispatchCallStateException
    {
        log("dialPrivate with tech: " + technology + ", fullDuplex: " + isFullDuplex);

        if (!canDialDispatch(technology))
        {
            throw new DispatchCallStateException("cannot dialPrivate in current state");
        }

        DispatchCommandsInterface ril = phone.getDispatchCommandsInterface(technology);

        if (ril == null)
        {
            throw new DispatchCallStateException("invalid dispatch technology");
        }

        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null) throw new DispatchCallStateException("cannot dialPrivate, connection already in use");

            // Incoming calls on the other technology are masked before the connection is created
            // and the request is sent. This keeps a ring there from racing the outgoing call.
            // EVENT_CALL_ENDED on a dead call clears the mask.
            phone.maskIncomingDispatchCallOnAlternativeTech(technology, true);
            // Outgoing connections start with index -1 and wait for the call-sent indication to
            // supply the real id.
            dispatchConnection = new PrivateCallConnection(phone.getContext(),
                    address, this, -1, false, technology, isFullDuplex, false);
    
            // The origination response comes back on EVENT_DISPATCH_CALL_ORIG_RESPONSE. Only a
            // failure is acted on there; success waits for the sent indication.
            ril.dialPrivate(address, obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE), isFullDuplex);
    
            stopSessionAndUiActiveSandPings();
            updateDispatchState();
            phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
            
            // A full-duplex dial moves the foreground call into its full-duplex state right away,
            // and a second state notification follows the first.
            if(isFullDuplex)
            {
                foregroundDispatchCall
                .update(dispatchConnection, RILConstants.RIL_UNSOL_OMICRON_STATE_REMOTE_RINGING);
                phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
            }
            
            return dispatchConnection;
        }
    }

    /**
     * Places a Group call with the given Group ID and technology.
     * 
     * @param type the iDEN type of group call
     * @param id the iDEN id for the group call
     * @param technology the NDM or Omicron technology enumeration
     * @return the Connection object
     * @throws DispatchCallStateException if the call cannot be placed in the
     *             current state
     */
    DispatchConnection dialGroup(int type, int id,
            Dispatch.Technology technology) throws DispatchCallStateException
    {
        log("dialGroup with tech: " + technology);
        if (!canDialDispatch(technology))
        {
            throw new DispatchCallStateException("cannot dial in current state");
        }

        DispatchCommandsInterface ril = phone.getDispatchCommandsInterface(technology);
        if (ril == null)
        {
            throw new DispatchCallStateException("invalid dispatch technology");
        }

        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null) throw new DispatchCallStateException("cannot dialGroup, connection already in use");

            phone.maskIncomingDispatchCallOnAlternativeTech(technology, true);

            Context context = phone.getContext();
            String address  = PttUtils.getTalkGroupAddress(context);
            dispatchConnection = new GroupCallConnection(context, type, id,
                    this, -1, false, technology, address);

            ril.dialGroup(type, id, obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE));

            stopSessionAndUiActiveSandPings();
            updateDispatchState();
            phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());

            return dispatchConnection;
        }
    }

    /**
     * Places a CallAlert call with the given address and technology.
     * 
     * @param address
     * @param technology the NDM or Omicron technology enumeration
     * @return the Connection object
     * @throws DispatchCallStateException if the call cannot be placed in the
     *             current state
     */
    DispatchConnection dialCallAlert(String address,
            Dispatch.Technology technology) throws DispatchCallStateException
    {
        log("+dialCallAlert(" + address + ")");
        if (!canDialDispatch(technology))
        {
            throw new DispatchCallStateException("cannot dialCallAlert in current state");
        }

        DispatchCommandsInterface ril = phone.getDispatchCommandsInterface(technology);

        if (ril == null)
        {
            throw new DispatchCallStateException("invalid dispatch technology");
        }

        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null) throw new DispatchCallStateException("cannot dialCallAlert, connection already in use");

            phone.maskIncomingDispatchCallOnAlternativeTech(technology, true);

            dispatchConnection = new CallAlertConnection(phone.getContext(),
                    address, this, -1, false, technology);
    
            ril.dialCallAlert(address, obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE));
    
            stopSessionAndUiActiveSandPings();
            updateDispatchState();
            phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
    
            return dispatchConnection;
        }
    }

    DispatchConnection dialCrowd(String crowdAddress,
            Dispatch.Technology dispatchTech) throws DispatchCallStateException
    {
        log("dialCrowd with tech: " + dispatchTech);
        if (!canDialDispatch(dispatchTech))
        {
            throw new DispatchCallStateException("cannot dialCrowd in current state");
        }

        DispatchCommandsInterface ril = phone.getDispatchCommandsInterface(dispatchTech);
        if (ril == null)
        {
            throw new DispatchCallStateException("invalid dispatch technology");
        }

        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null) throw new DispatchCallStateException("cannot dialCrowd, connection already in use");

            phone.maskIncomingDispatchCallOnAlternativeTech(dispatchTech, true);
            dispatchConnection = new CrowdCallConnection(phone.getContext(), crowdAddress,
                    XmppAccount.getUsername(), this, -1, false, dispatchTech);
    
            ril.dialCrowd(crowdAddress, obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE));
    
            stopSessionAndUiActiveSandPings();
            updateDispatchState();
            phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
    
            return dispatchConnection;
        }
    }

    /**
     * Hangup the provided iDEN Dispatch call if not already disconnected.
     * 
     * @param dispatchCall
     * @throws DispatchCallStateException
     */
    void hangup(IdenDispatchCall dispatchCall)
            throws DispatchCallStateException
    {
        synchronized (dispatchConnectionLock) {
            if (this.dispatchConnection == null)
            {
                throw new DispatchCallStateException("no connections in dispatch call");
            }
    
            DispatchCommandsInterface ril = 
                phone.getDispatchCommandsInterface(dispatchConnection.getTechnology());
    
            if (ril == null)
            {
                throw new DispatchCallStateException("invalid dispatch technology");
            }
    
            // We do not know if immediate hangup request will succeed. We
            // disconnect the call as local before processing the
            // hangup response. At this point, it is "assumed" that the local
            // hangup will succeed, regardless of the response of the
            // hangup itself.
            ril.hangupDispatch(dispatchConnection.index, obtainMessage(EVENT_DISPATCH_HANGUP_RESPONSE));
            // The connection is marked as locally hung up right after the request is sent and
            // before any response. The later end indication then reports a LOCAL disconnect, as
            // handleDispatchCallEnded() checks the cause for LOCAL.
            dispatchConnection.onHangupLocal();
        }
    }

    /**
     * Attempts to gain permission to talk on the provided iDEN Dispatch call if
     * not already disconnected.
     * 
     * @param dispatchCall the relevant iDEN dispatch call.
     * @throws DispatchCallStateException
     */
    void requestFloor(IdenDispatchCall dispatchCall)
            throws DispatchCallStateException
    {
        OLog.v(LOG_TAG, "CT.requestFloor");
    	synchronized (dispatchConnectionLock) {
	        if (this.dispatchConnection == null)
	        {
	            throw new DispatchCallStateException("no connections in dispatch call");
	        }
	
	        Dispatch.Technology dispatchTech = dispatchConnection.getTechnology();
	        DispatchCommandsInterface ril = phone.getDispatchCommandsInterface(dispatchTech);
	
	        if (ril == null)
	        {
	            throw new DispatchCallStateException("invalid dispatch technology");
	        }
	
	        // The technology travels as the message's userObj. An error response is then matched
	        // only against a connection of the same technology.
	        ril.requestFloor(dispatchConnection.index, obtainMessage(EVENT_REQUEST_FLOOR_RESPONSE, dispatchTech));
    	}
    }

    /**
     * Upgrades the Private call to Full-Duplex.
     * @param dispatchCall the relevant iDEN dispatch call
     * @throws DispatchCallStateException
     */
    void upgradeToFullDuplex(IdenDispatchCall dispatchCall)
            throws DispatchCallStateException
    {
        OLog.d(LOG_TAG, "CT.upgradeToFullDuplex");

        synchronized (dispatchConnectionLock) {
            if (this.dispatchConnection == null)
            {
                throw new DispatchCallStateException("no connections in dispatch call");
            }
    
            if(!(this.dispatchConnection instanceof PrivateCallConnection))
            {
                throw new DispatchCallStateException("cannot fd-upgrade non-privatecall type");
            }
    
            ((PrivateCallConnection)this.dispatchConnection).setFullDuplex();
            ((PrivateCallConnection)this.dispatchConnection).setIncoming(false);
    
            Dispatch.Technology dispatchTech = dispatchConnection.getTechnology();
            DispatchCommandsInterface ril = phone.getDispatchCommandsInterface(dispatchTech);
    
            if (ril == null)
            {
                throw new DispatchCallStateException("invalid dispatch technology");
            }    
            
            // The connection is already marked full duplex and outgoing before this technology
            // check. A request on NDM throws after those flags have been set.
            if(dispatchTech != Dispatch.Technology.OMICRON)
            {
                throw new DispatchCallStateException("full duplex not support for " + dispatchTech);
            }

            // The upgrade request passes no response message, so its result is not seen here.
            ril.upgradeToFullDuplex(null);
        }
    }

    /**
     * Releases the floor for the provided iDEN Dispatch call if not already
     * disconnected. This relinquishes the right to be the current talker.
     * 
     * @param dispatchCall
     * @throws DispatchCallStateException
     */
    void releaseFloor(IdenDispatchCall dispatchCall)
            throws DispatchCallStateException
    {
        OLog.v(LOG_TAG, "CT.releaseFloor");
        
        synchronized (dispatchConnectionLock) {
            if (this.dispatchConnection == null)
            {
                throw new DispatchCallStateException("no connections in dispatch call");
            }
            // The loaded own info is sent before the floor is released, only on NDM calls.
            if (dispatchConnection.getTechnology() == Dispatch.Technology.NDM) {
            	mPTXMyInfoSender.sendData();
            }
            releaseFloor();
        }
    }
    
    /**
     * Releases the floor for the current iDEN Dispatch call if not already
     * disconnected. This relinquishes the right to be the current talker.
     * 
     * @throws DispatchCallStateException
     */
    public void releaseFloor() throws DispatchCallStateException
    	     
    {
        synchronized(dispatchConnectionLock) {
            if (this.dispatchConnection == null)
            {
                throw new DispatchCallStateException("no connections in dispatch call");
            }

            DispatchCommandsInterface ril = phone.getDispatchCommandsInterface(dispatchConnection
                    .getTechnology());

            if (ril == null)
            {
                throw new DispatchCallStateException("invalid dispatch technology");
            }

            // The release request passes no response message, so a failure is not reported back.
            ril.releaseFloor(dispatchConnection.index, null);
        }
    }

    // ***** Overridden from Handler
    @Override
    public void handleMessage(Message msg)
    {
        AsyncResult ar;

        switch (msg.what)
        {
            // All ring, sent, status, state and end indications from both technologies come in
            // through this handler. Each carries its technology in userObj, which is set at
            // registration.
            case EVENT_CALL_RING:
                handleCallRing((AsyncResult)msg.obj);
                break;

            case EVENT_CALL_SENT:        	
                handleCallSent((AsyncResult)msg.obj);
                break;

            case EVENT_CALL_STATUS:
                OLog.v(LOG_TAG, "[IdenCallTracker] EVENT_CALL_STATUS");
                handleCallStatus((AsyncResult)msg.obj);
                break;

            case EVENT_CALL_ENDED:
                // An end indication for a call that is no longer alive is not matched to a
                // connection. The incoming-call masks set when dialing are still cleared on both
                // technologies, so later incoming calls are not left suppressed.
                if(foregroundDispatchCall.getState().isAlive())
                    handleDispatchCallEnded((AsyncResult)msg.obj);
                else {
                    logw("EVENT_CALL_ENDED, call already disconnected");
                    phone.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.NDM, false);
                    phone.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, false);
                }
                break;

            case EVENT_DISPATCH_CALL_STATE_CHANGE:
                handleDispatchCallStateChange((AsyncResult)msg.obj);
                break;

            case EVENT_DISPATCH_CALL_ORIG_RESPONSE:
            {
                OLog.v(LOG_TAG, "[IdenCallTracker] EVENT_DISPATCH_CALL_ORIG_RESPONSE");
                ar = (AsyncResult)msg.obj;
                if (ar.exception != null)
                {
                    // The cause stays 0 unless the failure is a CommandException with an extended
                    // error code.
                    int cause = IdenCallFailCause.UNKNOWN_ERROR;
                    if(ar.exception instanceof CommandException)
                    {
                        CommandException e = ((CommandException)ar.exception);
                        if(e.getCommandError() == CommandException.Error.EXTENDED_ERROR)
                        {
                            cause = e.getExtendedError();
                        }
                    }
                    // A failed origination has no end indication to follow, because the call never
                    // got a network id. The connection is torn down here as a remote disconnect
                    // with the extended cause, or 0 when the error carries none.
                    synchronized (dispatchConnectionLock) {
                    	if (dispatchConnection != null) {
	                        // Immediate call orig failure, handle as call ended with reason
	                        dispatchConnection.onRemoteDisconnect(cause);
	                        dispatchConnection = null;
	                        updateDispatchState();
                    	}
                    }
                }
            }
            break;

            case EVENT_DISPATCH_HANGUP_RESPONSE:
                handleDispatchCallHangupResponse((AsyncResult)msg.obj);
                break;
            
            case EVENT_REQUEST_FLOOR_RESPONSE:
                // A successful floor request needs no handling here. Only errors produce a
                // floor-request-failed status.
                ar = (AsyncResult)msg.obj;
                if (ar.exception != null)
                {
                    handleRequestFloorErrorResponse(ar);
                }
                break;

            case EVENT_DISPATCH_BUSY:
                handleDispatchBusy((AsyncResult)msg.obj);
                break;
            
            case EVENT_MISSED_CALL:
                handleMissedCallEvent((AsyncResult)msg.obj);
                break;
            case EVENT_LISTENER_AUDIO_QUALITY_SCORE:
            	handleListenerAudioQualityScore((AsyncResult) msg.obj);
            	break;
            case EVENT_CAPABILITY_REQUEST_STATUS:
                handleCapabilityReqStatus((AsyncResult)msg.obj);
            	break;
            case EVENT_PRESENCE_CHANGED:
                handlePresenceChanged((AsyncResult)msg.obj);
                break;
                		
            case EVENT_EXTENDED_DISPATCH_SESSION_ENDED:
                // The flag is set only by hijackWifi() when this class itself turned Wi-Fi off, so
                // Wi-Fi is switched back on here only in that case. A hijack released through
                // abortWifiHijack() clears the flag first, and the timer then leaves Wi-Fi alone.
                if(mIsWifiHijacked)
                {
                    OLog.d(LOG_TAG, "re-enable wifi after session timer");
                    WifiManager wMgr = (WifiManager) phone.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if(wMgr != null)
                    {
                        boolean success = wMgr.setWifiEnabled(true);
                        if(!success) OLog.e(LOG_TAG, "failed to re-enable wifi!");
                    }
                    mIsWifiHijacked = false;
                }
                break;
                
            case EVENT_REJECTED_PENDING_CALL:
                handleRejectedPendingCall((AsyncResult)msg.obj);
                break;

            default:
                break;
        }
    }
    
    void startExtendedDispatchSession()
    {
        // The session-ended message arrives 20 * 1000 = 20000 ms after this call. Any start of a
        // new call from IDLE removes it in updateDispatchState(), so Wi-Fi comes back only after
        // 20 s with no new dispatch activity.
        sendEmptyMessageDelayed(EVENT_EXTENDED_DISPATCH_SESSION_ENDED, DISPATCH_SESSION_TIMER_VALUE);
    }
    
    void cancelExtendedDispatchSession()
    {
        removeMessages(EVENT_EXTENDED_DISPATCH_SESSION_ENDED);
    }
    
    private void hijackWifi()
    {
        WifiManager wMgr = (WifiManager) phone.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        
        if(wMgr != null && wMgr.isWifiEnabled())
        {
            // Wi-Fi is turned off only when the IP dispatch bearer is not Wi-Fi itself. The flag
            // records success, so the session timer re-enables only what was turned off here.
            if(phone.getIpDispatchNetworkType() != ConnectivityManager.TYPE_WIFI)
            {
                OLog.d(LOG_TAG, "new call, disable wifi");
                boolean success = wMgr.setWifiEnabled(false);
                if(success)
                {
                    mIsWifiHijacked = true;
                } else
                {
                    OLog.e(LOG_TAG, "failed to disable wifi");
                }
            }
        }
    }
    
    void abortWifiHijack()
    {
        OLog.d(LOG_TAG, "release control of wifi re-enable");
        // Clearing the flag does not cancel the timer. When the timer fires it finds the flag
        // false and leaves Wi-Fi as it is.
        mIsWifiHijacked = false;
    }
    
    private void stopSessionAndUiActiveSandPings()
    {
        // Both ping types, 0 and 2, are stopped on every dial before the dispatch state is
        // updated.
        phone.stopSandPing(SandPinger.SRC_SESSION); 
        phone.stopSandPing(SandPinger.SRC_UI_ACTIVE);
    }
    
    void respondToFullDuplex(boolean answer)
        throws DispatchCallStateException
    {
        // Only a ringing foreground call can be answered. The connection is then cast to a private
        // connection, and a ringing call of another type throws ClassCastException.
        if(foregroundDispatchCall.getState() != DispatchCall.State.RINGING)
        {
            throw new DispatchCallStateException(
              "foregroundDispatchCall not ringing");
        }

        Dispatch.Technology dispatchTech = foregroundDispatchCall.getTechnology();
        DispatchCommandsInterface ril = phone
                .getDispatchCommandsInterface(dispatchTech);

        if (ril == null)
        {
            throw new DispatchCallStateException(
                    "invalid dispatch technology");
        }
        
        ((PrivateCallConnection)dispatchConnection).setFullDuplex();
        ((PrivateCallConnection)dispatchConnection).setIncoming(true);
        ril.respondToFullDuplex(foregroundDispatchCall.getConnection()
                .getAddress(), answer);
    }
    
    private void logw(String msg)
    {
    }
    
    protected void log(String msg)
    {
    }
}
