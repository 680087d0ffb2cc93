package com.motorola.ptt.frameworks.audio;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.vn.VoiceNotePlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * MDTAudioSystem is the audio system for MDT (MotoDispatch Technology).
 */
public final class MDTAudioSystem {

    private static final String TAG = MDTAudioSystem.class.getSimpleName();

    private static final boolean DEBUG = false;

    public static final int MODE_DISPATCH_HANGTIME = 0;
    public static final int MODE_DISPATCH_LISTEN = 1;
    public static final int MODE_DISPATCH_TALK = 2;
    public static final int MODE_DISPATCH_IDLE = 3;
    public static final int MODE_FULL_DUPLEX = 4;
    public static final int MODE_FD_RINGBACK = 5;
    public static final int MODE_FD_RINGING = 6;

    public static final int TONE_CA_ACK_RCVD = 0;
    public static final int TONE_CA_NO_ACK_RCVD = 1;
    public static final int TONE_CA_SENT = 2;
    public static final int TONE_CLEAR_TO_SEND = 3;
    public static final int TONE_DISPATCH_SYSTEM_BUSY = 4;
    public static final int TONE_GC_RCVD = 5;
    public static final int TONE_PC_RCVD = 6;
    public static final int TONE_PROP_NACK = 7;
    public static final int TONE_REJECT = 8;
    public static final int TONE_TALK_PERMIT = 9;
    public static final int TONE_VN_RECORD = 11;
    public static final int TONE_CA_STYLE_1 = 12;

    /**
     * Ranges are inclusive: momentary 0..11, repeating 12..25, continuous from 26, which is
     * TONE_TALK_PROHIBIT.
     */
    public static final int START_OF_MOMENTARY_TONE = 0;
    public static final int END_OF_MOMENTARY_TONE = 11;
    public static final int START_OF_REPEATING_TONE = 12;
    public static final int END_OF_REPEATING_TONE = 25;
    public static final int START_OF_CONTINUOUS_TONE = 26;
    public static final int END_OF_PATH = 4;
    public static final int TONE_CALL_WAITING = 24;
    public static final int TONE_FD_RINGER = 25;
    public static final int TONE_TALK_PROHIBIT = 26;

    /**
     * Tone types
     */
    public static final int TYPE_TONE_MOMENTARY = 0;
    public static final int TYPE_TONE_REPEATING = 1;
    public static final int TYPE_TONE_CONTINUOUS = 2;

    /** Status of tone play - Success */
    public static final int STATUS_TONE_PLAYING_SUCCESS = 0;

    public static final int AUDIO_ENV_LOW = 0;
    public static final int AUDIO_ENV_HIGH = 1;
    /**
     * Message id from native code that carries incoming PTX data; see notifyiExMsgRcv.
     */
    private static final int IEXCHANGE_OB_DATA_RECEIVED = 9;

    /**
     * Devices out
     */
    public static final int DEVICE_OUT_EARPIECE = 0;
    public static final int DEVICE_OUT_SPEAKER = 1;
    public static final int DEVICE_OUT_WIRED_HEADSET = 2;
    public static final int DEVICE_OUT_BLUETOOTH_SCO = 3;
    public static final int DEVICE_OUT_BLUETOOTH_A2DP = 4;
    
    public static final int AUDIO_DUMP_MODE_NONE = 0;
    /**
     * Identifies the dispatch technology as iDEN, Phase 3
     */
    public static final int DISPATCH_OVER_NDM = 1;
    /**
     * Identifies the dispatch technology as iDEN,Trunked
     */
    public static final int DISPATCH_OVER_QCHAT = 2;

    /**
     * Indexed by tone id, so the order must match the TONE_ constants and TONE_RESOURCE_ID_ARRAY;
     * both arrays hold 27 entries, ids 0 to 26.
     */
    public final static String[] TONE_NAME_ARRAY =
        { "TONE_CA_ACK_RCVD", "TONE_CA_NO_ACK_RCVD", "TONE_CA_SENT",
                "TONE_CLEAR_TO_SEND", "TONE_DISPATCH_SYSTEM_BUSY",
                "TONE_GC_RCVD", "TONE_PC_RCVD", "TONE_PROP_NACK",
                "TONE_REJECT", "TONE_TALK_PERMIT", "TONE_PTT_CONNECTING",
                "TONE_VN_RECORD", "TONE_CA_STYLE_1", "TONE_CA_STYLE_2",
                "TONE_CA_STYLE_3", "TONE_CA_STYLE_4", "TONE_CA_STYLE_5",
                "TONE_CA_STYLE_6", "TONE_CA_STYLE_7", "TONE_CA_STYLE_8",
                "TONE_CA_STYLE_9", "TONE_CA_STYLE_10", "TONE_CA_STYLE_11",
                "TONE_CA_STYLE_12", "TONE_CALL_WAITING", "TONE_FD_RINGER",
                "TONE_TALK_PROHIBIT" };

