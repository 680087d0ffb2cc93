/*
 * Holds the listeners for dispatch events and turns call, crowd, location, content and presence
 * events into AsyncResult payloads for them. Each event kind has either a single Registrant field,
 * replaced by every set or register call so only the latest handler is notified, or a
 * RegistrantList that collects registered handlers; unregister methods remove by Handler or clear
 * the single registrant. Subclasses call the notify helpers when an event arrives, and incoming
 * calls go through notifyRing before notifyDispatchCallStatus. Every payload carries a null user
 * object and null exception, and calls are reported under DEFAULT_DISPATCH_CALL_ID.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.contentdata.AbstractContentRemoteData;
import com.motorola.ptt.contentdata.ContentStatusData;
import com.motorola.ptt.contentdata.LiveLocationContentRemoteData;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryResponseData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdUpdateMessageData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallSentData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ServiceMaskTracker;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.CapbilityRequestStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocation;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIqResult;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.frameworks.os.Registrant;
import com.motorola.ptt.frameworks.os.RegistrantList;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.presence.PresenceInfo;

import java.util.ArrayList;

/**
 * Base implementation of {@link DispatchCommandsInterface}: keeps the registrants
 * and delivers the dispatch events to them.
 *
 * {@hide}
 */
public abstract class DispatchBaseCommands implements DispatchCommandsInterface {

    /**
     * Log tag, the simple class name, used when unsupported logs its error.
     */
    private static final String TAG = DispatchBaseCommands.class.getSimpleName();

    /**
     * Application singleton fetched once when the class is loaded and shared by every instance and
     * subclass.
     */
    public static final MainApp sApp = MainApp.getInstance();

    /**
     * Ring data, call-ended results, call status and recording status all carry this id, so every
     * call reported here is identified as 1.
     */
    public static final int DEFAULT_DISPATCH_CALL_ID = 1;

    /**
     * Application context from the constructor; notifyMissedCrowdCall reads the default shared
     * preferences through it.
     */
    protected final Context mContext;

    /**
     * Single call-sent listener; setOnCallSent replaces it, and notifyDispatchCallSent drops the
     * event while it is null.
     */
    protected Registrant mCallSentRegistrant;

    /**
     * Single listener for the status lists built by notifyDispatchCallStatus and
     * notifyRecordingInfoChanged; each setOnCallStatus replaces it.
     */
    protected Registrant mCallStatusRegistrant;

    /**
     * Every handler registered for network state; notifyServiceStateChanged sends the
     * IpDispatchNetworkStateInfo to them.
     */
    protected final RegistrantList mNetworkStateRegistrants = new RegistrantList();

    /**
     * Receives the two-element {primitive, result} int arrays from notifyDispatchCallStateChanged.
     */
    protected final RegistrantList mDispatchCallStateRegistrants = new RegistrantList();

    /**
     * Receives {call id, error code} int arrays from notifyCallEnded.
     */
    protected final RegistrantList mCallEndedRegistrants = new RegistrantList();

    protected final RegistrantList mDispatchBusyRegistrants = new RegistrantList();

    /**
     * Receives each CapbilityRequestStatus passed to notifyCapabilityRequestStatus.
     */
    protected final RegistrantList mCapabilityRequestRegistrants = new RegistrantList();

    /**
     * Single ring listener; notifyRing wraps a RingData for it and unSetOnCallRing clears it.
     */
    protected Registrant mRingRegistrant;

    /**
     * Single missed-call listener shared by all notifyMissed helpers, which build a
     * DispatchCallMissedEvent only while it is set.
     */
    protected Registrant mCallMissedRegistrant;

    /**
     * Single shared-location listener; each registerForSharedLocationReceived replaces it.
     */
    protected Registrant mSharedLocationReceivedRegistrant;

