/*
 * Static wrapper over the MDTAudioSystem singleton that starts and stops PTT tones and loads tone
 * tuning and EQ data. init must run before any other method, since each one uses the cached
 * instance. destroy stops any tone and then clears the instance, after which the calls fail until
 * init runs again. Only startTone catches and logs exceptions; the other methods let them
 * propagate.
 */
package com.motorola.ptt;

import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.logger.OLog;

public class PttTonePlayer {
    private static final String TAG = "PttTonePlayer";

    /**
     * Tone ids passed to startTone; 5 and 10 have no constant here.
     */
    public static final int TONE_CA_ACK_RCVD = 0;

    public static final int TONE_CA_NO_ACK_RCVD = 1;

    public static final int TONE_CA_SENT = 2;

    public static final int TONE_CLEAR_TO_SEND = 3;

    public static final int TONE_DISPATCH_SYSTEM_BUSY = 4;

    public static final int TONE_PC_RCVD = 6;

    public static final int TONE_PROP_NACK = 7;

    public static final int TONE_REJECT = 8;

    public static final int TONE_TALK_PERMIT = 9;

    public static final int TONE_VN_RECORD = 11;

    public static final int TONE_CA_STYLE_1 = 12;

    private static MDTAudioSystem mMDTAudioSystem;

    public static void init() {
        mMDTAudioSystem = MDTAudioSystem.getInstance();
    }

    public static void destroy() {
        stopTone();
        mMDTAudioSystem = null;
    }

    public static void startTone(int id) {
        try {
            mMDTAudioSystem.startTone(id);
        } catch (Exception e) {
            OLog.e(TAG, e.toString(), e);
        }
    }

    public static void stopTone() {
        mMDTAudioSystem.stopTone();
    }

    public static void loadToneTuningData() {
        mMDTAudioSystem.loadToneTuningData();
    }

    public static void loadEQValues() {
        mMDTAudioSystem.loadEQValues();
    }

    public static int getToneIDForName(String toneContent) {
        return mMDTAudioSystem.getToneIDForName(toneContent);
    }
}
