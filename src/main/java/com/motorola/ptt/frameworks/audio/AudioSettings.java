package com.motorola.ptt.frameworks.audio;

import com.motorola.ptt.frameworks.logger.OLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Audio settings of the voice path: the PCM sampling rate the audio queue plays at, 16000 Hz
 * (wideband voice) unless the audio test configuration file (AudioTest_Config.xml, loaded again
 * on every audio broadcast) sets SAMPLING_RATE.
 */
public final class AudioSettings {
    private static final String TAG = "AudioSettings";
    private static final String CONFIG_FILE = "AudioTest_Config.xml";
    private static final String KEY_SAMPLING_RATE = "SAMPLING_RATE";
    private static final int DEFAULT_SAMPLING_RATE = 16000;

    private static AudioSettings sInstance;

    private volatile int mConfiguredSamplingRate;

    private AudioSettings() {
        loadSettingsFromFile();
    }

    public static synchronized AudioSettings getInstance() {
        if (sInstance == null) {
            sInstance = new AudioSettings();
        }
        return sInstance;
    }

    /**
     * Any failure leaves rate at 0, which querySystemSamplingRate turns back into 16000: the file
     * not loading, a missing key, or a value that is not a number. The field is always
     * overwritten, so removing the key undoes an earlier setting.
     */
    public void loadSettingsFromFile() {
        Map<String, String> settings = new HashMap<>();
        int rate = 0;
        if (ConfigurationUpdateClient.loadSettingsFromFile(CONFIG_FILE, settings) == 0) {
            try {
                String value = settings.get(KEY_SAMPLING_RATE);
                rate = value != null ? Integer.parseInt(value.trim()) : 0;
            } catch (NumberFormatException e) {
                OLog.w(TAG, "loadSettingsFromFile, bad " + KEY_SAMPLING_RATE);
            }
        }
        mConfiguredSamplingRate = rate;
    }

    public int querySystemSamplingRate() {
        // Zero or negative means unset. For example, "8000" gives 8000, while "abc" or "-1" gives
        // 16000.
        if (mConfiguredSamplingRate > 0) {
            return mConfiguredSamplingRate;
        }
        return DEFAULT_SAMPLING_RATE;
    }
}