    /**
     * Must stay parallel to TONE_NAME_ARRAY: entry i is the raw resource for the tone whose id is
     * i.
     */
    public static final int[] TONE_RESOURCE_ID_ARRAY =
    { 
            R.raw.tone_ca_ack_rcvd, R.raw.tone_ca_no_ack_rcvd, R.raw.tone_ca_sent,
            R.raw.tone_clear_to_send, R.raw.tone_dispatch_busy, R.raw.tone_gc_rcvd,
            R.raw.tone_pc_rcvd, R.raw.tone_dispatch_tot_warning, R.raw.tone_reject,
            R.raw.tone_talk_permit, R.raw.tone_ptt_connecting, R.raw.tone_vn_record,
            R.raw.tone_ca_style_1, R.raw.tone_ca_style_2, R.raw.tone_ca_style_3,
            R.raw.tone_ca_style_4, R.raw.tone_ca_style_5, R.raw.tone_ca_style_6,
            R.raw.tone_ca_style_7, R.raw.tone_ca_style_8, R.raw.tone_ca_style_9,
            R.raw.tone_ca_style_10, R.raw.tone_ca_style_11, R.raw.tone_ca_style_12,
            R.raw.tone_call_waiting, R.raw.tone_fd_ringer, R.raw.tone_talk_prohibit
    };

    /** Map with Tone Name ID to play. */
    private Map<String, Integer> mToneNameIDMap;

    private OnToneStatusListener mOnToneStatusListener;

    /** Single Instance */
    private static volatile MDTAudioSystem mInstance = null;

    /** Handler for PTX packet */
    private final PtxHandler mPtxHandler;

    /**
     * Stays 0 until setup runs, so before then setOnToneStatusListener ignores its listener.
     */
    private int mDispatchTech;

    /**
     * AudioSystem is based in Singleton Pattern.
     * @return Single valid instance.
     */
    public static MDTAudioSystem getInstance() {
        // Double-check locking.
        if (mInstance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            synchronized (MDTAudioSystem.class) {
                if (mInstance == null) {
                    mInstance = new MDTAudioSystem();
                }
            }
        }
        return mInstance;
    }

    /**
     * Setup MDTAudioSystem with the dispatch technology requested
     * @param dispatchTech The dispatch technology
     * @param context not used
     */
    public void setup(int dispatchTech, Context context) {
        // Only the sampling rate is logged here; setup changes nothing but mDispatchTech.
        final AudioSettings audioSettings = AudioSettings.getInstance();
        OLog.v(TAG, "Begin to setup MDTAudioSystem. setting sampling reate to " +
                audioSettings.querySystemSamplingRate());
        mDispatchTech = dispatchTech;
    }


    private IAudioManager getAudioManager() {
        // Every delegated call goes to NDMAudioManager, whatever dispatch technology was passed to
        // setup.
        return NDMAudioManager.getInstance();
    }

    /**
     * @param mode Mode to be set.
     * @return 0 if suceeded
     */
    public int setDispatchMode(int mode) {
        OLog.v(TAG, "setDispatchMode, mode = " + mode);
        return getAudioManager().setDispatchMode(mode);
    }

    /**
     * @param envMode Audio env.
     * @return 0 if sucessfull
     */
    public int setAudioEnv(int envMode) {
        return getAudioManager().setAudioEnv(envMode);
    }

    /**
     * @return the audio environment currently set.
     */
    public int getAudioEnv() {
        return getAudioManager().getAudioEnv();
    }

    /**
     * Starts a tone.
     * @param tone Tone id.
     * @return STATUS_TONE_PLAYING_SUCCESS in case of sucess or others values defined in attributes.
     */
    public int startTone(int tone) {
        OLog.v(TAG, "Playing tone " + tone);
        return getAudioManager().startTone(tone);
    }

