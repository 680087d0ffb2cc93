package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import androidx.preference.PreferenceManager;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.contentdata.AbstractContentRemoteData;
import com.motorola.ptt.contentdata.ContactContentRemoteData;
import com.motorola.ptt.contentdata.ContentStatusData;
import com.motorola.ptt.contentdata.ContentTypes;
import com.motorola.ptt.contentdata.FileContentRemoteData;
import com.motorola.ptt.contentdata.VoiceNoteRemoteData;
import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MulticastMessageExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Omicron;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.tuenti.voice.core.VoiceClient;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class XmppRil extends DispatchBaseCommands {
  private static final String TAG_IDC  = "XmppRil";
  private static final String TUENTI_HOSTNAME = "content.dispatch.example";

  private static SharedPreferences.OnSharedPreferenceChangeListener  spListener = null;
  private String           mReflexiveAddress;
  private Handler          mJingleHandler;
  private final Object     mVoiceStreamLock;
  private final NdmClient  mAudioClient;
  private volatile boolean mShouldXmppConnect;
  private volatile boolean mIsXmppAttachingOrRetrying = false;
  private int              mNumAuthenticationFailures = 0;
  final ArrayList<RelayHostData> mRelayHosts;
  private String                 mActiveRelayHostAddress;
  private class RelayHostData {
      String relayServerAddress = "";
      boolean relayServerFailed = false;
  }
  private OmicronPageIq mPendingPageRequest = null;
  private ModifyPageIq mPendingModifyPageRequest = null;
  private String                 mActiveSignalingSid = null;
  private AudioQuality           mLastReceivedCallQuality;
  private int                    mBindingState;
  private VoiceClient mTuentiClient;

  private void handleVoiceNoteContent(final ContentPageIq iq) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        boolean hasErrors = false;
        String jsonMetaData;
        JSONObject jsonObject;
        VoiceNoteRemoteData vn = null;

        try {
          vn = new VoiceNoteRemoteData(iq.getOrig(), iq.getTo(), iq.getCrowdId(), iq.getCid(),
                                       ContentTypes.Converter.toContentTypes(iq.getContentType()));
          vn.setServerCurrentDate(iq.getServerCurrentDate());
          vn.setServerReceivingDate(iq.getServerReceivingDate());
        } catch (InvalidUserException e) {
          hasErrors = true;
          OLog.e(TAG_IDC, "Error creating voice note remote data", e);
        }

        jsonMetaData = iq.getJsonMetaData();
        if (jsonMetaData != null) {
          try {
            jsonObject = new JSONObject(jsonMetaData);
            // Every metadata field is optional and applied only when vn was created. A failed
            // construction still lets the JSON be parsed, and the error flag already stops
            // notification.
            if ((vn != null) && jsonObject.has("payloadSize")) {
              vn.setPayloadSize(jsonObject.getLong("payloadSize"));
            }
            if ((vn != null) && jsonObject.has("duration")) {
              vn.setDuration(jsonObject.getLong("duration"));
            }
            if ((vn != null) && jsonObject.has("isAutoVoiceNotes")) {
              vn.setAutoVoiceNotes(jsonObject.getString("isAutoVoiceNotes"));
              // The auto-voice-note and streamed-PTT values are copied onto the IQ as well as the
              // content object, for later readers of the IQ.
              iq.isAutoVoiceNotes = jsonObject.getString("isAutoVoiceNotes");
            }
            if ((vn != null) && jsonObject.has("numberOfStreamedPTTs")) {
              vn.setNumberOfStreamedPtt(jsonObject.getLong("numberOfStreamedPTTs"));
              iq.numberOfStreamedPtts = jsonObject.getLong("numberOfStreamedPTTs");
            }
            handleIsForwarded(vn, iq, jsonObject);
          } catch (JSONException je) {
            hasErrors = true;
            OLog.e(TAG_IDC, "Error reading JSON while receiving voice note", je);
          }
        }

        // A result IQ is always sent back, with hasErrors set on failure, so the server gets an
        // answer even when nothing is delivered locally.
        if (!hasErrors) {
          notifyContent(vn);
        }

        sendContentPageIqResult(iq, hasErrors);
      }
    });
  }

  private void handleIsForwarded(AbstractContentRemoteData aContentRemote, final ContentPageIq iq, final JSONObject jsonObject)
          throws JSONException {
    // Applies isForwarded to both the content object and the IQ; does nothing when the content is
    // null or the key is absent.
    if ((aContentRemote != null) && jsonObject.has("isForwarded")) {
      aContentRemote.setForwarded(jsonObject.getString("isForwarded"));
      iq.setForwarded(jsonObject.getString("isForwarded"));
    }
  }

  private void handleContactContent(final ContentPageIq iq) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        // Starts as an error; it is cleared only after fileName and payloadSize are both read.
        // Both keys are required, and a missing one throws JSONException.
        boolean hasErrors = true;
        ContactContentRemoteData contact = null;

        try {
          String jsonMetaData = iq.getJsonMetaData();
          if (jsonMetaData != null) {
            JSONObject jsonObject = new JSONObject(jsonMetaData);
            // fileName arrives Base64-encoded and is decoded as UTF-8.
            String transientFile = new String(Base64.decode(jsonObject.getString("fileName"), Base64.DEFAULT),
                    StandardCharsets.UTF_8);
            contact = new ContactContentRemoteData(iq.getOrig(), iq.getCrowdId(), iq.getTo(),
                                                   iq.getCid(), transientFile);
            contact.setPayloadSize(jsonObject.getLong("payloadSize"));
            hasErrors = false;
            handleIsForwarded(contact, iq, jsonObject);
          } else {
            hasErrors = true;
            OLog.e(TAG_IDC, "No metadata found in contact content page");
          }
        } catch (InvalidUserException e) {
          hasErrors = true;
          OLog.e(TAG_IDC, "Error creating contact remote data", e);
        } catch (JSONException e) {
          hasErrors = true;
          OLog.e(TAG_IDC, "Error parsing metadata Json", e);
        }

        if (!hasErrors) {
          notifyContent(contact);
        }

        sendContentPageIqResult(iq, hasErrors);
      }
    });
  }

  private void handleFileContent(final ContentPageIq iq) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        // Same contract as contact content: fileName (Base64, UTF-8) and payloadSize are required,
        // and a result IQ is always sent.
        boolean hasErrors = true;
        FileContentRemoteData file = null;

        try {
          String jsonMetaData = iq.getJsonMetaData();
          if (jsonMetaData != null) {
            JSONObject jsonObject = new JSONObject(jsonMetaData);
            String transientFile = new String(Base64.decode(jsonObject.getString("fileName"), Base64.DEFAULT),
                    StandardCharsets.UTF_8);
            file = new FileContentRemoteData(iq.getOrig(), iq.getCrowdId(), iq.getTo(),
                                             iq.getCid(), transientFile);
            file.setPayloadSize(jsonObject.getLong("payloadSize"));
            hasErrors = false;
            handleIsForwarded(file, iq, jsonObject);
          } else {
            hasErrors = true;
            OLog.e(TAG_IDC, "No metadata found in file content page");
          }
        } catch (InvalidUserException e) {
          hasErrors = true;
          OLog.e(TAG_IDC, "Error creating file remote data", e);
        } catch (JSONException e) {
          hasErrors = true;
          OLog.e(TAG_IDC, "Error parsing metadata Json", e);
        }

        if (!hasErrors) {
          notifyContent(file);
        }

        sendContentPageIqResult(iq, hasErrors);
      }
    });
  }

  private void handleOmicronMessageAck(final OmicronMessageStatus packet) {
    mJingleHandler.post(new Runnable() {
      @Override
      public void run() {
        // The delivery ack is reported locally as Delivered, then answered with a "re-ack" back to
        // the sender.
        ContentStatusData contentStatus = new ContentStatusData();
        contentStatus.setId(packet.getCid());
        contentStatus.setType(ContentTypes.MESSAGE);
        contentStatus.setStatus(EventStatus.Status.Delivered);
        contentStatus.setAddressJid(packet.getFrom());
        contentStatus.setServerCurrentDate(packet.getServerCurrentDate());
        contentStatus.setServerReceivingDate(packet.getServerReceivingDate());
        notifyContentStatus(contentStatus);

        OmicronMessageStatus ackPacket = new OmicronMessageStatus();
        ackPacket.setCid(contentStatus.getId());
        ackPacket.setFrom(getDispatchId());
        ackPacket.setTarget(packet.getFrom());
        ackPacket.setAckType("re-ack");
        mTuentiClient.sendRawMessage("omsg.dispatch.example",
                ackPacket.toXML());
      }
    });
  }

  private boolean canHandleCrowdContent(String crowdId) {
    // Content with no crowd id is one-to-one and always accepted; otherwise the crowd must exist
    // locally (-1 means not found).
    return TextUtils.isEmpty(crowdId)
            || (new CrowdDAO()).getCrowdId(MainApp.getInstance(), crowdId) != -1L;
  }

  private final Random mRandomGenerator = new Random();

  private void initSPListener() {
    // The listener is static and created once, so it is shared across instances. It captures this
    // instance's mRelayHosts, so only the first instance to call this receives updates.
    if (spListener == null) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

      spListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
          // The key can be null, for example when preferences are cleared. A switch on a null
          // String would throw.
          if (key == null) {
            return;
          }
          switch (key) {
            case "preference_primary_relay_server_address":
              // Relay entries are indexed 0 for primary and 1 for secondary. Changing an address
              // also clears its failed flag, so the new server is eligible right away.
              mRelayHosts.get(0).relayServerAddress =
                      sharedPreferences.getString("preference_primary_relay_server_address", "");
              mRelayHosts.get(0).relayServerFailed = false;
              OLog.v(TAG_IDC, "onSharedPreferenceChanged,  mRelayHostAddress Primary = "
                             + mRelayHosts.get(0).relayServerAddress);
              break;

            case "preference_secondary_relay_server_address":
              mRelayHosts.get(1).relayServerAddress =
                      sharedPreferences.getString("preference_secondary_relay_server_address", "");
              mRelayHosts.get(1).relayServerFailed = false;
              OLog.v(TAG_IDC, "onSharedPreferenceChanged,  mRelayHostAddress Secondary = "
                             + mRelayHosts.get(1).relayServerAddress);
              break;

            case "preference_omicron_bloat_size":
              // A missing key resets the static bloat length to 0.
              Omicron.sBloatedOmicronMsgLength = sharedPreferences
                      .getInt("preference_omicron_bloat_size", 0);
              break;
            default:
          }
        }
      };
      sp.registerOnSharedPreferenceChangeListener(spListener);
    }
  }

  public void releaseSPListener() {
    PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(spListener);
  }

  public void attachInternal(boolean jingleOnly) {
    boolean performAttach = true;

    SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(mContext);

    long lastXMPPDetach = sp.getLong("preference_last_xmpp_detach", 0);
    long threshold = sp.getLong("preference_all_crowds_time_threshold", 604800000L);
    // More than the threshold (default 604800000 ms, seven days) since the stored detach time
    // triggers a full crowd query and restamps the time, so the query runs at most once per
    // threshold period.
    if ((System.currentTimeMillis() - lastXMPPDetach) > threshold) {
      sp.edit().putLong("preference_last_xmpp_detach", System.currentTimeMillis()).apply();
      CrowdManager.getInstance().queryAllCrowds();
    }

    acquireWakeLock(2, 20000L); // 20 secs
    boolean isXmppConfigured = XmppAccount.isXmppConfigured();

    OLog.d(TAG_IDC, "attach, forceAttach=" + jingleOnly + ", isXmppConfigured=" + isXmppConfigured);

    if (!isXmppConfigured) {
      OLog.w(TAG_IDC, "attach request failed, xmpp not configured");
      notifyServiceChanged(false, 3);
      performAttach = false;
    } else if (mIsXmppAttachingOrRetrying || (mNumAuthenticationFailures > 3)) {
      OLog.w(TAG_IDC, "ignoring attach request");
      performAttach = false;
    } else {
      // Both flags are set before message 1 is posted, so a second attach arriving before the
      // handler runs is ignored.
      mShouldXmppConnect = true;
      mIsXmppAttachingOrRetrying = true;
      mJingleHandler.sendEmptyMessage(1);
    }

    // The wake lock is released only when no attach was posted; otherwise it is left to the
    // 20-second timeout or the handler's release.
    if (!performAttach) {
      releaseWakeLock(2);
    }
  }

  private void detachInternal() {
    SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(mContext);

    long lastXMPPDetach = sp.getLong("preference_last_xmpp_detach", 0);
    long threshold = sp.getLong("preference_all_crowds_time_threshold", 604800000L);
    // The detach time is only refreshed while still inside the threshold. Once it has expired, the
    // old stamp is kept so the next attach still triggers the full crowd query.
    if ((System.currentTimeMillis() - lastXMPPDetach) < threshold) {
      sp.edit().putLong("preference_last_xmpp_detach", System.currentTimeMillis()).apply();
    }

    acquireWakeLock(3, 3000L);
    mShouldXmppConnect = false;
    mIsXmppAttachingOrRetrying = false;
    mJingleHandler.sendEmptyMessage(2);
  }

  private void destroyAudioStream() {
    OLog.d(TAG_IDC, "DESTROY_AUDIOSTREAM");
    // Teardown holds the voice-stream lock so the stream, binding state, reflexive address and
    // active relay are reset together.
    synchronized (mVoiceStreamLock) {
      destroyVoiceStream();
      cancelCallQualityTimer();
      mLastReceivedCallQuality = AudioQuality.UNKNOWN;
      mBindingState = 0;
      mReflexiveAddress = null;
      mActiveRelayHostAddress = "";
      cancelAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM");
    }
  }

  /***************
   * For Tuenti Jingle
   **************/

  private void updateHostRelayAddresses() {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

    mRelayHosts.get(0).relayServerAddress =
            sp.getString("preference_primary_relay_server_address", "");
    mRelayHosts.get(1).relayServerAddress =
            sp.getString("preference_secondary_relay_server_address", "");

    OLog.v(TAG_IDC, "mRelayHostAddress Primary=" + mRelayHosts.get(0).relayServerAddress
                   + ", mRelayHostAddress Secondary" + mRelayHosts.get(1).relayServerAddress);
  }

  public void processPostLogin() {
    mAudioClient.connectXmpp();
  }

  @Override
  public void sendEarlyWakeup(final String dest, int nrOfBytes) {
    StringBuilder buffer = new StringBuilder();
    // With nrOfBytes of zero or less, the buffer stays empty and an empty raw message still goes
    // to dest.
    if (nrOfBytes > 0) {
      // Wakeup payload size: the target total is nrOfBytes, less the destination length and fixed
      // overhead (32 + 23). Example: dest of 20 chars gives messageSize 75, so nrOfBytes 200
      // yields 125 random chars. At or below the overhead, one char is still sent, so the element
      // is never empty.
      int messageSize = dest.length() + 32 + 23;
      int remSize = (nrOfBytes <= messageSize) ? 1 : (nrOfBytes - messageSize);
      buffer.append("<z xmlns='omic1' z='").append(StringUtils.randomString(remSize))
              .append("'/>");
    }
    sendRawMessage(dest, buffer.toString());
  }

  @Override
  public void sendBulkEarlyWakeup(String dest, int nrOfBytes) {
    // Bulk wakeups are skipped entirely unless omicron is allowed; single wakeups have no such
    // check.
    if (!MainApp.getInstance().isOmicronAllowed()) {
      return;
    }

    MulticastMessageExtension msgExtn = new MulticastMessageExtension(dest);
    String extnXml = msgExtn.toXML();

    StringBuilder buffer = new StringBuilder();
    if (nrOfBytes > 0) {
      // Same sizing as sendEarlyWakeup, but the overhead is the multicast extension XML length
      // plus 45 + 23. Example: 100-char extension XML and nrOfBytes 300 leaves 132 random chars.
      int messageSize = extnXml.length() + 45 + 23;
      int remSize = (nrOfBytes <= messageSize) ? 1 : (nrOfBytes - messageSize);
      buffer.append("<z xmlns='omic1' z='").append(StringUtils.randomString(remSize))
              .append("'/>");
    }

    // The extension is built again here and the padding element is appended after its XML, so the
    // multi-element message carries both.
    msgExtn = new MulticastMessageExtension(dest);
    extnXml = msgExtn.toXML();
    extnXml += buffer.toString();

    sendRawMultiElementMessage("dispatch.example", extnXml);
  }

  private void sendContentPageIqResult(final ContentPageIq iq, final boolean hasErrors) {
    ContentPageIqResult response = new ContentPageIqResult();
    response.setPacketID(iq.getPacketID());
    response.setTo(TUENTI_HOSTNAME);
    response.setCid(iq.getCid());
    response.setCtype(iq.getContentType());
    response.setOrig(iq.getOrig());
    response.setHasErrors(hasErrors);

    mTuentiClient.sendIq(-1, response.getType().toString(),
                         response.getTo(), response.getChildElementXML(), response.getPacketID());
  }

  public void sendGenericIq(IQ iq) {
    if (connectionIsOpen()) {
      mTuentiClient.sendIq(-1, iq.getType().toString(), iq.getTo(),
                           iq.getChildElementXML(), iq.getPacketID());
    }
  }

  private void sendRawMessage(String dest, String message) {
    if (connectionIsOpen()) {
      mTuentiClient.sendRawMessage(dest, message);
    }
  }
  public void sendRawMultiElementMessage(String dest, String message) {
    if (connectionIsOpen()) {
      mTuentiClient.sendRawMultiElementMessage(dest, message);
    }
  }
  public void sendChatMessage(String dest, String message) {
    sendChatMessage(dest, XmppMessageState.XMPP_CHAT_NONE, message);
  }

  public void sendChatMessage(String dest, XmppMessageState state, String message) {
    if (connectionIsOpen()) {
      mTuentiClient.sendChatMessage(dest, state.ordinal(), message);
    }
  }

  private void selectNextRelayServer() {
    String failedRelayHostAddress = "";

    // Walks both relay hosts. A failed host has its flag cleared and is remembered; every host not
    // marked failed becomes the active one, so the last healthy host in list order wins.
    for (RelayHostData relayHost : mRelayHosts) {
      if (relayHost.relayServerFailed) {
        failedRelayHostAddress = relayHost.relayServerAddress;
        relayHost.relayServerFailed = false;
      } else {
        mActiveRelayHostAddress = relayHost.relayServerAddress;
      }
    }
    // No host was marked failed, so the host is chosen at random between index 0 and 1. This
    // assumes mRelayHosts holds at least two entries.
    if (failedRelayHostAddress.equals("")) {
      int relayHostIndex = mRandomGenerator.nextInt(2);
      mActiveRelayHostAddress = mRelayHosts.get(relayHostIndex).relayServerAddress;
    }

    // Falls back to the primary address when the chosen host has no address configured. The result
    // can still be empty if the primary is unset.
    if (mActiveRelayHostAddress.equals("")) {
      mActiveRelayHostAddress = mRelayHosts.get(0).relayServerAddress;
    }
  }

  private void setFailedRelayHost() {
    for (RelayHostData relayHost : mRelayHosts) {
      // Marks every host whose address equals the active one, so two hosts with the same address
      // are both flagged.
      if (relayHost.relayServerAddress.equals(mActiveRelayHostAddress)) {
        relayHost.relayServerFailed = true;
      }
    }
  }

  private String cleanJid(String jid) {
    if (jid == null) {
      return "";
    }

    // Strips the resource part after the first '/'. A '/' at index 0 leaves the jid unchanged.
    int i = jid.indexOf('/');
    if (i > 0) {
      return jid.substring(0, i);
    }

    return jid;
  }

  /**
   * Check if tuenti connection is authenticated.
   *
   * @return authenticated
   */
  @Override
  public boolean isAuthenticated() {
    return isConnected();
  }

  /**
   * Check if tuenti connected to server.
   *
   * @return true if connected
   */
  public boolean isConnected() {
    return connectionIsOpen();
  }

  public void notifyServiceChanged(boolean isServiceAvailable, int serviceChangeReason) {
    notifyServiceStateChanged(new IpDispatchNetworkStateInfo(isServiceAvailable, 0, false,
        false, serviceChangeReason));
  }

  private void notifyIncomingCallAlert(String ufmi) {
    super.notifyRing(2);
    notifyDispatchCallStatus(ufmi);
  }

  @Override
  public void resetNumAuthenticationFailures() {
    mNumAuthenticationFailures = 0;
  }

  @Override
  public void respondToFullDuplex(String fdFromTarget, boolean accept) {
    String clearJidFromUfmi = DispatchNumberUtils.getJidFromUfmi(fdFromTarget);

    if (accept) {
      OneToOnePageIq pageIq = null;
      // Only a pending one-to-one page can be accepted here. If it matches the caller and is not
      // the active session, it is accepted: handled directly when no session is active, or after
      // hanging up the active session.
      if (mPendingPageRequest != null && mPendingPageRequest instanceof OneToOnePageIq) {
        pageIq = (OneToOnePageIq)mPendingPageRequest;
      }
      if (pageIq != null && pageIq.originator.equals(clearJidFromUfmi)) {
        if (pageIq.isPending() && !pageIq.sid.equals(mActiveSignalingSid)) {
          pageIq.setAccepted(true);

          if (mActiveSignalingSid == null) {
            mPendingPageRequest = null;
            handleOneToOnePageRequest(pageIq);
          } else {
            final OneToOnePageIq pendingPage = pageIq;
            hangupDispatch(null, new Runnable() {
              @Override
              public void run() {
                mPendingPageRequest = null;
                handleOneToOnePageRequest(pendingPage);
              }
            });
          }
        } else {
          // The matching page is already active or no longer pending, so acceptance is simply
          // confirmed to the peer.
          respondToFullDuplex(pageIq, true, -1, null);
        }
      } else if (mPendingModifyPageRequest != null
              && mPendingModifyPageRequest.sid.equals(mActiveSignalingSid)) {
        if (pageIq != null) {
          respondToFullDuplex(pageIq, false, 235, "call-target-rejected");
        }
        respondToFullDuplex(mPendingModifyPageRequest, true, -1, null);
      }
    } else {
      // On reject, the page request is used when it matches the caller; otherwise the pending
      // modify request is rejected.
      respondToFullDuplex(mPendingPageRequest != null && mPendingPageRequest.originator.equals(clearJidFromUfmi) ?
              mPendingPageRequest : mPendingModifyPageRequest, false, 235, "call-target-rejected");
    }
  }

  public void openPendingFullDuplex() {
    // The cast assumes any pending page is one-to-one.
    final OneToOnePageIq pendingOneToOnePage = (OneToOnePageIq)mPendingPageRequest;
    if (pendingOneToOnePage != null && pendingOneToOnePage.isPending()) {
      if (mActiveSignalingSid == null) {
        mPendingPageRequest = null;
        handleOneToOnePageRequest(pendingOneToOnePage);
      } else if (!mPendingPageRequest.sid.equals(mActiveSignalingSid)) {
        hangupDispatch(null, new Runnable() {
          @Override
          public void run() {
            mPendingPageRequest = null;
            handleOneToOnePageRequest(pendingOneToOnePage);
          }
        });
      } else {
        handleOneToOnePageRequest(pendingOneToOnePage);
      }
    }
  }
}
