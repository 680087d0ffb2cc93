/*
 * Links the Java dispatch layer to a native library. Native methods carry commands down:
 * connecting, floor requests, dialing, voice stream setup and audio statistics. The public Java
 * methods are the entry points for events coming back up. Most of these events fan the same call
 * out to two listeners, the NDM-mode one first and then the XMPP-mode one. The two listener fields
 * are the only shared state, and native init runs only once both are stored. The forwarding
 * methods use both fields directly, so they rely on that setup having happened; a few events go to
 * one listener only.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;

import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;

/**
 * JNI bridge to the native NDM client; forwards native callbacks to the NDM and XMPP listeners.
 */
public class 
NdmClient 
{
    /**
     * Set by init with NDM_MODE. It is also the only target of getMaxKeepAliveWaitTime and
     * printEndUserLogNative.
     */
    private NdmClientListener ndmClientListener;
    /**
     * Set by init with XMPP_MODE. It is the only target of notifyListenerAudioQualityScore.
     */
    private NdmClientListener xmppClientListener;

    /**
     * Native setup, reached only through the public init overload and only when both listener
     * fields are non-null.
     */
    private native void init();

    // transport_type: 1 = NDM, 2 = XMPP; native init runs once both listeners are set
    public void init(NdmClientListener listener, int transport_type) {
        // Any other transport_type stores nothing. Example: init(a, NDM_MODE) leaves native init
        // pending, and a later init(b, XMPP_MODE) fills the second field and triggers it. A
        // further call with either mode replaces that listener and runs native init again.
        if(transport_type == DispatchBaseCommands.NDM_MODE) {
            ndmClientListener = listener;
        }
        else if(transport_type == DispatchBaseCommands.XMPP_MODE) {
            xmppClientListener = listener;
        }

        // The check runs on every call, not just the first pairing, so even an unrecognised mode
        // reaches native init once both fields are already set.
        if((ndmClientListener != null) && (xmppClientListener != null))
            init();
    }

    public native int connect(NdmConfigData ndmConfig);

    public native int disconnect(boolean loggingOut);

    public native int connectXmpp();

    public native void enableQualityInd(boolean enable);

    public native void tick();

    public native int requestFloor();

    public native int releaseFloor();

    /**
     * dialPrivate and dialCallAlert share one signature and take the target as an int, while the
     * matching events below report UFMIs as String.
     */
    public native int dialPrivate(int ufmi, int tgDragMode, int alertType);

    public native int dialCallAlert(int ufmi, int tgDragMode, int alertType);

    public native int dialGroup();

    public native int abort();

    public native int affiliateGroup(int ufmi);

    public native int setTalkgroupSilent(boolean silent);

    public native int getCurrentPosition();

    public native int initVoiceNote(int tgtUfmi, String fname);

    public native void setPrivateFleet(boolean priv_fleet);

    public native void setNativeVolume(int t);

    public native void setNativeLogLevel(int t);

    public native void setVocoder(int voc);

    public native void setLocalVocoder(int voc);

    public native void setEvrcParams(int rr, int pt);

    public native void setNativeAppPath(String path);

    public native void onAlarmManagerTimeout(int timerId, int AlarmType);

    public native void createVoiceStream(String stream, int mode);

    public native void destroyVoiceStream();

    /**
     * All four values go to native code as plain ints. The three-argument wrapper at the end of
     * the class supplies -1 for format.
     */
    public native void setVoiceStreamState(int inState, int codec, int payload_size, int format);

    public native void setLocalVoiceStreamState(int inState, int codec);

    public native void setCurrentPosition(int t);

    public native void crashGoesBoom();

    public native void setEncryptionKey(byte[] key);

    public native int maskService(int serviceType,int serviceClass,int reason);

    public native void createLocalVoiceStream();

    public native void destroyLocalVoiceStream();

    public native void FDSetSpeakerphoneState(boolean state);

    public native void muteDuplexMicrophone(boolean muteFlag);

    /**
     * Overload that takes an Android Context in place of the format argument, passing it to native
     * code as-is.
     */
    public native void setVoiceStreamStateDuplex(int inState, int codec, int payload_size,
        Context con);

    /**
     * Static natives are bound to the class, so these can be called without an NdmClient instance
     * or any registered listener.
     */
    public static native void setAutomaticGainControl(boolean t);

    public static native int saveAudioEqCoeffs(short[] buf,int start, int end, int coeffstatus);

    public static native void setNsTuningMode(boolean t);

    public static native void setLocalPresenceState(int p);

    public static native void setEndUserLoggingNative(int b);

    public native int recordedDataReady(short[] buf, int start);

    public native String getDispatchId();

    public static native void setActiveAudioAccessory(int v); 

    public native void setVoiceNotePause(boolean pauseEnabled);

    /**
     * In the statLogAudio group, only statLogAudioPopulate and statLogAudioPopulateMedia pass data
     * in, as StatisticsLogger record objects. The rest take no arguments and return at most an
     * int.
     */
    public native void statLogAudioCreate();
    
    public native int statLogAudioGetCDFN();
    
    public native void statLogAudioPrint();
    
    public native void statLogAudioReset();
    
    public native void statLogAudioDestroy();
    
    public native void statLogAudioPopulate(StatisticsLogger.FloorRecord.PacketSummary flSum);
    
    public native int statLogAudioGetSum();
    
    public native void statLogAudioPopulateMedia(StatisticsLogger.CallRecord.mediaRecord medSum);

    /**
     * Each forwarding method passes its arguments unchanged to the NDM listener, then to the XMPP
     * listener. If the first listener throws, the second is not called for that event.
     */
    public void stateChangeEvent(int state, int fcName, int rrCause) {
        ndmClientListener.stateChangeEvent(state, fcName, rrCause); 
        xmppClientListener.stateChangeEvent(state, fcName, rrCause); 
    }

    public void notifyRSDisabled() {
        ndmClientListener.notifyRSDisabled();
        xmppClientListener.notifyRSDisabled();
    }

    public void notifyGCRequest() {
        ndmClientListener.notifyGCRequest();
        xmppClientListener.notifyGCRequest();
    }

    /**
     * The char values here and in later events are passed through untouched; this class does no
     * decoding of them.
     */
    public void notifyGCReceivePagingRequest(char channelNumber) {
        ndmClientListener.notifyGCReceivePagingRequest(channelNumber);
        xmppClientListener.notifyGCReceivePagingRequest(channelNumber);
    }

    public void notifyGCPagingResponse() {
        ndmClientListener.notifyGCPagingResponse();
        xmppClientListener.notifyGCPagingResponse();
    }

    public void notifyGCChannelLockedLocal() {
        ndmClientListener.notifyGCChannelLockedLocal();
        xmppClientListener.notifyGCChannelLockedLocal();
    }

    public void notifyGCChannelLockedRemote(String talkerUfmi, char tgDragMode) {
        ndmClientListener.notifyGCChannelLockedRemote(talkerUfmi, tgDragMode); 
        xmppClientListener.notifyGCChannelLockedRemote(talkerUfmi, tgDragMode);  
    }

    public void notifyGCOpenChannel(char tgDragMode) {
        ndmClientListener.notifyGCOpenChannel(tgDragMode);
        xmppClientListener.notifyGCOpenChannel(tgDragMode);
    }

    public void notifyGCUpdateRequest() {
        ndmClientListener.notifyGCUpdateRequest() ;
        xmppClientListener.notifyGCUpdateRequest() ;
    }

    public void notifyGCComplete(char rrCause) {
        ndmClientListener.notifyGCComplete(rrCause);
        xmppClientListener.notifyGCComplete(rrCause);
    }

    public void notifyGCEot() {
        ndmClientListener.notifyGCEot();
        xmppClientListener.notifyGCEot();
    }

    public void notifyGCMsgTimeout() {
        ndmClientListener.notifyGCMsgTimeout();
        xmppClientListener.notifyGCMsgTimeout();
    }

    public void notifyPCRequest(String targetUfmi) {
        ndmClientListener.notifyPCRequest(targetUfmi);
        xmppClientListener.notifyPCRequest(targetUfmi);
    }

    public void notifyPCReceivePagingRequest(String callerUFMI) {
        ndmClientListener.notifyPCReceivePagingRequest(callerUFMI);
        xmppClientListener.notifyPCReceivePagingRequest(callerUFMI);
    }

    public void notifyPCPagingResponse() {
        ndmClientListener.notifyPCPagingResponse();
        xmppClientListener.notifyPCPagingResponse();
    }

    public void notifyPCChannelLockedLocal() {
        ndmClientListener.notifyPCChannelLockedLocal();
        xmppClientListener.notifyPCChannelLockedLocal();
    }

    public void notifyPCChannelLockedRemote() {
        ndmClientListener.notifyPCChannelLockedRemote();
        xmppClientListener.notifyPCChannelLockedRemote();
    }

    public void notifyPCOpenChannel() {
        ndmClientListener.notifyPCOpenChannel();
        xmppClientListener.notifyPCOpenChannel();
    }

    public void notifyPCUpdateRequest() {
        ndmClientListener.notifyPCUpdateRequest();
        xmppClientListener.notifyPCUpdateRequest();
    }

    public void notifyPCComplete(char rrCause) {
        ndmClientListener.notifyPCComplete(rrCause);
        xmppClientListener.notifyPCComplete(rrCause);
    }

    public void notifyPCEot() {
        ndmClientListener.notifyPCEot();
        xmppClientListener.notifyPCEot();
    }

    public void notifyPCMsgTimeout() {
        ndmClientListener.notifyPCMsgTimeout();
        xmppClientListener.notifyPCMsgTimeout();
    }

    public void notifyCallAlertRequest(String targetUfmi) {
        ndmClientListener.notifyCallAlertRequest(targetUfmi);
        xmppClientListener.notifyCallAlertRequest(targetUfmi);
    }

    public void notifyCallAlertPagingRequest(String alertUFMI, char callType) {
        ndmClientListener.notifyCallAlertPagingRequest(alertUFMI,callType); 
        xmppClientListener.notifyCallAlertPagingRequest(alertUFMI,callType); 
    }

    public void notifyCallAlertComplete(char rrCause) {
        ndmClientListener.notifyCallAlertComplete(rrCause);
        xmppClientListener.notifyCallAlertComplete(rrCause);
    }

    public void notifyCallAlertPagingResponse(String callerUFMI) {
        ndmClientListener.notifyCallAlertPagingResponse(callerUFMI);
        xmppClientListener.notifyCallAlertPagingResponse(callerUFMI);
    }

    public void notifyCallAlertMsgTimeout() {
        ndmClientListener.notifyCallAlertMsgTimeout();
        xmppClientListener.notifyCallAlertMsgTimeout();
    }

    /**
     * Both listeners get the same five values, including both address strings, with no checks or
     * changes.
     */
    public void notifyUpdRegistrationAccept(String ufmi, char tgDrag, 
                            String service_config_version,
                            String Asg1Ip, String Asg2Ip) {
        ndmClientListener.notifyUpdRegistrationAccept(ufmi, tgDrag, service_config_version, Asg1Ip,  Asg2Ip);
        xmppClientListener.notifyUpdRegistrationAccept(ufmi, tgDrag, service_config_version, Asg1Ip,  Asg2Ip);
    }

    public void notifyUpdRegistrationReject(char cause) {
        ndmClientListener.notifyUpdRegistrationReject(cause);
        xmppClientListener.notifyUpdRegistrationReject(cause);
    }

    public void notifyUpdRegistrationRequest(String usernm, char tgDrag) {
        ndmClientListener.notifyUpdRegistrationRequest(usernm, tgDrag);
        xmppClientListener.notifyUpdRegistrationRequest(usernm, tgDrag);
    }

    public void notifyUpdRegistrationTimeout() {
        ndmClientListener.notifyUpdRegistrationTimeout();
        xmppClientListener.notifyUpdRegistrationTimeout();
    }

    public void notifyMissedPCReceived(String ufmi) {
        ndmClientListener.notifyMissedPCReceived(ufmi);
        xmppClientListener.notifyMissedPCReceived(ufmi);
    }

    public void notifyMissedGCReceived() {
        ndmClientListener.notifyMissedGCReceived();
        xmppClientListener.notifyMissedGCReceived();
    }

    /**
     * Timer requests go to both listeners through their scheduleNdm and cancelNdm methods, so each
     * listener sees every timerId whichever mode it serves.
     */
    public void scheduleAlarmManagerTimer(int timerId, int timeInterval) {
        ndmClientListener.scheduleNdmAlarmManagerTimer(timerId, timeInterval);
        xmppClientListener.scheduleNdmAlarmManagerTimer(timerId, timeInterval);
    }

    public void cancelAlarmManagerTimer(int timerId) {
        ndmClientListener.cancelNdmAlarmManagerTimer(timerId);
        xmppClientListener.cancelNdmAlarmManagerTimer(timerId);
    }

    public void notifyNoAudioPacketsReceived(int status) {
        ndmClientListener.notifyNoAudioPacketsReceived(status);
        xmppClientListener.notifyNoAudioPacketsReceived(status);
    }

    /**
     * Only the NDM listener is asked. Its value goes back to the caller unchanged, and the XMPP
     * listener takes no part.
     */
    public int getMaxKeepAliveWaitTime() {
        return ndmClientListener.getMaxKeepAliveWaitTime();
    }

    public void notifyNatProcedureComplete() {
        ndmClientListener.notifyNatProcedureComplete();
        xmppClientListener.notifyNatProcedureComplete();
    }

    public void notifyPreNatPCPagingRequest(String tgtUfmi) {
        ndmClientListener.notifyPreNatPCPagingRequest(tgtUfmi);
        xmppClientListener.notifyPreNatPCPagingRequest(tgtUfmi);
    }

    public void notifyPreNatGCPagingRequest(char tgDrag) {
        ndmClientListener.notifyPreNatGCPagingRequest(tgDrag);
        xmppClientListener.notifyPreNatGCPagingRequest(tgDrag);
    }

    public void notifyNatTimeoutOnPageReq() {
        ndmClientListener.notifyNatTimeoutOnPageReq();
        xmppClientListener.notifyNatTimeoutOnPageReq();
    }

    /**
     * The status, port and address are passed together to both listeners, unchanged and in the
     * same order.
     */
    public void notifyBindingRequestComplete(int status, int natIpPort, String natIpAddr) {
        ndmClientListener.notifyBindingRequestComplete(status,natIpPort,natIpAddr);
        xmppClientListener.notifyBindingRequestComplete(status,natIpPort,natIpAddr);
    }

    public void notifyBindingInvalidated() {
        ndmClientListener.notifyBindingInvalidated();
        xmppClientListener.notifyBindingInvalidated();
    }

    /**
     * Wake-lock requests are mirrored to both listeners with the same type and timeout, and
     * releaseTimedWakeLock mirrors the release by type.
     */
    public void acquireTimedWakeLock(int type, int timeoutMs) {
        ndmClientListener.acquireTimedWakeLock(type,timeoutMs);
        xmppClientListener.acquireTimedWakeLock(type,timeoutMs);
    }

    public void releaseTimedWakeLock(int type) {
        ndmClientListener.releaseTimedWakeLock(type);
        xmppClientListener.releaseTimedWakeLock(type);
    }

    /**
     * Goes only to the NDM listener; the XMPP listener receives no end-user log lines from here.
     */
    public void printEndUserLogNative(String logTag, String msg) {
        ndmClientListener.printEndUserLogNative(logTag, msg);
    }
    /**
     * Goes only to the XMPP listener, the opposite routing to printEndUserLogNative.
     */
    public void notifyListenerAudioQualityScore(int msg)
    {
        xmppClientListener.notifyListenerAudioQualityScore(msg);
    }

    /**
     * The numeric and string call identifiers are handed to native code separately, and neither is
     * stored in a Java field.
     */
    public native void setCallID (long call_id);

    public native void setCallJid (String callJid);

    /**
     * Convenience form of the four-argument native call that fixes format at -1, so Java callers
     * need not supply a format.
     */
    public void setVoiceStreamState(int inState,
            int codec, int payload_size) {
        setVoiceStreamState(inState, codec, payload_size, -1); 
    }
}