    /**
     * Stop the playing of a tone.
     * @return STATUS_TONE_PLAYING_SUCCESS in case of sucess or others values defined in attributes.
     */
    public int stopTone() {
        return getAudioManager().stopTone();
    }

    public int startRingbackTone() {
        return getAudioManager().startRingbackTone();
    }

    public int stopRingbackTone() {
        return getAudioManager().stopRingbackTone();
    }

    /**
     * Return the ID from TONE_NAME_ARRAY of a Tone Name informed.
     * @param toneName Tone name.
     * @return ID from TONE_NAME_ARRAY.
     */
    public int getToneIDForName(String toneName) {
        // Unboxing throws NullPointerException for a name that is not in TONE_NAME_ARRAY, since
        // get returns null.
        return mToneNameIDMap.get(toneName);
    }

    public void setOnToneStatusListener(OnToneStatusListener onToneStatusListener) {
        // For any other dispatch technology the listener is dropped and no tone status is
        // reported.
        if (DISPATCH_OVER_QCHAT == mDispatchTech) {
            getAudioManager().setOnToneStatusListener(onToneStatusListener);
        }
    }

    /**
     * Loads new parameters data for tone audio tuning.
     */
    public void loadToneTuningData() {
        getAudioManager().loadToneTuningData();
    }

    /**
     * Loads new parameters data for equalization audio tuning.
     */
    public void loadEQValues() {
        getAudioManager().loadEQValues();
    }

    /**
     * Constructor.
     */
    private MDTAudioSystem() {
        // The native system is initialised before the map and handler exist, so a native callback
        // made during init cannot use them.
        init();
        mToneNameIDMap = new HashMap<String, Integer>();
        mPtxHandler = new PtxHandler();
        // The bound is inclusive and START_OF_CONTINUOUS_TONE is 26, the last index, so all 27
        // names get mapped.
        for (int i = START_OF_MOMENTARY_TONE; i <= START_OF_CONTINUOUS_TONE ; i++) {
            mToneNameIDMap.put(TONE_NAME_ARRAY[i], i);
        }
    }

    /**
     * Used by native code audio system.
     * @param messageID message id
     * @param buffer received data
     */
    private void notifyiExMsgRcv(int messageID, byte[] buffer) {
        OLog.v(TAG, "notifyiExMsgRcv: got command " + messageID);
        switch (messageID) {
        // Every other message id is ignored.
        case IEXCHANGE_OB_DATA_RECEIVED:
            mPtxHandler.processIncomingData(buffer);
            break;
        default:
            // No handling needed
            break;
        }
    }

    /**
     * @param audioTrackbufferSizeMsec size of the audio track buffer in milliseconds
     */
    public void audioQueueCreate(int audioTrackbufferSizeMsec) {
        getAudioManager().audioQueueCreate(audioTrackbufferSizeMsec);
    }

    /**
     * Release the audio queue resources
     */
    public void audioQueueDestroy() {
        getAudioManager().audioQueueDestroy();
    }

    /**
     * Start to play the buffer queue
     */
    public void audioQueueStart() {
        getAudioManager().audioQueueStart();
    }

    /**
     * Stop to play the buffer queue
     */
    public void audioQueueStop() {
        getAudioManager().audioQueueStop();
    }

    /**
     * Write the buffer to audio queue
     * @param data to write
     * @param trackbufOffsetInHwWords hardware
     */
    public void audioQueueWrite(short[] data, int trackbufOffsetInHwWords) {
        getAudioManager().audioQueueWrite(data, trackbufOffsetInHwWords);
    }

    /**
     * Create the object that records audio
     *
     * @param samplingRate sampling rate
     * @param recordbufSizeSamples record buffer size in samples
     */
    public void audioRecordCreate(int samplingRate, int recordbufSizeSamples) {
        getAudioManager().audioRecordCreate(samplingRate, recordbufSizeSamples);
    }

    /**
     * Release the audio record resources
     */
    public void audioRecordDestroy() {
        getAudioManager().audioRecordDestroy();
    }

    /**
     * Start to record audio
     */
    public void audioRecordStart(int recordbufSizeSamples) {
        getAudioManager().audioRecordStart(recordbufSizeSamples);
    }

    /**
     * Stop to record audio
     */
    public void audioRecordStop() {
        getAudioManager().audioRecordStop();
    }

