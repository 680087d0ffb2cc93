/*
 * Plays PTT tones from a queue of PLAY and STOP commands that play() and stop() add from any
 * thread and a single CmdThread carries out in order. Momentary tones use preloaded SoundPool
 * samples once PrepareSoundPoolThread has loaded them, and their completion is reported by a
 * handler message delayed by the tone's duration. Other tones, and any tone before the pool is
 * ready, play through a MediaPlayer on a per-tone CreationAndCompletionThread whose looper
 * receives onCompletion. Volume comes from per-tone, per-path attenuation values read from tuning
 * XML into mToneMap, and audio focus is released by whichever of stopSound, onCompletion or the
 * completion message gets there first.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.util.Xml;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Implements OnCompletionListener so that each MediaPlayer started on a
 * CreationAndCompletionThread reports back here when a non-looping tone ends.
 */
class TonePlayer implements MediaPlayer.OnCompletionListener {
    private static final boolean mDebug = true;

    private Context mContext;
    /**
     * Pending PLAY and STOP commands in request order; also the monitor that guards mState and
     * wakes CmdThread.
     */
    private final LinkedList<Command> mCmdQueue = new LinkedList<Command>();

    /**
     * Guards mPlayer, mLooper and mCompletionThread, which CmdThread and the per-tone completion
     * thread both change.
     */
    private final Object mCompletionHandlingLock = new Object();
    /**
     * Guards the release of audio focus, which stopSound, onCompletion and EventHandler can each
     * attempt; the first one abandons focus and clears mAudioManager, so the others skip it.
     */
    private final Object mAudioManagerLock = new Object();

    private MediaPlayer mPlayer = null;
    private AudioManager mAudioManager;
    private CreationAndCompletionThread mCompletionThread;
    private Looper mLooper;
    /**
     * Tone most recently started, sent as arg1 in completion messages; -1 until the first start.
     */
    private int mPlayingToneID = -1;

    private static final int PLAY = 1;
    private static final int STOP = 2;

    /**
     * Momentary tone lengths in ms, indexed by tone ID, used while PTT is ongoing; SoundPool gives
     * no completion callback, so this length decides when completion is reported.
     */
    public static final int[]
        TONE_MOMENTARY_DURATION_ARRAY = new int[] {
        320, 491, 320, 53, 981, 272,
        272, 64, 750, 220, 3000, 320 };

    /**
     * Lengths used when no PTT is ongoing; most entries are 300 ms longer, e.g. index 0 gives 620
     * instead of 320, while index 8 gives 850 instead of 750.
     */
    public static final int[]
        TONE_MOMENTARY_DURATION_ARRAY_IDLE = new int[] {
        620, 791, 620, 353, 1281, 572,
        572, 364, 850, 520, 3300, 620 };

    /**
     * Kind of the last command enqueued, read and written only while holding mCmdQueue; stop()
     * uses it to drop repeated stops.
     */
    private int mState = STOP;

    private static final int MSG_TONE_NOP               = 0;
    private static final int MSG_TONE_PLAYBACK_COMPLETE = 1;
    /**
     * Null only when the constructing thread has no looper and there is no main looper; completion
     * callbacks are then never delivered.
     */
    private final EventHandler mEventHandler;
    private MDTAudioSystem.OnToneStatusListener mOnToneStatusListener;

    /**
     * mSoundPool holds the 12 momentary samples on the voice-call stream; mSoundPoolDtmf exists
     * only on the Samsung branch and holds the talk-permit tone on the DTMF stream.
     */
    private SoundPool mSoundPool, mSoundPoolDtmf;
    /**
     * Set true by PrepareSoundPoolThread only after the last sample reports loaded; until then
     * startSound falls back to MediaPlayer.
     */
    private boolean mSoundPoolReady;
    private int mSoundIDOfTalkPermitInDtmf;
    private static final String TAG = TonePlayer.class.getSimpleName();
    /**
     * Maps tone index to the sample ID that SoundPool.load returned for it.
     */
    private SparseIntArray mSoundsMap;

    // Represents the playing stream ID of tone that is played back with
    // SoundPool. -1 indicates invalid playing stream ID.
    private int mPlayingStreamID = -1;
    private final NDMAudioManager mMDTAudioManager;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Both worker threads start at once, so the first play() can be handled before tuning data and
     * samples have loaded.
     */
    public TonePlayer(Context context, NDMAudioManager qc_am) {
        mContext = context;
        mMDTAudioManager = qc_am;

        Looper looper;
        // Completion messages are handled on the creating thread's looper when it has one,
        // otherwise on the main thread.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        new PrepareSoundPoolThread().start();
        new CmdThread().start();
    }

