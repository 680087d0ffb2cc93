/*
 * Keeps one shared recorder that picks a recording file, starts native recording into it and
 * remembers which conversation event the recording belongs to. start stores the generated path in
 * mLastFilePath before starting the native recorder, then returns a Media for that still-empty
 * file; stop ends the recording. The event id and the last path persist across calls until clear
 * resets them. The two static checks decide whether recording applies, one from device capability
 * plus the record preference, the other from the crowd's auto voice note flag.
 */
package com.motorola.ptt.recorder;

import android.content.Context;
import android.preference.PreferenceManager;

import com.motorola.ptt.call.CallUtils;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.call.CallRecordUtils;
import com.motorola.ptt.util.PttUtils;

/**
 * Manages an ongoing or new call record.
 */
public final class CallRecorderManager {
    private static final String TAG = CallRecorderManager.class.getSimpleName();

    private static CallRecorderManager sInstance;

    /**
     * -1 means no conversation event is linked yet; clear restores this value.
     */
    private long mTargetConversationEventId = -1;
    private String mLastFilePath = null;

    /**
     * Creates the instance on the first call and returns that same one afterwards, so every caller
     * shares the event id and last path.
     */
    public static CallRecorderManager getInstance() {
        if (sInstance == null) {
            sInstance = new CallRecorderManager();
        }
        return sInstance;
    }

    public Media start(Context context, String address) {
        OLog.v(TAG, "Starting new call record.");
        // The path is stored before recording starts, so getLastFilePath reports the new file as
        // soon as start has run.
        mLastFilePath = CallRecordUtils.generateFileName(context, address);
        startNewRecord(mLastFilePath);
        Media media = new Media();
        media.setPath(mLastFilePath);
        // Size starts at 0 because recording into the file has only just begun.
        media.setSize(0);
        return media;

    }

    private native void startNewRecord(String outputFilename);
    public native void stop();

    public static boolean canRecordCalls(Context context) {
        // A stored preference value of 0 turns recording off; any nonzero value, together with the
        // capability, allows it.
        return CapabilityManager.getInstance(context).isSelfRecordPttCapable()
                && PreferenceManager.getDefaultSharedPreferences(context).getLong(
                        "preference_record_ptt", CallUtils.RECORD_DEFAULT_VALUE) != 0L;
    }

    public static boolean canRecordAutoVoiceNote(Context context, String address) {
        // The address is validated first, so the crowd lookup runs only for a valid crowd address;
        // the flag must equal exactly 1.
        return PttUtils.isValidCrowdAddress(address) &&
                new CrowdDAO().getCrowd(context, address, false).getAutoVoiceNoteEnabled() == 1;
    }

    public void clear() {
        mTargetConversationEventId = -1;
        mLastFilePath = null;
    }

    /**
     * Sets an assigned conversation event for this record.
     *
     * @param targetConversationEventId conversation event id to be linked to this recording media.
     */
    public void setTargetConversationEventId(long targetConversationEventId) {
        mTargetConversationEventId = targetConversationEventId;
    }

    /**
     * Obtains an assigned conversation event for this record.
     */
    public long getTargetConversationEventId() {
        return mTargetConversationEventId;
    }

    public String getLastFilePath() {
        return mLastFilePath;
    }
}
