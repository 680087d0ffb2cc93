package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import androidx.preference.PreferenceManager;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.DispatchCallFailCauseNetworkTerm;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIq;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.TelephonyUtils;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppState;

import dalvik.system.PathClassLoader;
import java.lang.reflect.Method;
import java.util.HashMap;

public class XmppRil extends DispatchBaseCommands {

    private final Object mOmicronStateUpdateLock;

    /* Handler on which the call signalling work is serialized. */
    private Handler mJingleHandler;
    private VoiceClient mTuentiClient;

    // 1 = relay channel, 128 = p2p channel
    private int mAudioTransportType = 1;
    private PacketManager mPacketManager;
    /*
     *  This is the sid of the current call.
     */
    private String mActiveSignalingSid = null;

    private String mReflexiveAddress;
    private int mVocoder;
    private HashMap<String, Integer> mVocoderOptions;

    /*
     * This is the address of the private call that is in progress
     */
    private String mActivePrivateCallAddress = null;


    /**
     * mXmppState denotes the state of the XMPP channel.
     */
    private XmppState mXmppState = XmppState.NONE;


    private boolean mOriginatedCallInP2pChannel = false;

    /*
     * This is the sid of the originated p2p call.
     */
    private Long mOriginatedP2pSid = null;

    /*
     * Set when the user hangs up while an originated p2p call is present.
     */
    private boolean mDidHangup = false;

    private int mBindingState;
    private String mActiveRelayHostAddress;
    private IQ mPendingCallRequest;
    private OmicronPageIq mPendingPageRequest;
    private ModifyPageIq mPendingModifyPageRequest;
    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;
    private volatile long mWatchDogTimestamp;

    // *** NDM client APIs access ***
    private final NdmClient mAudioClient;
    private boolean mIsFirstFloor = true;
    private boolean mFastDormancyCapable;
    private boolean mQcRilClassLoaded;
    private long mTxPkts;
    private long mRxPkts;
    private Class mQcRilHookClass;
    private Object mQcRilHookObject;
    private Method mQcRilGoDormantMethod;


    @Override
    public void hangupDispatch(final Message result) {
        hangupDispatch(result, null);
    }

