/*
 * Contact version of SenderTask: it sets contact-specific strings on the base task and passes each
 * attachment to one ContactAttachmentHandler, never marked as forwarded. Failures become the
 * contacts permission warning, or a single or plural error dialog.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.motorola.ptt.R;
import com.motorola.ptt.permission.PermissionManager;

public final class ContactSenderTask extends SenderTask {

    private final ContactAttachmentHandler mContactAttachmentHandler;

    ContactSenderTask(Activity activity, String address, Uri... uri) {
        super(activity, address, uri);

        // One handler per task, so its sent-contacts count covers every attachment in this task.
        this.mContactAttachmentHandler = new ContactAttachmentHandler();
        this.mCantFindTitle = R.string.contact_cant_find_title;
        this.mCantFindMessage = R.string.contact_cant_find_message;
        this.mCheckingSingular = R.string.checking_contact;
        this.mCheckingPlural = R.string.checking_contacts;
        this.mLimitExceededMessage = R.plurals.contact_limit_exceeded_message;
    }

    @Override
    protected boolean useInternalStorage() {
        return true;
    }

    @Override
    int sendFile(Context context, AttachmentFile attachmentFile) {
        return mContactAttachmentHandler.sendFile(context, attachmentFile.getUri(),
                mAddress, false);
    }

    @Override
    protected void onFail(Context context, int errorStatus) {
        // A permission denial, which also covers a non-contact URI, shows the contacts warning
        // instead of an error dialog.
        if (errorStatus == AttachmentHandler.CONTACT_PERMISSION_DENIED) {
            PermissionManager.showContactsWarning(context);
        } else {
            // The choice between singular and plural depends on how many attachments the task
            // holds, not on how many failed. The plural form uses mFailCount both to pick the
            // quantity and as the format argument.
            if (mAttachmentFiles.length == 1) {
                showDialog(context, R.string.sorry, R.string.error_attaching_contact);
            } else {
                showDialog(context, R.string.sorry, context.getResources()
                        .getQuantityString(R.plurals.error_attaching_multiple_contact,
                                mFailCount, mFailCount));
            }
        }
    }
}
