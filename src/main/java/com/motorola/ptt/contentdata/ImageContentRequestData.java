/*
 * Builds the outgoing upload request for an image. The local URI and the remote id come from a
 * RemoteMedia, and the pixel size is recorded in the inherited meta-data map.
 */
package com.motorola.ptt.contentdata;

import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.conversation.RemoteMedia;

class ImageContentRequestData extends AbstractFileContentRequestData {
    private static final String DIMENSION = "dimension";

    ImageContentRequestData(String addressingType, String recipientId, RemoteMedia remoteMedia, int imageWidth,
            int imageHeight) throws InvalidUserException {
        super(addressingType, recipientId, remoteMedia.getPathUri());

        setContentId(remoteMedia.getRemoteId());

        // Width and height are joined with an "x", so 640 and 480 are stored as "640x480".
        mMetaData.put(DIMENSION, imageWidth + "x" + imageHeight);
    }

    public ContentTypes getType() {
        return ContentTypes.IMAGE;
    }
}
