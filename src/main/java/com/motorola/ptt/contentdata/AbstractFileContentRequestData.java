package com.motorola.ptt.contentdata;

import android.content.ContentResolver;
import android.net.Uri;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Upload source read from a content Uri. The length is read once at construction and is 0 when the
 * file info cannot be resolved.
 */
abstract class AbstractFileContentRequestData extends AbstractContentRequestData {

    private static final String TAG = AbstractFileContentRequestData.class.getSimpleName();

    private final Uri mFileUri;
    private long mLength;

    AbstractFileContentRequestData(String originatorJId, String addressJid, Uri uri)
            throws InvalidUserException {
        super(originatorJId, addressJid);

        mFileUri = uri;
        FileUtils.FileInfo fileInfo = FileUtils.getFileInfo(MainApp.getInstance()
                .getApplicationContext(), mFileUri);

        mLength = fileInfo == null ? 0 : fileInfo.getSize();
    }

    public long getLength() {
        return mLength;
    }

    public String getMimeType() {
        return "application/octet-stream";
    }

    /**
     * Returns a stream already moved to the offset, or null when the resolver yields none or the
     * open fails with a state or permission error. Throws IOException if fewer bytes are reported
     * available than the offset.
     */
    @Override
    InputStream openInputStream(final long offset)
            throws IOException {
        InputStream inputStream = null;
        ContentResolver cr = MainApp.getInstance().getApplicationContext()
                .getContentResolver();
        try {
            inputStream = cr.openInputStream(mFileUri);
            if (inputStream != null) {
                // The check uses available() as the byte count, so an offset equal to it is
                // accepted and leaves nothing to read.
                if (inputStream.available() >= offset) {
                    // skip() is used to move to the offset
                    if (offset > 0) {
                        inputStream.skip(offset);
                    }
                } else {
                    throw new IOException("Offset (" + offset
                            + ") is greater than number of bytes available ("
                            + inputStream.available() + ")");
                }
            }
        } catch (IllegalStateException | SecurityException e) {
            OLog.e(TAG, "Could't open input stream to file URI", e);
        }
        return inputStream;
    }
}
