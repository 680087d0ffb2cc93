/*
 * Media data for a voice note whose duration is computed once, at construction, from the audio
 * file through VoiceNoteUtils. The remote variant measures the file that the superclass resolves
 * from the remote media.
 */
package com.motorola.ptt.vn;

import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.media.MediaData;

import java.io.File;

public final class VoiceNoteData extends MediaData {
    public VoiceNoteData(File file) {
        super(file);
        mDuration = VoiceNoteUtils.calculateDuration(file);
    }

    public VoiceNoteData(RemoteMedia remoteMedia) {
        super(remoteMedia);
        mDuration = VoiceNoteUtils.calculateDuration(getFile());
    }

    @Override
    public long getDuration() {
        return mDuration;
    }
}
