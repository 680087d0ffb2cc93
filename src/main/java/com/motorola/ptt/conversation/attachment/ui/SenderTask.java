/*
 * Sends attachments in an async task: the UI thread checks the item count and shows progress, a
 * worker thread calls the subclass's sendFile for each attachment, and the UI thread then reports
 * failures and closes the progress dialog. For crowd addresses a content observer on its own
 * thread watches crowd data, and the loop stops once the crowd is no longer active. The activity
 * is held through a weak reference, and the UI steps are skipped once it is gone.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.PttUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * Async task for condition and send content.
 */
abstract class SenderTask extends AsyncTaskWrapper<Void, Void, Integer> {

    private CrowdObserver mCrowdObserver;

    final AttachmentFile[] mAttachmentFiles;

    /**
     * Resource IDs set by subclasses for the cannot-find dialog, the checking message and the
     * limit message.
     */
    int mCantFindTitle;

    int mCantFindMessage;

    int mCheckingSingular;

    int mCheckingPlural;

    int mLimitExceededMessage;

    /**
     * Number of items whose sendFile status was nonzero; getSuccessCount subtracts it from the
     * item count.
     */
    int mFailCount;

    private ProgressDialogFragment mProgressDialogFragment;

    String mAddress;

    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * Read by the send loop; true for any non-crowd address, and for a crowd refreshed by
     * CrowdObserver whenever crowd data changes.
     */
    private boolean mIsActiveConversation;

    private int maxFileCount;

    WeakReference<Activity> mWeakActivity;

    SenderTask(final Activity activity, final String address,final Uri... attachments) {
        initializeCommonParameters(activity, address);

        List<Uri> uriList = Arrays.asList(attachments);
        // Wraps each URI in an AttachmentFile, in the order the arguments were given.
        mAttachmentFiles = AttachmentFile.CREATOR.valuesOfUris(uriList, null).toArray(new AttachmentFile[0]);
    }

    SenderTask(final Activity activity, final String address,final AttachmentFile... attachments) {
        initializeCommonParameters(activity, address);
        mAttachmentFiles = attachments;
    }

    private void initializeCommonParameters(Activity activity,String address){
        mWeakActivity = new WeakReference<>(activity);
        mAddress = address;
        mFailCount = 0;
    }

    private void updateCrowdInfo() {
        Context context = MainApp.getInstance().getApplicationContext();
        CrowdDAO crowdDAO = new CrowdDAO();
        mIsActiveConversation = crowdDAO.isCrowdActive(context, mAddress);
    }