    /**
     * @return true when headset (plug mode) is detected
     */
    public boolean isHeadSetPlugged() {
        return getAudioManager().istHeadsetPlugged();
    }

    /**
     * @return true when microphone is available
     */
    public boolean isMicAvailable() {
        return getAudioManager().isMicAvailable();
    }

    /**
     * Initialize AMR codec
     */
    public void amrInit() {
        getAudioManager().amrInit();
    }

    /**
     * @return the external storage Path.
     */
    public String getExtStoragePath() {
        // getExternalFilesDir can return null when storage is unavailable, which would throw here.
        final String extStorageDirPath = MainApp.getInstance().getExternalFilesDir("")
                .getAbsolutePath();
        OLog.v(TAG, "getExtStoragePath returns " + extStorageDirPath);
        return extStorageDirPath;
    }

    /**
     * @return the path used as internal storage.
     */
    public String getIntStoragePath() {
        // Returns the same external files directory as getExtStoragePath.
        final String intStorageDirPath = MainApp.getInstance().getExternalFilesDir("")
                .getAbsolutePath();
        OLog.v(TAG, "getIntStoragePath returns " + intStorageDirPath);
        return intStorageDirPath;
    }

    /**
     * @return Size of available internal storage.
     */
    @Deprecated
    public long getAvailableInternalStorageSpace() {
        long availableSpace = 0;
        final String intStorageDirPath = getIntStoragePath();
        // This check does not help when storage is missing, because getIntStoragePath throws
        // before returning null.
        if (intStorageDirPath != null) {
            availableSpace = new File(intStorageDirPath).getUsableSpace();
        }
        OLog.v(TAG, "availableInternalStorageFreeSpace():" + availableSpace);
        return availableSpace;

    }

    /**
     * Sets the audio boost level.
     * @param audioBoost
     */
    public native void setAudioBoost(int audioBoost);
    /**
    * @param data recorded data
    * @param bufferSize size of the recorded data
    * @return int value
    */
    public native int recordedDataReady(short[] data,
            int bufferSize);

    /**
     * Frees the temp directory used to dump audio
     */
    public native void freeAudioDumpDir();

    /**
     * @return Active vocoder
     */
    public native int getActiveVocoder();

    /**
     * @return the initial WB TX timeslot
     */
    public native int getInitialTxSlot();

    /**
     * @return the initial WB RX timeslot
     */
    public native int getInitialRxSlot();

    /**
     * Send command thru the interface exchange.
     * @param msgID of message
     * @return the status of the send
     */
    public native int iExSendCommand(final int msgID);

    /**
     * Send data thru the interface exchange.
     * @param data to write
     * @return the status of the send
     */
    public native int iExSendData(final byte[] data);

    /**
     * Enable or disable auto-tuning
     * @param mAudioAutoTuningIsEnabled is enable
     */
    public native void setAutoTuningEnabled(final boolean mAudioAutoTuningIsEnabled);

    /**
     * Set the path for auto-tuning
     * @param directory
     * @param subdirectory
     */
    public native void setAutoTuningPath(String directory, String subdirectory);

    /**
     * @param audioDumpMode
     */
    public native void startAudioDump(final int audioDumpMode);

    /**
     * Set the directory where the audio files will saved
     * @param dirPath
     * @param srcPath
     */
    public native void setAudioDumpDir(String dirPath, String srcPath);

    /**
     * @param mode
     */
    public native void setAudioDumpModeNative(int mode);

    public native int waitJitterPacketsOut();

    /**
     * Initializes the native audio system.
     */
    private native void init();

    public void clearAudioMode() {
        getAudioManager().clearAudioMode();
    }

    /**
     * @param errId show dialog
     */
    public void showAlertDialog(int errId) {
        getAudioManager().showDialog("extra_dialog_type", errId);
    }

    /**
     * Stops the voice note player. The error id is not used.
     * @param errId Nothing relevant
     */
    public void showErrorMessage(int errId) {
        // The stop runs on a new thread so the caller, which may be a native callback, does not
        // block on the player.
        new Thread() {
            @Override
            public void run() {
                // Indirect callback for voice note player stop
                VoiceNotePlayer.getInstance().stop();
            }
        }.start();
    }

    public interface OnToneStatusListener {
        void onToneStatus(int status, int toneId);
    }

}
