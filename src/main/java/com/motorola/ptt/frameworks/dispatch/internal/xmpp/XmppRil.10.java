package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import androidx.collection.LongSparseArray;
import androidx.preference.PreferenceManager;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contentdata.ContentStatusData;
import com.motorola.ptt.contentdata.ContentTypes;
import com.motorola.ptt.contentdata.LiveLocationContentRemoteData;
import com.motorola.ptt.contentdata.OmicronMessageRequestData;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationIQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationIQResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationAckIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationAckIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationMessageTarget;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationNotificationIQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationNotificationIQResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.NotificationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.NotificationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorRequestLocationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorRequestLocationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.XMPPError;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.presence.PresenceInfo;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.util.AccountUtils;
import com.tuenti.voice.core.VoiceClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementation of the Dispatch commands using the XMPP protocol.
 */
public class XmppRil extends DispatchBaseCommands {
    private static final String XMPP_ERROR_SERVICE_UNAVAILABLE = XMPPError.Condition.service_unavailable.toString();
    private static final String XMPP_ERROR_FEATURE_NOT_IMPLEMENTED = XMPPError.Condition.feature_not_implemented.toString();

    private String mActivePrivateCallAddress = null;
    private Long mOriginatedP2pSid = null;
    private String mOriginatedP2pTarget = null;
    private Map<String, Boolean> mP2pConnections = new HashMap<>();
    private LongSparseArray<String> mP2pReceivedCallIdToJingleId = new LongSparseArray<>();

    private final NdmClient mAudioClient;
    private VoiceClient mTuentiClient;
    private List<String> mSentMsgIds;

    private final Object mP2pCallLock;
    private final Object mCQITimerLock;

    private boolean mIsP2pAllowed;
    private boolean mCallQualitySelfCapable;
    private boolean mCallQualityTargetCapable;
    private Timer mCallQualityIndicationTimer;
    private AudioQuality mLastReceivedCallQuality;
    private Handler mJingleHandler;
    private Timer mPresenceTimeoutTimer;

