/*
 * File version of SenderTask: it sets file-specific strings, sends each attachment through one
 * FileAttachmentHandler built from the activity, and turns the returned status into a dialog.
 * Size-limit failures show the handler's maximum size in readable units, and permission statuses
 * show nothing here.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.format.Formatter;

import com.motorola.ptt.R;

final class FileSenderTask extends SenderTask {

    private final FileAttachmentHandler mFileAttachmentHandler;

    FileSenderTask(Activity activity, String address, Uri... uri) {
        super(activity, address, uri);

        mFileAttachmentHandler = new FileAttachmentHandler(activity);
        this.mCantFindTitle = R.string.file_cant_find_title;
        this.mCantFindMessage = R.string.file_cant_find_message;
        this.mCheckingSingular = R.string.checking_file;
        this.mCheckingPlural = R.string.checking_files;
        this.mLimitExceededMessage = R.plurals.file_limit_exceeded_message;
    }

    @Override
    int sendFile(Context context, AttachmentFile attachmentFile) {
        int status;
        status = mFileAttachmentHandler.sendFile(context, attachmentFile.getUri(),
                mAddress, false);
        return status;
    }

    @Override
    protected void onFail(Context context, int errorStatus) {
        switch(errorStatus) {
            case AttachmentHandler.SIZE_LIMIT_EXCEEDED :
                // formatFileSize turns the handler's byte limit into a localized string with
                // units, used as the format argument of the size messages.
                String maxFileSize = Formatter.formatFileSize(context,
                        mFileAttachmentHandler.getMaxFileSize());
                // The wording depends on how many attachments the task holds, not on how many
                // failed.
                if (mAttachmentFiles.length == 1) {
                    showDialog(context, R.string.sorry, R.string.file_size_limit_exceeded,
                            maxFileSize);
                } else {
                    // mFailCount picks the plural form and is the first format argument; the
                    // formatted size is the second.
                    showDialog(context, R.string.sorry, context.getResources()
                            .getQuantityString(R.plurals.multiple_file_size_limit_exceeded,
                                    mFailCount,mFailCount, maxFileSize));
                }
                break;
            // Both permission statuses fall through to break, so this method shows no dialog for
            // them.
            case AttachmentHandler.STORAGE_PERMISSION_DENIED :
            case AttachmentHandler.CONTACT_PERMISSION_DENIED :
                break;
            // Covers ATTACH_ERROR and any other unmatched status.
            default:
                if (mAttachmentFiles.length == 1) {
                    showDialog(context, R.string.sorry, R.string.error_attaching_file);
                } else {
                    showDialog(context, R.string.sorry, context.getResources()
                            .getQuantityString(R.plurals.error_attaching_multiple_files,
                                    mFailCount, mFailCount));
                }
        }
    }
}
