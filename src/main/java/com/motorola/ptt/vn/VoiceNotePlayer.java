/*
 * Process-wide player that drives voice-note playback through the native dispatch voice stream and
 * the dispatch audio modes. A caller loads a media and then calls play, pause, stop or reset. A
 * state machine over PLAYING, PAUSED and STOPPED decides which stream and audio-mode calls each
 * step makes. While playing, a Timer polls the position every 16 ms, reports it to listeners, and
 * stops playback when the position reads -1. State changes and the timer task synchronize on the
 * player, and listeners are held weakly.
 */
package com.motorola.ptt.vn;

import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.internal.OslConstants;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

public final class VoiceNotePlayer {

    /**
     * Frameworks classes references.
     */
    private final NdmClient mNdmClient;
    private final MDTAudioSystem mAudioSystem;

    /**
     * TAG to use it in log calls.
     */
    private static final String TAG = VoiceNotePlayer.class.getSimpleName();

    /**
     * Id used while no media is loaded.
     */
    private static final long MEDIA_NOT_LOADED_ID = -1;

    /**
     * Mode passed to initVoiceNote for playback.
     */
    private static final int VOICE_NOTE_PLAY = 1;

    /**
     * Timer period in milliseconds; 1000 / 16 gives about 62 position updates per second.
     */
    private static final int UPDATE_INTERVAL = 16;

    /**
     * Instance.
     */
    private static VoiceNotePlayer sInstance;

    /**
     * Creates the single instance lazily, on the first call.
     */
    public static VoiceNotePlayer getInstance() {
        if (sInstance == null) {
            sInstance = new VoiceNotePlayer();
        }
        return sInstance;
    }

    /**
     * Media being controlled.
     */
    private String mFilePath;

    /**
     * Holds MEDIA_NOT_LOADED_ID until load is called, and returns to it after reset or a failed
     * play. While it holds that value, play, pause and stop only log and return.
     */
    private long mMediaId = MEDIA_NOT_LOADED_ID;

    /**
     * Playing status.
     */
    private Status mStatus;

    /**
     * Listeners that will be notified on play, pause, stop or update.
     */
    private final Set<VoiceNotePlayerListener> mListeners;

    /**
     * Private constructor.
     */
    private VoiceNotePlayer() {
        mStatus = Status.STOPPED;
        // Backed by a WeakHashMap, so a listener that is never removed does not stay alive because
        // of this set; it drops out once it is garbage collected.
        mListeners = Collections.newSetFromMap(new WeakHashMap<VoiceNotePlayerListener, Boolean>());
        mNdmClient = new NdmClient();
        mAudioSystem = MDTAudioSystem.getInstance();
    }

    /** Used to check media current position */
    private Timer mTimer;

    /**
     * Adds a listener to receive change notifications.
     * 
     * @param voiceNotePlayerListener Listener.
     */
    public synchronized void addListener(VoiceNotePlayerListener voiceNotePlayerListener) {
        mListeners.add(voiceNotePlayerListener);
    }

    /**
     * Removes a listener to not receive notifications anymore.
     * 
     * @param voiceNotePlayerListener Listener.
     */
    public synchronized void removeListener(VoiceNotePlayerListener voiceNotePlayerListener) {
        mListeners.remove(voiceNotePlayerListener);
    }

    /**
     * Loads a voice note to be played.
     * 
     * @param media Voice note to play.
     */
    public synchronized void load(Media media) {
        // Loading the media that is already loaded keeps its state and playback. A different id
        // first stops the current note with notification, then swaps the id and path.
        if (media.getId() != mMediaId) {
            stop();
            mMediaId = media.getId();
            mFilePath = media.getPath();
        }
    }

