package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;

import com.motorola.ptt.StatisticsLogger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native NDM client library (JNI, not loadable under Robolectric) behind
 * NdmClient's native methods: no NDM server is reachable here, so the engine accepts the calls
 * and never reports back (the NDM technology stays out of service; the XMPP path is used).
 * Requests answer 0 (not done) and the dispatch id is unknown (null).
 */
@Implements(NdmClient.class)
public class ShadowNdmClient {

    @Implementation
    protected void init() {
    }

    @Implementation
    protected int connect(NdmConfigData ndmConfig) {
        return 0;
    }

    @Implementation
    protected int disconnect(boolean loggingOut) {
        return 0;
    }

    @Implementation
    protected int connectXmpp() {
        return 0;
    }

    @Implementation
    protected void enableQualityInd(boolean enable) {
    }

    @Implementation
    protected void tick() {
    }

    @Implementation
    protected int requestFloor() {
        return 0;
    }

    @Implementation
    protected int releaseFloor() {
        return 0;
    }

    @Implementation
    protected int dialPrivate(int ufmi, int tgDragMode, int alertType) {
        return 0;
    }

    @Implementation
    protected int dialCallAlert(int ufmi, int tgDragMode, int alertType) {
        return 0;
    }

    @Implementation
    protected int dialGroup() {
        return 0;
    }

    @Implementation
    protected int abort() {
        return 0;
    }

    @Implementation
    protected int affiliateGroup(int ufmi) {
        return 0;
    }

    @Implementation
    protected int setTalkgroupSilent(boolean silent) {
        return 0;
    }

    @Implementation
    protected int getCurrentPosition() {
        return 0;
    }

    @Implementation
    protected int initVoiceNote(int tgtUfmi, String fname) {
        return 0;
    }

    @Implementation
    protected void setPrivateFleet(boolean priv_fleet) {
    }

    @Implementation
    protected void setNativeVolume(int t) {
    }

    @Implementation
    protected void setNativeLogLevel(int t) {
    }

    @Implementation
    protected void setVocoder(int voc) {
    }

    @Implementation
    protected void setLocalVocoder(int voc) {
    }

    @Implementation
    protected void setEvrcParams(int rr, int pt) {
    }

    @Implementation
    protected void setNativeAppPath(String path) {
    }

    @Implementation
    protected void onAlarmManagerTimeout(int timerId, int AlarmType) {
    }

    @Implementation
    protected void createVoiceStream(String stream, int mode) {
    }

    @Implementation
    protected void destroyVoiceStream() {
    }

    @Implementation
    protected void setVoiceStreamState(int inState, int codec, int payload_size, int format) {
    }

    @Implementation
    protected void setLocalVoiceStreamState(int inState, int codec) {
    }

    @Implementation
    protected void setCurrentPosition(int t) {
    }

    @Implementation
    protected void crashGoesBoom() {
    }

    @Implementation
    protected void setEncryptionKey(byte[] key) {
    }

    @Implementation
    protected int maskService(int serviceType,int serviceClass,int reason) {
        return 0;
    }

    @Implementation
    protected void createLocalVoiceStream() {
    }

    @Implementation
    protected void destroyLocalVoiceStream() {
    }

    @Implementation
    protected void FDSetSpeakerphoneState(boolean state) {
    }

    @Implementation
    protected void muteDuplexMicrophone(boolean muteFlag) {
    }

    @Implementation
    protected void setVoiceStreamStateDuplex(int inState, int codec, int payload_size, Context con) {
    }

    @Implementation
    protected static void setAutomaticGainControl(boolean t) {
    }

    @Implementation
    protected static int saveAudioEqCoeffs(short[] buf,int start, int end, int coeffstatus) {
        return 0;
    }

    @Implementation
    protected static void setNsTuningMode(boolean t) {
    }

    @Implementation
    protected static void setLocalPresenceState(int p) {
    }

    @Implementation
    protected static void setEndUserLoggingNative(int b) {
    }

    @Implementation
    protected int recordedDataReady(short[] buf, int start) {
        return 0;
    }

    @Implementation
    protected String getDispatchId() {
        return null;
    }

    @Implementation
    protected static void setActiveAudioAccessory(int v) {
    }

    @Implementation
    protected void setVoiceNotePause(boolean pauseEnabled) {
    }

    @Implementation
    protected void statLogAudioCreate() {
    }

    @Implementation
    protected int statLogAudioGetCDFN() {
        return 0;
    }

    @Implementation
    protected void statLogAudioPrint() {
    }

    @Implementation
    protected void statLogAudioReset() {
    }

    @Implementation
    protected void statLogAudioDestroy() {
    }

    @Implementation
    protected void statLogAudioPopulate(StatisticsLogger.FloorRecord.PacketSummary flSum) {
    }

    @Implementation
    protected int statLogAudioGetSum() {
        return 0;
    }

    @Implementation
    protected void statLogAudioPopulateMedia(StatisticsLogger.CallRecord.mediaRecord medSum) {
    }

    @Implementation
    protected void setCallID(long call_id) {
    }

    @Implementation
    protected void setCallJid(String callJid) {
    }
}
