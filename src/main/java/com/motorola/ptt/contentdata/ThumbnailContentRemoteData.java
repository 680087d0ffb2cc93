/*
 * Receives an image thumbnail. It reuses ImageContentRemoteData, but stores the download in a
 * fresh temp file in the thumbnail directory and reports its type as THUMBNAIL.
 */
package com.motorola.ptt.contentdata;

import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.media.image.ImageUtils;

import java.io.File;

public class ThumbnailContentRemoteData extends ImageContentRemoteData {

    public ThumbnailContentRemoteData(String originatorJid, String transactionId, String remoteTargetId, String imageId)
            throws InvalidUserException {
        super(originatorJid, transactionId, remoteTargetId, imageId);
    }

    protected String getUniqueImagePath(String imageId) {
        // Each call creates a new temp file in the thumbnail directory and returns its path. It
        // returns null when ImageUtils gives back no file.
        final File auxImgPath = ImageUtils.createImageTempFile(MediaUtils.getThumbnailDir());
        return auxImgPath != null ? auxImgPath.getPath() : null;
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.THUMBNAIL;
    }
}
