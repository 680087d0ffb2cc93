/*
 * Brings media picked through content URIs into app storage and reports failures through an
 * optional, weakly held listener. Outgoing files are streamed byte for byte to a unique path.
 * Outgoing images and the user's profile picture are decoded to a bitmap with retries, checked
 * against free space and written by ImageUtils. Only the application context is kept.
 */
package com.motorola.ptt.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.image.ImageUtils;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public final class MediaProcessor {

    /**
     * Failure kinds delivered to the listener.
     */
    public enum MediaError {
        INVALID_FILE,
        CANT_DB_INSERT,
        CANT_LOAD_MEDIA,
        NO_STORAGE_PERMISSION,
        INSUFFICIENT_SPACE
    }

    public interface ProcessorListener {
        void notifyProcessError(MediaError error);
    }

    private static final String TAG = MediaProcessor.class.getSimpleName();
    private static final int MAX_GET_BITMAP_ATTEMPTS = 3;

    private final Context mContext;

    /**
     * Held weakly so the processor does not keep the listener alive; once the listener is
     * collected, failures are dropped silently.
     */
    private WeakReference<ProcessorListener> mMediaErrorListener;

    public MediaProcessor(Context context){
        // The application context keeps the processor from holding on to an Activity.
        this.mContext = context.getApplicationContext();
    }

    public void setProcessListener(ProcessorListener processorListener) {
        // Passing null clears the listener.
        this.mMediaErrorListener = processorListener != null ? new WeakReference<>(processorListener) : null;
    }

    /**
     * Returns the path of the copy, or null on failure. Every unsuccessful path, including a null
     * stream or null file info, reports CANT_LOAD_MEDIA from the finally block, even when an
     * IOException propagates.
     */
    public String processOutgoingFile(final Uri uri) throws IOException {
        boolean isSuccess = false;
        String storeFilePath = null;

        // Read access is granted to this package before opening and revoked once the copy has
        // finished normally.
        this.mContext.grantUriPermission(this.mContext.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (InputStream inputStream = this.mContext.getContentResolver().openInputStream(uri)) {
            FileUtils.FileInfo fileInfo = FileUtils.getFileInfo(this.mContext, uri);
            if (inputStream != null && fileInfo != null) {
                String fileName = fileInfo.getCompleteName();
                storeFilePath = MediaUtils.generateUniqueFilePath(this.mContext,
                        ConversationEvent.EventDirection.Outgoing, fileName);
                if (!TextUtils.isEmpty(storeFilePath)) {
                    // The folder is everything before the last separator, so "/data/app/out/a.pdf"
                    // gives "/data/app/out". If mkdirs fails, opening the output stream throws,
                    // the inner catch handles it and the path becomes null.
                    String folderPath = storeFilePath.substring(0, storeFilePath.lastIndexOf(File.separatorChar));
                    File folder = new File(folderPath);
                    folder.mkdirs();

                    try (OutputStream outputStream = new FileOutputStream(storeFilePath)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // read returns -1 at the end of the stream, which ends the loop.
                        while ((len = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, len);
                        }
                        isSuccess = true;
                    } catch (IOException e) {
                        OLog.e(TAG, "Fail to copying the file.");
                        // A failure while closing after a complete copy still counts as success
                        if (!isSuccess) {
                            storeFilePath = null;
                        }
                    }
                } else {
                    storeFilePath = null;
                }
            }
        } catch (FileNotFoundException e) {
            OLog.e(TAG, "Fail to copy file.");
        } finally {
            if (!isSuccess) {
                notifyProcessFail(MediaError.CANT_LOAD_MEDIA);
            }
        }

        this.mContext.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return storeFilePath;
    }

    /**
     * Returns true only when the path is non-empty, the bitmap decodes, there is enough space and
     * storing succeeds. Each failing branch reports exactly one error, and an empty path is
     * reported as NO_STORAGE_PERMISSION.
     */
    private boolean processBitmap(String storeFilePath, Uri input) {
        boolean isSuccess = !TextUtils.isEmpty(storeFilePath);
        if (isSuccess) {
            Bitmap bitmap = getBitmap(input);
            if (bitmap != null) {
                // The space check uses the bitmap's in-memory size, for example 1000x1000
                // ARGB_8888 needs 4,000,000 bytes.
                if (ImageUtils.hasSufficientSpace(mContext, bitmap.getByteCount())) {
                    isSuccess = ImageUtils.storeImage(input, bitmap, storeFilePath);
                    if (!isSuccess) {
                        OLog.e(TAG, "Error to store bitmap to our folder");
                        notifyProcessFail(MediaError.NO_STORAGE_PERMISSION);
                    }
                } else {
                    OLog.e(TAG, "Error to store bitmap to our folder. Insufficient space.");
                    isSuccess = false;
                    notifyProcessFail(MediaError.INSUFFICIENT_SPACE);
                }
                // Pixel memory is freed whatever the store result; the bitmap is not used
                // afterwards.
                bitmap.recycle();
            } else {
                OLog.e(TAG, "Error to load bitmap.");
                isSuccess = false;
                notifyProcessFail(MediaError.CANT_LOAD_MEDIA);
            }
        } else {
            OLog.e(TAG, "Error to create image folder");
            notifyProcessFail(MediaError.NO_STORAGE_PERMISSION);
        }

        return isSuccess;
    }


    private void notifyProcessFail(MediaError error) {
        if(this.mMediaErrorListener != null) {
            ProcessorListener listener = this.mMediaErrorListener.get();
            if (listener != null) {
                listener.notifyProcessError(error);
            }
        }
    }

    /**
     * The generated path is returned even when processing failed, and failure is signalled only
     * through the listener.
     */
    public String processOutgoingImage(String group, Uri input) {
        String storeFilePath = ImageUtils.generateFileName(this.mContext, group, ConversationEvent.EventDirection.Outgoing);
        processBitmap(storeFilePath, input);
        return storeFilePath;
    }

    /**
     * Writes over the stored profile image at its fixed path.
     */
    public boolean processMyProfile(final Uri in) {
        String profilePath = ProfileUtils.getMyProfile().getImagePath(this.mContext);
        return processBitmap(profilePath, in);
    }

    /**
     * Tries up to three times and sleeps 50 ms after each null result, so three nulls block the
     * caller for about 150 ms before null is returned. An IOException stops the retries at once.
     */
    private Bitmap getBitmap(Uri in) {
        Bitmap bitmap = null;
        int attempts = 0;
        while(bitmap == null && attempts < MAX_GET_BITMAP_ATTEMPTS) {
            try {
                bitmap = ImageUtils.getBitmapFromUri(mContext, in);
                if (bitmap == null) {
                    SystemClock.sleep(50);
                    attempts++;
                }
            } catch (IOException e) {
                OLog.e(TAG, "Error getting bitmap from uri: " + in, e);
                break;
            }
        }
        return bitmap;
    }

}
