/*
 * Downloads remote content into a local file over HTTP, resuming from the bytes already stored.
 * performTransfer sends a ranged request with authorization and content info headers and maps the
 * response code to a TransferResult. For a 200 or 206 it hands off to downloadFile, which copies
 * the body into the file in 4096-byte chunks while reporting progress and checking the pause and
 * abort flags. The connection, listener and flags are inherited.
 */
package com.motorola.ptt.contentdata;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.contentdata.exception.InsufficientStorageException;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.subscription.TokenRetrieval;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ContentDownloader extends ContentTransfer {

    private static final String TAG = ContentDownloader.class.getSimpleName();

    /**
     * True only during the nested call made after a 401. That call therefore skips the start
     * notification and observer registration, and it cannot retry again.
     */
    private boolean mRetryingAuth;

    ContentDownloader(ConversationEvent conversationEvent,
            AbstractFileContentRemoteData contentData, ContentTransferListener transferListener) {
        super(conversationEvent, contentData, transferListener);
    }

    private AbstractFileContentRemoteData getFileContentRemoteData() {
        return (AbstractFileContentRemoteData)mContentData;
    }

    @Override
    public String getFilePath() {
        return getFileContentRemoteData().getFilePath();
    }

    @Override
    protected long getLength() {
        // Content-Length of the open connection, so for a 206 it is the remaining bytes rather
        // than the full size. It is -1 when the server sends no length and 0 when there is no
        // connection.
        return mActiveHttpConnection == null ? 0 : mActiveHttpConnection.getContentLength();
    }

    @Override
    protected long getOffset() {
        return getFileContentRemoteData().getOffset();
    }

    @Override
    protected TransferResult performTransfer() {

        TransferResult result = TransferResult.ABORTED;

        if (!mRetryingAuth) {
            mTransferListener.onTransferStarted(this);

            registerObserver();
        }

        try {

            AbstractFileContentRemoteData contentData = getFileContentRemoteData();

            JSONObject contentInfoJson = buildContentInfoJson();

            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Authorization", buildAuthorization());
            extraHeaders.put("Content-Info", contentInfoJson.toString());
            // Requests everything from the stored length on. With 1000 bytes stored the header is
            // bytes=1000-, and with nothing stored it is bytes=0-.
            extraHeaders.put("Range", "bytes=" + getOffset() + "-");

            mActiveHttpConnection = openHttpConnection(contentData.getDownloadRoute(), extraHeaders);

            int responseCode = mActiveHttpConnection.getResponseCode();

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                // A 206 reply appends to the stored bytes; a 200 reply restarts the file.
                case HttpURLConnection.HTTP_PARTIAL: {
                    result = downloadFile();
                    break;
                }
                case HttpURLConnection.HTTP_NOT_FOUND: {
                    OLog.w(TAG, "Content expired.");
                    result = TransferResult.MEDIA_NOT_AVAILABLE;
                    break;
                }
                // On 401 the token is refreshed and the whole transfer is retried once by recursion.
                // Without a current account the result stays ABORTED.
                case HttpURLConnection.HTTP_UNAUTHORIZED: {
                    MainApp application = MainApp.getInstance();
                    // If we have a current account, request a new auth token and retry
                    if (!mRetryingAuth && AccountHelper.getCurrentAccount(application) != null) {
                        AccountHelper.setAuthToken(application,
                                new TokenRetrieval().requestToken(application));
                        // Set before the nested call so that call neither notifies start again nor
                        // retries a second 401. The finally resets it even if the retry throws.
                        mRetryingAuth = true;
                        try {
                            result = performTransfer();
                        } finally {
                            mRetryingAuth = false;
                        }
                    }
                    break;
                }
                // Any other code is fatal, and the text from downloadErrorMessage is logged.
                default:
                    result = TransferResult.FATAL_ERROR;

                    String error = downloadErrorMessage();
                    OLog.e(TAG, "Error Downloading content: " + error);
            }
        } catch (JSONException j) {
            OLog.e(TAG, "Fail to build content info to json", j);
            result = TransferResult.FATAL_ERROR;
        } catch (FileNotFoundException e) {
            OLog.e(TAG, "Fail to get file output stream", e);
            result = TransferResult.FATAL_ERROR;
        } catch (IOException e) {
            // Caught after its subclass FileNotFoundException, so only other I/O failures, such as
            // a failed response read, become NETWORK_ERROR.
            OLog.e(TAG, "An error occurred during download", e);
            result = TransferResult.NETWORK_ERROR;
        } finally {
            // Runs on every outcome, including after downloadFile has already disconnected on
            // pause or abort.
            if (mActiveHttpConnection != null) {
                mActiveHttpConnection.disconnect();
            }
        }

        return result;
    }

    private TransferResult downloadFile() {
        TransferResult result = TransferResult.SUCCESS;
        InputStream inputStream = null;
        OutputStream fos = null;

        // Each 4096-byte chunk is flushed before progress is updated, so the file length, which is
        // the next resume offset, includes every counted chunk.
        byte[] byteBuffer = new byte[4096];
        int bytesRead;
        long totalBytesRead = 0;

        try {
            inputStream = mActiveHttpConnection.getInputStream();

            // Create and update the file.
            AbstractFileContentRemoteData contentData = getFileContentRemoteData();
            // A new file is created when nothing is stored yet or when the server sends the whole
            // content, so a partial download keeps its existing bytes only on a ranged reply.
            if (getOffset() == 0
                    || mActiveHttpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                boolean fileAvailable = contentData.prepareNewFile();
                if (fileAvailable) {
                    mTransferListener.onFileCreated(this);
                }
            }

            fos = contentData.getFileOutputStream();
            if (fos != null) {
                // The loop ends when read returns -1 or 0, or when result has left SUCCESS.
                // Because the read comes first in the condition, one more read is attempted after
                // a status change.
                while ((bytesRead = inputStream.read(byteBuffer)) > 0
                        && result == TransferResult.SUCCESS) {

                    try {
                        fos.write(byteBuffer, 0, bytesRead);
                        fos.flush();
                    } catch (IOException ioe) { // insufficient space
                        // A write failure is treated as lack of space. The chunk is still counted,
                        // and the loop ends at its next check.
                        result = TransferResult.INSUFFICIENT_STORAGE;
                    }
                    totalBytesRead += bytesRead;

                    updateProgress(totalBytesRead);

                    // Pause is checked before abort, so with both flags set the result is PAUSED.
                    // Disconnecting stops the stream the next read uses.
                    if (mPaused) {
                        result = TransferResult.PAUSED;
                        mActiveHttpConnection.disconnect();
                    } else if (mAborted) {
                        result = TransferResult.ABORTED;
                        mActiveHttpConnection.disconnect();
                    }
                }

                if (totalBytesRead == 0) {
                    result = TransferResult.NETWORK_ERROR;
                    OLog.e(TAG, "0 bytes transferred... Setting result to "
                            + "network error to force retry.");
                }

            } else {
                result = TransferResult.FATAL_ERROR;
            }
        } catch (FileNotFoundException | InsufficientStorageException e) {
            // Raised when the output file cannot be opened or prepareNewFile finds no path.
            result = TransferResult.INSUFFICIENT_STORAGE;
        } catch (IOException e) {
            // A read that fails after a pause or abort disconnect keeps PAUSED or ABORTED. Only a
            // failure during an otherwise successful run becomes NETWORK_ERROR.
            if (result == TransferResult.SUCCESS) {
                result = TransferResult.NETWORK_ERROR;
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                OLog.e(TAG, "Error closing streams.");
            }
            // The listener is told the copy finished whatever the result, after the streams are
            // closed.
            ContentProgressListener progressListener = getProgressListener();
            if (progressListener != null) {
                progressListener.onProgressFinished();
            }
        }

        return result;
    }

}
