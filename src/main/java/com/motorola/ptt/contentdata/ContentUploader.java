/*
 * Uploads request content to the content server and resumes from an offset the server gives.
 * performTransfer can first post the metadata JSON to the handshake route, whose reply supplies
 * the offset and the content id. Then, unless the transfer is paused, it announces the start,
 * registers the deletion observer and streams the content from that offset in chunks with a
 * Content-Range header. A 401 on either request refreshes the auth token and repeats that request
 * once, guarded by mRetryingAuth. IOExceptions become NETWORK_ERROR, which ContentTransfer.start
 * retries, and JSON failures become FATAL_ERROR.
 */
package com.motorola.ptt.contentdata;

import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.subscription.TokenRetrieval;
import com.motorola.ptt.util.HttpsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ContentUploader extends ContentTransfer {

    private static final String TAG = ContentUploader.class.getSimpleName();

    /**
     * Set from the handshake reply and again from a successful upload reply; it is null until
     * then.
     */
    private String mContentId;

    /**
     * Byte position to resume from, as given by the handshake; it stays 0 when no handshake runs.
     */
    private long mOffset;

    /**
     * True only while a request is being repeated after a 401, so a second 401 fails instead of
     * recursing again; the finally blocks reset it.
     */
    private boolean mRetryingAuth;

    ContentUploader(ConversationEvent event, AbstractContentData media,
            ContentTransferListener contentTransferListener) {
        super(event, media, contentTransferListener);
    }

    @Override
    public String getContentId() {
        return mContentId;
    }

    @Override
    protected long getLength() {
        // Total content length from the request data, used for progress and for the Content-Range
        // header.
        return getContentRequestData().getLength();
    }

    @Override
    protected long getOffset() {
        return mOffset;
    }

    /**
     * Chunked streaming with length 0 uses the default chunk size, so the body is sent as it is
     * written rather than buffered whole. setDoOutput makes the request a POST. Both the handshake
     * and the upload go through this override.
     */
    @Override
    protected HttpURLConnection openHttpConnection(String route, Map<String, String> propertyMap)
            throws IOException {
        HttpURLConnection connection = super.openHttpConnection(route, propertyMap);
        connection.setChunkedStreamingMode(0);
        connection.setDoOutput(true);

        return connection;
    }

    @Override
    protected TransferResult performTransfer() {
        TransferResult transferResult = TransferResult.SUCCESS;

        try {
            // The handshake is skipped when there is no handshake route.
            if (!TextUtils.isEmpty(getContentRequestData().getHandshakeRoute())) {
                HandshakeResponseData handshakeResponse = handshake();
    
                if (handshakeResponse.isSuccess()) {
                    processHandshakeResponse(handshakeResponse);
                } else {
                    transferResult = TransferResult.HANDSHAKE_ERROR;
                }
            }
            
            // Checked after the handshake, so a pause requested in the meantime returns PAUSED
            // before any content is sent; it also replaces a HANDSHAKE_ERROR.
            if(mPaused) {
                transferResult = TransferResult.PAUSED;
            }

            // The content id is copied into the data, and the observer registered, only when the
            // upload really begins.
            if (transferResult == TransferResult.SUCCESS) {
                mTransferListener.onTransferStarted(this);
                mContentData.setContentId(getContentId());
                registerObserver();
                transferResult = uploadContent();
            }
        } catch (JSONException e) {
            OLog.e(TAG, "Fail to build content info to json", e);
            transferResult = TransferResult.FATAL_ERROR;
        } catch (IOException e) {
            OLog.e(TAG, "Fail to read/write the content", e);
            transferResult = TransferResult.NETWORK_ERROR;
        }

        return transferResult;
    }

    /**
     * Sends the metadata JSON on a fresh handshake connection and wraps the status and body bytes.
     * A JSONException from parsing the reply reaches performTransfer and becomes FATAL_ERROR. The
     * finally block disconnects whichever connection is active, including one that replaced the
     * first after a 401.
     */
    private HandshakeResponseData handshake() throws IOException, JSONException {
        ByteArrayInputStream bi = null;
        ByteArrayOutputStream bo = null;

        try {
            AbstractContentRequestData contentRequestData = getContentRequestData();

            mActiveHttpConnection = openHandshakeConnection();

            JSONObject metaData = contentRequestData.buildMetaDataJson();

            // A ByteArrayInputStream is used because sendHttpRequest may reset() it to resend the
            // same bytes after a 401.
            bi = new ByteArrayInputStream(metaData.toString().getBytes());

            bo = new ByteArrayOutputStream();

            HttpsUtils.HttpResponse httpResponse = sendHttpRequest(bi, bo);

            return new HandshakeResponseData(httpResponse, bo.toByteArray());
        } finally {
            try {
                if (bi != null) {
                    bi.close();
                }

                if (bo != null) {
                    bo.close();
                }
            } catch (IOException e) {
                OLog.e(TAG, "Error closing streams.");
            }

            if (mActiveHttpConnection != null) {
                mActiveHttpConnection.disconnect();
            }
        }
    }

    /**
     * Opens the content at the current offset, posts it and interprets the status. PAUSED, ABORTED
     * and NETWORK_ERROR from uploadData are returned unchanged; the response code is read only
     * after a full send.
     */
    private TransferResult uploadContent() throws IOException, JSONException {
        TransferResult transferResult = TransferResult.FATAL_ERROR;
        AbstractContentRequestData content = getContentRequestData();
        InputStream contentInputStream = null;

        try {
            contentInputStream = content.openInputStream(getOffset());

            // A null stream means the content could not be opened; FATAL_ERROR is not retried by
            // start().
            if (contentInputStream == null) {
                OLog.e(TAG, "Input stream null.");
                transferResult = TransferResult.FATAL_ERROR;
            } else {
                JSONObject contentInfoJson = buildContentInfoJson();
                // Replaces any contentId set by buildContentInfoJson; if mContentId is null,
                // org.json's put removes the key instead.
                contentInfoJson.put("contentId", mContentId);

                long length = content.getLength();
                String contentRange;
                
                if (length == getOffset()) {
                    contentRange = "bytes */" + length;
                } else {
                    contentRange = "bytes " + getOffset() + "-" + (length - 1) + "/" + length;
                }

                HashMap<String, String> headerProperties = new HashMap<String, String>();
                headerProperties.put(HEADER_CONTENT_INFO, contentInfoJson.toString());
                headerProperties.put("Authorization", buildAuthorization());
                headerProperties.put("Content-Type", content.getMimeType());
                headerProperties.put("Content-Range", contentRange);

                mActiveHttpConnection = openHttpConnection(content.getUploadRoute(),
                        headerProperties);

                transferResult = uploadData(contentInputStream);

                if (transferResult == TransferResult.SUCCESS) {
                    int responseCode = mActiveHttpConnection.getResponseCode();

                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                            String contentInfo = mActiveHttpConnection.getHeaderField(HEADER_CONTENT_INFO);

                            if (contentInfo != null) {
                                JSONObject json = new JSONObject(contentInfo);
                                mContentId = json.getString("contentId");
                            }

                            transferResult = TransferResult.SUCCESS;
                            break;
                        // On 401 the token is refreshed and the whole upload restarts once from
                        // the same offset; with no account or a second 401 the upload fails.
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            final MainApp mainApp = MainApp.getInstance();
                            transferResult = TransferResult.FATAL_ERROR;

                            if (!mRetryingAuth && AccountHelper.getCurrentAccount(mainApp) != null) {
                                String authToken = new TokenRetrieval().requestToken(mainApp);
                                AccountHelper.setAuthToken(mainApp, authToken);
                                mRetryingAuth = true;
                                try {
                                    transferResult = uploadContent();
                                } finally {
                                    mRetryingAuth = false;
                                }
                            }
                            break;
                        default:
                            OLog.e(TAG, "Fail to upload content.");
                            transferResult = TransferResult.FATAL_ERROR;
                            break;
                    }
                }
            }
        } finally {
            if (mActiveHttpConnection != null) {
                mActiveHttpConnection.disconnect();
            }

            if (contentInputStream != null) {
                try {
                    contentInputStream.close();
                } catch (IOException e) {
                    OLog.e(TAG, "Eroor trying to close the InputStream.");
                }
            }
        }

        return transferResult;
    }

    /**
     * Streams chunks of up to BUFFER_SIZE bytes to the connection and updates progress after each
     * one. A failed write marks NETWORK_ERROR, and the loop then stops at its next read; a pause
     * or abort disconnects and stops the loop the same way. An IOException from getOutputStream or
     * read gives FATAL_ERROR unless a result was already set.
     */
    private TransferResult uploadData(InputStream contentInputStream) {
        byte[] buffer = new byte[BUFFER_SIZE];

        TransferResult result = TransferResult.SUCCESS;

        OutputStream httpOutputStream = null;
        long totalBytesTransferred = 0;

        try {
            httpOutputStream = mActiveHttpConnection.getOutputStream();

            int bytesTransferred;

            while ((bytesTransferred = contentInputStream.read(buffer)) > 0) {
                if(result != TransferResult.SUCCESS) {
                    break;
                }
                
                try {
                    httpOutputStream.write(buffer, 0, bytesTransferred);
                    httpOutputStream.flush();
                } catch(IOException e) {
                    result = TransferResult.NETWORK_ERROR;
                }
                
                totalBytesTransferred += bytesTransferred;
                updateProgress(totalBytesTransferred);

                // Pause takes precedence over abort when both are set. Both are checked only after
                // a chunk, so one more read happens before the loop exits.
                if (mPaused) {
                    result = TransferResult.PAUSED;
                    mActiveHttpConnection.disconnect();
                } else if (mAborted) {
                    result = TransferResult.ABORTED;
                    mActiveHttpConnection.disconnect();
                }
            }

        } catch (IOException e) {
            if (result == TransferResult.SUCCESS) {
                result = TransferResult.FATAL_ERROR;
            }
        } finally {
            if (httpOutputStream != null) {
                try {
                    httpOutputStream.close();
                } catch (IOException e) {
                    OLog.e(TAG, "Error closing httpOutputStream.");
                }
            }

            // Listeners get onProgressFinished whatever the result, as long as one is still
            // attached.
            ContentProgressListener progressListener = getProgressListener();

            if (progressListener != null) {
                progressListener.onProgressFinished();
            }
        }

        return result;
    }

    /**
     * Headers are the JSON body type, the bearer token and Content-Info. They are built anew on
     * each call, so the retry after a 401 picks up the refreshed token.
     */
    private HttpURLConnection openHandshakeConnection() throws IOException, JSONException {
        HashMap<String, String> headerProperties = new HashMap<String, String>();
        headerProperties.put("Content-Type", "application/json");
        headerProperties.put("Authorization", buildAuthorization());
        headerProperties.put(HEADER_CONTENT_INFO, buildContentInfoJson().toString());

        return openHttpConnection(getContentRequestData().getHandshakeRoute(), headerProperties);
    }

    /**
     * Writes the metadata, then handles the status. On 400 the error body is read into the
     * message; on 401 the token is refreshed and the request is repeated once; on any other status
     * the body is copied into bo. For other error statuses getInputStream throws IOException,
     * which performTransfer maps to NETWORK_ERROR.
     */
    private HttpsUtils.HttpResponse sendHttpRequest(InputStream metaDataInputStream, OutputStream bo)
            throws IOException, JSONException {
        transfer(metaDataInputStream, mActiveHttpConnection.getOutputStream());

        int responseCode = mActiveHttpConnection.getResponseCode();
        String errorResponse = null;

        switch (responseCode) {
            default:
                transfer(mActiveHttpConnection.getInputStream(), bo);
                break;

            case HttpURLConnection.HTTP_BAD_REQUEST:
                errorResponse = downloadErrorMessage();
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                final MainApp mainApp = MainApp.getInstance();

                // With no current account, or while already retrying, the 401 is returned as it is
                // and the handshake reports HANDSHAKE_ERROR.
                if (!mRetryingAuth && AccountHelper.getCurrentAccount(mainApp) != null) {
                    String authToken = new TokenRetrieval().requestToken(mainApp);
                    AccountHelper.setAuthToken(mainApp, authToken);
                    // The metadata goes again, once, on a new connection that carries the new
                    // token.
                    mActiveHttpConnection.disconnect();
                    mActiveHttpConnection = openHandshakeConnection();
                    // reset returns the ByteArrayInputStream to its start, since no mark was set.
                    metaDataInputStream.reset();
                    mRetryingAuth = true;
                    try {
                        return sendHttpRequest(metaDataInputStream, bo);
                    } finally {
                        mRetryingAuth = false;
                    }
                }
                break;
        }

        return new HttpsUtils.HttpResponse(responseCode, errorResponse, mActiveHttpConnection.getHeaderFields());
    }

    /**
     * Precondition: the content data given to this uploader must be an AbstractContentRequestData;
     * otherwise this cast throws ClassCastException.
     */
    private AbstractContentRequestData getContentRequestData() {
        return (AbstractContentRequestData) mContentData;
    }

    private void processHandshakeResponse(HandshakeResponseData mediaResponseData) {
        if (mediaResponseData != null && mediaResponseData.isSuccess()) {
            mOffset = mediaResponseData.getOffset();
            mContentId = mediaResponseData.getContentId();
        }
    }

    /**
     * Parses a handshake reply. Success means status 200 or 206; the contentId then comes from the
     * Content-Info header JSON, if present, and the offset from the body's "offset" field. For
     * example, a body of {"offset":2048} makes the upload resume at byte 2048. A body without that
     * field throws JSONException.
     */
    private final class HandshakeResponseData {

        private static final String PROP_OFFSET = "offset";

        private final boolean mSuccess;

        private long mOffset;

        private String mContentId;

        HandshakeResponseData(HttpsUtils.HttpResponse httpResponse, byte[] content) throws JSONException {
            int statusCode = httpResponse.getStatusCode();
            mSuccess = statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL;

            if (mSuccess) {
                String contentInfo = httpResponse
                        .getHeaderField(HEADER_CONTENT_INFO);

                if (contentInfo != null) {
                    JSONObject contentInfoJson = new JSONObject(contentInfo);
                    mContentId = contentInfoJson.getString("contentId");
                }

                JSONObject json = new JSONObject(new String(content));
                mOffset = json.getLong(PROP_OFFSET);
            }
        }

        public String getContentId() {
            return mContentId;
        }

        public long getOffset() {
            return mOffset;
        }

        public boolean isSuccess() {
            return mSuccess;
        }
    }
}
