/*
 * Image version of SenderTask: each attachment goes through one ImageAttachmentHandler. For a
 * single-image task, a listener turns MediaProcessor errors into dialogs, a storage warning or
 * centered toasts. Multi-image tasks instead get one plural dialog from onFail for ATTACH_ERROR
 * results.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.motorola.ptt.R;
import com.motorola.ptt.media.MediaProcessor;
import com.motorola.ptt.permission.PermissionManager;

class ImageSenderTask extends SenderTask {

    private ImageAttachmentHandler mImageAttachmentHandler;

    ImageSenderTask(Activity activity, String address, boolean deleteOriginal, Uri... uri) {
        super(activity, address, uri);

        // deleteOriginal goes to the handler and applies to every image in the task.
        this.mImageAttachmentHandler = new ImageAttachmentHandler(activity, deleteOriginal);
        // The listener is registered only when exactly one URI is given. With several images, no
        // listener is set and onFail gives the summary.
        if (uri != null && uri.length == 1) {
            mImageAttachmentHandler.setMediaProcessListener(new MediaProcessor.ProcessorListener() {
                @Override
                public void notifyProcessError(final MediaProcessor.MediaError mediaError) {
                    // The activity is checked here and again inside the Runnable, because it can
                    // be collected or finish between posting and running. The UI work always goes
                    // through runOnUiThread.
                    Activity currentActivity = mWeakActivity.get();
                    if (currentActivity != null && !currentActivity.isFinishing()) {
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = mWeakActivity.get();
                                if (activity != null && !activity.isFinishing()) {
                                    // Invalid and unloadable files get dialogs, a storage
                                    // permission error gets the storage warning, and
                                    // database-insert and space errors get short centered toasts.
                                    switch (mediaError) {
                                        case INVALID_FILE:
                                            showDialog(activity, R.string.image_cant_find_title,
                                                    R.string.image_cant_find_message);
                                            break;
                                        case CANT_LOAD_MEDIA:
                                            showDialog(activity, R.string.image_cant_load_title,
                                                    R.string.image_cant_load_message);
                                            break;
                                        case NO_STORAGE_PERMISSION:
                                            PermissionManager.showStorageWarning(activity);
                                            break;
                                        case CANT_DB_INSERT:
                                            showToastMessage(activity,
                                                    R.string.share_image_error);
                                            break;
                                        case INSUFFICIENT_SPACE:
                                            showToastMessage(activity,
                                                    R.string.image_no_space_error);
                                            break;
                                        // Any other error shows nothing.
                                        default:
                                            break;
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }

        this.mCantFindTitle = R.string.image_cant_find_title;
        this.mCantFindMessage = R.string.image_cant_find_message;
        this.mCheckingSingular = R.string.checking_image;
        this.mCheckingPlural = R.string.checking_images;
        this.mLimitExceededMessage = R.plurals.image_limit_exceeded_message;
    }

    @Override
    protected void onFail(Context context, int errorStatus) {
        // Only tasks with more than one image get a dialog here, and only for ATTACH_ERROR; other
        // statuses show nothing. A single image relies on the processing listener for feedback.
        if (mAttachmentFiles.length > 1 && errorStatus == ImageAttachmentHandler.ATTACH_ERROR) {
            showDialog(context, R.string.sorry, context.getResources()
                    .getQuantityString(R.plurals.error_attaching_multiple_images,
                            mFailCount, mFailCount));
        }
    }

    @Override
    int sendFile(Context context, AttachmentFile attachmentFile) {
        // Always sent as not forwarded.
        return mImageAttachmentHandler.sendFile(context, attachmentFile.getUri(),
                mAddress, false);
    }

    private void showToastMessage(Context context, int resId) {
        // The toast is centered on screen with zero offsets instead of using the default
        // placement.
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