    /**
     * Play or resume a voice note.
     */
    public synchronized void play() {
        if (mMediaId == MEDIA_NOT_LOADED_ID) {
            OLog.w(TAG, "Play. No media loaded.");
            return;
        }

        // The file is checked before any state handling, so a missing file, or one whose vocoder
        // reads as -1, fails play whatever the current status.
        File file = new File(mFilePath);
        int vocoder = VoiceNoteUtils.getAudioFileVocoder(file.getPath());
        boolean isCorrupted = vocoder == -1;
        if (!file.exists() || isCorrupted) {
            VoiceNotePlayerError error = null;

            for (VoiceNotePlayerListener listener : mListeners) {
                if (listener != null) {
                    // When the file is both missing and reported as corrupted, FILE_CORRUPTED is
                    // the error sent.
                    if (isCorrupted) {
                        error = VoiceNotePlayerError.FILE_CORRUPTED;
                    } else {
                        error = VoiceNotePlayerError.FILE_DOES_NOT_EXIST;
                    }
                    listener.onFail(mMediaId, error);
                }
            }

            // Tears down without onStop, since listeners already got onFail. It then forgets the
            // media, so a later load of the same id is not ignored.
            stop(false);
            mMediaId = MEDIA_NOT_LOADED_ID;
            return;
        }

        boolean needsNotification = false;

        switch (mStatus) {
            case STOPPED:
                // Opening order: hangtime mode, initialize the native note for playback, create
                // the local stream, set its vocoder, switch the stream to listening, then listen
                // mode. If this second vocoder read returns -1, status stays STOPPED and no
                // listener is notified.
                vocoder = VoiceNoteUtils.getAudioFileVocoder(mFilePath);
                if (vocoder != -1) {
                    mAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);
                    mNdmClient.initVoiceNote(VOICE_NOTE_PLAY, mFilePath);

                    mNdmClient.createLocalVoiceStream();
                    mNdmClient.setLocalVocoder(vocoder);
                    mNdmClient.setLocalVoiceStreamState(OslConstants.VS_STATE_LISTENING, 0);
                    mAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_LISTEN);

                    mStatus = Status.PLAYING;
                    setTimerToFinish();

                    needsNotification = true;
                }
                break;
            case PAUSED:
                // Resume reverses pause: listen mode first, then the native note is unpaused, and
                // a fresh polling timer starts.
                mAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_LISTEN);
                mNdmClient.setVoiceNotePause(false);

                mStatus = Status.PLAYING;
                setTimerToFinish();

                needsNotification = true;
                break;
            case PLAYING:
                OLog.w(TAG, "Play. Media already playing.");
                break;
        }

        if (needsNotification) {
            notifyListeners();
        }
    }

    /**
     * Pauses a voice note being played.
     */
    public synchronized void pause() {
        if (mMediaId == MEDIA_NOT_LOADED_ID) {
            OLog.w(TAG, "Pause. No media loaded.");
            return;
        }

        switch (mStatus) {
            case PLAYING:
                // The timer is cancelled first so that no onUpdate arrives after the pause. The
                // stream stays open so play can resume it.
                cancelTimer();
                mNdmClient.setVoiceNotePause(true);
                mAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);

                mStatus = Status.PAUSED;
                notifyListeners();
                break;
            case PAUSED:
                OLog.w(TAG, "Pause. Media already paused.");
                break;
            default:
                OLog.w(TAG, "Pause. No media being played.");
                break;
        }
    }

    /**
     * Tears down the stream only from PLAYING or PAUSED; when already STOPPED it returns without
     * notifying. A paused native note is unpaused first. The stream is then set back to open and
     * destroyed, and the audio mode steps through hangtime to idle. Passing false for notify
     * suppresses onStop. The loaded media id is kept, so play can start the note again.
     */
    public synchronized void stop(boolean notify) {
        if (mMediaId == MEDIA_NOT_LOADED_ID) {
            OLog.w(TAG, "Stop. No media loaded.");
            return;
        }

        switch (mStatus) {
            case PLAYING:
                break;
            case PAUSED:
                mNdmClient.setVoiceNotePause(false);
                break;
            default:
                return;
        }

        cancelTimer();

        mNdmClient.setLocalVoiceStreamState(OslConstants.VS_STATE_OPEN, 0);
        mNdmClient.destroyLocalVoiceStream();
        mAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);
        mAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_IDLE);

        mStatus = Status.STOPPED;

        if (notify) {
            notifyListeners();
        }
    }

    /**
     * Stops a voice note being played.
     */
    public void stop() {
        stop(true);
    }

    /**
     * Stops the voice note being played and reset player.
     */
    public synchronized void reset() {
        // Stops with notification, then forgets the media. Later play, pause and stop calls log
        // and return until the next load.
        stop(true);
        mMediaId = MEDIA_NOT_LOADED_ID;
    }

    /**
     * Used to get play status.
     * 
     * @return Play status.
     */
    public synchronized Status getStatus() {
        return mStatus;
    }

    /**
     * Changes voice note position.
     * 
     * @param ms Position in milliseconds.
     */
    public void seek(int ms) {
        // Not synchronized; forwards straight to the native client whatever the player's status
        // is.
        mNdmClient.setCurrentPosition(ms);
    }

    /**
     * 
     * @return Position in milliseconds.
     */
    public long getPosition() {
        return mNdmClient.getCurrentPosition();
    }

    /**
     * Returns -1 while no media is loaded.
     */
    public long getMediaId() {
        return mMediaId;
    }

    /**
     * Starts a timer that reports the playback position and stops the player once playback ends,
     * replacing any timer already running.
     */
    private void setTimerToFinish() {
        cancelTimer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's thread and locks the player, so a poll cannot interleave
                // with play, pause or stop.
                synchronized (VoiceNotePlayer.this) {
                    final int pos = mNdmClient.getCurrentPosition();
                    // A position of -1 ends playback: stop cancels this timer, tears down the
                    // stream and sends onStop.
                    if (pos == -1) {
                        stop();
                    } else {
                        for (final VoiceNotePlayerListener listener : mListeners) {
                            // onUpdate is sent only while PLAYING, so a poll that runs after pause
                            // or stop has changed the status reports nothing.
                            if (mStatus == Status.PLAYING) {
                                listener.onUpdate(pos);
                            }
                        }
                    }
                }
            }
        };
        mTimer = new Timer();
        // The first poll runs immediately, then one runs every UPDATE_INTERVAL milliseconds.
        mTimer.schedule(task, 0, UPDATE_INTERVAL);
    }

    /**
     * Cancelling discards the pending polls. Clearing the field makes setTimerToFinish create a
     * new Timer, since a cancelled java.util.Timer cannot schedule tasks again.
     */
    public synchronized void cancelTimer() {
        if (mTimer != null) {
            try {
                mTimer.cancel();
                mTimer = null;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Notifies all listeners about the change in play status.
     */
    private void notifyListeners() {
        // Each listener gets exactly one callback matching the current status, carrying the loaded
        // media id.
        for (final VoiceNotePlayerListener listener : mListeners) {
            switch (mStatus) {
                case PAUSED:
                    listener.onPause(mMediaId);
                    break;
                case PLAYING:
                    listener.onPlay(mMediaId);
                    break;
                case STOPPED:
                    listener.onStop(mMediaId);
                    break;
            }
        }
    }

    /**
     * Every callback is invoked while the player's lock is held, either on the thread calling the
     * player or on the Timer's thread.
     */
    public interface VoiceNotePlayerListener {
        public void onFail(long mediaId, VoiceNotePlayerError error);
        public void onPlay(long mediaId);
        public void onPause(long mediaId);
        public void onStop(long mediaId);
        public void onUpdate(int position);
    }

    public static enum VoiceNotePlayerError {
        FILE_DOES_NOT_EXIST,
        FILE_CORRUPTED,
    }

    /**
     * Possible states of voice note play.
     */
    public static enum Status {
        PLAYING, PAUSED, STOPPED
    }
}
