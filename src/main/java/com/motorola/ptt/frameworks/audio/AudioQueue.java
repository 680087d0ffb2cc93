/*
 * Plays mono 16-bit PCM through a voice-call AudioTrack in stream mode at the system sampling
 * rate. The constructor sizes the track buffer from a span of milliseconds, then warms the device
 * up by playing and stopping once on a helper thread. Callers enable playing and push samples with
 * write, which starts playback when needed. Disabling stops the track except on one manufacturer,
 * and release stops and frees it. Play, stop, write and release all run while holding the track's
 * monitor.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.FileOutputStream;

public class AudioQueue {
    private static final boolean DEBUG = false;
    private static final String TAG = "AudioQueue";

    private final Context context;
    private FileOutputStream out;
    private boolean kpiIsFirstWrite;

    /**
     * The requested buffer span in milliseconds; the track buffer is never smaller than the
     * platform minimum.
     */
    public final int mAudioTrackbufferSizeMsec;
    private AudioTrack mAudioTrack;
    /**
     * Stays false until enablePlaying(true), and while false, write returns without writing
     * anything.
     */
    private boolean enable_flag;

    public AudioQueue(Context context, int audioTrackbufferSizeMsec) {
        mAudioTrackbufferSizeMsec = audioTrackbufferSizeMsec;

        // Create a audio track
        final int minBufferSize = AudioTrack.getMinBufferSize(
                AudioSettings.getInstance().querySystemSamplingRate(),
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // The result is currently not used
        AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);

        // Bytes needed for the requested span: for example, 8000 Hz and 60 ms give 480 samples,
        // which at two bytes per 16-bit sample make 960 bytes.
        int samplesLength = AudioSettings.getInstance().querySystemSamplingRate() * audioTrackbufferSizeMsec / 1000;
        int packetsLength = 2 * samplesLength;

        // to make sure the audiotrack buffer is big enough to make a continuous playing
        int bufferSize;
        // Uses the larger of the platform minimum and the computed length, so the buffer holds at
        // least the requested span.
        if (minBufferSize < packetsLength) {
            bufferSize = packetsLength;
        } else {
            bufferSize = minBufferSize;
        }

        OLog.v(TAG, "miniBufferSize = " + minBufferSize + " packets length is " + samplesLength
                + " mAudioTrackbufferSizeMsec = " + mAudioTrackbufferSizeMsec);

        mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                AudioSettings.getInstance().querySystemSamplingRate(),
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);

        this.context = context;
        out = null;
        this.kpiIsFirstWrite = true;

        enable_flag = false;

        try {
            // The constructor holds the monitor while it starts the helper, so the helper's notify
            // can run only after wait releases the monitor. wait reacquires it only when the
            // helper leaves its synchronized block, so construction returns after the play and
            // stop are done.
            synchronized (mAudioTrack) {
                Thread prefresh_thread = new Thread() {
                    @Override
                    public void run() {
                        synchronized (mAudioTrack) {
                            mAudioTrack.notify();
                            OLog.v(TAG, "starting prefresing device...");
                            try {
                                mAudioTrack.play();
                                mAudioTrack.stop();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }

                            OLog.v(TAG, "starting prefresing device DONE");
                        }
                    }
                };
                prefresh_thread.start();
                mAudioTrack.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void play() {
        if (!enable_flag) {
            OLog.v(TAG, "AudioQueue is not enabled yet");
            return;
        }
    }

    public void stop() {
        // A track that is not playing, including a paused one, is left alone; this state check is
        // made without holding the lock.
        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return;
        }

        synchronized (mAudioTrack) {
            mAudioTrack.stop();
        }
    }

    public void release() {
        // Stops first so a playing track is halted before its resources are freed.
        stop();
        synchronized (mAudioTrack) {
            mAudioTrack.release();
        }
    }

    /**
     * length counts samples written from index 0 of the array, and the whole call is ignored while
     * playing is disabled.
     */
    public void write(short[] samples, int length) {
        if (!enable_flag) {
            OLog.e(TAG, "Quit write due to AudioQueue is not enabled");
            return;
        }

        synchronized (mAudioTrack) {
            // Playback starts on the first write after a stop, so callers never call play on the
            // track themselves.
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.play();
            }

            // The KPI marker is logged once per AudioQueue, on its first write.
            if (kpiIsFirstWrite) {
                OLog.v("OMICRON_INT_KPI", "AUDIO_TRACK_WRITE_FIRST_SAMPLE");
                kpiIsFirstWrite = false;
            }

            mAudioTrack.write(samples, 0, length);
        }
    }

    // True - will write audio data to audiotrack
    public void enablePlaying(boolean flag) {
        OLog.v(TAG, "enablePlaying = " + flag);
        enable_flag = flag;

        // Disabling stops the track unless the device profile reports one particular manufacturer,
        // in which case the track keeps playing. Enabling never starts playback; it begins on the
        // next write.
        if (!flag && !DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")) {
            this.stop();
        }
    }
}
