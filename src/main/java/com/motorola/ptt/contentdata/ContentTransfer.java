/*
 * Base for one content transfer that runs on its own worker thread. start() calls the subclass's
 * performTransfer up to three times while it reports a network error, then unregisters the event
 * observer and reports the outcome to the ContentTransferListener. Subclasses build requests with
 * openHttpConnection, buildAuthorization and buildContentInfoJson, copy bodies with transfer, and
 * report progress through updateProgress, which combines their getOffset and getLength. The
 * mPaused and mAborted flags are shared with the worker thread: pause() sets the first, and a
 * content observer on the conversation event sets the second when the event row is gone.
 */
package com.motorola.ptt.contentdata;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ContentTransfer {

    private static final String TAG = ContentTransfer.class.getSimpleName();

    protected static final int BUFFER_SIZE = 4096;

    protected static final String HEADER_CONTENT_INFO = "Content-Info";

    private static final int MAX_TRIES = 3;

    private static final long INTERVAL_RETRY = 5000; // 5 seconds

    protected final AbstractContentData mContentData;

    protected HttpURLConnection mActiveHttpConnection;

    protected final ContentTransferListener mTransferListener;

    /**
     * Set from the observer's handler thread and read by the transfer thread, hence volatile;
     * nothing here ever clears it once it is true.
     */
    protected volatile boolean mAborted;

    /**
     * Set by pause() from any thread; volatile so the transfer loop sees the change.
     */
    protected volatile boolean mPaused;

    /**
     * Held weakly so a transfer does not keep its listener alive; getProgressListener yields null
     * once the listener has been collected.
     */
    private WeakReference<ContentProgressListener> mWeakProgressListener;

    private final ConversationEvent mConversationEvent;

    private final ContentObserver mObserver;

    /**
     * Created on first use and shared by every transfer of any subclass; nothing here quits it.
     */
    private static HandlerThread sObserverThread;

    /**
     * Synchronized so that concurrent constructors start only one thread; getLooper blocks until
     * that thread's looper exists.
     */
    private static synchronized Looper getObserverLooper() {
        if (sObserverThread == null) {
            sObserverThread = new HandlerThread(TAG);
            sObserverThread.start();
        }
        return sObserverThread.getLooper();
    }

    ContentTransfer(final ConversationEvent conversationEvent, AbstractContentData contentData,
            ContentTransferListener transferListener) {
        super();
        mConversationEvent = conversationEvent;
        mContentData = contentData;
        mTransferListener = transferListener;

        // Transfers share one handler thread so observer callbacks do not run on the
        // caller's looper.
        Looper looper = getObserverLooper();
        Handler handler = new Handler(looper);
        // Runs on the shared handler thread whenever the observed event row changes. It re-queries
        // the event by id and, if the query returns a cursor with no rows (the event was deleted),
        // marks the transfer aborted so that the upload loop stops after its current chunk. A null
        // cursor leaves the flag unchanged.
        mObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                Cursor conversationEventCursor = null;
                ConversationEventDAO dao = new ConversationEventDAO();

                try {
                    conversationEventCursor = dao.getEvent(MainApp.getInstance(), mConversationEvent.getId());
                    if (conversationEventCursor != null && conversationEventCursor.getCount() == 0) {
                        mAborted = true;
                    }
                } finally {
                    if (conversationEventCursor != null) {
                        conversationEventCursor.close();
                    }
                }
            }
        };
    }

    protected abstract TransferResult performTransfer();

    /**
     * The token is read from AccountHelper at call time, so a request built after a token refresh
     * carries the new token.
     */
    protected String buildAuthorization() {
        Context context = MainApp.getInstance().getApplicationContext();
        String token = AccountHelper.getAuthToken(context);

        return "Bearer " + token;
    }

    /**
     * Builds the Content-Info header value. Each present value is Base64-encoded without line
     * wraps, except contentId, which is sent in plain; absent values are left out.
     */
    protected JSONObject buildContentInfoJson() throws JSONException {
        JSONObject jb = new JSONObject();

        String targetJid = mContentData.getTarget();
        if (targetJid != null) {
            jb.put("targetJID", Base64.encodeToString(targetJid.getBytes(), Base64.NO_WRAP));
        }

        String crowdId = mContentData.getCrowdId();
        if (crowdId != null) {
            jb.put("crowdId", Base64.encodeToString(crowdId.getBytes(), Base64.NO_WRAP));
        }

        String id = mContentData.getContentId();
        if (id != null) {
            jb.put("contentId", id);
        }

        String isAutoVoiceNotes = mContentData.isAutoVoiceNotes();
        // The flag is sent only when its string contains "true"; a value such as "false", or null,
        // omits the key instead of sending it.
        if (isAutoVoiceNotes != null && isAutoVoiceNotes.contains("true")) {
            jb.put("isAutoVoiceNotes", Base64.encodeToString(isAutoVoiceNotes.getBytes(), Base64.NO_WRAP));
        }

        String isForwarded = mContentData.isForwarded();
        if (isForwarded != null && isForwarded.contains("true")) {
            jb.put("isForwarded", Base64.encodeToString(isForwarded.getBytes(), Base64.NO_WRAP));
        }

        Long pttNumber = mContentData.getNumberOfStreamedPtt();
        if (pttNumber != null) {
            jb.put("numberOfStreamedPTTs",
                    Base64.encodeToString(pttNumber.toString().getBytes(), Base64.NO_WRAP));
        }

        // Unlike the other keys, ctype is always written, so getType() must not return null here.
        jb.put("ctype", Base64.encodeToString(mContentData.getType().getValue().getBytes(), Base64.NO_WRAP));

        return jb;
    }

    /**
     * Builds the URL from the stored content server address, a slash and the route. An empty or
     * malformed address makes new URL throw MalformedURLException, an IOException that
     * ContentUploader maps to NETWORK_ERROR. The connection is only configured here, not
     * connected.
     */
    protected HttpURLConnection openHttpConnection(String route, Map<String, String> propertyMap) throws IOException {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance());

        String contentServerAddress = sharedPreferences.getString(
                "preference_content_server_address", "");

        StringBuilder builder = new StringBuilder();
        builder.append(contentServerAddress);
        builder.append("/");
        builder.append(route);

        URL url = new URL(builder.toString());
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

        // The connect and the read each fail with an IOException after 20 seconds.
        httpURLConnection.setConnectTimeout(20000);
        httpURLConnection.setReadTimeout(20000);
        httpURLConnection.addRequestProperty("User-Agent", "Omega");

        Set<String> keySet = propertyMap.keySet();
        // Each map entry becomes a request header.
        for (String key : keySet) {
            String value = propertyMap.get(key);
            httpURLConnection.addRequestProperty(key, value);
        }

        return httpURLConnection;
    }

    protected abstract long getOffset();

    protected abstract long getLength();

    /**
     * Reports the overall percent and counts the bytes before the resume offset as done. With
     * offset 1000, length 5000 and 1500 bytes sent now, (1500 + 1000) * 100 / 5000 = 50. Nothing
     * is reported when the length is zero or negative or no listener is attached, which also
     * avoids dividing by zero.
     */
    protected void updateProgress(long bytesTransfered) {
        ContentProgressListener progressListener = getProgressListener();
        if (getLength() > 0 && progressListener != null) {
            int progress = (int) ((bytesTransfered + getOffset()) * 100 / getLength());
            progressListener.onProgressUpdate(progress);
        }
    }

    /**
     * Reads the active connection's error body into a string with the platform default charset.
     * Returns null when there is no error stream or when reading fails; in that case the
     * IOException is dropped. mActiveHttpConnection must already be set.
     */
    protected String downloadErrorMessage() {
        String errorMessage = null;

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        InputStream errorStream = mActiveHttpConnection.getErrorStream();

        if (errorStream != null) {

            try {
                transfer(errorStream, bo);

                errorMessage = new String(bo.toByteArray());
            } catch (IOException e) {
            } finally {
                try {
                    bo.close();
                    errorStream.close();
                } catch (IOException e) {
                    OLog.e(TAG, "Error closing streams when downloading error message.");
                }
            }
        }

        return errorMessage;
    }

    /**
     * Copies until read returns 0 or -1, flushing after each chunk of up to BUFFER_SIZE bytes;
     * neither stream is closed here.
     */
    protected void transfer(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        int bytesTransfered;

        while ((bytesTransfered = from.read(buffer)) > 0) {
            to.write(buffer, 0, bytesTransfered);
            to.flush();
        }
    }

    /**
     * Runs the transfer and every listener callback on a new thread, so listeners must not assume
     * they are on the caller's thread.
     */
    public void start() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int tries = 0;
                TransferResult result = TransferResult.NETWORK_ERROR;

                // Only NETWORK_ERROR is retried, for at most MAX_TRIES attempts in total; a
                // 5-second pause follows each NETWORK_ERROR result, including the last one. Any
                // other result ends the loop at once.
                do {
                    result = performTransfer();

                    if (result == TransferResult.NETWORK_ERROR && tries < MAX_TRIES) {
                        SystemClock.sleep(INTERVAL_RETRY);
                    }

                    tries++;
                } while (tries < MAX_TRIES && result == TransferResult.NETWORK_ERROR);

                // The observer is dropped before the outcome is reported, on every path out of the
                // loop.
                unregisterObserver();

                switch (result) {
                    case SUCCESS:
                        mTransferListener.onTransferFinished(ContentTransfer.this);
                        break;
                    case PAUSED:
                        mTransferListener.onTransferPaused(ContentTransfer.this);
                        break;
                    case ABORTED:
                        mTransferListener.onTransferAborted(ContentTransfer.this);
                        break;
                    // A NETWORK_ERROR left after the last try, and every other result that is not
                    // handled above, goes to onTransferFailed with that result.
                    default:
                        mTransferListener.onTransferFailed(ContentTransfer.this, result);
                        break;
                }
            }
        });

        t.start();
    }

    /**
     * Only sets the flag. ContentUploader checks it after the handshake and after each chunk, and
     * start() then reports onTransferPaused.
     */
    protected void pause() {
        mPaused = true;
    }

    void setProgressListener(ContentProgressListener progressListener) {
        if (progressListener != null) {
            mWeakProgressListener = new WeakReference<ContentProgressListener>(progressListener);
        } else {
            mWeakProgressListener = null;
        }
    }

    protected ContentProgressListener getProgressListener() {
        return mWeakProgressListener == null ? null : mWeakProgressListener.get();
    }

    public String getAddress() {
        return mContentData.getConversationAddress();
    }

    public ConversationEvent getConversationEvent() {
        return mConversationEvent;
    }

    /**
     * Events with id -1 get no observer and so cannot be aborted this way. Only changes to this
     * exact event URI are observed, not changes to its descendants.
     */
    protected void registerObserver() {
        if (mConversationEvent.getId() != -1) {
            Uri uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_EVENTS_URI,
                    mConversationEvent.getId());
            Context context = MainApp.getInstance().getApplicationContext();
            ContentResolver resolver = context.getContentResolver();
            resolver.registerContentObserver(uri, false, mObserver);
        }
    }

    private void unregisterObserver() {
        Context context = MainApp.getInstance().getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(mObserver);
    }

    /**
     * Default for transfers that have no content id; ContentUploader overrides it.
     */
    public String getContentId() {
        return null;
    }

    /**
     * Default used when no local file path is known.
     */
    public String getFilePath() {
        return null;
    }
}
