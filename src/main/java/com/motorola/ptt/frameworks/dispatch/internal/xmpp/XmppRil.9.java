package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.collection.LongSparseArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.cdr.OmegaCdr;
import com.motorola.ptt.cdr.OmegaCdrUtils;
import com.motorola.ptt.contentdata.OmicronMessageRemoteData;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdUpdateMessageData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.RejoinCrowdCallPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIq;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.presence.PresenceInfo;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.motorola.ptt.util.TelephonyUtils;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppState;
import com.tuenti.voice.core.data.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

public class XmppRil extends DispatchBaseCommands {

  private static String sAppInfo;

  private final Random mRandomGenerator = new Random();

  private VoiceClient mTuentiClient;

  private XmppState mXmppState = XmppState.NONE;

  private volatile int mXmppConnectionAttempts = 0;

  private volatile boolean mIsXmppAttachingOrRetrying = false;

  private Long mOriginatedP2pSid = null;

  private String mOriginatedP2pTarget = null;

  // Peer-to-peer connections, guarded by mP2pCallLock.
  private Map<String, Boolean> mP2pConnections = new HashMap<>();

  // Map of P2P received calls call_id x jingle_id.
  private LongSparseArray<String> mP2pReceivedCallIdToJingleId = new LongSparseArray<>();

  private Timer mPresenceTimeoutTimer;

  public static final Integer BUILD_VERSION_Q = 29;

  private boolean mCallQualitySelfCapable;

  private String mReflexiveAddress;

  private final Object mOmicronStateUpdateLock;

  private final Object mP2pCallLock;

  private AudioQuality mLastReceivedCallQuality;

  private Handler mJingleHandler;

  private void handleLoggedIn() {
    // A successful login resets the retry state, so the next failure restarts the reconnect
    // backoff at the shortest delay.
    mIsXmppAttachingOrRetrying = false;
    mXmppConnectionAttempts = 0;

    OLog.customerKpi("Successfully registered with Omega server", Dispatch.Technology.NDM);

    logRegistrationKpi(XmppAccount.getUsername());
    setAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM",
      XmppAccount.getXmppKeepAliveInterval());

    notifyServiceChanged(true, 0);
    releaseWakeLock(2);

    // P2P calls opened before this login are dropped.
    closeOutgoingP2pChannel(true);

    // Collect the received call ids under mP2pCallLock but call endCall only after releasing it,
    // so the Tuenti client is never invoked while the lock is held.
    List<Long> clearedCalls = new ArrayList<>();
    synchronized (mP2pCallLock) {
      for (int i = 0; i < mP2pReceivedCallIdToJingleId.size(); ++i) {
        clearedCalls.add(mP2pReceivedCallIdToJingleId.keyAt(i));
      }
      mP2pConnections.clear();
      mP2pReceivedCallIdToJingleId.clear();

      mOriginatedP2pSid = null;
      mOriginatedP2pTarget = null;
    }