    /**
     * Tone name to five attenuation values, one per output path index, filled from tuning XML.
     */
    private final Map<String, int[]> mToneMap = new HashMap<String, int[]>();

    /**
     * Attenuation caps; through the volume formula 60 gives a gain of 0.1 and 30 about 0.018.
     */
    private static final int ATTENUATION_30DB = 30;
    private static final int ATTENUATION_60DB = 60;

    /**
     * Picks one tuning source: a file under DeviceProfile's storage path wins, then
     * tuning_tone.xml in the app's files directory, then the bundled resource. Without a context
     * it returns and leaves mToneMap untouched.
     */
    public void loadToneTuningData() {
        if (mContext == null) {
            return;
        }
        File local = mContext.getFilesDir();
        File remote = new File(local, "tuning_tone.xml");
        if (mDebug) {
            OLog.v(TAG, "Calling NdmGetStoragePath at TonePlayer");
        }
        File app = new File(DeviceProfile.getStoragePath());
        File testing = new File(app, "tuning_default_tone.xml");
        if (testing.exists()) {
            if (mDebug) {
                OLog.d(TAG, "Parse file in SD card at "
                        + testing.getAbsolutePath() + "/" + testing.getName());
            }
            parseXmlFromFile(testing);
        } else if (remote.exists()) {
            if (mDebug) {
                OLog.d(TAG, "Parse file from the remote server at "
                        + remote.getAbsolutePath() + "/" + remote.getName());
            }
            parseXmlFromFile(remote);
        } else {
            XmlResourceParser defaultToneXml = mContext.getResources().getXml(
                    R.xml.tuning_default_tone);
            if (mDebug) {
                OLog.d(TAG, "Parse file from App");
            }
            parseXmlFromApp(defaultToneXml);
        }
    }

    /**
     * Scratch array for the tone being parsed; it is stored in mToneMap when its fifth value
     * arrives, and a new array is allocated for the next value.
     */
    private int[] attnArray;

