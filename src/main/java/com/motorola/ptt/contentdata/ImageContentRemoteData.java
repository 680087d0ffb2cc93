/*
 * Remote data for a received image. A non-empty path given to the package-private constructor
 * becomes the inherited mFile. generateNewFilePath names a new incoming image file through
 * ImageUtils, from the value getUfmiFromJid takes from the originator JID. Width and height are
 * plain fields that stay 0 until a caller sets them, and they appear in toString.
 */
package com.motorola.ptt.contentdata;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.media.image.ImageUtils;

import java.io.File;

public class ImageContentRemoteData extends AbstractFileContentRemoteData {

    private int mWidth;

    private int mHeight;

    ImageContentRemoteData(String originatorJid, String crowdId, String destinationJid, String id,
            String filePath) throws InvalidUserException {
        super(originatorJid, crowdId, destinationJid, id);

        // An empty or null path leaves mFile as the base constructor set it.
        if (!TextUtils.isEmpty(filePath)) {
            mFile = new File(filePath);
        }
    }

    public ImageContentRemoteData(String originatorJid, String crowdId, String destinationJid,
            String id) throws InvalidUserException {
        super(originatorJid, crowdId, destinationJid, id);
    }

    /**
     * The result of ImageUtils.generateFileName is returned unchanged, and generateNewFilePath
     * uses it as the full path.
     */
    protected String getUniqueImagePath(String originatorJid) {
        Context context = MainApp.getInstance();
        String name = DispatchNumberUtils.getUfmiFromJid(originatorJid);
        return ImageUtils.generateFileName(context, name, ConversationEvent.EventDirection.Incoming);
    }

    @Override
    protected String generateNewFilePath() {
        return getUniqueImagePath(getOriginatorJid());
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.IMAGE;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }
    
    @Override
    public String toString() {
        return "ImageContentRemoteData[mOriginatorJid=" + getOriginatorJid() + ", mId=" + getId()+", " + 
                "width=" + mWidth + ", height=" + mHeight + "]";
    }
}