    /**
     * Presence error replies are handled on the Jingle handler thread; conditions other than the
     * two checked still cancel the timeout but notify nothing.
     */
    private void handlePresenceIqError(final IQ iq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                String address = DispatchNumberUtils.getUfmiFromJid(iq.getFrom());
                String errorCondition = iq.getError().getCondition();

                if (iq instanceof PresenceIq && errorCondition.equals(XMPP_ERROR_SERVICE_UNAVAILABLE)) {
                    long lastLogoutTime = ((PresenceIq) iq).getLastLogoutTime();
                    // A last-logout time of -1 yields status 2, any other value status 1, and both
                    // come from a service-unavailable presence error.
                    int presenceStatus = lastLogoutTime == -1L ? 2 : 1;
                    notifyPresenceState(new PresenceInfo(address, lastLogoutTime, presenceStatus));
                } else if (errorCondition.equals(XMPP_ERROR_FEATURE_NOT_IMPLEMENTED)) {
                    // The feature-not-implemented path reports time 0 and status 0, unlike the
                    // timeout path in schedulePresenceStatusTimeoutTimer, which reports status 1.
                    notifyPresenceState(new PresenceInfo(address, 0, 0));
                }

                // Any error reply stops the pending presence timeout so it cannot later overwrite
                // the state reported here.
                if (mPresenceTimeoutTimer != null) {
                    mPresenceTimeoutTimer.cancel();
                }
            }
        });
    }

    private void handleNotificationIq(final NotificationIq notificationIq) {
        mJingleHandler.post(() -> {
            OLog.d("XmppRil", "received notification iq");
            String notificationType = notificationIq.getNotificationType();
            // These three notification types are saved as the subscription status; any other type,
            // including null, triggers an account revalidation instead.
            if (notificationType != null && (notificationType.equals("carrierAccountRemoved")
                    || notificationType.equals("naturalPersonUnsubscribed")
                    || notificationType.equals("naturalPersonBillingIssue"))) {
                PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                        .putString("preference_subscription_status", notificationType).apply();
            } else {
                try {
                    new SubscriptionLoginRetrieval().getSubAccount(mContext, AccountHelper.getNIIAccount(mContext));
                    OmegaAccountActivator omegaAccountActivator = MainApp.getInstance().mOmegaAccountActivator;
                    if (omegaAccountActivator != null) {
                        omegaAccountActivator.cleanup();
                    }
                } catch (IOException e) {
                    OLog.e("XmppRil", "error trying to validate user account");
                }
            }
            // The result is sent for every notification, even after a failed revalidation, so the
            // server always gets its acknowledgement.
            NotificationIqResult notificationIqResult = new NotificationIqResult(notificationIq);
            mTuentiClient.sendIq(-1, notificationIqResult.getType().toString(), notificationIqResult.getTo(), notificationIqResult.getChildElementXML(), notificationIqResult.getPacketID());
            // Detaching comes after the acknowledgement is sent, so the reply goes out before the
            // connection is torn down.
            if (AccountUtils.hasSubscriptionError(mContext)) {
                detachInternal();
            }
        });
    }

    private void handleStartLocationIqResult(final StartLocationIqResult startLocationIqResult) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v("XmppRil", "Received Start Location IQ");

                long localId = startLocationIqResult.getId();
                LiveLocationContentRemoteData liveLocationContentRemoteData = new LiveLocationContentRemoteData();

                liveLocationContentRemoteData.setOriginatorJid(DispatchNumberUtils.getJidFromUfmi(MainApp.getInstance()
                        .getIpDispatch().getDispatchId()));
                liveLocationContentRemoteData.setLiveLocationSession(startLocationIqResult.getSessionId());
                liveLocationContentRemoteData.setLocationId(localId);
                liveLocationContentRemoteData.setLastUpdated(System.currentTimeMillis());

                notifyUpdateLiveLocation(liveLocationContentRemoteData);

                ContentStatusData contentStatusData = new ContentStatusData();

                contentStatusData.setId(Long.toString(localId));
                contentStatusData.setType(ContentTypes.LIVE_LOCATION);
                contentStatusData.setStatus(EventStatus.Status.Sent);

                notifyContentStatus(contentStatusData);
            }
        });
    }

    private void handleLocationNotificationIQ(final LocationNotificationIQ locationNotificationIQ) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v("XmppRil", "received location notification iq");

                LiveLocationContentRemoteData liveLocationContentRemoteData = new LiveLocationContentRemoteData();

                liveLocationContentRemoteData.setOriginatorJid(
                        DispatchNumberUtils.getUfmiFromJid(Objects.requireNonNull(locationNotificationIQ.getOriginator())));
                liveLocationContentRemoteData.setCrowdId(locationNotificationIQ.getCrowdId());
                liveLocationContentRemoteData.setLiveLocationSession(locationNotificationIQ.getSid());
                liveLocationContentRemoteData.setCoordinates(locationNotificationIQ.getLatestLocation());
                liveLocationContentRemoteData.setLastUpdated(System.currentTimeMillis());
                liveLocationContentRemoteData.setDuration(locationNotificationIQ.getDuration());

                notifyContent(liveLocationContentRemoteData);

                LocationNotificationIQResult locationNotificationIQResult = new LocationNotificationIQResult(locationNotificationIQ);
                mTuentiClient.sendIq(-1, locationNotificationIQResult.getType().toString(), locationNotificationIQResult.getTo(),
                        locationNotificationIQResult.getChildElementXML(), locationNotificationIQResult.getPacketID());
            }
        });
    }

    private void handleLocationAckIq(final LocationAckIq locationAckIq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v("XmppRil", "received Location ACK IQ");

                String sid = locationAckIq.getSessionId();
                String target = locationAckIq.getTarget();

                ContentStatusData contentStatusData = new ContentStatusData();
                contentStatusData.setType(ContentTypes.LIVE_LOCATION);
                contentStatusData.setStatus(EventStatus.Status.Delivered);
                contentStatusData.setLiveLocationSession(sid);
                contentStatusData.setAddressJid(target);

                notifyContentStatus(contentStatusData);

                LocationAckIqResult locationAckIqResult = new LocationAckIqResult(locationAckIq);
                // The acknowledgement goes to the fixed location host, not to the sender of the
                // ack.
                mTuentiClient.sendIq(-1, locationAckIqResult.getType().toString(), "oloc.dispatch-host.example",
                        locationAckIqResult.getChildElementXML(), locationAckIqResult.getPacketID());
            }
        });
    }

    private void handleEndLiveLocationIq(final EndLocationIQ endLocationIQ) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v("XmppRil", "received EndLocationIQ");

                LiveLocationContentRemoteData liveLocationContentRemoteData = new LiveLocationContentRemoteData();

                liveLocationContentRemoteData.setOriginatorJid(endLocationIQ.getOriginator());
                liveLocationContentRemoteData.setLiveLocationSession(endLocationIQ.getSid());
                liveLocationContentRemoteData.setEnded(true);
                liveLocationContentRemoteData.setLastUpdated(System.currentTimeMillis());
                liveLocationContentRemoteData.setLocationList(endLocationIQ.getLocationList());

                notifyUpdateLiveLocation(liveLocationContentRemoteData);

                EndLocationIQResult endLocationIQResult = new EndLocationIQResult(endLocationIQ);

                mTuentiClient.sendIq(-1, endLocationIQResult.getType().toString(), endLocationIQResult.getTo(),
                        endLocationIQResult.getChildElementXML(), endLocationIQResult.getPacketID());
            }
        });
    }

    private void handleTargetLocationRequestIqResult(final TargetLocationRequestIqResult targetLocationRequestIqResult) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v("XmppRil", "received TargetLocationRequest IQ Result");

                // A non-null status means the request ended the session, so the session is marked
                // ended; otherwise the result carries live location changes.
                if (targetLocationRequestIqResult.getStatus() != null) {
                    LiveLocationContentRemoteData liveLocationContentRemoteData = new LiveLocationContentRemoteData();

                    liveLocationContentRemoteData.setEnded(true);
                    liveLocationContentRemoteData.setLiveLocationSession(targetLocationRequestIqResult.getSessionId());

                    notifyUpdateLiveLocation(liveLocationContentRemoteData);

                    notifyMapFragmentLiveLocationEnded();
                } else {
                    notifyLiveLocationChanges(targetLocationRequestIqResult);
                }
            }
        });
    }

    private void handleOriginatorRequestLocationIq(final OriginatorRequestLocationIq originatorRequestLocationIq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {

                OLog.v("XmppRil", "Received request location IQ response");

                String concatLatLong;

                LiveLocation liveLocation = MainApp.getInstance().getMainServiceBinder().getLastLocation(originatorRequestLocationIq.getSid());
                // With no last location for the session id, no reply is sent at all.
                if (liveLocation != null) {
                    concatLatLong = String.valueOf(liveLocation.getLatitude()) + "," + String.valueOf(liveLocation.getLongitude());
                    // Flag 2 is Base64.NO_WRAP, so the "lat,long" text is encoded on one line.
                    String coordinatesEncoded = Base64.encodeToString(concatLatLong.getBytes(), 2);

                    OriginatorRequestLocationIqResult originatorRequestLocationIqResult = new OriginatorRequestLocationIqResult(originatorRequestLocationIq);
                    originatorRequestLocationIqResult.setLatestLocation(coordinatesEncoded);

                    mTuentiClient.sendIq(-1, originatorRequestLocationIqResult.getType().toString(), originatorRequestLocationIqResult.getTo(),
                            originatorRequestLocationIqResult.getChildElementXML(), originatorRequestLocationIqResult.getPacketID());
                }
            }
        });
    }

    private void handleLocationMessageTarget(final LocationMessageTarget locationMessageTarget) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v("XmppRil", "receveid location message target");
                locationMessageTarget.getSid();
                locationMessageTarget.getCurrentLocation();
                locationMessageTarget.getServerReceivingDate();
                locationMessageTarget.getOriginator();
                locationMessageTarget.getTarget();
            }
        });
    }

    public String getActivePrivateCallAddress() {
        return mActivePrivateCallAddress;
    }

    public boolean ignoreBadSslCertificates(boolean ignore) {
        // Returns false without changing anything while the client does not exist yet.
        if (mTuentiClient == null) {
            OLog.e("XmppRil", "ignoreBadSslCertifiates: Tuenti client not yet initialized");
            return false;
        }

        if (ignore) {
            OLog.w("XmppRil", "Allowing self-signed SSL certificates");
        } else {
            OLog.i("XmppRil", "Blocking self-signed SSL certificates");
        }

        mTuentiClient.ignoreBadSslCertificates(ignore);
        return true;
    }

    public static String normalizeAddress(String addr) {
        if (addr != null) {
            // Everything from the first "@" on is dropped, for example "1234@host/res" becomes
            // "1234"; null or a string without "@" is returned unchanged.
            int iIndx = addr.indexOf("@");
            if (iIndx != -1) {
                addr = addr.substring(0, iIndx);
            }
        }

        return addr;
    }

    /**
     * The list is rewritten in place and must support set; null entries are kept as they are.
     */
    public static void normalizeParticipantAddresses(List<String> participants) {
        if (participants == null) {
            return;
        }

        int iIdx = 0;
        for (String participant : participants) {
            if (participant != null) {
                // Using set during for-each iteration does not alter the list structure, so the
                // iterator stays valid.
                participants.set(iIdx, normalizeAddress(participant));
            }

            iIdx++;
        }
    }

    /**
     * Capability flags are reset first, so a null parameter or a call type other than Private or
     * FullDuplex leaves both false.
     */
    private void enableCallQualityIndication(AudioQualityIndicationParams audioQualityIndicationParams) {
        mCallQualitySelfCapable = false;
        mCallQualityTargetCapable = false;

        if (audioQualityIndicationParams != null) {
            CapabilityManager capabilityManager = CapabilityManager.getInstance(mContext);
            switch (audioQualityIndicationParams.getCallType()) {
                case Private:
                    mCallQualitySelfCapable = capabilityManager.isSelfPcAudioQualityCapable();
                    mCallQualityTargetCapable = capabilityManager.isTargetPcAudioQualityCapable(audioQualityIndicationParams.getAddress());
                    break;
                case FullDuplex:
                    mCallQualitySelfCapable = capabilityManager.isSelfFdAudioQualityCapable();
                    mCallQualityTargetCapable = capabilityManager.isTargetFdAudioQualityCapable(audioQualityIndicationParams.getAddress());
                    break;
                default:
                    break;
            }
        }

        // Quality indication is enabled even when neither side is capable; the last score is reset
        // to UNKNOWN and any old downgrade timer is dropped.
        mAudioClient.enableQualityInd(true);
        mLastReceivedCallQuality = AudioQuality.UNKNOWN;
        cancelCallQualityTimer();
    }

    private void cancelCallQualityTimer() {
        synchronized (mCQITimerLock) {
            if (mCallQualityIndicationTimer != null) {
                OLog.v("XmppRil", "cancelCallQualityTimer");

                mCallQualityIndicationTimer.cancel();
                mCallQualityIndicationTimer = null;
            }
        }
    }

    private void scheduleCallQualityIndicationTimer(final AudioQuality currentQuality) {
        // Any running timer is cancelled first, so only the most recent quality report can trigger
        // a downgrade.
        cancelCallQualityTimer();

        // POOR is the lowest score, so no downgrade timer is needed.
        if (currentQuality == AudioQuality.POOR) {
            return;
        }

        OLog.v("XmppRil", "setCallQualityIndicationTimer, current quality is: " + currentQuality);

        synchronized (mCQITimerLock) {
            // This is a daemon timer, so it never keeps the process alive.
            mCallQualityIndicationTimer = new Timer("CallQualityIndicationTimer", true);
            mCallQualityIndicationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    AudioQuality desiredQuality;
                    // If no new quality report arrives within 1.5 seconds, the score drops one
                    // level: UNKNOWN or GOOD becomes FAIR, and FAIR becomes POOR.
                    switch (currentQuality) {
                        case UNKNOWN:
                        case GOOD:
                            desiredQuality = AudioQuality.FAIR;
                            break;
                        default:
                            desiredQuality = AudioQuality.POOR;
                            break;
                    }

                    if (desiredQuality != currentQuality) {
                        notifyListenerAudioQualityScore(desiredQuality);
                    }

                    OLog.v("XmppRil", "CallQualityIndicationTimer, Call Quality score timer expired. Previous score: "
                            + currentQuality + " new score: " + desiredQuality);
                }
            }, 1500);
        }
    }

    public void openP2pChannel(String target) {
        String jingleId = bareJidToJingleJid(target);

        synchronized (mP2pCallLock) {
            // A channel counts as in progress if we already originated one to this target or the
            // peer opened one to us that is still marked true, so a second call is never started
            // to the same peer.
            boolean channelOriginatedByUs = mOriginatedP2pTarget != null && mOriginatedP2pTarget.equals(target);
            boolean channelOriginatedByThem = mP2pConnections.containsKey(jingleId) && mP2pConnections.get(jingleId);
            boolean p2pAlreadyInProgress = channelOriginatedByUs || channelOriginatedByThem;

            if (isSelfP2PAllowed() && isConnected() && !p2pAlreadyInProgress
                    && CapabilityManager.getInstance(mContext).isTargetP2pCapable(target)) {
                mOriginatedP2pTarget = target;
                // The target is recorded before the call is placed while mP2pCallLock is held, so
                // a concurrent openP2pChannel for the same target sees it as in progress.
                mTuentiClient.call(bareJidToJingleJid(target));
            }
        }
    }

    public void closeOutgoingP2pChannel() {
        closeOutgoingP2pChannel(false);
    }

    public void closeOutgoingP2pChannel(boolean force) {
        synchronized (mP2pCallLock) {

            // Teardown only runs while a session id exists and the client is connected; without a
            // sid there is no call for endCall to end.
            boolean activeOutOfRangePeer = mOriginatedP2pSid != null && isConnected();
            // Despite its name, this is true when the channel is no longer wanted: no active
            // private call, a call to a different address than the P2P target, or P2P disallowed.
            boolean currentChatForPeerToPeer = TextUtils.isEmpty(mActivePrivateCallAddress)
                    || !mActivePrivateCallAddress.equals(mOriginatedP2pTarget) || !mIsP2pAllowed;

            if (activeOutOfRangePeer && (force || currentChatForPeerToPeer)) {
                mTuentiClient.endCall(mOriginatedP2pSid);
                // Both maps are cleared before the sid and target are nulled, because the keys are
                // derived from those two fields.
                mP2pConnections.remove(bareJidToJingleJid(mOriginatedP2pTarget));
                mP2pReceivedCallIdToJingleId.remove(mOriginatedP2pSid);
                mOriginatedP2pSid = null;
                mOriginatedP2pTarget = null;
            }
        }
    }

    private boolean isSelfP2PAllowed() {
        CapabilityManager capabilityManager = CapabilityManager.getInstance(mContext);
        boolean capableOnMobileNetwork = capabilityManager.isSelfP2pCapableMobileNetwork();
        boolean capableOnWiFi = capabilityManager.isSelfP2pCapableWiFi();
        // Without a connectivity manager the connection is treated as Wi-Fi
        boolean activeConnectionState = true;

        // This only logs; the return value below already comes out false when neither capability
        // is set.
        if (!capableOnMobileNetwork && !capableOnWiFi) {
            OLog.d("XmppRil", "Not capable of peer-to-peer calls");
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Only an active, connected Wi-Fi network counts as Wi-Fi; a null NetworkInfo or any
            // other type counts as mobile.
            activeConnectionState = (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && networkInfo.isConnected());
        }

        // P2P is allowed when the capability matches the current network type, for example Wi-Fi
        // capable only, while on mobile data, gives false.
        return (capableOnMobileNetwork && !activeConnectionState) || (capableOnWiFi && activeConnectionState);
    }

    @Override
    public void sendOmicronMessage(OmicronMessageRequestData omicronMessageRequestData) {
        OLog.v("XmppRil", "sendOmicronMessage");

        OmicronMessageIq omicronMessageIq = new OmicronMessageIq();
        omicronMessageIq.setTo("omsg.dispatch-host.example");
        omicronMessageIq.setCid(omicronMessageRequestData.getId());
        // The body is Base64 encoded with NO_WRAP using the platform default charset.
        omicronMessageIq.setMessage(Base64.encodeToString(omicronMessageRequestData.getMessage().getBytes(), 2));
        omicronMessageIq.setOriginator(omicronMessageRequestData.getOriginatorJid());
        omicronMessageIq.setForwarded(omicronMessageRequestData.isForwarded());
        omicronMessageIq.setTarget(omicronMessageRequestData.getTarget());
        // The target was already set unconditionally above, so this repeats the same value when it
        // is non-null.
        if (omicronMessageRequestData.getTarget() != null) {
            omicronMessageIq.setTarget(omicronMessageRequestData.getTarget());
        }
        if (omicronMessageRequestData.getCrowdId() != null) {
            omicronMessageIq.setCrowdId(omicronMessageRequestData.getCrowdId());
        }

        mTuentiClient.sendIq(-1, omicronMessageIq.getType().toString(),
                omicronMessageIq.getTo(),
                omicronMessageIq.getChildElementXML());

        createOmicronMessageResultTimer(omicronMessageRequestData.getId());
    }

    @Override
    public void sendPresenceRequest(String ufmi) {
        PresenceIq presenceIq = new PresenceIq();
        presenceIq.setType(IQ.Type.SET);
        presenceIq.setPresenceRequestDate(System.currentTimeMillis());
        presenceIq.setTo(DispatchNumberUtils.getJidFromUfmi(ufmi));

        mTuentiClient.sendIq(-1, presenceIq.getType().toString(), presenceIq.getTo(), presenceIq.getChildElementXML());
        schedulePresenceStatusTimeoutTimer(ufmi);
    }

    private void schedulePresenceStatusTimeoutTimer(final String ufmi) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The timeout defaults to 30 seconds unless a preference overrides it.
        long timeOutMillis = sp.getLong("preference_presence_status_timeout", 30_000L);

        // Only one presence request is timed at a time; a new request cancels the previous timer,
        // so an earlier ufmi gets no timeout notification.
        if (mPresenceTimeoutTimer != null) {
            mPresenceTimeoutTimer.cancel();
        }

        mPresenceTimeoutTimer = new Timer();
        mPresenceTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // With no reply in time, the target is reported with time 0 and status 1.
                notifyPresenceState(new PresenceInfo(ufmi, 0, 1));
            }
        }, timeOutMillis);
    }

    public void createOmicronMessageResultTimer(String msgId) {
        // Any pending timeout for the same id is cleared first, so resending an id restarts its
        // 10-second window and leaves a single entry in mSentMsgIds.
        removeOmicronMessageResultTimer(msgId);
        mSentMsgIds.add(msgId);

        // Each sent message gets a 10-second result timeout posted to mJingleHandler as a what=10
        // message carrying the id; removeOmicronMessageResultTimer cancels it by the same what and
        // object.
        mJingleHandler.sendMessageDelayed(mJingleHandler.obtainMessage(10, msgId), 10000L);
    }

    public void removeOmicronMessageResultTimer(String msgId) {
        if (mSentMsgIds.indexOf(msgId) != - 1) {
            // Handler.removeMessages matches its object by reference, so the stored instance is
            // passed rather than msgId; the two are equal but need not be the same String object.
            mJingleHandler.removeMessages(10, mSentMsgIds.get(mSentMsgIds.indexOf(msgId)));
            mSentMsgIds.remove(msgId);
        }
    }
}
