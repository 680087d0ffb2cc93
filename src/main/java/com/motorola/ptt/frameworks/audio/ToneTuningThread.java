/*
 * Plays every tone named in the alertTones_tuning string array in turn on its own thread, after an
 * initial delay, so each can be heard for tuning. Delays are in milliseconds: 5000 before the
 * first tone and 10000 between tones by default, or the values passed to the two-argument
 * constructor.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;

public class ToneTuningThread extends Thread {

    public static final String TAG = ToneTuningThread.class.getSimpleName();
    private int operator_setup_delay = 5000;
    private int gap_between_tones = 10000;

    private final Context mContext;

    public ToneTuningThread() {
        super("ToneTuning");
        mContext = MainApp.getInstance().getApplicationContext();
    }

    public ToneTuningThread(int osd, int gbt) {
        super("ToneTuning");
        mContext = MainApp.getInstance().getApplicationContext();
        OLog.d(TAG, "ToneTuningThread(): osd = " + osd + ", gbt = " + gbt);
        operator_setup_delay = osd;
        gap_between_tones = gbt;

    }

    @Override
    public void run() {

        try {
            OLog.d(TAG, "tonetuningthread run():");
            Thread.sleep(operator_setup_delay);

            int tonesIds[];
            String alertTones_tuning[] = this.mContext.getResources().getStringArray(R.array.alertTones_tuning);

            tonesIds = new int[alertTones_tuning.length];

            for (int iTune = 0; iTune < alertTones_tuning.length; iTune++) {
                tonesIds[iTune] = PttTonePlayer.getToneIDForName(alertTones_tuning[iTune]);
                PttTonePlayer.startTone(tonesIds[iTune]);
                try {
                    // Tone ids from START_OF_CONTINUOUS_TONE to TONE_TALK_PROHIBIT are stopped
                    // explicitly after half the gap; other tones get the full gap.
                    if (tonesIds[iTune] >= MDTAudioSystem.START_OF_CONTINUOUS_TONE && tonesIds[iTune] <= MDTAudioSystem.TONE_TALK_PROHIBIT)
                    {
                        Thread.sleep(gap_between_tones / 2);
                        PttTonePlayer.stopTone();
                    } else {
                        Thread.sleep(gap_between_tones);
                    }
                } catch (Exception e) {
                    OLog.w(TAG, "Fail to play tone for tuning", e);
                }
            }

        } catch (Exception e) {
            OLog.w(TAG, "Fail to play tone for tuning", e);
        }

    }

}
