/*
 * Captures mono 16-bit PCM from the default audio source and passes it to
 * MDTAudioSystem.recordedDataReady one fixed-size buffer at a time. The constructor creates the
 * AudioRecord, throws if it fails to initialise, and can warm the device up by starting and
 * stopping it once. startRecording starts capture and a RecordingThread that gathers complete
 * buffers. enableRecording decides whether real audio or silence is delivered, and a window of
 * MUTE_BUFFER_COUNT samples is withheld or zeroed after a stop or after enabling. stopRecording
 * joins the thread and stops capture, and release also frees the AudioRecord.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.motorola.ptt.MainService;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.FileInputStream;
import java.util.Arrays;

public class AudioRecorder implements IAudioRecorder {
    private static final boolean DEBUG = false;
    private static final String TAG = "AudioRecorder";
    /**
     * With 160-sample buffers, this window drops eight buffers and zeroes the first 120 samples of
     * the ninth.
     */
    private static final int MUTE_BUFFER_COUNT = 1400;
    /**
     * Samples still to suppress, counted down once per buffer by the recording thread.
     */
    private int muteCount;
    /**
     * When false, buffers already past the muting window are delivered as silence instead of being
     * withheld.
     */
    private boolean enable_flag;
    private FileInputStream inputStream;
    private MainService.MainServiceBinder mMainServiceBinder;
    private static final boolean HARDCODE_MIC_INPUT = false;

    private AudioRecord mRecord;
    /**
     * Guards mRecord and is also the monitor for the start-up handshakes with the warm-up and
     * recording threads.
     */
    private final Object mRecordLock;

    private RecordingThread mRecordingThread;

    private final int mSamplingRate;

    /**
     * The object that receives the recorded data.
     */
    private MDTAudioSystem mMDTAudioSystem;

    @Override
    public int getSamplingRate() {
        return mSamplingRate;
    }

    public AudioRecorder(Context context, MDTAudioSystem mdtAudioSystem, int samplingRate,
            int samplesPerBuffer, boolean needRefresh) throws IllegalStateException {
        mSamplingRate = samplingRate;
        int miniBufferSize = AudioRecord.getMinBufferSize(samplingRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer size in bytes is the larger of the platform minimum and one buffer of samples
        // at two bytes each; for example, 160 samples need 320 bytes.
        mRecord = new AudioRecord(AudioSource.DEFAULT, samplingRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, miniBufferSize
                        > samplesPerBuffer * 2 ? miniBufferSize : samplesPerBuffer * 2);

        mRecordLock = new Object();

        // An AudioRecord that fails to initialise is reported by throwing, so no recorder is built
        // around it.
        if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            OLog.v(TAG, "NOT STATE_INITIALIZED");
            throw new IllegalStateException("AudioRecord is in STATE_UNINITIALIZED");
        } else {
            OLog.v(TAG, "STATE_INITIALIZED");
        }

        if (needRefresh) {
            try {
                // Uses the same handshake as startRecording: the helper's notify runs only after
                // wait releases the lock, and wait returns only after the helper has started and
                // stopped the record and left the block.
                synchronized (mRecordLock) {
                    Thread prefresh_thread = new Thread() {
                        @Override
                        public void run() {
                            synchronized (mRecordLock) {
                                mRecordLock.notify();
                                OLog.v(TAG, "starting prefresing device...");
                                try {
                                    mRecord.startRecording();
                                    mRecord.stop();
                                } catch (IllegalStateException e) {
                                    OLog.e(TAG, "record not initialized");
                                }
                                OLog.v(TAG, "starting prefresing device DONE");
                            }
                        }
                    };
                    prefresh_thread.start();
                    mRecordLock.wait();
                }
            } catch (InterruptedException e) {
                OLog.e(TAG, "Unable to wait the record");
            }
        }

        mMDTAudioSystem = mdtAudioSystem;

        mRecordingThread = null;
        muteCount = 0;
        enable_flag = false;
    }

    @Override
    public synchronized void startRecording(int samplesPerBuffer) {
        // During a voice-note recording the count is not reset here and keeps whatever value it
        // already had.
        if (!ConversationControllerFactory.getInstance().isVoiceNoteRecording()) {
            muteCount = MUTE_BUFFER_COUNT;
        }

        try {
            synchronized (mRecordLock) {
                mRecord.startRecording();

                // A thread left from an earlier start is stopped and joined, so only one thread
                // reads from mRecord.
                if (mRecordingThread != null) {
                    try {
                        mRecordingThread.setRecording(false);
                        mRecordingThread.join();
                    } catch (InterruptedException e) {
                        OLog.e(TAG, "Unable to join recording thread");
                    }
                }

                mRecordingThread = new RecordingThread(samplesPerBuffer);

                mRecordingThread.setRecording(true);
                mRecordingThread.start();
                // Waiting releases mRecordLock, which the new thread takes to notify at the top of
                // run, so this method returns only after the thread is running.
                mRecordLock.wait();
            }
        } catch (InterruptedException e) {
            OLog.e(TAG, "Unable to wait the record");
        }

        OLog.v(TAG, "startRecording DONE!");
    }

    @Override
    public void stopRecording() {
        // The thread is joined before the record is stopped, so no read by it is in progress when
        // stop is called.
        if (mRecordingThread != null) {
            try {
                mRecordingThread.setRecording(false);
                mRecordingThread.join();
            } catch (InterruptedException e) {
                OLog.e(TAG, "Unable to join recording thread");
            }
            mRecordingThread = null;
        }

        synchronized (mRecordLock) {
            if (mRecord != null) {
                if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    OLog.v(TAG, "before mRecord stop");
                    mRecord.stop();
                    OLog.v(TAG, "after mRecord stop");
                } else {
                    OLog.v(TAG, "mRecord has already stopped");
                }
            }
        }
        // Resets the muting window so the next capture begins with suppressed samples.
        muteCount = MUTE_BUFFER_COUNT;
    }

    @Override
    public void release() {
        // stopRecording joins the thread first, so nothing is reading from mRecord when it is
        // released and cleared.
        stopRecording();
        if (mRecord != null) {
            synchronized (mRecordLock) {
                mRecord.release();
                mRecord = null;
            }
        }
    }

    class RecordingThread extends Thread {

        /**
         * Volatile so that the read loop sees a flag cleared by setRecording on another thread.
         */
        private volatile boolean isRecording = false;
        private final int samplesPerBuffer;

        public RecordingThread(int samplesPerBuffer) {
            this.samplesPerBuffer = samplesPerBuffer;
        }

        public boolean isRecording() {
            return isRecording;
        }

        public void setRecording(boolean recording) {
            this.isRecording = recording;
        }

        @Override
        public void run() {
            int packetsCounter = 0;
            int readCount = 0;
            int prevRC = 0;
            // recordedBuffer collects one full buffer, and tmpBuffer receives each follow-up read
            // before it is copied in at the current offset.
            short[] recordedBuffer = new short[samplesPerBuffer];
            short[] tmpBuffer = new short[samplesPerBuffer];
            byte[] byteBuffer = new byte[samplesPerBuffer * 2];

            synchronized (mRecordLock) {
                // Wakes startRecording, which is waiting on this lock, before any audio is read.
                mRecordLock.notify();
            }
            while (isRecording) {
                /* Try to read a complete buffer of samples by multiple call native read with
                 * blocking mode. This function is tolerant to state that peak of CPU load. */
                while (mRecord != null && isRecording && readCount < samplesPerBuffer) {
                    long start = System.currentTimeMillis();

                    if (readCount == 0) {
                        readCount = mRecord.read(recordedBuffer, 0, samplesPerBuffer);
                    } else {
                        // Only the missing samples are requested: with 160 per buffer and 100
                        // already read, 60 are requested and copied in starting at index 100.
                        prevRC = mRecord.read(tmpBuffer, 0, samplesPerBuffer - readCount);
                        if (prevRC >= 0) {
                            System.arraycopy(tmpBuffer, 0, recordedBuffer, readCount, prevRC);
                        }
                        readCount += prevRC;
                    }

                    // A negative count is an AudioRecord error code, so the record is restarted
                    // and the partial buffer is dropped.
                    if (readCount < 0 || prevRC < 0) {
                        OLog.e(TAG, "Something wrong with read, restart the audio recorder!");
                        mRecord.stop();
                        mRecord.startRecording();
                        readCount = 0;
                        prevRC = 0;
                        continue;
                    }

                    // Only log this when there is problem, for debug purpose.
                    if (readCount != samplesPerBuffer) {
                        OLog.v("Recorder", "Read " + readCount + " cost time: " + (
                                System.currentTimeMillis() - start));
                        try {
                            // After a short read the thread sleeps 10 ms before requesting the
                            // rest.
                            sleep(10);
                        } catch (InterruptedException e) {
                            OLog.e(TAG, "Unable to sleep");
                        }
                    }
                }

                // An incomplete read keeps its count, so the next round continues filling the buffer
                if (readCount != samplesPerBuffer && (readCount <= 0 || enable_flag)) {
                    OLog.e(TAG, "audioRecord.read-error: " + readCount);
                    continue;
                }

                // Send data to the audio system
                if (enable_flag || muteCount == 0) {
                    // If fewer than a buffer's worth of samples remain to mute, those first
                    // samples are zeroed and the buffer is sent. Otherwise the count drops by a
                    // whole buffer, and the buffer is sent unchanged only when that brings the
                    // count to exactly zero.
                    if (muteCount > 0) {
                        OLog.v(TAG, "buffer cleared due to muteCount = " + muteCount + " sample = "
                                + samplesPerBuffer);
                        if (muteCount < samplesPerBuffer) {
                            java.util.Arrays.fill(recordedBuffer, 0, muteCount, (short) 0);
                            muteCount = 0;
                        } else {
                            muteCount -= samplesPerBuffer;

                            // MUTE_BUFFER_COUNT is not an integral multiple of
                            // samplesPerBuffer
                            if (muteCount < 0) {
                                muteCount = 0;
                                OLog.v(TAG, "muteCount cleared!!");
                            }
                        }
                    } else {
                        // Past the window but disabled, the samples are replaced with zeros, so
                        // buffers keep flowing while the microphone input is disabled.
                        if (!enable_flag) {
                            java.util.Arrays.fill(recordedBuffer, 0, readCount, (short) 0);
                        }
                    }

                    // Pad a short buffer with silence before sending it.
                    if (muteCount == 0) {
                        // Only a partial read made while disabled arrives here short; it is padded
                        // with zeros and sent as a full buffer.
                        if (readCount < samplesPerBuffer) {
                            java.util.Arrays.fill(recordedBuffer, readCount, samplesPerBuffer - 1,
                                    (short) 0);
                            readCount = samplesPerBuffer;
                        }

                        if (packetsCounter == 0) {
                            OLog.v("OMICRON_INT_KPI",
                                    "AUDIO_RECORDER_SENDING_FIRST_PCM_SAMPLE_TO_NATIVE");
                        }

                        int repacket = packetsCounter + 1;
                        OLog.v(TAG, "Sending out " + packetsCounter + "th packet pcm to Native!!");

                        // readCount equals samplesPerBuffer here, so the receiver always gets a
                        // full buffer.
                        mMDTAudioSystem.recordedDataReady(recordedBuffer, readCount);
                        packetsCounter = repacket;
                    }
                }

                // Clear read count for next round.
                readCount = 0;
            }
        }
    }

    @Override
    public void enableRecording(boolean flag) {
        OLog.v(TAG, "enableRecording = " + flag + " mutecound = " + muteCount);

        // Only a switch from disabled to enabled restarts the muting window; enabling while
        // already enabled, or disabling, leaves the count unchanged.
        if (flag && !enable_flag) {
            muteCount = MUTE_BUFFER_COUNT;
            enable_flag = true;
        }

        enable_flag = flag;
    }
}
