package com.motorola.ptt;

import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The PTT audio route chosen by the user (earpiece, speaker or Bluetooth headset, applied by
 * NDMAudioManager) and the cellular call state that routing must respect. Listeners (the call
 * screens) are told on the main thread whenever the route may have changed.
 */
public class AudioModeManager {
    private static final String TAG = "AudioModeManager";
    /**
     * These codes go to NDMAudioManager.setAudioEnv and are compared with getAudioEnv. Any env
     * other than ENV_SPEAKER counts as speaker off.
     */
    private static final int ENV_EARPIECE = 0;
    private static final int ENV_SPEAKER = 1;

    public interface ModeChangeListener {
        void onAudioModeChange();
    }

    private static AudioModeManager sInstance;

    /**
     * Notification loops over a snapshot of this list, so a listener may unregister from inside
     * onAudioModeChange without breaking the loop.
     */
    private final List<ModeChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile, so a read on any thread sees the last stored state without locking. Only the
     * latest value is kept.
     */
    private volatile int mUMTSCallState = TelephonyManager.CALL_STATE_IDLE;

    private AudioModeManager() {
    }

    /**
     * Synchronized, so two first callers on different threads cannot create two instances.
     */
    public static synchronized AudioModeManager getInstance() {
        if (sInstance == null) {
            sInstance = new AudioModeManager();
        }
        return sInstance;
    }

    public void registerListener(ModeChangeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(ModeChangeListener listener) {
        mListeners.remove(listener);
    }

    /** Tells the listeners that the route may have changed. */
    public void updateAudioModeChange() {
        // Posted so listeners always run on the main thread. Each call posts its own notification,
        // so three quick changes notify each listener three times.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ModeChangeListener listener : mListeners) {
                    listener.onAudioModeChange();
                }
            }
        });
    }

    public boolean isSpeakerOn() {
        return NDMAudioManager.getInstance().getAudioEnv() == ENV_SPEAKER;
    }

    /** Routes PTT audio to the speaker (the walkie-talkie default once in service). */
    public void setSpeaker() {
        setAudioEnv(ENV_SPEAKER);
    }

    /** Speaker on becomes off and off becomes on. */
    public void toggleAudioMode() {
        // Any env that is not the speaker, earpiece included, toggles to the speaker.
        setAudioEnv(isSpeakerOn() ? ENV_EARPIECE : ENV_SPEAKER);
    }

    /** Applies the route picked in R.menu.speaker_mode_menu. */
    public void audioRouteChange(int itemId) {
        NDMAudioManager audio = NDMAudioManager.getInstance();
        if (itemId == R.id.audio_route_bluetooth) {
            // Bluetooth has no env code of its own. The wish is recorded first and updateSpeaker
            // then applies it. Listeners are told directly because setAudioEnv is not called.
            audio.userWantBT(true);
            audio.updateSpeaker();
            updateAudioModeChange();
        } else if (itemId == R.id.audio_route_speaker) {
            // The Bluetooth wish is cleared before the env is applied, for speaker and earpiece
            // alike.
            audio.userWantBT(false);
            setAudioEnv(ENV_SPEAKER);
        } else if (itemId == R.id.audio_route_earpiece) {
            audio.userWantBT(false);
            setAudioEnv(ENV_EARPIECE);
        } else {
            OLog.w(TAG, "audioRouteChange, unknown route " + itemId);
        }
    }

    private void setAudioEnv(int env) {
        NDMAudioManager.getInstance().setAudioEnv(env);
        updateAudioModeChange();
    }

    public void updateUMTSCallState(int state) {
        mUMTSCallState = state;
    }

    public int getUMTSCallState() {
        return mUMTSCallState;
    }
}
