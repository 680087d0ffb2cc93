/*
 * Shared event plumbing for dispatch phone implementations. Each kind of event has its own
 * RegistrantList, a register and unregister pair exposed through Dispatch, and a notify method
 * that subclasses call when the event occurs. Every notify method wraps its payload in a new
 * AsyncResult, with the payload as the middle argument and null on both sides. The lists are final
 * and created with the object, so registration works any time after construction. The Context
 * passed to the constructor is only stored and handed back by getContext.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.content.Context;
import android.os.Handler;

import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.CapbilityRequestStatus;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.frameworks.os.RegistrantList;
import com.motorola.ptt.presence.PresenceInfo;

import java.util.ArrayList;

public abstract class DispatchPhoneBase implements Dispatch {
    private static final String TAG = "DispatchPhoneBase";

    /**
     * The state-change, incoming-connection, call-status, update-notification, disconnect and
     * affiliation lists are filled through addUnique. The service-state, missed-call,
     * rejected-pending-call, audio-quality and presence lists are filled through add. Keep the
     * same call when adding another registration path to one of these lists.
     */
    protected final RegistrantList mDispatchStateRegistrants = new RegistrantList();

    protected final RegistrantList mIncomingDispatchConnectionRegistrants = new RegistrantList();

    protected final RegistrantList mDispatchCallStatusRegistrants = new RegistrantList();

    protected final RegistrantList mDispatchMissedCallRegistrants = new RegistrantList();

    /**
     * No method in this class adds to this list, so notifyCapabilityRequestStatus reaches only
     * registrants that subclasses put here directly.
     */
    protected final RegistrantList mDispatchCapabilityRequestStatusRegistrants = new RegistrantList();

    protected final RegistrantList mDispatchDisconnectRegistrants = new RegistrantList();

    protected final RegistrantList mDispatchServiceStateRegistrants = new RegistrantList();

    protected final RegistrantList mAffiliationChangedRegistrants = new RegistrantList();

    protected final RegistrantList mAudioQualityScoreRegistrants = new RegistrantList();

    protected final RegistrantList mPresenceRegistrants = new RegistrantList();

    protected final RegistrantList mDispatchRejectedPendingCallRegistrants = new RegistrantList();

    protected final RegistrantList mUpdateCallNotificationRegistrants = new RegistrantList();

    private final Context mContext;

    protected DispatchPhoneBase(Context context) {
        mContext = context;
    }

    @Override
    public void registerForDispatchStateChanged(Handler h, int what, Object obj) {
        mDispatchStateRegistrants.addUnique(h, what, obj);
    }

    @Override
    public void unregisterForDispatchStateChanged(Handler h) {
        mDispatchStateRegistrants.remove(h);
    }

    /**
     * Delivers to handlers added through registerForDispatchStateChanged, even though the notify
     * and register names differ.
     */
    public void notifyDispatchCallStateChanged(DispatchCall.State state) {
        AsyncResult ar = new AsyncResult(null, state, null);
        mDispatchStateRegistrants.notifyRegistrants(ar);
    }

    @Override
    public void registerForIncomingDispatchConnection(Handler h, int what, Object obj) {
        mIncomingDispatchConnectionRegistrants.addUnique(h, what, obj);
    }

    @Override
    public void unregisterForIncomingDispatchConnection(Handler h) {
        mIncomingDispatchConnectionRegistrants.remove(h);
    }

    public void notifyNewIncomingDispatchConnection(DispatchConnection cn) {
        AsyncResult ar = new AsyncResult(null, cn, null);
        mIncomingDispatchConnectionRegistrants.notifyRegistrants(ar);
    }

    @Override
    public void registerForDispatchCallStatus(Handler h, int what, Object obj) {
        mDispatchCallStatusRegistrants.addUnique(h, what, obj);
    }

    @Override
    public void registerForUpdateCallNotification(Handler h, int what, Object obj) {
        mUpdateCallNotificationRegistrants.addUnique(h, what, obj);
    }

    @Override
    public void unregisterForUpdateCallNotification(Handler h) {
        mUpdateCallNotificationRegistrants.remove(h);
    }

    @Override
    public void unregisterForDispatchCallStatus(Handler h) {
        mDispatchCallStatusRegistrants.remove(h);
    }

    public void notifyDispatchCallStatus(DispatchCallStatusData callStatusData) {
        AsyncResult ar = new AsyncResult(null, callStatusData, null);
        mDispatchCallStatusRegistrants.notifyRegistrants(ar);
    }

    /**
     * Sends a whole ArrayList of CallStatusData as one notification rather than one per entry.
     */
    public void notifyUpdateCallNotification(ArrayList<CallStatusData> callStatusData) {
        AsyncResult ar = new AsyncResult(null, callStatusData, null);
        mUpdateCallNotificationRegistrants.notifyRegistrants(ar);
    }

    @Override
    public void registerForDispatchDisconnect(Handler h, int what, Object obj) {
        mDispatchDisconnectRegistrants.addUnique(h, what, obj);
    }

    @Override
    public void unregisterForDispatchDisconnect(Handler h) {
        mDispatchDisconnectRegistrants.remove(h);
    }

    /**
     * This is the only protected notify method here; the others are public, so only subclasses and
     * same-package code can announce a disconnect.
     */
    protected void notifyDispatchDisconnect(DispatchConnection cn) {
        AsyncResult ar = new AsyncResult(null, cn, null);
        mDispatchDisconnectRegistrants.notifyRegistrants(ar);
    }

    @Override
    public void registerForDispatchServiceStateChanged(Handler h, int what, Object obj) {
        mDispatchServiceStateRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForDispatchServiceStateChanged(Handler h) {
        mDispatchServiceStateRegistrants.remove(h);
    }

    public void notifyDispatchServiceStateChanged(DispatchServiceState dss) {
        AsyncResult ar = new AsyncResult(null, dss, null);
        mDispatchServiceStateRegistrants.notifyRegistrants(ar);
    }

    @Override
    public void registerForAffiliationChanged(Handler h, int what, Object obj) {
        mAffiliationChangedRegistrants.addUnique(h, what, obj);
    }

    @Override
    public void unregisterForAffiliationChanged(Handler h) {
        mAffiliationChangedRegistrants.remove(h);
    }

    public void notifyAffiliationChanged(DispatchAffilInfo dispatchAffilInfo) {
        AsyncResult ar = new AsyncResult(null, dispatchAffilInfo, null);
        mAffiliationChangedRegistrants.notifyRegistrants(ar);
    }

    @Override
    public void registerForMissedCallNotification(Handler h, int what, Object obj) {
        mDispatchMissedCallRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForMissedCallNotification(Handler h) {
        mDispatchMissedCallRegistrants.remove(h);
    }

    @Override
    public void registerForRejectedPendingCall(Handler h, int what, Object obj) {
        // The handlers added here receive the callee address String sent by
        // notifyRejectedPendingCall.
        mDispatchRejectedPendingCallRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForRejectedPendingCall(Handler h) {
        mDispatchRejectedPendingCallRegistrants.remove(h);
    }

    /**
     * Uses the same list that registerForMissedCallNotification fills, so those handlers receive
     * the DispatchCallMissedEvent.
     */
    public void notifyMissedCall(DispatchCallMissedEvent dcme) {
        AsyncResult ar = new AsyncResult(null, dcme, null);
        mDispatchMissedCallRegistrants.notifyRegistrants(ar);
    }

    public void notifyCapabilityRequestStatus(CapbilityRequestStatus capReqStatus) {
        AsyncResult ar = new AsyncResult(null, capReqStatus, null);
        mDispatchCapabilityRequestStatusRegistrants.notifyRegistrants(ar);
    }

    @Override
    public void registerForListenerAudioQualityScore(Handler h, int what, Object userObj) {
        mAudioQualityScoreRegistrants.add(h, what, userObj);
    }

    @Override
    public void unregisterForListenerAudioQualityScore(Handler h) {
        mAudioQualityScoreRegistrants.remove(h);
    }

    /**
     * Forwards the AudioQuality to the handlers added through
     * registerForListenerAudioQualityScore.
     */
    public void notifyListenerAudioQualityScore(AudioQuality audioQuality) {
        AsyncResult ar = new AsyncResult(null, audioQuality, null);
        mAudioQualityScoreRegistrants.notifyRegistrants(ar);
    }

    /**
     * Returns the Context given to the constructor, which does no null check.
     */
    public Context getContext() {
        return mContext;
    }

    /****************/
    /* Presence */
    /****************/

    @Override
    public void registerForPresenceChanged(Handler h, int what, Object obj) {
        mPresenceRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForPresenceChanged(Handler h) {
        mPresenceRegistrants.remove(h);
    }

    public void notifyPresenceChanged(PresenceInfo presenceInfo) {
        AsyncResult ar = new AsyncResult(null, presenceInfo, null);
        mPresenceRegistrants.notifyRegistrants(ar);
    }

    /**
     * Notify when a call is rejected because in pending call notification
     * @param address the callee contact
     */
    public void notifyRejectedPendingCall(String address) {
        // The payload is the bare address String, so handlers must treat the result as a String
        // and not as a connection.
        AsyncResult ar = new AsyncResult(null, address, null);
        mDispatchRejectedPendingCallRegistrants.notifyRegistrants(ar);
    }

}