    /**
     * The three crowd lists each receive the CrowdUpdateMessageData given to the matching
     * notifyCrowdCreated, notifyCrowdDeleted or notifyCrowdUpdated.
     */
    protected final RegistrantList mCrowdCreatedResultRegistrants = new RegistrantList();

    protected final RegistrantList mCrowdDeletedResultRegistrants = new RegistrantList();

    protected final RegistrantList mCrowdUpdatedResultRegistrants = new RegistrantList();

    /**
     * Receives the AudioQuality objects from notifyListenerAudioQualityScore.
     */
    protected final RegistrantList mAudioQualityScoreRegistrants = new RegistrantList();

    protected final RegistrantList mContactDiscoveryRegistrants = new RegistrantList();

    /**
     * Receives remote content from notifyContent; kept apart from mContentUpdate, which gets the
     * data passed to notifyUpdateLiveLocation.
     */
    protected final RegistrantList mContentRegistrants = new RegistrantList();

    protected final RegistrantList mContentRegistrantsStatus = new RegistrantList();

    protected final RegistrantList mContentUpdate = new RegistrantList();

    /**
     * Receives PresenceInfo; handlers are added through the list's (Handler, what, obj) overload
     * rather than a prebuilt Registrant.
     */
    protected final RegistrantList mPresenceRegistrants = new RegistrantList();

    protected final RegistrantList mRejectedPendingCallRegistrants = new RegistrantList();

    /**
     * Single listener for live-location session data from notifyLiveLocationChanges and for the
     * end marker from notifyMapFragmentLiveLocationEnded.
     */
    protected Registrant mLiveLocationChangesRegistrant;

    protected Registrant mSelfLocationChangesRegistrant;

    /**
     * Base code for a normal release; notifyCallEnded ORs the release cause into it, so cause 0x10
     * gives 0x8410.
     */
    public static final int ERR_NORMAL_RELEASE = 0x8400;

    public static final int ERR_ABORTED_NORMAL_RELEASE = 0x8100;

    public static final int ERR_OMICRON_CALL_TIMEOUT = 0x8300;

    public static final int XMPP_MODE = 2;

    public static final int NDM_MODE = 1;

    public static final int ERR_INVALID_TARGET = 0x84A0;

    /**
     * Error code unsupported attaches, together with EXTENDED_ERROR, to the CommandException it
     * sends back.
     */
    public static final int ERR_UNSUPPORTED = 0x8500;

    public static final int ERR_OUT_OF_SERVICE = 0x8502;

    /**
     * Null until setServiceMaskTracker is called; this class only stores it.
     */
    protected ServiceMaskTracker mServiceMaskTracker;

    public DispatchBaseCommands(Context context) {
        // Keeps the application context rather than the caller's, so holding it for this object's
        // lifetime does not pin an Activity or Service context.
        mContext = context.getApplicationContext();
    }

    @Override
    public void registerForNetworkStateChanged(Handler h, int what, Object obj) {
        // The handler, message code and user object are wrapped in one Registrant and stay in the
        // list until unregisterForNetworkStateChanged removes them by Handler.
        Registrant r = new Registrant(h, what, obj);
        mNetworkStateRegistrants.add(r);
    }

    @Override
    public void unregisterForNetworkStateChanged(Handler h) {
        // Removal is keyed by Handler alone, so the what code and user object given at
        // registration are not needed.
        mNetworkStateRegistrants.remove(h);
    }

    @Override
    public void registerForDispatchCallStateChanged(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mDispatchCallStateRegistrants.add(r);
    }

