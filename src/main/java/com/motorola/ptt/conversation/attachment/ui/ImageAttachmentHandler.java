/*
 * Sends one image: it checks that the source URI opens, has MediaProcessor make an outgoing copy,
 * and passes that copy's URI to the ContentManager. If the handler was built with deleteOriginal,
 * the source is deleted afterwards. Processing errors go to the listener set through
 * setMediaProcessListener. sendFile itself returns only SUCCESS or ATTACH_ERROR.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.MediaProcessor;
import com.motorola.ptt.util.FileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

final class ImageAttachmentHandler extends AttachmentHandler {

    private static final String TAG = "ImageAttachmentHandler";
    private final MediaProcessor mMediaProcessor;
    /**
     * Set once at construction and applied to every image this handler sends.
     */
    private final boolean mDeleteOriginal;
    private int mSentImagesCount = 0;

    ImageAttachmentHandler(Context context, boolean deleteOriginal) {
        this.mMediaProcessor = new MediaProcessor(context);
        this.mDeleteOriginal = deleteOriginal;
    }

    void setMediaProcessListener(MediaProcessor.ProcessorListener listener) {
        mMediaProcessor.setProcessListener(listener);
    }

    @Override
    public int sendFile(Context context, Uri uri, String address,
                        final boolean isForwarded) {

        InputStream inputFileStream = null;
        int status = ATTACH_ERROR;
        try {
            ContentResolver resolver = context.getContentResolver();
            inputFileStream = resolver.openInputStream(uri);
            // The stream is opened only to confirm the source is readable. It is never read and is
            // closed in finally.
            if (inputFileStream != null) {
                String newUri = mMediaProcessor.processOutgoingImage(address, uri);
                // A null or empty path from processing, or a missing ContentManager, leaves the
                // status at ATTACH_ERROR.
                if (mContentManager != null && !TextUtils.isEmpty(newUri)) {
                    mContentManager.sendImage(Uri.parse(newUri), address, isForwarded);
                    // The source is deleted only after sendImage has been given the processed
                    // copy's URI.
                    if (mDeleteOriginal) {
                        FileUtils.deleteFileFromUri(context, uri);
                    }
                    status = SUCCESS;
                    mSentImagesCount++;
                }
            } else {
                OLog.e(TAG, "Fail to open input stream.");
            }
        } catch (FileNotFoundException e) {
            OLog.e(TAG, "Failed to get file size - File not found.", e);
        } finally {
            if (inputFileStream != null) {
                try {
                    inputFileStream.close();
                } catch (IOException ignored) {
                    // Ignored
                }
            }
        }
        return status;
    }

    /**
     * Counts successful sends on this handler instance; it is never reset.
     */
    public int getSentImagesCount() {
        return mSentImagesCount;
    }
}