    OLog.d("XmppRil", "handleLoggedIn. Clearing opened p2p calls: " + clearedCalls);
    // Every received P2P call known before this login is ended; an empty map ends nothing.
    for (Long callId : clearedCalls) {
      mTuentiClient.endCall(callId);
    }
  }

  /**
   * Logs in to the XMPP server when the telephony permission is granted,
   * passing the Firebase token when Google Play services are available.
   */
  private void handleLogin(final Connection connection) {
    // Cancel any pending reconnect alarm first, so a scheduled retry does not start a second login
    // on top of this one.
    cancelAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM");
    if (mXmppState == XmppState.OPEN
      || mXmppState == XmppState.OPENING) {
      OLog.d("XmppRil", "handleLogin, already opening or open, connecting anyway");
    }
    // Each login attempt counts toward the backoff in scheduleXmppReconnection, including attempts
    // made while already open or opening.
    mXmppConnectionAttempts++;

    int portAllocatorFlags = 0;
    try {
      portAllocatorFlags = Integer.parseInt("0");
    } catch (NumberFormatException e) {
      OLog.e("XmppRil", "handleLogin, invalid int for portAllocatorFlagsString, "
        + "0");
    }

    // Without the telephony permission nothing is sent; the attempt counter has already been
    // incremented.
    if (PermissionManager.hasTelephonyPermission(mContext)) {
      TelephonyManager devicePhone = (android.telephony.TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

      String deviceId = "";
      // Below Android Q the device id is read from TelephonyManager; from Q on it stays the empty
      // string.
      if (Build.VERSION.SDK_INT < BUILD_VERSION_Q) {
        // The device id is only read below Android Q.
        deviceId = devicePhone.getDeviceId();
      }

      int finalPortAllocatorFlags = portAllocatorFlags;
      // With Play services the login waits for the Firebase token; if fetching it fails, the login
      // still goes ahead with an empty token, so the call is made either way.
      if (isGooglePlayServicesAvailable(mContext)) {
        final TelephonyManager finalDevicePhone = devicePhone;
        final String finalDeviceId = deviceId;
        FirebaseMessaging.getInstance().getToken()
          .addOnSuccessListener(firebaseToken ->
            nativeLogin(connection, finalPortAllocatorFlags, finalDeviceId, finalDevicePhone, firebaseToken))
          .addOnFailureListener(exception -> nativeLogin(connection, finalPortAllocatorFlags, finalDeviceId, finalDevicePhone, ""));
      } else {
        nativeLogin(connection, finalPortAllocatorFlags, deviceId, devicePhone, "");
      }
    }
  }

  // Passes the connection settings and device details to the Tuenti client login,
  // then runs the post-login steps.
  public void nativeLogin(Connection connection, int finalPortAllocatorFlags, String deviceId, TelephonyManager devicePhone, String firebaseToken) {
    mTuentiClient.login(connection.getUsername(), connection.getPassword(),
      connection.getResource(), connection.getStunHost(), connection.getRelayHost(),
      connection.getTurnHost(), connection.getTurnUsername(), connection.getTurnPassword(),
      connection.getXmppHost(), connection.getXmppPort(), connection.getXmppUseSsl(),
      finalPortAllocatorFlags, false,
      deviceId,
      String.valueOf(OmegaCdrUtils.getNetworkTechnologyType(mContext).ordinal()), devicePhone.getNetworkOperator(),
      devicePhone.isNetworkRoaming(), OmegaCdrUtils.getCurrentTimezoneOffset(),
      String.valueOf(OmegaCdr.OperatingSystem.ANDROID.ordinal()), "OMEGA-7-0-0-15", "com.motorola.ptt", firebaseToken, "production");

    // Post-login processing runs right after login is called, on whichever thread calls
    // nativeLogin, which may be the Firebase listener thread.
    processPostLogin();
  }

  public boolean isGooglePlayServicesAvailable(Context context) {
    return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
  }

  /**
   * Backoff by attempt count: attempts 0-2 wait 10 s, 3-8 wait 30 s, 9-1000 wait a random 10-310 s
   * (10 + nextInt(301)). Above 1000 attempts retrying stops.
   */
  void scheduleXmppReconnection() {
    int delayInSecs = 0;
    if (mXmppConnectionAttempts < 3) {
      delayInSecs = 10;
    } else if (mXmppConnectionAttempts < 9) {
      delayInSecs = 30;
    } else if (mXmppConnectionAttempts <= 1000) {
      delayInSecs = 10 + mRandomGenerator.nextInt(10 * 30 + 1);
    }

    // A delay of 0 only happens past 1000 attempts; clearing mIsXmppAttachingOrRetrying then marks
    // that no retry is pending.
    if (delayInSecs > 0) {
      OLog.d("XmppRil", "scheduling reconnection to XMPP Server in "
        + delayInSecs + " seconds (numAttempts=" + mXmppConnectionAttempts + ")");
      // The delay is given in seconds and converted to milliseconds, e.g. 30 s becomes 30000 ms.
      setAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM", 1000 * delayInSecs);
    } else {
      OLog.w("XmppRil", "reached max connections attempts (" + mXmppConnectionAttempts + "), giving up!");
      mIsXmppAttachingOrRetrying = false;
    }
  }

  /**
   * The alarm is one-shot at now plus repeatMs on the elapsed-realtime clock and wakes the device.
   * Any recurrence must come from setting it again.
   */
  public void setAlarm(String action, long repeatMs) {
    Intent i = new Intent(action);
    // Request code 0 and an Intent holding only the action make the PendingIntent equal to the one
    // built in cancelAlarm, so the same action replaces or cancels the earlier alarm.
    PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, i, 0);
    AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    if (mgr != null) {
      // From Android M on, setExactAndAllowWhileIdle lets the alarm fire during Doze; older
      // releases use setExact.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + repeatMs, pIntent);
      } else {
        mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + repeatMs, pIntent);
      }
    }
  }

  public void cancelAlarm(String action) {
    Intent i = new Intent(action);
    PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i, 0);
    AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

    if (alarmManager != null) {
      alarmManager.cancel(pi);
    }
    // The PendingIntent is cancelled as well as the alarm, even if AlarmManager was unavailable.
    pi.cancel();
  }

  public XmppState getState() {
    return mXmppState;
  }

  /**
   * KPI line format is "OMICRON_REGISTERED,<user>,<network description or UNKNOWN>,<operator
   * name>" followed by sAppInfo with no separator.
   */
  public void logRegistrationKpi(String username) {
    StringBuilder sb = new StringBuilder();
    sb.append("OMICRON_REGISTERED,").append(username);
    if (sApp.ipDispatch != null) {
      String description = sApp.ipDispatch.getIpDispatchNetworkDescription();
      sb.append(",").append(description);
    } else {
      sb.append(",").append("UNKNOWN");
      OLog.e("XmppRil", "ipDispatch is NULL, cannot get network description");
    }
    sb.append(",").append(TelephonyUtils.getNetworkOperatorName(mContext)).append(sAppInfo);
    OLog.customerKpi(sb.toString(), Dispatch.Technology.OMICRON);
  }

  private void sendStartCrowdCallIq(StartCrowdCallIq iq) {
    mTuentiClient.sendIq(iq.getPacketToken(), iq.getType().toString(),
      iq.getTo(), iq.getChildElementXML());

    synchronized (mOmicronStateUpdateLock) {
      // The state update is made under mOmicronStateUpdateLock so it does not interleave with
      // other Omicron state changes.
      OmicronStates.setOmicronStateAndEvent(13, 12);
    }

    // Restart the alive check for the outgoing crowd call.
    mJingleHandler.removeMessages(8);
    mJingleHandler.sendEmptyMessageDelayed(8, 10000L);
  }

  private OmicronPageIq mPendingPageRequest;
  private void respondToPendingPageRequest() {
    respondToPendingPageRequest(true, 0, "");
  }

  /**
   * When the page is declined, the reflexive address is empty and the floor channel is sent as -1.
   */
  private void respondToPendingPageRequest(boolean accepted, int pageResponseCode, String pageResponseText) {
    String address = "";
    if (accepted) {
      // the reflexive address is only sent when the page is accepted
      address = mReflexiveAddress;
    }

    IQ iq = null;
    boolean selfEncryptionCapable =
      CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();

    boolean recordingCapable = CallRecorderManager.canRecordCalls(mContext);

    int sourceadr = accepted ? getFloorChannel() : -1;

    // Only one-to-one and crowd pages get a response; any other pending request type sends
    // nothing.
    if (mPendingPageRequest instanceof OneToOnePageIq) {
      iq = new OneToOnePageIqResult((OneToOnePageIq) mPendingPageRequest,
        accepted, address, /* rtpPort */"", pageResponseCode,
        pageResponseText, sourceadr, selfEncryptionCapable,
        CallRecorderManager.canRecordCalls(mContext));
    } else if (mPendingPageRequest instanceof CrowdCallPageIq) {
      CrowdCallPageIq crowdCallPage = (CrowdCallPageIq) mPendingPageRequest;
      // A rejoin page is answered with its own result type, carrying the same fields as a
      // first-time crowd page.
      if (!crowdCallPage.isRejoin()) {
        iq = new CrowdCallPageIqResult((CrowdCallPageIq) mPendingPageRequest,
          accepted, address, pageResponseText, selfEncryptionCapable, recordingCapable);
      } else {
        iq = new RejoinCrowdCallPageIqResult((CrowdCallPageIq) mPendingPageRequest,
          accepted, address, pageResponseText, selfEncryptionCapable, recordingCapable);
      }
    }

    if (iq != null) {
      mTuentiClient.sendIq(-1, iq.getType().toString(),
        iq.getTo(), iq.getChildElementXML(), iq.getPacketID());
    }
  }

  protected void notifyIncomingCrowdCall(String sourceAddress, String crowdAddress) {
    notifyRing(99);

    // The status list carries four entries: source (type 0), alert (11), call type "1" (9) and
    // crowd address (12).
    List<CallStatusData> list = new ArrayList<CallStatusData>(6);
    CallStatusData source = new CallStatusData();
    source.data = sourceAddress;
    source.type = 0;
    list.add(source);

    CallStatusData alert = new CallStatusData();
    alert.data = sourceAddress;
    alert.type = 11;
    list.add(alert);

    CallStatusData type = new CallStatusData();
    type.data = Integer.valueOf(1).toString();
    type.type = 9;
    list.add(type);

    CallStatusData crowd = new CallStatusData();
    crowd.data = crowdAddress;
    crowd.type = 12;
    list.add(crowd);

    // notify Crowd caller
    if (mCallStatusRegistrant != null) {
      mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, list, null));
    }
  }

  @Override
  public void notifyListenerAudioQualityScore(AudioQuality overallScore) {
    if (!mCallQualitySelfCapable) {
      return;
    }

    AudioQuality newScore = overallScore;

    // This switch smooths the reported score: after UNKNOWN or GOOD the report is GOOD whatever
    // the new score, and after FAIR a POOR score is raised to FAIR. After POOR the new score
    // passes through unchanged. For example, POOR, POOR reports GOOD and then POOR.
    switch (mLastReceivedCallQuality) {
      case UNKNOWN:
      case GOOD:
        /* After an unknown or good score, report good. */
        newScore = AudioQuality.GOOD;
        break;

      case FAIR:
        /* After a fair score, report poor as fair. */
        if (overallScore == AudioQuality.POOR) {
          newScore = AudioQuality.FAIR;
        }
        break;
    }

    /* Store the received score, not the adjusted one,
     * for the next comparison.
     */
    mLastReceivedCallQuality = overallScore;

    scheduleCallQualityIndicationTimer(newScore);

    super.notifyListenerAudioQualityScore(newScore);
  }

  private void handleCrowdCreatedIndication(final CrowdCreatedIndicationIq indication) {

    // The indication is handled on the Jingle handler thread; the client is notified before the
    // result IQ is acknowledged to the server.
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        CrowdUpdateMessageData data;
        String address = indication.getCrowdId();
        String owner = normalizeAddress(indication.getOwner());
        List<String> members =  indication.getMembers();
        // Member addresses are normalized before being passed on, so listeners see the same form
        // as the owner address.
        normalizeParticipantAddresses(members);
        data = new CrowdUpdateMessageData();
        data.setAddress(address);
        data.setAlias(indication.getAlias());
        data.setMembers(members);
        data.setVersion(indication.getCrowdVersion());
        data.setOwnerAddress(owner);
        data.setServerReceivingDate(indication.getServerReceivingDate());
        data.setServerCurrentDate(indication.getServerCurrentDate());
        data.setBroadcast(indication.isBroadcast());
        data.setExitRestricted(indication.isExitRestricted());
        data.setEnterprise(indication.isEnterprise());
        data.setIsFromPortal(indication.isFromPortal());
        data.setPttFeatureDisabled(indication.isPttFeatureDisabled());

        notifyCrowdCreated(data);

        CrowdCreatedIqResult result = new CrowdCreatedIqResult(indication);

        mTuentiClient.sendIq(-1,
          result.getType().toString(), result.getTo(), result.getChildElementXML(),
          result.getPacketID());
      }
    });
  }

  private void handleCrowdUpdatedIndication(final CrowdUpdatedIndicationIq indication) {
    handleCrowdUpdatedIndication(indication, true);
  }

  /**
   * The sendsIqResult flag lets callers apply an update without acknowledging it to the server.
   */
  private void handleCrowdUpdatedIndication(final CrowdUpdatedIndicationIq indication,
                                            final boolean sendsIqResult) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        CrowdUpdateMessageData data;
        String address = indication.getCrowdId();
        String owner = normalizeAddress(indication.getOwner());
        List<String> membersAdded = indication.getMembersToAdd();
        List<String> membersRemoved = indication.getMembersToRemove();
        normalizeParticipantAddresses(membersAdded);
        normalizeParticipantAddresses(membersRemoved);

        data = new CrowdUpdateMessageData();
        data.setAddress(address);
        data.setAlias(indication.getNewAlias());
        data.setMembersToAdd(membersAdded);
        data.setMembersToRemove(membersRemoved);
        data.setVersion(indication.getCrowdVersion());
        data.setOwnerAddress(owner);
        data.setServerReceivingDate(indication.getServerReceivingDate());
        data.setServerCurrentDate(indication.getServerCurrentDate());
        data.setExitRestricted(indication.isExitRestricted());
        data.setBroadcast(indication.isBroadcast());
        data.setIsFromPortal(indication.isFromPortal());
        data.setPttFeatureDisabled(indication.isPttFeatureDisabled());

        notifyCrowdUpdated(data);

        if (sendsIqResult) {
          CrowdUpdatedIqResult result = new CrowdUpdatedIqResult(indication);

          mTuentiClient.sendIq(-1,
            result.getType().toString(), result.getTo(), result.getChildElementXML(),
            result.getPacketID());
        }
      }
    });
  }

  private void handleCrowdDeletedIndication(CrowdDeletedIndicationIq indication) {
    final CrowdDeletedIndicationIq finalIndication = indication;
    mJingleHandler.post(() -> {
      CrowdUpdateMessageData data = new CrowdUpdateMessageData();
      data.setAddress(finalIndication.getCrowdId());
      data.setIsFromPortal(finalIndication.isFromPortal());

      notifyCrowdDeleted(data);

      CrowdDeletedIqResult result = new CrowdDeletedIqResult(finalIndication);

      mTuentiClient.sendIq(-1,
        result.getType().toString(), result.getTo(), result.getChildElementXML(),
        result.getPacketID());
    });
  }

  private void handleOmicronMessage(final OmicronMessageIq msgPacket) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        OmicronMessageRemoteData data = new OmicronMessageRemoteData();
        data.setOriginatorJid(msgPacket.getOriginator());
        data.setId(msgPacket.getCid());
        data.setTarget(msgPacket.getTarget());
        // The message body arrives Base64 encoded and is decoded with the platform default
        // charset.
        data.setMessage(new String(Base64.decode(msgPacket.getMessage(),
          Base64.DEFAULT)));
        data.setForwarded(msgPacket.isForwarded());
        data.setCrowdId(msgPacket.getCrowdId());
        data.setServerCurrentDate(msgPacket.getServerCurrentDate());
        data.setServerReceivingDate(msgPacket.getServerReceivingDate());
        notifyContent(data);

        // send ack back to sender
        OmicronMessageStatus messageStatus = new OmicronMessageStatus();
        messageStatus.setCid(data.getId());
        messageStatus.setFrom(getDispatchId());
        messageStatus.setTarget(msgPacket.getOriginator());
        messageStatus.setAckType("ack");

        sendRawMessage("omsg.pttservice.example", messageStatus.toXML());
      }
    });
  }

  private void handlePresenceIq(final PresenceIq iq) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        PresenceIqResult result = new PresenceIqResult();
        result.setType(IQ.Type.RESULT);
        result.setPresenceResponseDate(System.currentTimeMillis());
        result.setTo(iq.getFrom());
        result.setPacketID(iq.getPacketID());

        mTuentiClient.sendIq(-1, result.getType().toString(), result.getTo(),
          result.getChildElementXML(), result.getPacketID());
      }
    });
  }

  private void handlePresenceIqResult(final PresenceIqResult iq) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        String from = DispatchNumberUtils.getUfmiFromJid(iq.getFrom());
        PresenceInfo presenceInfo = new PresenceInfo(from, 0L, 0);
        notifyPresenceState(presenceInfo);
        // A presence result stops the pending presence timeout, so the timeout fires only when no
        // reply arrives.
        mPresenceTimeoutTimer.cancel();
      }
    });
  }

}
