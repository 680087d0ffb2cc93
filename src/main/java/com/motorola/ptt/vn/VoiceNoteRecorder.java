/*
 * Process-wide recorder that captures a voice note for one addressee through the shared native
 * dispatch client. startRecording runs its checks in order. It either reports one RecordingError
 * to the single listener, or opens a talking stream into a newly generated file and masks incoming
 * voice and outgoing call alerts. stopRecording reverses this, then checks the file and hands the
 * listener either a VoiceNoteData or an error. Both methods synchronize on the recorder, and
 * mIsRecording pairs them.
 */
package com.motorola.ptt.vn;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.OslConstants;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;

public final class VoiceNoteRecorder {

    /**
     * Frameworks classes references.
     */
    private final NdmClient mNdmClient;
    private final MDTAudioSystem mAudioSystem;

    /**
     * TAG to use it in log calls.
     */
    private static final String TAG = VoiceNoteRecorder.class.getSimpleName();

    /**
     * Mode passed to initVoiceNote for recording.
     */
    private static final int VOICE_NOTE_RECORD = 2;

    /**
     * startRecording reports INSUFFICIENT_SPACE, MICROPHONE_BUSY and CANT_WRITE_FILE;
     * stopRecording reports CANT_WRITE_FILE and EMPTY_FILE.
     */
    public static enum RecordingError {
        CANT_WRITE_FILE,
        EMPTY_FILE, INSUFFICIENT_SPACE, MICROPHONE_BUSY
    }

    /**
     * Interface to provide recording callbacks
     */
    public interface RecordingListener {
        public void onSuccess(VoiceNoteData voiceNoteData);
        public void onFail(RecordingError error);
    }

    /**
     * Instance.
     */
    private static VoiceNoteRecorder sInstance;

