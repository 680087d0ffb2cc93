/*
 * Declares the commands and event subscriptions that dispatch code uses to talk to the
 * push-to-talk layer; it has no behavior of its own. Subscriptions follow one pattern: a register
 * method takes a Handler, a message code and a user object, and the matching unregister method
 * takes only the Handler. Commands whose outcome comes back later take a Message to carry the
 * result. Others, such as setTalkgroupSilent or sendCapabilityReq, take no Message and return
 * nothing.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.contentdata.OmicronMessageRequestData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ServiceMaskTracker;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIq;

public interface DispatchCommandsInterface {
    void registerForNetworkStateChanged(Handler h, int what, Object obj);

    void unregisterForNetworkStateChanged(Handler h);

    void resetNumAuthenticationFailures();

    void setServiceMaskTracker(ServiceMaskTracker tracker);

    String getDispatchId();

    /**
     * Two overloads exist: this one names no call, while the overload below takes a callId.
     * requestFloor splits the same way with a transactionId, and releaseFloor with a callId.
     */
    void hangupDispatch(Message result);

    void hangupDispatch(int callId, Message response);

    void requestFloor(Message result);

    void requestFloor(int transactionId, Message result);

    void releaseFloor(Message result);

    void releaseFloor(int callId, Message response);

    void upgradeToFullDuplex(Message result);

    void respondToFullDuplex(String address, boolean accept);

    void sendPendingContentRequest();

    void dialPrivate(String address, Message result, boolean useFullDuplex);

    void dialGroup(int groupNumber, int callType, Message result);

    void dialCallAlert(String remoteAddress, Message result);

    void dialCrowd(String crowdUid, Message response);

    /**
     * affiliateGroup names the group by String and reports its outcome through a Message, while
     * setTalkgroupSilent below only passes a boolean and returns nothing.
     */
    void affiliateGroup(String groupName, Message result);

    void setTalkgroupSilent(boolean stifle);

    void sendCapabilityReq(String address);

    void registerForCapabilityRequestStatus(Handler h, int what, Object obj);

    void unregisterForCapabilityRequestStatus(Handler h);

    void maskService(int mask, boolean doMask);

    void startBindingRequest();

    boolean isInterfaceConfigured();

    void attach(int talkgroupId, boolean isTalkgroupSilent, boolean ptxCfg,
                int ranType);

    boolean isAuthenticated();

    boolean isAuthorized();

    void registerForCallEnded(Handler h, int what, Object obj);

    void registerForDispatchCallStateChanged(Handler h, int what, Object obj);

    void registerForDispatchBusy(Handler h, int what, Object obj);

    void detach(Message result, boolean sendDeregRequest);

    void setPrivateFleet(boolean isPrivate);

    void voteToGoDormant();

    void setNativeLogLevel(int level);

    void registerForRejectedPendingCall(Handler h, int what, Object obj);

    void unregisterForRejectedPendingCall(Handler h);

    void registerForMissedCallEvents(Handler h, int what, Object obj);

    void unregisterForMissedCallEvents(Handler h);

    void registerForSelfLocationChanges(Handler h, int what, Object obj);

    /**
     * Unlike the other unregister methods, this one and unregisterForLiveLocationChanges take no
     * Handler argument, so they cannot name a single subscriber to remove.
     */
    void unregisterForSelfLocationChanges();

    void registerForLiveLocationChanges(Handler h, int what, Object obj);

    void unregisterForLiveLocationChanges();

    void registerForUpdateLiveLocation(Handler h, int what, Object obj);

    void unregisterForUpdateLiveLocation(Handler h);

    void registerForContent(Handler h, int what, Object obj);

    void unregisterForContent(Handler h);

    void registerForContentStatus(Handler h, int what, Object obj);

    void unregisterForContentStatus(Handler h);

    void registerForContactDiscoveryResponse(Handler h, int what, Object obj);

    void unregisterForContactDiscoveryResponse(Handler h);

    /**
     * Lets callers branch on the Dispatch.Technology in use without knowing the concrete
     * implementation class.
     */
    Dispatch.Technology getDispatchTechnology();

    void registerForCrowdCreated(Handler h, int what, Object obj);

    void registerForCrowdUpdated(Handler h, int what, Object obj);

    void registerForCrowdDeleted(Handler h, int what, Object obj);

    void unregisterForCrowdCreated(Handler h);

    void unregisterForCrowdUpdated(Handler h);

    void unregisterForCrowdDeleted(Handler h);

    /**
     * setOnCallRing pairs with unSetOnCallRing, while setOnCallSent and setOnCallStatus take the
     * same Handler, code and object triple as the register methods.
     */
    void setOnCallRing(Handler h, int what, Object obj);

    void unSetOnCallRing(Handler h);

    void setOnCallSent(Handler h, int what, Object obj);

    void setOnCallStatus(Handler h, int what, Object obj);

    void registerForPresenceState(Handler h, int what, Object obj);

    void sendPresenceRequest(String address);

    void sendEarlyWakeup(String number, int messageType);

    void sendBulkEarlyWakeup(String iotaIdList, int messageType);

    void sendClearFirebaseTokenMessage();

    void sendStartLocationIq(StartLocationIq startLocationIq);

    void registerForSharedLocationReceived(Handler h, int what, Object obj);

    void unregisterForSharedLocationReceived(Handler h);

    void sendEndLocationMessage(EndLocationMessage endLocationMessage);

    void sendOmicronMessage(OmicronMessageRequestData data);

    void registerForListenerAudioQualityScore(Handler h, int what, Object obj);

    void unregisterForListenerAudioQualityScore(Handler h);
}
