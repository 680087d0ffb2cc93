/*
 * Builds the outgoing upload request for a voice note. The RemoteMedia's local path becomes a file
 * URI, and the request carries the remote id along with the content type the caller supplies.
 */
package com.motorola.ptt.contentdata;

import android.net.Uri;

import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.conversation.RemoteMedia;

import java.io.File;

class VoiceNoteRequestData extends AbstractFileContentRequestData {
    private final ContentTypes mType;

    VoiceNoteRequestData(String addressingType, String recipientId, ContentTypes type, RemoteMedia media) throws InvalidUserException {
        // media.getPath() must not be null, because the File constructor throws
        // NullPointerException on a null path.
        super(addressingType, recipientId, Uri.fromFile(new File(media.getPath())));

        setContentId(media.getRemoteId());

        this.mType = type;
    }

    public ContentTypes getType() {
        return mType;
    }
}
