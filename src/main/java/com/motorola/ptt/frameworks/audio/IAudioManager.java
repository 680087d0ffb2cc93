/*
 * Declares the audio backend operations behind MDTAudioSystem: dispatch mode and tones, audio
 * environment, playback queue and recording, AMR setup, dialogs and tuning data. MDTAudioSystem
 * obtains its implementation from NDMAudioManager.getInstance() and forwards calls to it.
 */
package com.motorola.ptt.frameworks.audio;

/**
 * IAudioManager defines all methods needed to comunicate to AudioManager.
 *
 */
interface IAudioManager {

    int setDispatchMode(int mode);
    int startTone(int toneId);
    int stopTone();
    int startRingbackTone();
    int stopRingbackTone();
    void clearAudioMode();

    boolean istHeadsetPlugged();
    boolean isMicAvailable();
    int getAudioEnv();
    int setAudioEnv(int envMode);

    void audioQueueCreate(int audioTrackbufferSizeMsec);

    void audioQueueDestroy();

    void audioQueueStart();

    void audioQueueStop();

    void audioQueueWrite(short[] data, int trackbufOffsetInHwWords);

    void audioRecordCreate(int samplingRate, int recordbufSizeSamples);

    void audioRecordDestroy();

    void audioRecordStart(int recordbufSizeSamples);

    void audioRecordStop();

    void amrInit();

    void showDialog(String extraDialogtype, int dialogId);

    void loadEQValues();

    void loadToneTuningData();

    /**
     * MDTAudioSystem passes a listener here only when its dispatch technology is
     * DISPATCH_OVER_QCHAT.
     */
    void setOnToneStatusListener(MDTAudioSystem.OnToneStatusListener onToneStatusListener);
}