    @Override
    public void setOnCallSent(Handler h, int what, Object obj) {
        // Replaces any previous call-sent listener; only the latest handler receives
        // notifyDispatchCallSent.
        mCallSentRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void setOnCallStatus(Handler h, int what, Object obj) {
        mCallStatusRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void registerForCallEnded(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mCallEndedRegistrants.add(r);
    }

    @Override
    public void registerForDispatchBusy(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mDispatchBusyRegistrants.add(r);
    }

    @Override
    public void registerForCapabilityRequestStatus(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mCapabilityRequestRegistrants.add(r);
    }

    @Override
    public void unregisterForCapabilityRequestStatus(Handler h) {
        mCapabilityRequestRegistrants.remove(h);
    }

    @Override
    public void setOnCallRing(Handler h, int what, Object obj) {
        mRingRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void unSetOnCallRing(Handler h) {
        // The handler argument is not compared: whatever ring listener is set gets cleared, and
        // setOnCallRing must have run first because the field is dereferenced without a null
        // check.
        mRingRegistrant.clear();
    }

    @Override
    public void registerForMissedCallEvents(Handler h, int what, Object obj) {
        // Only a single listener is kept for missed call events
        mCallMissedRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void unregisterForMissedCallEvents(Handler h) {
        // Unlike unSetOnCallRing, this does nothing when no listener was ever registered.
        if(mCallMissedRegistrant != null) {
            mCallMissedRegistrant.clear();
        }
    }

    protected void notifyIncomingPrivateCall(String callerUfmi, boolean fullDuplex,
            boolean getFloorControl) {
        // Full-duplex calls pass the floor-control flag into the ring data; half-duplex private
        // calls always ring with the flag false.
        if (fullDuplex) {
            notifyRing(RILConstants.RIL_CALL_TYPE_FULL_DUPLEX, getFloorControl);
        } else {
            notifyRing(RILConstants.RIL_CALL_TYPE_PRIVATE);
        }
        // Status follows the ring, with the full-duplex entry added only for full-duplex calls.
        notifyDispatchCallStatus(callerUfmi, fullDuplex);
    }

    protected void notifyIncomingGroupCall() {
        notifyRing(RILConstants.RIL_CALL_TYPE_GROUP);
        // Group calls have no single caller here, so the status carries an empty UFMI string.
        notifyDispatchCallStatus("");
    }

    protected void notifyIncomingCallAlert(String ufmi, char ms_status_code) {
        // Call alerts ring with their own type and report the given UFMI as the status.
        notifyRing(RILConstants.RIL_CALL_TYPE_CALL_ALERT);
        notifyDispatchCallStatus(ufmi);
    }

    protected void notifyCallEnded(char rrcause) {
        // The char cause widens to int before the OR, so rrcause 0x10 gives the payload {1,
        // 0x8410}.
        int[] result = new int[] { DEFAULT_DISPATCH_CALL_ID, ERR_NORMAL_RELEASE | rrcause };
        if (mCallEndedRegistrants != null) {
            mCallEndedRegistrants.notifyRegistrants(new AsyncResult(null, result, null));
        }
    }

    protected void notifyDispatchCallSent(String number, int service, int callId) {
        CallSentData csd = new CallSentData();
        csd.number = number;
        // Number type is fixed at 0x80 and the state at active-connected for every sent call;
        // subdata is an empty list, not null.
        csd.numberType = 0x80;
        csd.service = service;
        csd.state = CallSentData.STATE_ACTIVE_CONNECTED;
        csd.callId = callId;
        csd.subdata = new ArrayList<>(0);

        if (mCallSentRegistrant != null) {
            mCallSentRegistrant.notifyRegistrant(new AsyncResult(null, csd, null));
        }
    }

    protected void notifyMissedPrivateCall(String callerUfmi, long timestamp) {
        notifyMissedPrivateCall(callerUfmi, false, timestamp);
    }

    /**
     * Missed-call overloads without a timestamp use the current wall-clock time in milliseconds.
     */
    protected void notifyMissedPrivateCall(String callerUfmi) {
        notifyMissedPrivateCall(callerUfmi, System.currentTimeMillis());
    }

    protected void notifyMissedFullDuplex(String callerUfmi, long timestamp) {
        notifyMissedPrivateCall(callerUfmi, true, timestamp);
    }

    protected void notifyMissedFullDuplex(String callerUfmi) {
        notifyMissedFullDuplex(callerUfmi, System.currentTimeMillis());
    }

    /**
     * Private and full-duplex misses share this builder: call type 5 marks full duplex and 1 a
     * half-duplex private call.
     */
    private void notifyMissedPrivateCall(String callerUfmi, boolean isFullDuplex, long timestamp) {
        if (mCallMissedRegistrant != null) {
            final DispatchCallMissedEvent event = new DispatchCallMissedEvent();
            event.setCallType(isFullDuplex ? 5 : 1);
            event.setAddress(callerUfmi);
            event.setTimestamp(timestamp);
            mCallMissedRegistrant.notifyRegistrant(new AsyncResult(null, event, null));
        }
    }

    protected void notifyMissedCACall(String callerUfmi, long timestamp) {
        if (mCallMissedRegistrant != null) {
            final DispatchCallMissedEvent event = new DispatchCallMissedEvent();
            // Call alert misses are reported with call type 4.
            event.setCallType(4);
            event.setAddress(callerUfmi);
            event.setTimestamp(timestamp);
            mCallMissedRegistrant.notifyRegistrant(new AsyncResult(null, event, null));
        }
    }

    protected void notifyMissedCACall(String callerUfmi) {
        notifyMissedCACall(callerUfmi, System.currentTimeMillis());
    }

    protected void notifyMissedGroupCall(int mTalkgroupId, long timestamp) {
        if (mCallMissedRegistrant != null) {
            final DispatchCallMissedEvent event = new DispatchCallMissedEvent();
            // Group misses use type 3 and put the talkgroup id, as a decimal string, in the
            // address, so 42 becomes "42".
            event.setCallType(3);
            event.setAddress(Integer.toString(mTalkgroupId));
            event.setTimestamp(timestamp);
            mCallMissedRegistrant.notifyRegistrant(new AsyncResult(null, event, null));
        }
    }

    protected void notifyMissedCrowdCall(String ownerUfmi, String crowdId) {
        notifyMissedCrowdCall(ownerUfmi, crowdId, System.currentTimeMillis());
    }

    protected void notifyMissedCrowdCall(String ownerUfmi, String crowdId, long timestamp) {
        // suppress crowd missed call events when the crowd preference is set
        boolean filterCrowds = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
                "preferences_crowd", false);

        // The preference is read on every call, so a change applies to the next missed crowd call;
        // a missing key counts as false and lets the event through.
        if (filterCrowds) {
            return;
        }

        if (mCallMissedRegistrant != null) {
            final DispatchCallMissedEvent event = new DispatchCallMissedEvent();
            // Crowd misses use type 6 and are the only kind that also carries the crowd id next to
            // the owner's UFMI.
            event.setCallType(6);
            event.setAddress(ownerUfmi);
            event.setCrowdId(crowdId);
            event.setTimestamp(timestamp);
            mCallMissedRegistrant.notifyRegistrant(new AsyncResult(null, event, null));
        }
    }

    public void notifyDispatchCallStateChanged(int rilPrim, int result) {
        // The primitive code comes first and its result second, in one int array for every
        // handler.
        int[] r = new int[] { rilPrim, result };
        if (mDispatchCallStateRegistrants != null) {
            mDispatchCallStateRegistrants.notifyRegistrants(new AsyncResult(null, r, null));
        }
    }

    protected void notifyServiceStateChanged(IpDispatchNetworkStateInfo regInfo) {
        mNetworkStateRegistrants.notifyRegistrants(new AsyncResult(null, regInfo, null));
    }

    private void notifyRing(int alertType, boolean isFloorControl) {
        if (mRingRegistrant != null) {
            // Ring data always uses DEFAULT_DISPATCH_CALL_ID; the ring is dropped while no ring
            // listener is set.
            RingData rd = new RingData(alertType, DEFAULT_DISPATCH_CALL_ID, isFloorControl);
            mRingRegistrant.notifyRegistrant(new AsyncResult(null, rd, null));
        }
    }

    protected void notifyRing(int alertType) {
        // Callers without floor control, such as group calls and call alerts, ring with the flag
        // false.
        notifyRing(alertType, false);
    }

    public void notifyRecordingInfoChanged(boolean areBeingRecorded) {
        // Two entries in fixed order: the recording flag as a Boolean under
        // STATUS_TYPE_REMOTE_RECORDING, then the call id as the string "1".
        final ArrayList<CallStatusData> result = new ArrayList<CallStatusData>(3);

        CallStatusData csd = new CallStatusData();
        csd.data = areBeingRecorded;
        csd.type = CallStatusData.STATUS_TYPE_REMOTE_RECORDING;
        result.add(csd);

        csd = new CallStatusData();
        csd.data = Integer.valueOf(DEFAULT_DISPATCH_CALL_ID).toString();
        csd.type = CallStatusData.STATUS_SUBTYPE_CALL_IDENTIFIER;
        result.add(csd);

        if (mCallStatusRegistrant != null) {
            mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, result, null));
        }
    }

    public void notifyDispatchCallStatus(String ufmi) {
        // Reports a half-duplex status, so no full-duplex entry is added.
        notifyDispatchCallStatus(ufmi, false);
    }

    public void notifyDispatchCallStatus(String ufmi, boolean isFullDuplex) {
        // Builds two or three entries in fixed order: the UFMI, the call id string "1", then
        // Boolean true under STATUS_SUBTYPE_FULL_DUPLEX for full-duplex calls only; capacity 3
        // fits the largest case.
        final ArrayList<CallStatusData> result = new ArrayList<CallStatusData>(3);

        CallStatusData csd = new CallStatusData();
        csd.data = ufmi;
        csd.type = CallStatusData.STATUS_TYPE_UFMI;
        result.add(csd);

        csd = new CallStatusData();
        csd.data = Integer.valueOf(DEFAULT_DISPATCH_CALL_ID).toString();
        csd.type = CallStatusData.STATUS_SUBTYPE_CALL_IDENTIFIER;
        result.add(csd);

        if (isFullDuplex) {
            csd = new CallStatusData();
            csd.data = isFullDuplex;
            csd.type = CallStatusData.STATUS_SUBTYPE_FULL_DUPLEX;
            result.add(csd);
        }

        if (mCallStatusRegistrant != null) {
            mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, result, null));
        }
    }

    public void notifyCapabilityRequestStatus(CapbilityRequestStatus capRequestStatus)  {
        if (mCapabilityRequestRegistrants != null) {
            mCapabilityRequestRegistrants.notifyRegistrants(new AsyncResult(null, capRequestStatus,
                    null));
        }
    }

    @Override
    public void registerForSharedLocationReceived(Handler h, int what, Object obj) {
        mSharedLocationReceivedRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void unregisterForSharedLocationReceived(Handler h) {
        // The handler argument is ignored, and registerForSharedLocationReceived must have run
        // first since the field is cleared without a null check.
        mSharedLocationReceivedRegistrant.clear();

    }

    @Override
    public void setServiceMaskTracker(ServiceMaskTracker tracker) {
        mServiceMaskTracker = tracker;
    }

    @Override
    public void registerForCrowdCreated(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mCrowdCreatedResultRegistrants.add(r);
    }

    @Override
    public void unregisterForCrowdCreated(Handler h) {
        mCrowdCreatedResultRegistrants.remove(h);
    }

    public void notifyCrowdCreated(CrowdUpdateMessageData crowd) {
        if (mCrowdCreatedResultRegistrants != null) {
            mCrowdCreatedResultRegistrants.notifyRegistrants(new AsyncResult(null, crowd, null));
        }
    }

    @Override
    public void registerForCrowdDeleted(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mCrowdDeletedResultRegistrants.add(r);
    }

    @Override
    public void unregisterForCrowdDeleted(Handler h) {
        mCrowdDeletedResultRegistrants.remove(h);
    }

    public void notifyCrowdDeleted(CrowdUpdateMessageData crowd) {
        if (mCrowdDeletedResultRegistrants != null) {
            mCrowdDeletedResultRegistrants.notifyRegistrants(new AsyncResult(null, crowd, null));
        }
    }

    @Override
    public void registerForCrowdUpdated(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mCrowdUpdatedResultRegistrants.add(r);
    }

    @Override
    public void unregisterForCrowdUpdated(Handler h) {
        mCrowdUpdatedResultRegistrants.remove(h);
    }

    public void notifyCrowdUpdated(CrowdUpdateMessageData crowd) {
        if (mCrowdUpdatedResultRegistrants != null) {
            mCrowdUpdatedResultRegistrants.notifyRegistrants(new AsyncResult(null, crowd, null));
        }
    }

    @Override
    public void registerForListenerAudioQualityScore(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mAudioQualityScoreRegistrants.add(r);
    }

    @Override
    public void unregisterForListenerAudioQualityScore(Handler h) {
        mAudioQualityScoreRegistrants.remove(h);
    }

    public void notifyListenerAudioQualityScore(AudioQuality score) {
        if (mAudioQualityScoreRegistrants != null) {
            mAudioQualityScoreRegistrants.notifyRegistrants(new AsyncResult(null, score, null));
        }
    }

    @Override
    public void registerForContactDiscoveryResponse(Handler h, int what, Object obj) {
        mContactDiscoveryRegistrants.add(new Registrant(h, what, obj));

    }

    @Override
    public void unregisterForContactDiscoveryResponse(Handler h) {
        mContactDiscoveryRegistrants.remove(h);
    }

    @Override
    public void registerForContent(Handler h, int what, Object obj) {
        mContentRegistrants.add(new Registrant(h, what, obj));
    }

    @Override
    public void unregisterForContent(Handler h) {
        mContentRegistrants.remove(h);
    }

    @Override
    public void registerForUpdateLiveLocation(Handler h, int what, Object obj) {
        // Live-location updates use their own list, so a handler registered only through
        // registerForContent does not receive them.
        mContentUpdate.add(new Registrant(h, what, obj));
    }

    public void notifyUpdateLiveLocation(AbstractContentRemoteData content) {
        mContentUpdate.notifyRegistrants(new AsyncResult(null, content, null));
    }

    @Override
    public void unregisterForUpdateLiveLocation(Handler h) {
        mContentUpdate.remove(h);
    }

    public void notifyContent(AbstractContentRemoteData content) {
        mContentRegistrants.notifyRegistrants(new AsyncResult(null, content, null));
    }

    @Override
    public void registerForContentStatus(Handler h, int what, Object obj) {
        mContentRegistrantsStatus.add(new Registrant(h, what, obj));
    }

    @Override
    public void unregisterForContentStatus(Handler h) {
        mContentRegistrantsStatus.remove(h);

    }

    public void notifyContentStatus(ContentStatusData data) {
        mContentRegistrantsStatus.notifyRegistrants(new AsyncResult(null, data, null));

    }

    @Override
    public void registerForPresenceState(Handler h, int what, Object obj) {
        // The list builds the Registrant itself from the handler, code and object.
        mPresenceRegistrants.add(h, what, obj);
    }

    public void notifyPresenceState(PresenceInfo result) {
        AsyncResult ar = new AsyncResult(null, result, null);
        mPresenceRegistrants.notifyRegistrants(ar);
    }

    @Override
    public void registerForRejectedPendingCall(Handler h, int what, Object obj) {
        mRejectedPendingCallRegistrants.add(new Registrant(h, what, obj));

    }

    @Override
    public void unregisterForRejectedPendingCall(Handler h) {
        mRejectedPendingCallRegistrants.remove(h);

    }

    public void notifyRejectedPendingCall(String result) {
        AsyncResult ar = new AsyncResult(null, result, null);
        // The rejected call is delivered as a plain String result.
        mRejectedPendingCallRegistrants.notifyRegistrants(ar);
    }

    @Override
    public void registerForLiveLocationChanges(Handler h, int what, Object obj) {
        // Only one live-location listener is kept; a new registration replaces the previous one.
        mLiveLocationChangesRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void unregisterForLiveLocationChanges() {
        // Takes no handler because only one listener exists; does nothing before the first
        // registration.
        if (mLiveLocationChangesRegistrant != null) {
            mLiveLocationChangesRegistrant.clear();
        }
    }

    public void notifyLiveLocationChanges(TargetLocationRequestIqResult result) {

        // Converts each TargetLocation with an address into a LocationByUfmi, so three locations
        // of which one has a null address yield a list of two.
        ArrayList<LocationByUfmi> list = new ArrayList<LocationByUfmi>();

        for (TargetLocation item : result.getLocationList()) {

            if (item.getAddress() == null) {
                // skip items without an address
                continue;
            }

            // Only the address, latest coordinates, latest date and sharing flag come from the
            // TargetLocation; the fourth and fifth arguments are an empty string and null.
            LocationByUfmi ufmi = new LocationByUfmi(item.getAddress(), item.getLatestLatitude(),
                    item.getLatestLongitude(), "", null, item.getLatestLocationDate(),
                    item.isSharing());
            list.add(ufmi);
        }

        LiveLocationContentRemoteData content = new LiveLocationContentRemoteData();
        // The session id from the IQ result is copied onto the content alongside the converted
        // list.
        content.setLiveLocationSession(result.getSessionId());
        content.setLocationList(list);

        // Like the other single-listener notifiers, nothing is sent if
        // registerForLiveLocationChanges was never called.
        if (mLiveLocationChangesRegistrant != null) {
            mLiveLocationChangesRegistrant.notifyRegistrant(new AsyncResult(null, content, null));
        }
    }

    public void notifyMapFragmentLiveLocationEnded() {
        // The end marker carries only the ended flag, with no session id or list, and goes to the
        // same listener as notifyLiveLocationChanges.
        if (mLiveLocationChangesRegistrant != null) {
            LiveLocationContentRemoteData content = new LiveLocationContentRemoteData();
            content.setEnded(true);
            mLiveLocationChangesRegistrant.notifyRegistrant(
                    new AsyncResult(null, content, null));
        }
    }

    @Override
    public void registerForSelfLocationChanges(Handler h, int what, Object obj) {
        // Replaces any earlier self-location listener; notifySelfLocationChanges delivers the
        // LiveLocation to it while set.
        mSelfLocationChangesRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void unregisterForSelfLocationChanges() {
        if (mSelfLocationChangesRegistrant != null) {
            mSelfLocationChangesRegistrant.clear();
        }
    }

    public void notifySelfLocationChanges(LiveLocation data) {
        if (mSelfLocationChangesRegistrant != null) {
            mSelfLocationChangesRegistrant.notifyRegistrant(new AsyncResult(null, data, null));
        }
    }

    public void notifyContactDiscoveryResponse(ContactDiscoveryResponseData result) {
        mContactDiscoveryRegistrants.notifyRegistrants(new AsyncResult(null, result, null));
    }

    protected void unsupported(Message result) {
        // The error is logged even when no reply Message was supplied.
        OLog.e(TAG, "invalid service, returning error");
        if (result != null) {
            // Sets a CommandException from EXTENDED_ERROR and ERR_UNSUPPORTED as the Message's
            // exception with a null result, then sends it to its target; a null Message gets no
            // reply.
            AsyncResult.forMessage(result, null,
                    CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR,
                            ERR_UNSUPPORTED));
            result.sendToTarget();
        }
    }
}
