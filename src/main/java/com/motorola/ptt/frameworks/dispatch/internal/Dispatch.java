/*
 * Declares what the app can ask of its dispatch phone: placing private, crowd, group and
 * call-alert calls, affiliating to groups, reading service and call state, attaching and
 * detaching, and pinging. Changes come back through register/unregister pairs, where a caller
 * registers a Handler with its own message code and object and later removes it by passing the
 * same Handler alone. Several operations come in two forms, one naming a Technology and one that
 * leaves the choice of technology to the implementation.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.os.Handler;

import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;

/**
 * The dispatch phone the app talks to (MainApp.ipDispatch): calls, service state, affiliation
 * and the registrations for their changes, over the NDM and OMICRON (XMPP) technologies. Its
 * implementation is IdenDispatchPhone.
 */
public interface Dispatch {

    /**
     * The technology of a service or call. The ordinal is the technology code that
     * DispatchServiceState carries and its listeners compare: 3 is NDM, 5 is OMICRON; the codes
     * before and between them name no technology of this app.
     */
    enum Technology {
        /**
         * Ordinal 0. Inserting or reordering constants would shift every later code, so NDM must
         * stay fourth and OMICRON sixth.
         */
        UNKNOWN,
        RESERVED_1,
        RESERVED_2,
        NDM,
        RESERVED_4,
        OMICRON,
    }

    /**
     * What getDispatchState reports: IN_DISPATCH while the phone is in a dispatch call, IDLE
     * otherwise.
     */
    enum DispatchState {
        IDLE,
        IN_DISPATCH,
    }

    /**
     * Pair each registration with the unregister of the same event on the same Handler, such as
     * when the registering component goes away; what and obj are the caller's own message code and
     * tag.
     */
    void registerForDispatchStateChanged(Handler h, int what, Object obj);

    void unregisterForDispatchStateChanged(Handler h);

    void registerForIncomingDispatchConnection(Handler h, int what, Object obj);

    void unregisterForIncomingDispatchConnection(Handler h);

    void registerForDispatchCallStatus(Handler h, int what, Object obj);

    void unregisterForDispatchCallStatus(Handler h);

    void registerForUpdateCallNotification(Handler h, int what, Object obj);

    void unregisterForUpdateCallNotification(Handler h);

    void registerForDispatchDisconnect(Handler h, int what, Object obj);

    void unregisterForDispatchDisconnect(Handler h);

    void registerForDispatchServiceStateChanged(Handler h, int what, Object obj);

    void unregisterForDispatchServiceStateChanged(Handler h);

    void registerForAffiliationChanged(Handler h, int what, Object obj);

    void unregisterForAffiliationChanged(Handler h);

    void registerForMissedCallNotification(Handler h, int what, Object obj);

    void unregisterForMissedCallNotification(Handler h);

    void registerForRejectedPendingCall(Handler h, int what, Object obj);

    void unregisterForRejectedPendingCall(Handler h);

    void registerForListenerAudioQualityScore(Handler h, int what, Object userObj);

    void unregisterForListenerAudioQualityScore(Handler h);

    void registerForPresenceChanged(Handler h, int what, Object obj);

    void unregisterForPresenceChanged(Handler h);

    /**
     * Each dial method declares DispatchCallStateException, so a caller must handle the case where
     * no call can be placed.
     */
    DispatchConnection dialPrivate(String address, Technology tech) throws DispatchCallStateException;

    DispatchConnection dialPrivate(String address, Technology tech, boolean fullDuplex)
            throws DispatchCallStateException;

    DispatchConnection dialCrowd(String crowd) throws DispatchCallStateException;

    /**
     * Group calls take numeric ids for the dialed group and its area, unlike the string addresses
     * of private, crowd and call-alert calls.
     */
    DispatchConnection dialGroup(int dialed, int area) throws DispatchCallStateException;

    DispatchConnection dialGroup(int dialed, int area, Technology tech) throws DispatchCallStateException;

    DispatchConnection dialCallAlert(String address, Technology tech) throws DispatchCallStateException;

    void acceptFullDuplex() throws DispatchCallStateException;

    /**
     * Affiliation names the group with a string, while dialGroup takes an int.
     */
    void affiliateGroup(String gid);

    void affiliateGroup(String gid, Technology tech);

    DispatchServiceState getDispatchServiceState();

    DispatchServiceState getDispatchServiceState(Technology tech);

    DispatchState getDispatchState();

    DispatchCall getForegroundDispatchCall();

    void setTalkgroupSilentSetting(boolean state);

    void maskServices(int serviceHint, boolean mask, int handle, Technology tech);

    void maskServices(int serviceHint, boolean mask, int handle);

    void maskIncomingDispatchCallOnAlternativeTech(Technology tech, boolean mask);

    void reattachXmpp();

    void attach();

    void attach(boolean force);

    void detach(boolean deregister);

    void validatePtxAuthentication();

    String getSIMSubscriptionInfo();

    String getDispatchId();

    void setDispatchId(String ufmi);

    String getIpDispatchNetworkDescription();

    int getIpDispatchNetworkType();

    void startSandPing(int priority, int timeout);

    void startSandPing(int priority, String idenUser, int timeout);

    void stopSandPing(int priority);

    void stopNonInCallSandPings();

    void setRadioDormant();

    void foregroundStateChanged(boolean fgState);

    boolean getBackgroundDataState();

    boolean isXmppConnected();

    void releaseSharedPrefsListener();
}