    /**
     * Every preloads start tag supplies one attenuation value; five in a row form one tone, keyed
     * by the id attribute of the fifth tag. For example, ten preloads tags give two entries, and a
     * trailing group of three is dropped. Parsing stops after 27 complete tones. A missing or
     * non-numeric attenuation throws, is logged, and keeps the tones already stored.
     */
    private void parseXmlFromApp(XmlResourceParser parser) {
        try {
            mToneMap.clear();

            int eventType = parser.getEventType();
            int i = 0;
            int j = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (i == 27) {
                        OLog.e(TAG, "Tone out of range");
                        break;
                    }
                    String name = parser.getName();
                    if (name != null && name.equals("preloads")) {
                        if (j == 0) {
                            attnArray = new int[5];
                        }

                        attnArray[j] = Integer.valueOf(parser.getAttributeValue(
                                null, "attenuation"));
                        j++;
                        if (j == 5) {
                            i++;
                            j = 0;
                            mToneMap.put(parser.getAttributeValue(null, "id"),
                                    attnArray);
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            OLog.w(TAG, "Fail to load tone tuning data", e);
        }
    }

    /**
     * Same grouping of five values as parseXmlFromApp, read from a file through a new pull parser;
     * the reader is closed in finally whether parsing succeeds or not.
     */
    private void parseXmlFromFile(File tuningFile) {
        FileReader defaultToneXml = null;

        try {
            // Cleared before the file is opened, so a file that cannot be read leaves the map
            // empty rather than holding earlier data.
            mToneMap.clear();
            defaultToneXml = new FileReader(tuningFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(defaultToneXml);

            int eventType = parser.getEventType();
            int i = 0;
            int j = 0;
            OLog.d(TAG, "eventType is " + eventType);

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (i == 27) {
                        OLog.e(TAG, "Tone out of range");
                        break;
                    }
                    String name = parser.getName();
                    if (name != null && name.equals("preloads")) {
                        if (j == 0) {
                            attnArray = new int[5];
                        }

                        attnArray[j] = Integer.valueOf(parser.getAttributeValue(
                                null, "attenuation"));
                        j++;
                        if (j == 5) {
                            i++;
                            j = 0;
                            mToneMap.put(parser.getAttributeValue(null, "id"),
                                    attnArray);
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            OLog.w(TAG, "Fail to load tone tuning data", e);
        } finally {
            try {
                if (defaultToneXml != null) {
                    defaultToneXml.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                OLog.w(TAG, "Fail closing a file", e);
            }
        }
    }

    /**
     * Loads tuning data, then loads 12 samples and blocks until the last one reports loaded, and
     * only then marks the pool ready.
     */
    private final class PrepareSoundPoolThread extends Thread {
        /**
         * Sample ID of the last load call; the load listener compares against it to know when to
         * wake the waiting thread.
         */
        private int mLastSampleId;

        @Override
        public void run() {
            mSoundPoolReady = false;

            loadToneTuningData();

            if (mSoundPool != null) {
                mSoundPool.release();
                mSoundPool = null;
            }

            try {

                // Samsung devices other than samsung-sgh-i727 get a separate one-stream DTMF pool
                // for the talk-permit tone, which startSound uses for that tone instead of
                // mSoundPool.
                if (DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")
                        && !DeviceProfile.getModel().equalsIgnoreCase("samsung-sgh-i727")) {

                    mSoundPoolDtmf = new SoundPool(1, AudioManager.STREAM_DTMF,
                            0);
                    // talk permit tone
                    mSoundIDOfTalkPermitInDtmf = mSoundPoolDtmf.load(mContext,
                            MDTAudioSystem.TONE_RESOURCE_ID_ARRAY[9], 1);
                }

                // One stream at a time, so a new play on this pool takes the place of whatever it
                // was playing.
                mSoundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
                mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // The listener takes the same monitor the loading thread holds through the
                        // load loop, so its notify cannot run before wait() has released the
                        // monitor.
                        synchronized (mSoundPool) {
                            OLog.v(TAG, "Sample " + sampleId + " load status = " + status);
                            if (status != 0) {
                                OLog.e(TAG, "Load Sample " + sampleId + " failed!");
                                // A failed load interrupts the waiting thread, so wait() throws
                                // and mSoundPoolReady stays false.
                                PrepareSoundPoolThread.this.interrupt();
                            }
                            if (sampleId == mLastSampleId) {
                                mSoundPool.notify();
                            }
                        }
                    }
                });

                mSoundsMap = new SparseIntArray();

                synchronized (mSoundPool) {
                    int sampleId = MSG_TONE_NOP;
                    // Tone indices 0 to 11 each get a sample; adding MSG_TONE_NOP, which is 0,
                    // keeps the key equal to the tone index.
                    for (int tone = MSG_TONE_NOP; tone < 12; ++tone) {
                        sampleId = mSoundPool.load(mContext,
                                MDTAudioSystem.TONE_RESOURCE_ID_ARRAY[tone], 1);
                        mSoundsMap.put(tone + MSG_TONE_NOP, sampleId);
                    }

                    // The load listener notifies once the last sample has
                    // loaded; a failed load interrupts this thread instead.
                    mLastSampleId = sampleId;
                    // Releases the monitor while waiting, which lets the load listener enter and
                    // notify.
                    mSoundPool.wait();
                }

                mSoundPoolReady = true;
                OLog.v(TAG, "SoundPool is ready for use!");

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Runs on CmdThread for each PLAY. It stops anything playing, then plays momentary tones
     * through SoundPool when it is ready, otherwise hands the command to a new
     * CreationAndCompletionThread and waits until that thread has started the player. Exceptions
     * are logged and the command is dropped.
     */
    private void startSound(Command cmd) {
        try {
            // next=true, so a MediaPlayer tone cut off by this one still gets its completion
            // reported.
            stopSound(true);

            final AudioManager am = (AudioManager) cmd.context
                    .getSystemService(Context.AUDIO_SERVICE);

            OLog.v(TAG, "Starting playback");
            if (cmd.stream == AudioManager.STREAM_VOICE_CALL) {
                OLog.v(TAG, "Starting voice tone playback");
            }

            if (mSoundPoolReady && isFastPlaying(cmd.toneID)) {
                OLog.v(TAG, "startSound(), play tone by SoundPool!");
                int streamID = -1;

                OLog.v(TAG, "startSound(), before mSoundPool.play()");

                int path = mMDTAudioManager.getActivePath();
                // Null when the tuning data has no entry for this tone name; atten then stays 100,
                // which is full volume.
                int[] attnArray = mToneMap
                        .get(MDTAudioSystem.TONE_NAME_ARRAY[cmd.toneID]);
                int atten = 100;
                float finalVolume = 1.0f;
                int toneStream = DeviceProfile.getManufacturer().equalsIgnoreCase("motorola") ?
                        AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_RING;
                // Notification or ring stream tones, and the PC/GC received tones, heard on the
                // earpiece take the second attenuation value and a cap, and path is set to
                // speaker; after this, path is used only by the log line.
                if (path == MDTAudioSystem.DEVICE_OUT_EARPIECE
                        && (cmd.stream == toneStream
                                || MDTAudioSystem.TONE_PC_RCVD == cmd.toneID || MDTAudioSystem.TONE_GC_RCVD == cmd.toneID)) {
                 	if (attnArray != null) {
                        atten = attnArray[1];
                    }

                    // XT1572 and XT1575 always use 60, ignoring the tuning value.
                    if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola")
                            && (DeviceProfile.getModel().equalsIgnoreCase("XT1572")
                            || DeviceProfile.getModel().equalsIgnoreCase("XT1575"))) {
                        path = MDTAudioSystem.DEVICE_OUT_SPEAKER;
                        atten = ATTENUATION_60DB;
                    } else {
                        if (DeviceProfile.getManufacturer().equalsIgnoreCase("htc")
                                && DeviceProfile.getModel().equalsIgnoreCase("htc one")) {
                            atten = ATTENUATION_30DB;
                        } else if (atten > ATTENUATION_60DB) {
                            atten = ATTENUATION_60DB;
                        }
                        path = MDTAudioSystem.DEVICE_OUT_SPEAKER;
                    }

                } else {
                    if (attnArray != null) {
                        // Each tuning array has five entries, so this index only works for
                        // getActivePath() values 0 to 4.
                        atten = attnArray[path];
                    }
                }
                // Converts attenuation to a linear gain of 10^((atten-100)/40): 100 gives 1.0, 60
                // gives 0.1, 20 gives 0.01.
                finalVolume = (float) Math.pow(10.0, (atten - 100.0) / 40.0);

                OLog.d(TAG, "Tone ID is " + cmd.toneID + " Path is " + path
                        + " Attenuation is " + atten + " volume is " + finalVolume);

                // tone 9 is the talk permit tone
                if (DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")
                		&& (DeviceProfile.getModel().equalsIgnoreCase("SM-G950F"))
                		 && (cmd.toneID == MDTAudioSystem.TONE_TALK_PERMIT)) {
                    // No sample is played in this case; a stream ID of 0 also triggers the warning
                    // below.
                    streamID = MSG_TONE_NOP;

                } else if (DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")
                        && !(DeviceProfile.getModel().equalsIgnoreCase("samsung-sgh-i727"))
                        && (cmd.toneID == MDTAudioSystem.TONE_TALK_PERMIT)) {
                        streamID = mSoundPoolDtmf.play(mSoundIDOfTalkPermitInDtmf,
                                		     finalVolume, finalVolume, 1, MSG_TONE_NOP, 1.0f);
                } else {
                    streamID = mSoundPool.play(
                        mSoundsMap.get(cmd.toneID), finalVolume, finalVolume,
                        1, MSG_TONE_NOP, 1.0f);
                }
                OLog.v(TAG, "startSound(), after mSoundPool.play()");

                // SoundPool.play returns 0 when it fails.
                if (streamID <= MSG_TONE_NOP) {
                    OLog.w(TAG, "SoundPool: error playing sound for " + cmd.toneID);
                }

                // With no SoundPool completion callback, completion is posted after the command's
                // duration; Handler treats a negative delay, such as the -1 of non-momentary
                // types, as zero.
                if (mEventHandler != null) {
                       Message msg = mEventHandler.obtainMessage(MSG_TONE_PLAYBACK_COMPLETE);
                       msg.arg1 = cmd.toneID;
                       OLog.v(TAG, "startSound(), before sendMessageDelayed(" + cmd.duration + ")");
                       mEventHandler.sendMessageDelayed(msg, cmd.duration);
                }

                // The playing stream ID is recorded so that stopSound() can
                // stop it later.
                mAudioManager = am;
                mPlayingToneID = cmd.toneID;
                mPlayingStreamID = streamID;

                // Looping commands request lasting focus; others request transient focus that lets
                // other audio duck.
                if (am != null && cmd.looping) {
                    am.requestAudioFocus(null, cmd.stream,
                            AudioManager.AUDIOFOCUS_GAIN);
                } else if (am != null) {
                    am.requestAudioFocus(null, cmd.stream,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                }

            } else {
                OLog.v(TAG, "startSound(), play tone by MediaPlayer!");

                // Held while the old looper is quit and the new thread starts, so onCompletion and
                // stopSound cannot change mLooper or mPlayer meanwhile.
                synchronized (mCompletionHandlingLock) {

                    if (mLooper != null
                            && mLooper.getThread().getState() != Thread.State.TERMINATED) {
                        mLooper.quit();
                        mLooper = null;
                    }

                    mCompletionThread = new CreationAndCompletionThread(cmd);
                    // The thread's run() synchronizes on itself before setting up the player, and
                    // this thread holds that monitor until wait() releases it, so the notify()
                    // cannot be missed; startSound returns only after the player started or
                    // failed.
                    synchronized (mCompletionThread) {
                        mCompletionThread.start();
                        mCompletionThread.wait();
                    }
                }

                // Measured from the play() call, so it includes time spent in the queue as well as
                // player startup.
                final long current = SystemClock.uptimeMillis();
                final long delay = current - cmd.requestTime;
                if (delay > 1000) {
                    OLog.w(TAG, "Tone sound delayed by " + delay + "msecs");
                }
            }

        } catch (Exception e) {
            OLog.w(TAG, "error loading sound for " + cmd.toneID, e);
        }
    }

    /**
     * Stops the current SoundPool stream, releases any MediaPlayer and quits its looper so its
     * thread ends, then releases audio focus. With next true, a MediaPlayer tone that is still
     * playing gets a completion message. Returns true if a SoundPool stream or a player was
     * stopped.
     */
    private boolean stopSound(boolean next) {
        OLog.v(TAG, "mPlayingStreamID = " + mPlayingStreamID + ", mPlayingToneID = " + mPlayingToneID);
        boolean status = false;

        // Stream IDs above 0 are valid ones.
        if (mSoundPool != null && mPlayingStreamID > MSG_TONE_NOP) {
            mSoundPool.stop(mPlayingStreamID);
            status = true;
        }
        synchronized (mCompletionHandlingLock) {
        if (mPlayer != null) {

            // Needs to send the callback only if a tone is playing. Since
            // mOnToneStatusListener is a single listener, the stop() can
            // call this call back inadvertently.
            if (next) {
                if (mPlayer.isPlaying()) {
                    if(mEventHandler!=null){
                    Message msg = mEventHandler.obtainMessage(MSG_TONE_PLAYBACK_COMPLETE);
                    msg.arg1 = mPlayingToneID;
                    mEventHandler.sendMessage(msg);
                    }
                    OLog.v(TAG,
                            "Tone " + mPlayingToneID
                                    + " playing is interrupted by next tone.");
                }
            }

            mPlayer.release();
            mPlayer = null;
            status = true;

            if (mLooper != null
                    && mLooper.getThread().getState() != Thread.State.TERMINATED) {
                mLooper.quit();
                mLooper = null;
            }
        }
        }

        synchronized (mAudioManagerLock) {
            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(null);
                mAudioManager = null;
            }
        }

        return status;
    }

    /**
     * Called on the player's completion thread when a non-looping tone ends. It releases focus and
     * posts the completion message. If more commands are queued it leaves the player and looper
     * for the next startSound to tear down; otherwise it quits the looper, ending that thread, and
     * releases the player.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (MDTAudioSystem.TONE_PC_RCVD == mPlayingToneID) {
            OLog.v("OMICRON_INT_KPI", "MEDIA_PLAYER_COMPLETED_PC_RCVD_TONE");
        } else if (MDTAudioSystem.TONE_TALK_PERMIT == mPlayingToneID) {
            OLog.v("OMICRON_INT_KPI", "MEDIA_PLAYER_COMPLETED_TALK_PERMIT_TONE");
        }

        synchronized (mAudioManagerLock) {
            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(null);
                mAudioManager = null;
            }
        }

        if (mEventHandler != null) {
            Message msg = mEventHandler.obtainMessage(MSG_TONE_PLAYBACK_COMPLETE);
            msg.arg1 = mPlayingToneID;
            mEventHandler.sendMessage(msg);
        }

        // Locks are taken in the order mCmdQueue, then mCompletionHandlingLock.
        synchronized (mCmdQueue) {
            if (mCmdQueue.size() != 0) {
                return;
            }

            synchronized (mCompletionHandlingLock) {
                if (mLooper != null) {
                    mLooper.quit();
                    mLooper = null;
                }

                mCompletionThread = null;

                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                }
            }
        }
    }

    /**
     * Runs on the looper picked in the constructor, so the listener is called on that thread
     * rather than on CmdThread or a player thread.
     */
    private class EventHandler extends Handler {
        public EventHandler(TonePlayer tp, Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            OLog.v(TAG, "enter handleMessage(): have msg: " + msg);
            switch (msg.what) {

            case MSG_TONE_PLAYBACK_COMPLETE:

                // Each completion reports STATUS_TONE_PLAYING_SUCCESS with the tone ID from arg1,
                // tones cut short by the next tone included.
                if (mOnToneStatusListener != null) {
                    OLog.v(TAG, "onCompletion(): have listner! invoking the call back");

                    mOnToneStatusListener.onToneStatus(MDTAudioSystem.STATUS_TONE_PLAYING_SUCCESS, msg.arg1);

                }

                // Releases focus here as well because, for SoundPool tones, this delayed message
                // is the only completion signal.
                synchronized (mAudioManagerLock) {
                    if (mAudioManager != null) {
                        mAudioManager.abandonAudioFocus(null);
                        mAudioManager = null;
                        OLog.v(TAG, "abandonAudioFocus() called in MSG_TONE_PLAYBACK_COMPLETE!");
                    }
                }

                break;

            case MSG_TONE_NOP:
                break;

            default:
                OLog.e(TAG, "Unknown message type " + msg.what);
                return;
            }
        }
    }

    /**
     * One listener only; setting a new one replaces the old.
     */
    public void setOnToneStatusListener(MDTAudioSystem.OnToneStatusListener listener) {
        mOnToneStatusListener = listener;
    }

    /**
     * Builds a PLAY command from the tone type and enqueues it; playback happens later on
     * CmdThread. Momentary tones take a duration from the arrays indexed by toneID, so toneID must
     * be 0 to 11 for them; other types keep -1. An unknown type leaves stream at -1 and looping
     * false.
     */
    public void play(Context context, int toneID, int type) {

        if (mDebug) {
            OLog.v(TAG, "enter play(): Playing tone:"
                    + MDTAudioSystem.TONE_NAME_ARRAY[toneID]);
        }

        boolean looping = false;
        int stream = -1;
        int duration = -1;

        switch (type) {
        case MDTAudioSystem.TYPE_TONE_MOMENTARY:
            // On Samsung, talk-permit and voice-note-record tones go on the DTMF stream, whose
            // volume is set to three times the voice-call volume; all other tones use the
            // voice-call stream.
            if (DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")) {
                stream = AudioManager.STREAM_DTMF;
                AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

                if ((am != null) && (MDTAudioSystem.TONE_NAME_ARRAY[toneID]
                        .equalsIgnoreCase("TONE_TALK_PERMIT"))) {
                    am.setStreamVolume(AudioManager.STREAM_DTMF,
                            am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 3, 0);
                } else if ((am != null) && (MDTAudioSystem.TONE_NAME_ARRAY[toneID]
                            .equalsIgnoreCase("TONE_VN_RECORD"))) {
                   // The mode is switched to in-communication only around the volume change and
                   // then put back.
                   int mode = am.getMode();
                   am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                   am.setStreamVolume(AudioManager.STREAM_DTMF,
                            am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 3, 0);
                   am.setMode(mode);
                } else {
                    stream = AudioManager.STREAM_VOICE_CALL;
                }
            } else {
               stream = AudioManager.STREAM_VOICE_CALL;
            }

            // Example: toneID 10 lasts 3000 ms during PTT and 3300 ms when idle.
            if (this.mMDTAudioManager.isPTTOngoing()) {
                duration = TONE_MOMENTARY_DURATION_ARRAY[toneID];
            } else {
                duration = TONE_MOMENTARY_DURATION_ARRAY_IDLE[toneID];
            }
            break;

        case MDTAudioSystem.TYPE_TONE_CONTINUOUS:
            stream = AudioManager.STREAM_VOICE_CALL;
            looping = true;
            break;

        case MDTAudioSystem.TYPE_TONE_REPEATING:
            // Among repeating tones only the FD ringer loops; the others play once.
            if (toneID == MDTAudioSystem.TONE_FD_RINGER) {
                looping = true;
            } else {
                looping = false;
            }

            // Call-waiting tones, and any repeating tone while a connected Bluetooth device is the
            // user's choice, use the voice-call stream; otherwise Motorola uses the notification
            // stream and others the ring stream.
            if ((toneID == MDTAudioSystem.TONE_CALL_WAITING)
                    || (mMDTAudioManager.isBluetoothConnected() && mMDTAudioManager
                            .getUserWantBT())) {
                stream = AudioManager.STREAM_VOICE_CALL;
            } else {
                if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola")) {
                    stream = AudioManager.STREAM_NOTIFICATION;
                } else {
                    stream = AudioManager.STREAM_RING;
                }
            }
            break;

        default:
            break;
        }

        Command cmd = new Command();
        cmd.requestTime = SystemClock.uptimeMillis();
        cmd.code = PLAY;
        cmd.context = context;
        cmd.toneID = toneID;
        cmd.looping = looping;
        cmd.stream = stream;
        cmd.duration = duration;
        // notifyAll wakes CmdThread if it is waiting on an empty queue.
        synchronized (mCmdQueue) {
            mCmdQueue.add(cmd);
            mCmdQueue.notifyAll();
            mState = PLAY;
        }
    }

    /**
     * Enqueues a STOP only when the last request was a PLAY, so repeated stop() calls add one
     * command. The audio parameter is set right away on the calling thread, before CmdThread
     * handles the stop.
     */
    public void stop() {
        synchronized (mCmdQueue) {
            if (mState != STOP) {
                Command cmd = new Command();
                cmd.requestTime = SystemClock.uptimeMillis();
                cmd.code = STOP;
                AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    am.setParameters("QChatVoiceTonePlaying=false");
                }
                mCmdQueue.add(cmd);
                mCmdQueue.notifyAll();
                mState = STOP;
            }
        }
    }

    /**
     * Momentary tone IDs, 0 through END_OF_MOMENTARY_TONE, are the ones SoundPool may play.
     */
    private boolean isFastPlaying(int toneID) {
        boolean isFastPlaying = false;
        if (toneID >= MSG_TONE_NOP && toneID <= MDTAudioSystem.END_OF_MOMENTARY_TONE) {
            isFastPlaying = true;
        }
        return isFastPlaying;
    }

    /**
     * Owns one MediaPlayer tone: it gives itself a looper, prepares and starts the player while
     * holding its own monitor, notifies the waiting startSound, then loops so the player's
     * completion callback can run here until the looper is quit.
     */
    private final class CreationAndCompletionThread extends Thread {
        public final Command mCmd;

        public CreationAndCompletionThread(Command cmd) {
            mCmd = cmd;
        }

        @Override
        public void run() {
            Looper.prepare();
            // Published so stopSound, onCompletion or the next startSound can quit this loop and
            // so end the thread.
            mLooper = Looper.myLooper();

            synchronized (this) {
                final AudioManager am = (AudioManager) mCmd.context
                        .getSystemService(Context.AUDIO_SERVICE);

                AssetFileDescriptor fd;
                try {

                    if (mPlayer == null) {
                        mPlayer = new MediaPlayer();
                    }

                    mPlayer.setAudioStreamType(mCmd.stream);
                    mPlayer.setLooping(mCmd.looping);

                    int path = mMDTAudioManager.getActivePath();

                    int[] attnArray = mToneMap
                            .get(MDTAudioSystem.TONE_NAME_ARRAY[mCmd.toneID]);
                    int atten = 100;
                    float finalVolume = 1.0f;
                    int toneStream = DeviceProfile.getManufacturer().equalsIgnoreCase("motorola") ?
                            AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_RING;

                    // Same earpiece rule as the SoundPool path, without the XT1572/XT1575
                    // override.
                    if ((path == MDTAudioSystem.DEVICE_OUT_EARPIECE)
                            && (mCmd.stream == toneStream
                                    || MDTAudioSystem.TONE_PC_RCVD == mCmd.toneID || MDTAudioSystem.TONE_GC_RCVD == mCmd.toneID)) {
                     	if (attnArray != null) {
                            atten = attnArray[1];
                        }
                        if (DeviceProfile.getManufacturer().equalsIgnoreCase("htc") && DeviceProfile.getModel().equalsIgnoreCase("htc one")) {
                            atten = ATTENUATION_30DB;
                        } else if (atten > ATTENUATION_60DB) {
                             atten = ATTENUATION_60DB;
                        }
                        path = MDTAudioSystem.DEVICE_OUT_SPEAKER;

                    } else {
                        if (attnArray != null) {
                            atten = attnArray[path];
                        }
                    }

                    finalVolume = (float) Math.pow(10.0,
                            (atten - 100.0) / 40.0);

                    OLog.d(TAG, "Tone ID is " + mCmd.toneID + " Path is "
                            + path + " Attenuation is " + atten
                            + " volume is " + finalVolume);
                    mPlayer.setVolume(finalVolume, finalVolume);

                    fd = mContext.getResources().openRawResourceFd(
                            MDTAudioSystem.TONE_RESOURCE_ID_ARRAY[mCmd.toneID]);
                    if (null != fd) {
                        // A negative declared length means the whole file; otherwise only the
                        // resource's slice of the file is used.
                        if (fd.getDeclaredLength() < 0) {
                            mPlayer.setDataSource(fd.getFileDescriptor());
                        } else {
                            mPlayer.setDataSource(fd.getFileDescriptor(),
                                    fd.getStartOffset(),
                                    fd.getDeclaredLength());
                        }

                        fd.close();

                        if (am != null && mCmd.looping) {
                            am.requestAudioFocus(null, mCmd.stream,
                                    AudioManager.AUDIOFOCUS_GAIN);
                        } else if (am != null) {
                            am.requestAudioFocus(null, mCmd.stream,
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        }
                        // prepare() is synchronous, so start() can follow it directly.
                        mPlayer.prepare();
                        mPlayer.setOnCompletionListener(TonePlayer.this);

                        if (MDTAudioSystem.TONE_PC_RCVD == mCmd.toneID) {
                            OLog.v("OMICRON_INT_KPI", "MEDIA_PLAYER_START_PC_RCVD_TONE");
                        } else if (MDTAudioSystem.TONE_TALK_PERMIT == mCmd.toneID) {
                            OLog.v("OMICRON_INT_KPI", "MEDIA_PLAYER_START_TALK_PERMIT_TONE");
                        }

                        mPlayer.start();
                    }

                } catch (Exception e) {
                    OLog.w(TAG, "MediaPlayer: error playing sound for " + mCmd.toneID, e);

                }
                // Set whether setup succeeded or not, so a later stop or completion still releases
                // focus.
                mAudioManager = am;
                mPlayingToneID = mCmd.toneID;

                // Wakes startSound, which waits on this thread object.
                notify();
            }

            Looper.loop();
        }
    }

    /**
     * One queued request; STOP commands fill only code and requestTime, so their toneID stays 0.
     */
    private static final class Command {
        Context context;
        boolean looping;
        int stream;
        int code;
        long requestTime;
        int toneID;
        int duration;

        @Override
        public String toString() {
            return "{ code=" + code + " looping=" + looping + " stream="
                    + stream + " toneID="
                    + MDTAudioSystem.TONE_NAME_ARRAY[toneID] + " duration="
                    + duration + " }";
        }
    }

    /**
     * Single consumer of mCmdQueue; commands run one at a time in arrival order, so queued
     * startSound and stopSound calls never overlap each other.
     */
    private final class CmdThread extends Thread {
        CmdThread() {
            super("TonePlayer-" + TAG);
        }

        @Override
        public void run() {
            while (true) {
                synchronized (mCmdQueue) {
                    // Waits only while empty and removes the command in a separate locked block,
                    // so commands added in between stay queued.
                    if (mCmdQueue.size() == 0) {
                        try {
                            mCmdQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Command cmd = null;
                synchronized (mCmdQueue) {
                    OLog.v(TAG, "RemoveFirst");
                    cmd = mCmdQueue.removeFirst();
                }

                switch (cmd.code) {
                case PLAY:
                    OLog.v(TAG, "PLAY");
                    startSound(cmd);
                    break;
                case STOP:
                    OLog.v(TAG, "STOP");
                    // next=false: an explicit stop sends no completion callback for a MediaPlayer
                    // tone.
                    if (!stopSound(false)) {
                        OLog.w(TAG, "STOP command, do nothing!");
                    }
                    final long current = SystemClock.uptimeMillis();
                    final long delay = current - cmd.requestTime;
                    if (delay > 1000) {
                        OLog.w(TAG, "Tone stop delayed by " + delay
                                + "msecs");
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }
}
