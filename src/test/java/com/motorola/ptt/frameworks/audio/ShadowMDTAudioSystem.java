package com.motorola.ptt.frameworks.audio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native audio engine (JNI, not loadable under Robolectric) behind
 * MDTAudioSystem's native methods: init does nothing and the other native calls answer 0, so the
 * Java side (tones through NDMAudioManager, routing) runs.
 */
@Implements(MDTAudioSystem.class)
public class ShadowMDTAudioSystem {

    /**
     * Setters record nothing, so a test cannot read back what the app set; a field must be added
     * here if one needs to.
     */
    @Implementation
    protected void setAudioBoost(int audioBoost) {
    }

    @Implementation
    protected int recordedDataReady(short[] data, int bufferSize) {
        // Every int-returning native answers 0; a test that needs another value has to change this
        // shadow.
        return 0;
    }

    @Implementation
    protected void freeAudioDumpDir() {
    }

    @Implementation
    protected int getActiveVocoder() {
        return 0;
    }

    @Implementation
    protected int getInitialTxSlot() {
        return 0;
    }

    @Implementation
    protected int getInitialRxSlot() {
        return 0;
    }

    @Implementation
    protected int iExSendCommand(final int msgID) {
        return 0;
    }

    @Implementation
    protected int iExSendData(final byte[] data) {
        return 0;
    }

    @Implementation
    protected void setAutoTuningEnabled(final boolean mAudioAutoTuningIsEnabled) {
    }

    @Implementation
    protected void setAutoTuningPath(String directory, String subdirectory) {
    }

    @Implementation
    protected void startAudioDump(final int audioDumpMode) {
    }

    @Implementation
    protected void setAudioDumpDir(String dirPath, String srcPath) {
    }

    @Implementation
    protected void setAudioDumpModeNative(int mode) {
    }

    @Implementation
    protected int waitJitterPacketsOut() {
        return 0;
    }

    /**
     * Left empty so that constructing MDTAudioSystem never reaches the native library.
     */
    @Implementation
    protected void init() {
    }
}