    private void showProgressDialog(int message) {
        Activity activity = mWeakActivity.get();
        if (activity != null) {
            mProgressDialogFragment = ProgressDialogFragment.newInstance(message);
            mProgressDialogFragment.setOnDismissListener(mOnDismissListener);
            // Cancelling the progress dialog cancels the task and clears the field, so later
            // dialogs built by showDialog no longer get the caller's listener.
            mProgressDialogFragment.setOnCancelListener(dialog -> {
                cancel();
                mOnDismissListener = null;
            });
            int length = mAttachmentFiles.length;
            // With several items a horizontal bar counts them off; a single item keeps the
            // indeterminate spinner.
            if (length > 1) {
                mProgressDialogFragment.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialogFragment.setIndeterminate(false);
                mProgressDialogFragment.setMax(length);
                mProgressDialogFragment.setProgress(0);
            }
            mProgressDialogFragment.show(activity.getFragmentManager(), null);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Activity activity = mWeakActivity.get();
        if (activity != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // The limit comes from preferences, with ContentManager's default when unset. Example:
            // with a limit of 10, ten items show the progress dialog, while eleven show the limit
            // dialog and cancel the task.
            maxFileCount = preferences.getInt("preference_max_file_count", ContentManager.DEFAULT_MAX_FILE_COUNT);
            if(mAttachmentFiles == null){
                showDialog(activity, mCantFindTitle, mCantFindMessage);
                cancel();
                return;
            }
            if (mAttachmentFiles.length <= maxFileCount) {
                int id = mAttachmentFiles.length > 1 ? mCheckingPlural : mCheckingSingular;
                showProgressDialog(id);
            } else {
                mLimitExceededMessage = R.plurals.item_limit_exceeded_message;
                Resources resources = activity.getResources();
                String limitExceededMessage =     resources.getQuantityString(
                        mLimitExceededMessage, maxFileCount, maxFileCount);
                // Cleared first so that dismissing the limit dialog does not fire the caller's
                // listener.
                mOnDismissListener = null;
                showDialog(activity, R.string.limit_exceeded, limitExceededMessage);
                cancel();
            }
        }
    }

    @Override
    protected Integer doInBackground(final Void... params) {
        Context appContext = MainApp.getInstance().getApplicationContext();
        HandlerThread handlerThread = null;

        // Change callbacks are delivered on a dedicated HandlerThread, and updateCrowdInfo runs
        // once up front so the loop starts with the current crowd state.
        if (PttUtils.isValidCrowdAddress(mAddress)) {
            handlerThread = new HandlerThread("CrowdObserver");
            handlerThread.start();
            mCrowdObserver = new CrowdObserver(handlerThread.getLooper());
            appContext.getContentResolver().registerContentObserver(NdmContract.CROWDS_URI, true, mCrowdObserver);
            updateCrowdInfo();
        } else {
            mIsActiveConversation = true;
        }
        int fail = 0;
        int len = mAttachmentFiles.length;
        for (int i = 0; i < len && isNotCancelled(); i++) {
            int failGroup = sendFile(appContext, mAttachmentFiles[i]);
            if (failGroup != 0) {
                mFailCount++;
            }
            // Statuses are combined with OR, so the result holds every code seen; 0 means every
            // attempted item succeeded.
            fail |= failGroup;
            updateProgress(i);
        }

        // The observer is unregistered and its thread stopped after the loop ends, including when
        // it stopped early.
        if (mCrowdObserver != null && handlerThread != null) {
            appContext.getContentResolver().unregisterContentObserver(mCrowdObserver);
            handlerThread.quit();
            mCrowdObserver = null;
        }
        return fail;
    }

    @Override
    protected void onPostExecute(final Integer status) {
        Activity activity = mWeakActivity.get();
        if (activity != null && !activity.isFinishing()) {
            // The fragment's dismiss listener is removed so that the caller's listener goes to the
            // failure dialog that onFail shows through showDialog; onFail runs only when a
            // progress dialog was shown.
            if (status != 0 && mProgressDialogFragment != null) {
                mProgressDialogFragment.setOnDismissListener(null);
                onFail(activity, status);
            }
            if (mProgressDialogFragment != null) {
                mProgressDialogFragment.dismiss();
            }
            mOnDismissListener = null;
        }
    }

    void setOnDismissListener(final DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    protected void showDialog(final Context context, final int title, final int message,
                              final Object... params) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(context.getString(message, params))
                .setOnDismissListener(mOnDismissListener)
                .setPositiveButton(R.string.got_it, null)
                .show();
    }

    protected void showDialog(final Context context, final int title, final String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setOnDismissListener(mOnDismissListener)
                .setPositiveButton(R.string.got_it, null)
                .show();
    }

    private void updateProgress(final int progress) {
        Activity activity = mWeakActivity.get();
        if (activity != null) {
            if (mProgressDialogFragment != null) {
                // Posted to the UI thread because this is called from the send loop on the worker
                // thread.
                Runnable runnable = () -> mProgressDialogFragment.setProgress(progress);
                activity.runOnUiThread(runnable);
            }
        }
    }

    private boolean isNotCancelled() {
        // The loop continues only while the task is not cancelled and, for a crowd, the crowd is
        // still active.
        return !isCancelled() && mIsActiveConversation;
    }

    protected boolean useInternalStorage() {
        return false;
    }

    abstract int sendFile(Context applicationContext, AttachmentFile file);

    protected abstract void onFail(Context context, int status);

    int getFailCount() {
        return mFailCount;
    }

    int getSuccessCount() {
        return mAttachmentFiles.length - mFailCount;
    }

    private final class CrowdObserver extends ContentObserver {

        CrowdObserver(Looper looper) {
            super(new Handler(looper));
        }

        /**
         * Runs on the observer's HandlerThread and re-reads whether the crowd is active.
         */
        @Override
        public void onChange(boolean selfChange) {
            updateCrowdInfo();
        }
    }
}
