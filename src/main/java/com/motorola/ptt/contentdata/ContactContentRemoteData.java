/*
 * Remote contact content kept in a local file. It reports the CONTACT type and asks MediaUtils for
 * an incoming contact path when a new file must be created.
 */
package com.motorola.ptt.contentdata;

import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.media.MediaUtils;

import java.io.File;

public final class ContactContentRemoteData
        extends FileContentRemoteData {

    ContactContentRemoteData(String originatorJid, String crowdId, String addressJid,
            String requestId, File file)
            throws InvalidUserException {
        super(originatorJid, crowdId, addressJid, requestId, file);
    }

    public ContactContentRemoteData(final String originatorJid, String crowdId, final String addressJid,
            final String requestId,
            final String filePath)
            throws InvalidUserException {
        super(originatorJid, crowdId, addressJid, requestId, filePath);
    }

    /**
     * Called by prepareNewFile. The path depends on the conversation address and the incoming
     * direction, and a null result there becomes InsufficientStorageException.
     */
    @Override
    protected String generateNewFilePath() {
        return MediaUtils.generateNewContactFilePath(getConversationAddress(),
                ConversationEvent.EventDirection.Incoming);
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.CONTACT;
    }

    /**
     * Shows only the originator, id and file name; the file name prints as null until a file is
     * set.
     */
    @Override
    public String toString() {
        return "ContactContentRemoteData[mOriginatorJid=" + getOriginatorJid() + ", mId=" + getId() + ", fileName=" +
                getFileName() + "]";
    }
}