    public static VoiceNoteRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new VoiceNoteRecorder();
        }
        return sInstance;
    }

    /**
     * @param recordingListener Listener notified on success or failure of a recording.
     */
    public void setRecordingListener(RecordingListener recordingListener) {
        // Only one listener is kept: a new call replaces the previous one, and null means no
        // results are delivered.
        mRecordingListener = recordingListener;
    }

    /**
     * Recording status.
     */
    private boolean mIsRecording;

    /**
     * Variable to keep absolute path of the file generated with the recorded data.
     */
    private String mFilePath;

    /**
     * Minimum disk space required (3 * 100k) to record a new voice note.
     */
    private final static long MIN_VOICE_NOTE_SPACE = 3 * 100 * 1024;

    /**
     * Listeners that will be notified on success or failure.
     */
    private RecordingListener mRecordingListener;

    /**
     * Private constructor.
     */
    private VoiceNoteRecorder() {
        // Shares the NdmClient held in NdmRil's static field rather than creating its own.
        mNdmClient = NdmRil.mNdmClient;
        mAudioSystem = MDTAudioSystem.getInstance();
    }

    /**
     * Used to check disk space available.
     * 
     * @param context Application context.
     * @return True if there is space to create a new voice note.
     */
    private boolean isDiskSpaceSufficient(Context context) {
        File externalStorage = context.getExternalFilesDir("");
        // Without external storage the note goes to internal storage, as MediaUtils does.
        if (externalStorage == null) {
            externalStorage = context.getFilesDir();
        }
        File absoluteStorage = externalStorage.getAbsoluteFile();
        long usableSpace = absoluteStorage.getUsableSpace();

        // Needs strictly more than 3 * 100 * 1024 = 307,200 bytes; exactly 307,200 usable bytes
        // fails.
        return usableSpace > MIN_VOICE_NOTE_SPACE;
    }

    /**
     * Starts recording.
     * 
     * @param context Application context.
     * @param ufmi Addressee to which the voice note will be file generated.
     * @return True if a recording is in progress.
     */
    public synchronized boolean startRecording(Context context, String ufmi) {
        CapabilityManager capabilityManager = CapabilityManager.getInstance(context);
        // Opus is chosen only when both this device and the addressee support it. The same flag
        // goes to generateFilePath and also picks the vocoder below.
        boolean isOpus = capabilityManager.isSelfVnOpusCapable()
                && capabilityManager.isTargetVNOpusCapable(ufmi);

        // The path is generated only when no recording is already running.
        if (!mIsRecording) {
            mFilePath = VoiceNoteUtils.generateFilePath(context, ufmi, ConversationEvent.EventDirection.Outgoing, isOpus);
        }

        // Checks run in this order, and only the first failure is reported. An ongoing recording
        // gives no callback and returns true; the other checks are disk space, then the
        // microphone, then the file path.
        if (mIsRecording) {
            OLog.v(TAG, "Voice note is already being record.");
        } else if (!isDiskSpaceSufficient(context)) {
            OLog.e(TAG, "Insufficient storage space to start a new voice note.");

            if (mRecordingListener != null) {
                mRecordingListener.onFail(RecordingError.INSUFFICIENT_SPACE);
            }
        } else if (!mAudioSystem.isMicAvailable()) {
            OLog.e(TAG, "Microphone is busy.");
            if (mRecordingListener != null) {
                mRecordingListener.onFail(RecordingError.MICROPHONE_BUSY);
            }
        } else if (TextUtils.isEmpty(mFilePath)) {
            OLog.e(TAG, "Can't write voice note file.");

            if (mRecordingListener != null) {
                mRecordingListener.onFail(RecordingError.CANT_WRITE_FILE);
            }
        } else {
            PttTonePlayer.startTone(PttTonePlayer.TONE_VN_RECORD);

            // Opening order: hangtime mode, initialize the native note for recording into
            // mFilePath, create the local stream, set its vocoder, switch the stream to talking,
            // then talk mode.
            mAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);
            mNdmClient.initVoiceNote(VOICE_NOTE_RECORD, mFilePath);
            mNdmClient.createLocalVoiceStream();

            // Vocoder value 2 is set when Opus was chosen, and 1 otherwise.
            int vocoder = isOpus ? 2 : 1;
            mNdmClient.setLocalVocoder(vocoder);
            mNdmClient.setLocalVoiceStreamState(OslConstants.VS_STATE_TALKING, 0);

            mAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_TALK);
            mIsRecording = true;

            // Incoming voice and outgoing call alerts stay masked until stopRecording unmasks
            // them.
            maskServices(true);
        }
        // Returns true both for a recording started by this call and for one that was already
        // running.
        return mIsRecording;
    }

    private void maskServices(boolean mask) {
        // The dispatch object must be an IdenDispatchPhone, or the cast throws ClassCastException.
        // The same services and source are masked or unmasked for NDM and then for OMICRON.
        IdenDispatchPhone dispatch = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        int services = ServiceMask.INCOMING_VOICE_AND_OUTGOING_CALL_ALERT;
        int source = ServiceMask.SOURCE_OMEGA_APP;
        Dispatch.Technology technology = Dispatch.Technology.NDM;
        dispatch.maskServices(services, mask, source, technology);
        technology = Dispatch.Technology.OMICRON;
        dispatch.maskServices(services, mask, source, technology);
    }

    /**
     * Stops recording.
     */
    public synchronized void stopRecording() {
        if (mIsRecording) {
            // Services are unmasked before the stream teardown; startRecording masks them as its
            // last step.
            maskServices(false);

            // Teardown sets the stream back to open and destroys it, then steps the audio mode
            // through hangtime to idle, the same sequence the player's stop uses.
            mNdmClient.setLocalVoiceStreamState(OslConstants.VS_STATE_OPEN, 0);
            mNdmClient.destroyLocalVoiceStream();

            mAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);
            mAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_IDLE);

            if (TextUtils.isEmpty(mFilePath)) {
                OLog.e(TAG, "Can't write voice note file.");

                if (mRecordingListener != null) {
                    mRecordingListener.onFail(RecordingError.CANT_WRITE_FILE);
                }
            } else {
                File file = new File(mFilePath);

                // A missing or zero-length file fails with EMPTY_FILE and is deleted. A non-empty
                // file becomes a VoiceNoteData, whose duration is computed at that point.
                if (!file.exists() || file.length() <= 0) {
                    OLog.e(TAG, "Fail to write voice note file");

                    if (mRecordingListener != null) {
                        mRecordingListener.onFail(RecordingError.EMPTY_FILE);
                    }
                    deleteCurrentFile();
                } else if (mRecordingListener != null) {
                    VoiceNoteData voiceNoteData = new VoiceNoteData(file);
                    mRecordingListener.onSuccess(voiceNoteData);
                }
            }

            // Cleared on every outcome, so the next startRecording generates a fresh path.
            mIsRecording = false;
        }
    }

    /**
     * Deletes the file at mFilePath and logs whether that worked; the path itself stays unchanged.
     */
    private void deleteCurrentFile() {
        if (!TextUtils.isEmpty(mFilePath)) {
            File file = new File(mFilePath);

            boolean wasDeleted = file.delete();
            if (wasDeleted) {
                OLog.v(TAG, "Voice Note file deleted: " + mFilePath);
            } else {
                OLog.e(TAG, "Failed to delete Voice Note file: " + mFilePath);
            }
        }
    }

}
