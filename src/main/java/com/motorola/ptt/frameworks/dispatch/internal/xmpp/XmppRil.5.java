package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contentdata.ContentStatusData;
import com.motorola.ptt.contentdata.ContentTypes;
import com.motorola.ptt.contentdata.ImageContentRemoteData;
import com.motorola.ptt.contentdata.LocationContentRemoteData;
import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryResponseData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CapabilityIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContactDiscoveryResultPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.PttUtils;
import com.tuenti.voice.core.VoiceClient;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XmppRil extends DispatchBaseCommands {
    private VoiceClient mTuentiClient;
    private int mAudioTransportType = 1;

    private String mActiveSignalingSid = null;
    private String mActivePrivateCallAddress = null;
    
    private Handler mJingleHandler;
    private final Object mOmicronStateUpdateLock;
    private int mCallAlertState;
    
    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;

    private IQ mPendingCallRequest;

    private OmicronPageIq mPendingPageRequest;

    private ModifyPageIq mPendingModifyPageRequest;

    private String mPendingModifyPageIqId;

    private HashMap<String, Long> mCapabilityRequestTimes;
    
    private final NdmClient mAudioClient;
    
    private void handleOmicronParticipantStatusMessage(
            final CrowdCallParticipantStatusGroup statusGroup) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, CrowdCallParticipantStatus> e :
                    statusGroup.getStatuses().entrySet()) {
                    CrowdCallParticipantStatus st = e.getValue();
                    OLog.customerKpi("CROWD-PARTICIPANT-STATUS," + st.status +
                            (st.droppedReason.code ==
                            CrowdCallParticipantStatus.DroppedReason.NOT_DROPPED.code ?
                                    "" : "," + st.droppedReason.code),
                            Dispatch.Technology.OMICRON);
                }
                
                // Statuses are always logged first, even when they are later dropped because there
                // is no call or the sid does not match.
                if (mActiveSignalingSid == null) {
                    OLog.w("XmppRil", "Participant status received while idle");
                    return;
                }
                
                if (!mActiveSignalingSid.equals(statusGroup.getSid())) {
                    OLog.w("XmppRil", "Participant status received does not match the current call");
                    return;
                }
                
                // While a crowd page is still pending (an upgrade from a simple crowd call),
                // statuses are buffered rather than delivered. Statuses with the same sid are
                // merged, and a different sid replaces the buffered group.
                if (mPendingPageRequest != null && 
                        mPendingPageRequest instanceof CrowdCallPageIq) {
                    // Upgraded from simple crowd call, hence this is indeed a 
                    // full-duplex crowd call, store the latest participant status
                    if (mPendingParticipantStatusGroup != null && 
                            mPendingParticipantStatusGroup.getSid().equals(statusGroup.getSid())) {
                        mPendingParticipantStatusGroup.update(statusGroup);
                    } else {
                        mPendingParticipantStatusGroup = statusGroup;
                    }
                } else {
                    notifyCrowdCallParticipantStatusRegistrants(statusGroup);                    
                }
            }
        });
    }

    private void notifyCrowdCallParticipantStatusRegistrants(
            CrowdCallParticipantStatusGroup statusGroup) {
        
        // Registrants receive a two-entry list: type 14 carries the status map, and type 9 carries
        // the only-for-me flag "1".
        ArrayList<CallStatusData> result = new ArrayList<CallStatusData>(2);
        CallStatusData statu = new CallStatusData();
        statu.data = statusGroup.getStatuses();
        statu.type = 14;
        result.add(statu);
        // add onlyforme parameter, since in omicron it is only for me call
        CallStatusData onlyForMe = new CallStatusData();
        onlyForMe.data = Integer.valueOf(1).toString();
        onlyForMe.type = 9;
        result.add(onlyForMe);
        if (mCallStatusRegistrant != null) {
            mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, result, null));
        }
    }
    
    private void handleAdminConfigUpdate(AdminConfigUpdateIq iq) {
        OLog.d("XmppRil", "received a admin-config-update with command:" + iq.command);
        
        // Any command other than "conf-update-check" is still answered, but as a failure with
        // "command-not-implemented".
        boolean isFullSuccess = false;
        String errorMessage = "command-not-implemented";
        String id = iq.getExecutionId();
        
        if (iq.command.equals("conf-update-check")) {
            OmicronConfigRegistration.clearConfigRegistration();
            NotificationBoss.getInstance().initConfigRegistration(false);
            isFullSuccess = true; 
            errorMessage = "";
        }
        
        AdminConfigUpdateIqResult adminConfigUpdateIqResult = 
              new AdminConfigUpdateIqResult(iq, isFullSuccess, errorMessage, id);
        
        mTuentiClient.sendIq(-1, 
                adminConfigUpdateIqResult.getType().toString(), 
                adminConfigUpdateIqResult.getTo(), 
                adminConfigUpdateIqResult.getChildElementXML(), 
                adminConfigUpdateIqResult.getPacketID());
    }

    private void handleCallAlertPage(CallAlertPageIq page) {
        OLog.customerKpi("CALL_ALERT_PAGE, " + 
                sApp.ipDispatch.getIpDispatchNetworkDescription(), Dispatch
                .Technology.OMICRON);
        boolean isTargetAllowed = true;
        String errorType = "";
        
        if (!MainApp.getInstance().isOmicronAllowed()) {
            isTargetAllowed = false;
            errorType = "target-not-omicron-allowed";
            OLog.w("XmppRil", "Rejecting call alert page, not allowed");
        } else {
            // The wake lock is only taken for an allowed page. A rejected page is still answered,
            // but nothing more is done after the reply.
            acquireWakeLock(4, 3000L);
        }
               
        // Set tracking id on service
        MainService.MainServiceBinder msb = MainApp.getInstance().getMainServiceBinder();
        if (msb != null) {
            msb.setTrackId(page.getTrackId());
        }
        
        // The server is answered before any local call-alert handling, whether the page is
        // accepted or rejected.
        CallAlertPageIqResult response = new CallAlertPageIqResult(page, isTargetAllowed, errorType);
        mTuentiClient.sendIq(-1, 
                response.getType().toString(), 
                response.getTo(), 
                response.getChildElementXML(), 
                response.getPacketID());
        
        if (isTargetAllowed) {
            String ufmi = StringUtils.parseName(page.originator);

            // An accepted page is shown as a live alert only when service mask 1 is clear, the
            // state is 1, dispatch is idle and no voice note is recording. Any other case becomes
            // a missed call alert.
            if (!mServiceMaskTracker.isMasked(1) && (OmicronStates
                    .getOmicronCurrentState() == 1) &&
                    sApp.ipDispatch.getDispatchState() == 
                    Dispatch.DispatchState.IDLE && 
                    !ConversationControllerFactory.getInstance().isVoiceNoteRecording()) {
                notifyIncomingCallAlert(ufmi);
                // Cause 128 ends the alert right after it is notified.
                handleCallAlertEnded(128);
            } else {
                OLog.w("XmppRil", "Accepted call alert page, however due to masked or wrong state ("
                        + OmicronStates.getOmicronCurrentState()
                        + ") results in a missed call alert");
                notifyMissedCACall(ufmi);
            }
        }
    }
    
    private void handleCapIqResult(CapabilityIqResult iqResult) {
        // A result arrived, so pending message 9 is cancelled.
        mJingleHandler.removeMessages(9);
        
        String addr = iqResult.getAddress();
        
        // Log time required to get cap string from server.
        Long requestTimestamp = mCapabilityRequestTimes.get(addr);
        if (requestTimestamp != null) {
            // Clamped at 0 so a clock change between the request and the result cannot log a
            // negative delay.
            long reqDuration = Math.max(System.currentTimeMillis() - requestTimestamp, 0);
            OLog.v("XmppRil", "Capability request delay " + reqDuration + " ms.");
            AnalyticsWrapper.logCapabilityRequestDelay(reqDuration);
            mCapabilityRequestTimes.remove(addr);
        }
        
        if (PttUtils.isValidCrowdAddress(addr)) {
            Map<String, String> memberCapabilities = iqResult.getCrowdMembersCap();
            // Keep only members whose capabilities are not zero
            Map<String, BigInteger> memberFeatureCapabilities = new HashMap<String, BigInteger>(memberCapabilities.size());
            for (Map.Entry<String, String> entry : memberCapabilities.entrySet()) {
                // Member values are decimal strings. A non-numeric value throws
                // NumberFormatException and aborts the whole update.
                BigInteger featureCapabilities = new BigInteger(entry.getValue());
                if (!featureCapabilities.equals(BigInteger.ZERO)) {
                    memberFeatureCapabilities.put(entry.getKey(), featureCapabilities);
                }
            }
            addCapabilities(memberFeatureCapabilities);
        } else {
            // For a non-crowd address only the name part is used as the key, and the same name is
            // reported in the status notification below.
            addr = StringUtils.parseName(addr);
            String featureCapabilitiesValue;
            // prefer to receive cap 64 bits string
            if (iqResult.getCap64().equals("0")) {
                featureCapabilitiesValue = iqResult.getCap();
            } else {
                featureCapabilitiesValue = iqResult.getCap64();
            }
            BigInteger featureCapabilities = new BigInteger(featureCapabilitiesValue);
            addCapabilities(addr, featureCapabilities);
        }
        
        notifyCapabilityRequestStatus(new CapbilityRequestStatus(
                CapbilityRequestStatus.CapbilityRequestState.CAPABILITY_UPDATED,
                addr));
    }

    private void handleOmicronMsgResult(OmicronMessageIqResult iqResult) {
        String cid = iqResult.getId();
        // The result timer is stopped first so that a message already confirmed as sent is not
        // later reported as timed out.
        removeOmicronMessageResultTimer(cid);
        ContentStatusData statusData = new ContentStatusData();
        statusData.setId(iqResult.getId());
        statusData.setType(ContentTypes.MESSAGE);
        statusData.setStatus(EventStatus.Status.Sent);

        notifyContentStatus(statusData);
    }
    
    private void handleContactDiscoveryPacketExtension(
            final ContactDiscoveryResultPacketExtension result) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactDiscoveryResponseData responseData = new ContactDiscoveryResponseData();
                responseData.setContacts(result.getContacts());
                responseData.setCount(result.getCount());
                responseData.setPage(result.getPage());
                responseData.setOrig(result.getOrig());
                notifyContactDiscoveryResponse(responseData);
            }
        });
    }

    private void handleContentStatusIq(ContentStatusIq contentStatusIq) {

        try {
            ContentStatusData data = new ContentStatusData();
            data.setId(contentStatusIq.getCid());
            data.setType(ContentTypes.Converter.toContentTypes(contentStatusIq.ctype));
            data.setAddressJid(contentStatusIq.getForUser());
            data.setServerCurrentDate(contentStatusIq.serverCurrentDate);
            data.setServerReceivingDate(contentStatusIq.serverReceivingDate);

            String status = contentStatusIq.status;
            // An unknown status is logged but still notified without a status set.
            switch (status) {
                case "dlvr":
                    data.setStatus(EventStatus.Status.Delivered);
                    break;
                case "fail":
                    data.setStatus(EventStatus.Status.Failed);
                    break;
                default:
                    OLog.e("XmppRil", "Unexpected Content status!");
                    break;
            }
            notifyContentStatus(data);
        } catch (IllegalArgumentException ex) {
            OLog.e("XmppRil", "Content Type not supported: " + contentStatusIq.ctype);
        }

        // Every content status is acknowledged to the server, whatever the outcome above.
        sendContentStatusIqResult(contentStatusIq.getPacketID(),
                contentStatusIq.status, contentStatusIq.cid,
                contentStatusIq.ctype, contentStatusIq.forUser);
    }

    private void handleContentPage(ContentPageIq iq) {
        // The page is ignored entirely, with no result sent, when the crowd content cannot be
        // handled.
        if (canHandleCrowdContent(iq.getCrowdId())) {
            if (iq.ctype.equals(ContentTypes.VOICE_NOTE_OPUS.getValue()) || iq.ctype.equals(ContentTypes.VOICE_NOTE_VSELP.getValue())) {
                handleVoiceNoteContent(iq);
            } else if (iq.ctype.equals(ContentTypes.LOCATION.getValue())) {
                handleLocationContent(iq);
            } else if (iq.ctype.equals(ContentTypes.IMAGE.getValue())) {
                handleImageContent(iq);
            } else if (iq.ctype.equals(ContentTypes.FILE.getValue())) {
                handleFileContent(iq);
            } else if (iq.ctype.equals(ContentTypes.CONTACT.getValue())) {
                handleContactContent(iq);
            } else {
                OLog.e("XmppRil", "Not Supported Content Type: " + iq.ctype);
            }
        }
    }

    private void handleModifyPageIq(final ModifyPageIq modifyPage) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                if (modifyPage.fullDuplex) {
                    OLog.customerKpi("UPGRADE_FULL_DUPLEX_PAGE", Dispatch.Technology.OMICRON);
                    // In state 1 there is no call to upgrade, so the sid is aborted to clear the
                    // plugin's stale state, and nothing else is done.
                    if (OmicronStates.getOmicronCurrentState() 
                            == 1){
                        // Idle: abort to clear any stale call state in the plugin
                        OLog.d("XmppRil", "Got ModifyPageIq in IDLE state, send Abort " +
                                "to clear up the stale state in the plugin");
                        abortCall(modifyPage.sid, true);
                        return;
                    }
                    if (OmicronStates.canHandleEventInCurrentState(17)) {
                        /* Put audio on hold and plugin on listening mode */
                        mAudioClient.setVoiceStreamState(0, mAudioTransportType, 0);
                        // The pending id and request are kept so that a later answer, or the
                        // timeout that message 8 arms, can respond to this upgrade.
                        mPendingModifyPageIqId = modifyPage.getPacketID();
                        mPendingModifyPageRequest = modifyPage;
                        if (!TextUtils.isEmpty(mActivePrivateCallAddress)) {
                            AudioQualityIndicationParams params = new AudioQualityIndicationParams(
                                    AudioQualityIndicationParams.CallType.FullDuplex, mActivePrivateCallAddress);
                            enableCallQualityIndication(params);
                        }
                        // In state 14 the upgrade is accepted at once. Otherwise the state moves
                        // to 15 and a 22 s timer (message 8) waits for the user.
                        if (OmicronStates.getOmicronCurrentState() == 14) {
                            respondToFullDuplex(mPendingModifyPageIqId, true);
                        } else {
                            notifyDispatchCallStateChanged(1101, 1);
                            
                            // The state is changed under the shared lock so other threads cannot
                            // see a partial state and event pair.
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(15, 12);
                            }

                            // Any earlier timer is removed first so that only one 22 s timeout is
                            // pending.
                            mJingleHandler.removeMessages(8);
                            mJingleHandler.sendEmptyMessageDelayed(8, 22000L);

                        }
                    } else {
                        OLog.w("XmppRil", "rejecting modify page due to unexpected state ("
                                + OmicronStates.getOmicronCurrentState() + ")");
                        // Anything the state table cannot handle for event 17 is refused with code
                        // 232 "bad-call-state".
                        respondToFullDuplex(modifyPage, false, 232, "bad-call-state");
                    }
                }
            }
        });
    }

    private void handleOmicronTimeout() {

        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.e("XmppRil", "handleOmicronTimeout: OmicronState: " +
                        OmicronStates.getOmicronStateName(OmicronStates.getOmicronCurrentState()));

                // a call alert is in progress: end it with a timeout cause
                if (mCallAlertState != 0) {
                    handleCallAlertEnded(192);
                } else {
                    // A timeout while in state 6 with a known sid aborts that signaling session
                    // before the local state is reset.
                    if (OmicronStates.getOmicronCurrentState() == 6 && mActiveSignalingSid != null) {
                        abortCall(mActiveSignalingSid, false);
                    }

                    DispatchBaseCommands.sApp.getIpDispatch().stopSandPing(1);
                    // Send only rrcause, phyResult has no sense in this case
                    int[] rrcause = new int[]{1, 33792};
                    // States 3 and 13 report rrcause 33536 instead of the default 33792.
                    if (OmicronStates.getOmicronCurrentState() == 3 ||
                        OmicronStates.getOmicronCurrentState() == 13) {
                        rrcause = new int[]{1, 33536};
                    }

                    mJingleHandler.removeMessages(7);
                    mJingleHandler.sendEmptyMessage(7);
                    if (mCallEndedRegistrants != null) {
                        mCallEndedRegistrants.notifyRegistrants(new AsyncResult(null, rrcause, null));
                    }
                    // notify application of a failed duplex upgrade request
                    if (OmicronStates.getOmicronCurrentState() == 15) {
                        if (mPendingPageRequest != null) {
                            notifyMissedFullDuplex(StringUtils.parseName(mPendingPageRequest.originator));
                        }
                    }
                    // All pending call data is cleared before returning to state 1, so a later
                    // page starts fresh.
                    mPendingPageRequest = null;
                    mPendingParticipantStatusGroup = null;
                    mPendingCallRequest = null;
                    mActiveSignalingSid = null;
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }
            }
        });
    }
    
    private void handleOmicronApplicationErrorMessage(int errorCode, String message, String sid) {
        OLog.d("XmppRil", "handleOmicronApplicationErrorMessage: " + errorCode + " omicronErrorReason: " + message);
        
        boolean isHandled = false;
        switch (errorCode) {
            case 98:
                // Error 98 is ignored: the call or alert is left running.
                isHandled = false;
                break;

            case 229:
                // For 229, self server permission is disabled and then the error falls through to
                // the normal end handling.
                CapabilityManager.getInstance(mContext).disableSelfOmicronServerAllowed();
                // no break here we want the default behavior now
            default:
                isHandled = true;
                break;
        }
        
        if (isHandled) {
            // A running call alert takes the error code as its end cause. Otherwise the dispatch
            // call for the sid is ended.
            if (mCallAlertState != 0) {
                handleCallAlertEnded(errorCode);
            } else {
                handleOmicronDispatchCallEnded(errorCode, sid);
            }
        }
    }

    private void handleLocationContent(final ContentPageIq iq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                LocationContentRemoteData data = null;
                // Only a valid originator produces data; on InvalidUserException nothing is
                // notified and no content-page result is sent back.
                try {
                    data = new LocationContentRemoteData(iq.getOrig());
                } catch (InvalidUserException e1) {
                    OLog.e("XmppRil", "Error creating location remote data", e1);
                }
                
                if (data != null) {
                    data.setId(iq.getCid());
                    // The Location is attached to the data before its coordinates are set; the
                    // coordinates are filled in later on the same object, and only then is the
                    // content notified.
                    Location mLoc = new Location(mContext.getPackageName());
                    data.setLocation(mLoc);
                    data.setServerCurrentDate(iq.getServerCurrentDate());
                    data.setServerReceivingDate(iq.getServerReceivingDate());
                    data.setCrowdId(iq.getCrowdId());
                    // Stays true unless a "location" object with parseable latitude and longitude
                    // is found, so metadata without it is acknowledged as an error and never
                    // notified.
                    boolean error = true;
                    String meta = iq.getJsonMetaData();
                    if (meta != null) {
                        try {
                            JSONObject json = new JSONObject(meta);
                            handleIsForwarded(data, iq, json);
                            if (json.has("location")) {
                                JSONObject jsonLocation = json.getJSONObject("location");
                                String lat = jsonLocation.getString("latitude");
                                String lon = jsonLocation.getString("longitude");
                                mLoc.setLatitude(Double.parseDouble(lat));
                                mLoc.setLongitude(Double.parseDouble(lon));
                                notifyContent(data);
                                error = false;
                            }
                        } catch (JSONException | NumberFormatException e) {
                            OLog.e("XmppRil", "Error getting location data", e);
                        }
                    }
                    sendContentPageIqResult(iq, error);
                }
            }
        });
    }

    private void handleImageContent(final ContentPageIq iq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageContentRemoteData imageData = null;
                boolean error = true;
                try {
                    imageData = new ImageContentRemoteData(iq.getOrig(), iq.getCrowdId(), iq.getTo(),
                            iq.getCid());
                    // Only marks the object as created. Parsing the metadata below decides the
                    // final result, and if there is no metadata the page is acknowledged as a
                    // success.
                    error = false;
                } catch (InvalidUserException e1) {
                    OLog.e("XmppRil", "Error creating image remote data", e1);
                }
                
                if (imageData != null) {
                    imageData.setServerCurrentDate(iq.getServerCurrentDate());
                    imageData.setServerReceivingDate(iq.getServerReceivingDate());
                    String meta = iq.getJsonMetaData();
                    if (meta != null) {
                        try {
                            JSONObject json = new JSONObject(meta);
                            handleIsForwarded(imageData, iq, json);
                            if (json.has("dimension")) {
                                String dimension = json.getString("dimension");
                                String[] s = dimension.split("x");
                                // A dimension without an "x", such as "640", is treated like a
                                // malformed number and sent back as an error. "640x480" gives
                                // width 640 and height 480.
                                if (s.length < 2) {
                                    throw new NumberFormatException("Invalid dimension: " + dimension);
                                }
                                int width = Integer.parseInt(s[0]);
                                int height = Integer.parseInt(s[1]);
                                imageData.setWidth(width);
                                imageData.setHeight(height);
                            }
                            if (json.has("payloadSize")) {
                                imageData.setPayloadSize(json.getLong("payloadSize"));
                            }
                            error = false;
                        } catch (JSONException | NumberFormatException e) {
                            error = true;
                            OLog.e("XmppRil", "Error getting dimension or payload size from image receiving",
                                    e);
                        }
                    }
                    // The image is notified even if the metadata failed to parse; only the result
                    // sent to the server reports the error.
                    notifyContent(imageData);
                    sendContentPageIqResult(iq, error);
                }
            }
        });
    }
    
}
