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
     * open fails with a state or permission error. Throws IOException if the offset is beyond the
     * known length or the end of the stream.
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
                // The check uses the file length when known, so an offset equal to it is
                // accepted and leaves nothing to read.
                if (mLength <= 0 || mLength >= offset) {
                    // skip() is used to move to the offset
                    if (offset > 0) {
                        long remaining = offset;
                        while (remaining > 0) {
                            long skipped = inputStream.skip(remaining);
                            if (skipped <= 0) {
                                if (inputStream.read() < 0) {
                                    throw new IOException("End of stream reached before offset ("
                                            + offset + ")");
                                }
                                skipped = 1;
                            }
                            remaining -= skipped;
                        }
                    }
                } else {
                    throw new IOException("Offset (" + offset
                            + ") is greater than file length ("
                            + mLength + ")");
                }
            }
        } catch (IllegalStateException | SecurityException e) {
            OLog.e(TAG, "Could't open input stream to file URI", e);
        }
        return inputStream;
    }
}