    /**
     * Both hangup paths end up here. Every outcome except the state-check rejection reports back
     * to result. When the connection is down or no signalling sid exists, the state is forced to 1
     * with event 12 and the call is ended locally, because no Abort can be sent.
     */
    private void hangupDispatch(final Message result, final Runnable postExecute) {
        mJingleHandler.post(
                new Runnable() {
                    public void run() {
                        Exception ex = null;

                        if (!connectionIsOpen()) {
                            OLog.d("XmppRil", "cannot send, mTuentiClient is not connected, state="
                                    + mXmppState);
                            ex = CommandException.fromRilErrno(100, 34050);

                            if (result != null) {
                                AsyncResult.forMessage(result, null, ex);
                                result.sendToTarget();
                            }
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(1, 12);
                            }
                            return;
                        }

                        // This runs after the connection check, so a closed channel always resets
                        // the state even if event 9 would not be accepted. When event 9 is
                        // rejected, the request is dropped silently and result is never sent.
                        if (!OmicronStates.canHandleEventInCurrentState(9)) {
                            OLog.d("XmppRil", "hangupDispatch request cannot be processed in the current state .. ignoring the request");
                            return;
                        }

                        if (mActiveSignalingSid == null) {
                            OLog.d("XmppRil", "mActiveSignalingSid is null, end the call since cannot send Abort");
                            ex = CommandException.fromRilErrno(100, 33024);
                            if (result != null) {
                                AsyncResult.forMessage(result, null, ex);
                                result.sendToTarget();
                            }
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(1, 12);
                            }
                            return;
                        }

                        // Abort goes out before the state moves to 6, so the server sees the abort
                        // for the sid that is still active. handleOmicronDispatchCallEnded below
                        // reads mActiveSignalingSid at this moment; it is cleared only later,
                        // inside the posted runnable.
                        abortCall(mActiveSignalingSid, false);

                        // The flag is raised only when an originated p2p call is outstanding. A
                        // hangup with no p2p sid leaves it false.
                        if (mOriginatedP2pSid != null) {
                            mDidHangup = true;
                        }

                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(6, 12);
                        }   

                        // cancel any pending call alert timeout
                        mJingleHandler.removeMessages(8);

                        handleOmicronDispatchCallEnded(128, mActiveSignalingSid);

                        if (postExecute != null) {
                            // postExecute is posted after the call-ended runnable, which was
                            // posted first. Because the handler is serial, it runs only after the
                            // session fields have been cleared.
                            mJingleHandler.post(postExecute);
                        }
                    }

                });

    }

    private void handleOmicronDispatchCallEnded(final int rrcause, final String SID) {
        // destroy the audio stream gracefully, wait for the default time.
        handleOmicronDispatchCallEnded(rrcause, SID, false);
    }

    // this method cancels notifications
    private void handleOmicronDispatchCallEnded(final int rrcause, 
            final String SID,
            final boolean destroyAudioStreamImmediately) {
        mJingleHandler.post(
                new Runnable() {
                    public void run() {
                            
                        // clear the pending full duplex notification of this session
                        if ((mPendingPageRequest != null && mPendingPageRequest.sid.equals(SID))
                        || (mPendingModifyPageRequest != null && mPendingModifyPageRequest.sid.equals(SID))) {
                            CallNotificationManager.INSTANCE.clearPendingFullDuplexNotification();
                        }

                        OLog.d("XmppRil", "Call End:  code=" + rrcause + " in: "
                              + OmicronStates.getOmicronStateName(OmicronStates.getOmicronCurrentState()));
                        OLog.d("XmppRil", "Call End:  reason= "
                              + DispatchCallFailCauseNetworkTerm.rrcauseToString(rrcause));


                        // cancel any pending call alert timeout
                        mJingleHandler.removeMessages(8);
                        
                        // A pending page for this sid is dropped, and incoming dispatch on
                        // alternative technologies is unmasked again. This happens before the
                        // active-sid filter, so it also applies when SID is not the active
                        // session.
                        if (mPendingPageRequest != null && mPendingPageRequest.sid.equals(SID)) {                            
                                mPendingPageRequest = null;
                                mPendingParticipantStatusGroup = null;                            
                                sApp.ipDispatch
                                    .maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, false);
                        } 
                      
                        // ignore the end of a session other than the active one
                        if (mActiveSignalingSid != null && !mActiveSignalingSid.equals(SID)) {                           
                            return;
                        }                       

                        // Media teardown and the end notification happen only when the state is
                        // not already 1 (idle). This keeps a second end for the same call from
                        // notifying twice.
                        if (OmicronStates.getOmicronCurrentState() != 1) {
                            // stop media
                            mJingleHandler.removeMessages(7);
                            // By default, message 7 tears the stream down later on the handler.
                            // With the immediate flag it is torn down inline. Any earlier queued 7
                            // is removed first, so at most one teardown is pending.
                            if (!destroyAudioStreamImmediately) {
                                mJingleHandler.sendEmptyMessage(7);
                            } else {
                                destroyAudioStream();
                            }
                            // notify end of call
                            notifyCallEnded((char)rrcause);                                           
                        } 

                        // Clear the session parameters
                        mActiveSignalingSid = null;

                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(1, 12);
                        }
                        
                        mActivePrivateCallAddress = null;
                        mAudioClient.setCallID(0L);
                        mAudioClient.setCallJid(null);
                        mIsFirstFloor = true;
                        mOriginatedCallInP2pChannel = false;

                    }
                });
    }

    /**
     * This resets mCallAlertState to 0 so that dialCallAlert accepts a new request, and it cancels
     * the message 8 timeout armed there.
     */
    protected void handleCallAlertEnded(int rrcause) {
        // back to idle
        mCallAlertState = 0;
        notifyCallEnded((char)rrcause);
        // remove any pending timers
        mJingleHandler.removeMessages(8);
    }

    public long getWatchDogTimestamp() {
        return mWatchDogTimestamp;
    }

    @Override
    public boolean isInterfaceConfigured() {
        // Both conditions must hold. The preference is stored as the string "true", so a missing
        // value (default "") or any other text counts as not configured.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        String isInitialConfigRegComplete =
                sp.getString("preference_config_reg_initial_complete", "");

        OLog.v("XmppRil", "isInterfaceConfigured, isInitialConfigRegComplete="
                + isInitialConfigRegComplete + ", isXmppConfigured="
                + XmppAccount.isXmppConfigured());
        return (XmppAccount.isXmppConfigured() &&
                isInitialConfigRegComplete.equals("true"));
    }

    @Override
    public void attach(int reason, boolean incomingMessageAlertsEnabled, boolean attachBack,
            int ranType) {
        attachInternal(attachBack);
    }

    /**
     * This reconnects only from OPEN, OPENING or START. Other states, such as an idle or closed
     * channel, are left untouched, so reattach never opens a connection that was not already being
     * used.
     */
    public void reattach() {
        if (mXmppState == XmppState.OPEN || mXmppState == XmppState.OPENING ||
                mXmppState == XmppState.START) {
            detachInternal();
            attachInternal(false);
        }

    }

    @Override
    public Dispatch.Technology getDispatchTechnology() {
        return Dispatch.Technology.OMICRON;
    }

    @Override
    public void affiliateGroup(String groupId, Message result) {
        throw new UnsupportedOperationException("API is currently unsupported for non-NDM technologies!");
    }

    @Override
    public String getDispatchId() {
        return XmppAccount.getUsername();
    }

    @Override
    public void maskService(int service, boolean state) {
        OLog.d("XmppRil", "maskService, "+(state?"mask ":"unmask ")+"service="+ServiceMask.serviceToString(service));
    }

    @Override
    public void setTalkgroupSilent(boolean silent) {
        OLog.e("XmppRil", "setTalkgroupSilent API is currently unsupported for non-NDM technologies!");
    }

    @Override
    public void dialGroup(final int areaType, final int area, Message result) {
        unsupported(result);
    }

    /**
     * All work runs on mJingleHandler. result is answered before any packet is built, so the
     * caller learns about acceptance and not the server outcome. The state is reset to 1 on a
     * closed connection or an empty crowdId, but not when the state rejects event 1, so an ongoing
     * call's state is kept.
     */
    @Override
    public void dialCrowd(final String crowdId, final Message result) {        
        mJingleHandler.post(
            new Runnable() {
                public void run() {
                    Exception ex = null;

                    if (!connectionIsOpen()) {
                        OLog.w("XmppRil", "dialCrowd, Not connected; state: " + mXmppState);
                        ex = CommandException.fromRilErrno(100, 34050);
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(1, 12);
                        }
                    } else if (!OmicronStates.canHandleEventInCurrentState(1)) {
                        OLog.e("XmppRil", "Invalid state: " + OmicronStates.getOmicronCurrentState());
                        ex = CommandException.fromRilErrno(100, 34048);
                    } else if (TextUtils.isEmpty(crowdId)) {
                        OLog.e("XmppRil", "Invalid parameter crowdId (empty)");
                        ex = CommandException.fromRilErrno(100, 34048);
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(1, 12);
                        }
                    }
            
                    if (result != null) {
                        AsyncResult.forMessage(result, null, ex);
                        result.sendToTarget();
                    }

                    // check if we have received an exception
                    if (ex != null) {
                        return;
                    }

                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(10, 14);
                    }
                    notifyDispatchCallSent(crowdId, 100, 1);

                    // reset the participant status tracking before starting the crowd call
                    mPendingParticipantStatusGroup = null;

                    final StartCrowdCallIq iq = new StartCrowdCallIq();

                    // One token ties the sent IQ to its reply. It is taken from mPacketManager for
                    // every request, even one that is only queued.
                    int packetToken = mPacketManager.nextPacketToken();

                    iq.setTo("o1.dispatch-server.example");
                    iq.setType(IQ.Type.SET);
                    iq.setCrowdId(crowdId);

                    iq.setCrowdVersion(
                            getCrowdDAO().getCrowdVersion(XmppRil.this.mContext, crowdId));

                    // The relay server is set here, and again on the immediate-send path. A queued
                    // request gets the reflexive address and relay values only when it is
                    // processed after binding.
                    iq.setRelayServer(mActiveRelayHostAddress);
                    iq.setPacketToken(packetToken);
                    iq.setEncryptionCapable(
                            CapabilityManager.getInstance(mContext).isSelfEncryptionCapable());

                    boolean isRecordingCall = CallRecorderManager.canRecordCalls(mContext) ||
                            CallRecorderManager.canRecordAutoVoiceNote(mContext, crowdId);
                    iq.setRecordingCall(isRecordingCall);

                    // binding state 0: queue the request and trigger its processing,
                    // 1: queue the request, otherwise send it right away
                    if (mBindingState == 0) {
                        mPendingCallRequest = iq;
                        mJingleHandler.removeMessages(6);
                        mJingleHandler.sendEmptyMessage(6);
                    } else if (mBindingState == 1) {
                        mPendingCallRequest = iq;
                    } else {
                        iq.setReflexiveAddress(mReflexiveAddress);
                        iq.setRelayServer(mActiveRelayHostAddress);
                        sendStartCrowdCallIq(iq);
                    }
                }
            });
    }

    // 0 = idle, 1 = call alert sent
    private int mCallAlertState = 0;

    /**
     * Unlike dialCrowd, this runs on the caller's thread. When both checks fail, the second
     * exception replaces the first, so a closed connection during an active alert reports 34048.
     */
    @Override
    public void dialCallAlert(String number, Message result) {
        Exception ex = null;

        if (!connectionIsOpen()) {
            OLog.w("XmppRil", "cannot send, xmpp is not connected (" + mXmppState + ")");
            ex = CommandException.fromRilErrno(100, 34050);
        }

        // reject the request while a call alert is in progress
        if (mCallAlertState != 0) {
            OLog.d("XmppRil", "dialCallAlert request cannot be processed in the current state: "
                       + mCallAlertState);
            ex = CommandException.fromRilErrno(100, 34048);
        }

        if (result != null) {
            AsyncResult.forMessage(result, null, ex);
            result.sendToTarget();
        }

        // check if we have received an exception
        if (ex != null) {
            return;
        }

        final String jid = number+"@"+XmppAccount.getDomain();

        // format and send call alert request
        StartCallAlertIq iq = new StartCallAlertIq();

        int packetToken = mPacketManager.nextPacketToken();

        iq.setTo("o1.dispatch-server.example");
        iq.setType(IQ.Type.SET);
        iq.setTarget(jid);
        iq.setPacketToken(packetToken);

        mTuentiClient.sendIq(packetToken, iq.getType().toString(), iq.getTo(),
                iq.getChildElementXML());
                
        notifyDispatchCallSent(jid, 2, 1);

        // The state becomes 1 only after the IQ is sent, and it stays 1 until handleCallAlertEnded
        // runs. The 10000 ms message 8 is the fallback when no reply comes back.
        mCallAlertState = 1;

        // time out if no response comes from the server
        mJingleHandler.removeMessages(8);
        mJingleHandler.sendEmptyMessageDelayed(8, 10000L);
    }

    @Override
    public void requestFloor(int priority, Message result) {
        requestFloor(result);
    }


    @Override
    public void releaseFloor(int priority, Message result) {
        releaseFloor(result);
    }

    @Override
    public void hangupDispatch(int mbtsCallId, Message result) {
        OLog.v("XmppRil", "hangupDispatch");
        hangupDispatch(result);
    }

    @Override
    public void detach(Message result, boolean maskAndUnmaskDBIfNeeded) {
        detachInternal();
        if (result != null) {
            AsyncResult.forMessage(result, null, null);
            result.sendToTarget();
        }
    }

    @Override
    public boolean isAuthorized() {
        return this.isConnected();
    }


    @Override
    public void setNativeLogLevel(int nativeLogLevel) {
        mAudioClient.setNativeLogLevel(nativeLogLevel);
    }

    /**
     * This returns true when either loading attempt succeeds. Attempt 2 runs only if attempt 1
     * fails, and neither runs when the manufacturer check fails. The reflected fields keep
     * whatever the last successful attempt set.
     */
    private boolean loadQcRilClass() {
        boolean compatibleWithManufacture = checkManufactureCompatibility();
        boolean isSet1QcRilMethod = false; 
        boolean isSet2QcRilMethod = false;

        if (compatibleWithManufacture) {
            isSet1QcRilMethod = loadQcRilClassAttempt1();
            if (!isSet1QcRilMethod) {
                isSet2QcRilMethod = loadQcRilClassAttempt2();
            }
        }

        boolean isQcRilMethodSuccess = (isSet1QcRilMethod || isSet2QcRilMethod);

        if (isQcRilMethodSuccess) {
            OLog.d("XmppRil", "QcRilHook class loaded successfully. Set1 =" + isSet1QcRilMethod
                    + ", Set2 = " + isSet2QcRilMethod);
        } else {
            OLog.d("XmppRil", "QcRilHook class loading failed. Fast dormancy disabled.");
        }

        return isQcRilMethodSuccess;

    }

    /**
     * This uses the no-argument constructor. The class is loaded from the system jar through a
     * separate PathClassLoader, so it is not resolved through the app's own class loader.
     */
    private boolean loadQcRilClassAttempt1() {
        boolean loadStatus = false;

        try {
            mQcRilHookClass = Class.forName("com.android.qualcomm.qcrilhook.QcRilHook", true,
                     new PathClassLoader("/system/framework/qcrilhook.jar",
                                        ClassLoader.getSystemClassLoader()));
            mQcRilGoDormantMethod = mQcRilHookClass.getDeclaredMethod("qcRilGoDormant", String.class);
            mQcRilGoDormantMethod.setAccessible(true);
            mQcRilHookObject = mQcRilHookClass.newInstance();
            loadStatus = true;
        } catch (Exception e) {
            OLog.e("XmppRil","loadQcRilClassAttemp1(): " + e.toString());
        }
        return loadStatus;
    }

    /**
     * This variant needs a Context constructor. loadStatus starts true and is cleared only in the
     * catch.
     */
    private boolean loadQcRilClassAttempt2() {
        boolean loadStatus = true;

        try {
            mQcRilHookClass = Class.forName("com.qualcomm.qcrilhook.QcRilHook", true,
                            new PathClassLoader("/system/framework/qcrilhook.jar",
                            ClassLoader.getSystemClassLoader()));
            mQcRilGoDormantMethod = mQcRilHookClass.getDeclaredMethod("qcRilGoDormant", String.class);
            mQcRilGoDormantMethod.setAccessible(true);
            Class[] args = new Class[1];
            args[0] = Context.class;
            mQcRilHookObject = mQcRilHookClass.getConstructor(args).newInstance(mContext);
        } catch (Exception e) {
            OLog.e("XmppRil","loadQcRilClassAttemp2():" + e.toString());
            loadStatus = false;
        }
        return loadStatus;
    }

    /**
     * Devices from other manufacturers pass without any check. On Sony, the jar must also expose
     * the given extension class.
     */
    private boolean checkManufactureCompatibility() {
        boolean compatibleStatus = true;

        if (DeviceProfile.getManufacturer().equalsIgnoreCase("sony")) {
            try {
                Class.forName("com.sonyericsson.android.semcrilextension.IQcSemcService", true,
                    new PathClassLoader("/system/framework/qcrilhook.jar",
                                        ClassLoader.getSystemClassLoader()));
            } catch (Exception e) {
                compatibleStatus = false;
                OLog.d("XmppRil", "Sony fails check: " + e.toString());
            }
        }
        OLog.d("XmppRil", "checkManufactureCompatiability():" + compatibleStatus);
        return compatibleStatus;
    }

    /**
     * This is synchronized so that the one-time load and the mFastDormancyCapable flag are set
     * together. A failed load is never retried, because mQcRilClassLoaded is set either way.
     */
    @Override
    public synchronized void voteToGoDormant() {
        // load the fast dormancy classes only once
        if (!mQcRilClassLoaded) {
            mFastDormancyCapable = loadQcRilClass();
            mQcRilClassLoaded = true;
        }

        if (mFastDormancyCapable) {
            // A dormancy vote is made only for network type 0 on UMTS or HSPA-family radios, and
            // never while a voice call is off-hook.
            if (sApp.ipDispatch.getIpDispatchNetworkType() == 0) {
                int networkType = TelephonyUtils.getNetworkType(mContext);
                if (networkType == TelephonyManager.NETWORK_TYPE_UMTS
                         || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
                         || networkType == TelephonyManager.NETWORK_TYPE_HSUPA
                         || networkType == TelephonyManager.NETWORK_TYPE_HSPA
                         || networkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                        // Message 3 fires after 1000 ms. The packet counters are sampled now, so
                        // the handler can compare them with later counts and tell whether mobile
                        // traffic occurred in between.
                        mJingleHandler.sendMessageDelayed(
                                mJingleHandler.obtainMessage(3),
                                1000L);
                        mTxPkts = TrafficStats.getMobileTxPackets();
                        mRxPkts = TrafficStats.getMobileRxPackets();
                    } else OLog.d("XmppRil", "QcRilGoDormant NOT sent due to concurrent voice call");
                }
            }
        }

    }

    /**
     * inviteSender is compared with the JID form of the active private call address. A null
     * inviteSender would throw here when a private call is active.
     */
    private void revertVoiceStreamChannelToRelay(String inviteSender) {
        // only applies to the active private call while it runs over p2p
        if (mActivePrivateCallAddress == null ||
            !inviteSender.equals(bareJidToJingleJid(mActivePrivateCallAddress)) ||
            mAudioTransportType != 128) {
            return;
        }

        OLog.w("XmppRil", "P2p channel died. Reverting back to relay");

        // The transport switches to relay before the audio client is told, so the chosen stream
        // state carries relay (1) rather than p2p (128). States other than 7, 8 and 16 update only
        // the channel, not the stream.
        mAudioTransportType = 1;

        switch(OmicronStates.getOmicronCurrentState()) {
        case 7:
            mAudioClient.setVoiceStreamState(1,
                mAudioTransportType,
                mVocoder,
                parseAndConfigureVocoderOptions(mVocoder, mVocoderOptions));
            break;
        case 8:
            mAudioClient.setVoiceStreamState(2,
                mAudioTransportType,
                mVocoder,
                parseAndConfigureVocoderOptions(mVocoder, mVocoderOptions));
            break;
        case 16:
            mAudioClient.setVoiceStreamStateDuplex(3,
                mAudioTransportType,
                mVocoder,
                MainApp.getInstance().getApplicationContext());
            break;
        }

        // The service binder may be absent. In that case the audio transport still changes, but
        // the UI channel is not updated.
        MainService.MainServiceBinder binder = MainApp.getInstance().getMainServiceBinder();
        if (binder != null) {
            binder.updateCallChannel(mAudioTransportType);
        }
    }
}
