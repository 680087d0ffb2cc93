/*
 * Remote data for a received file, keeping the file's name. The package-private constructor wraps
 * a file already on disk: it passes the file's absolute path to the base class and takes the name
 * from the file. The public constructor takes only a name, from which generateNewFilePath later
 * derives a unique incoming-media path through MediaUtils.
 */
package com.motorola.ptt.contentdata;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.media.MediaUtils;

import java.io.File;

public class FileContentRemoteData extends AbstractFileContentRemoteData {

    private String mFileName;

    FileContentRemoteData(String originatorJid, String crowdId, String destinationJid,
            String id, File existingFile) throws InvalidUserException {
        super(originatorJid, crowdId, destinationJid, id, existingFile.getAbsolutePath());

        // The name comes from the File rather than from the path string, so it carries no
        // directory part.
        mFileName = existingFile.getName();
    }

    public FileContentRemoteData(String originatorJid, String crowdId, String destinationJid,
            String id, String fileName) throws InvalidUserException {
        super(originatorJid, crowdId, destinationJid, id);

        mFileName = fileName;
    }

    @Override
    protected String generateNewFilePath() {
        return MediaUtils.generateUniqueFilePath(MainApp.getInstance(),
                ConversationEvent.EventDirection.Incoming, mFileName);
    }

    @Override
    String getFileName() {
        return mFileName;
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.FILE;
    }

    @Override
    public String toString() {
        return "FileContentRemoteData[mOriginatorJid=" + getOriginatorJid() + ", mId=" + getId()
                + ", " + "fileName=" + getFileName() + "]";
    }
}
