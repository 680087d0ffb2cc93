/*
 * Sends a batch of attachments of mixed kinds to one PTT or crowd address, routing each item to
 * the handler for its kind and reporting failures through dialogs. The constructor picks the
 * progress and error wording shared with the base task, and reads what this device may send for
 * that kind of address. doInBackground loads the recipient's capabilities before the base loop
 * calls sendFile once per item, so sendFile depends on that order. After the task finishes,
 * callers read the per-kind totals through the getters, most of which come from the handlers' own
 * counters.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.format.Formatter;

import com.google.android.gms.maps.model.LatLng;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationEvent.EventMediaSubtype;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.util.PttUtils;

class MultipleSenderTask extends SenderTask {

    private static final String CONTACT_MIME_TYPE = "text/x-vcard";

    /**
     * Matched as a prefix, so any MIME type such as image/png or image/jpeg counts as an image,
     * while the vCard type above must match exactly.
     */
    private static final String IMAGE_MIME_TYPE = "image";

    private final FileAttachmentHandler mFileAttachmentHandler;

    private final ContactAttachmentHandler mContactAttachmentHandler;

    private final ImageAttachmentHandler mImageAttachmentHandler;

    private final LocationAttachmentHandler mLocationAttachmentHandler;

    private final VoiceNoteAttachmentHandler mVoiceNoteAttachmentHandler;

    private final MessageTextAttachmentHandler mMessageTextAttachmentHandler;

    /**
     * Counts only items sent through the generic file handler; the other kinds are counted inside
     * their own handlers.
     */
    private int mSentFilesCount;

    private boolean mIsSelfImageCapable;

    private boolean mIsSelfContactCapable;

    private boolean mIsSelfFileCapable;

    /**
     * Set while one item is classified as a generic file, and reset at the end of every sendFile
     * call, so it never carries over to the next item.
     */
    private boolean mIsFileType = false;

    /**
     * Recipient capabilities, loaded in doInBackground; null until then, so sendFile must only be
     * called from the base send loop.
     */
    private Capabilities mCapabilities;

    MultipleSenderTask(final Activity activity, final String address,
                       final AttachmentFile... attachmentFiles) {
        super(activity, address, attachmentFiles);
        final Context appContext = activity.getApplicationContext();
        mMessageTextAttachmentHandler = new MessageTextAttachmentHandler();
        mVoiceNoteAttachmentHandler = new VoiceNoteAttachmentHandler();
        mLocationAttachmentHandler = new LocationAttachmentHandler();
        mImageAttachmentHandler = new ImageAttachmentHandler(activity, false);
        mContactAttachmentHandler = new ContactAttachmentHandler();
        mFileAttachmentHandler = new FileAttachmentHandler(appContext);
        // Finds one subtype for the whole batch: the first item's subtype is kept while every item
        // matches, and any mismatch settles on File. Example: two images then a vCard give Image,
        // Image, Contact, so the loop breaks with File. With no items, current stays null and the
        // message resources keep their default of zero.
        EventMediaSubtype current = null;
        for (AttachmentFile file : attachmentFiles) {
            EventMediaSubtype type;
            String mimetype = MediaUtils.getMimeType(appContext, file.getUri());
            // A null MIME type, like any type that is neither an image nor a vCard, falls through
            // to File.
            if (mimetype != null && mimetype.startsWith(IMAGE_MIME_TYPE)) {
                type = EventMediaSubtype.Image;
            } else if (mimetype != null && mimetype.equals(CONTACT_MIME_TYPE)) {
                type = EventMediaSubtype.Contact;
            } else {
                type = EventMediaSubtype.File;
            }
            if (current == null) {
                current = type;
            }
            if (current != type) {
                current = EventMediaSubtype.File;
                break;
            }
        }

        if (current != null) {
            switch (current) {
                case Image:
                    this.mCantFindTitle = R.string.image_cant_find_title;
                    this.mCantFindMessage = R.string.image_cant_find_message;
                    this.mCheckingSingular = R.string.checking_image;
                    this.mCheckingPlural = R.string.checking_images;
                    this.mLimitExceededMessage = R.plurals.image_limit_exceeded_message;
                    break;
                case Contact:
                    this.mCantFindTitle = R.string.contact_cant_find_title;
                    this.mCantFindMessage = R.string.contact_cant_find_message;
                    this.mCheckingSingular = R.string.checking_contact;
                    this.mCheckingPlural = R.string.checking_contacts;
                    this.mLimitExceededMessage = R.plurals.contact_limit_exceeded_message;
                    break;
                default:
                    this.mCantFindTitle = R.string.file_cant_find_title;
                    this.mCantFindMessage = R.string.file_cant_find_message;
                    this.mCheckingSingular = R.string.checking_file;
                    this.mCheckingPlural = R.string.checking_files;
                    this.mLimitExceededMessage = R.plurals.file_limit_exceeded_message;
            }
        }

        // Own capabilities depend on the address kind: a PTT address reads the one-to-one flags, a
        // crowd address reads the crowd flags, and any other address leaves all three false, so
        // images, contacts and generic files cannot be sent to it.
        CapabilityManager capabilityManager = CapabilityManager.getInstance(appContext);
        if (PttUtils.isValidPttAddress(address)) {
            this.mIsSelfImageCapable = capabilityManager.isSelfImageCapable();
            this.mIsSelfFileCapable = capabilityManager.isSelfFileCapable();
            this.mIsSelfContactCapable = capabilityManager.isSelfContactCapable();
        } else if (PttUtils.isValidCrowdAddress(address)) {
            this.mIsSelfImageCapable = capabilityManager.isSelfCrowdImageCapable();
            this.mIsSelfFileCapable = capabilityManager.isSelfCrowdFileCapable();
            this.mIsSelfContactCapable = capabilityManager.isSelfCrowdContactCapable();
        }
    }

    @Override
    protected Integer doInBackground(final Void... params) {
        Context appContext = MainApp.getInstance().getApplicationContext();
        final CapabilityManager capabilityManager = CapabilityManager
                .getInstance(appContext);
        // Loaded here on the worker thread, before the base loop starts calling sendFile.
        mCapabilities = capabilityManager.getCapabilitiesForAddress(this.mAddress);
        return super.doInBackground(params);
    }

    @Override
    int sendFile(final Context applicationContext, final AttachmentFile file) {
        final AttachmentFileType.Companion companion = AttachmentFileType.Companion;

        // A kind is sendable only when both this device and the recipient support it.
        boolean isImageCapable = mIsSelfImageCapable && mCapabilities.isImageCapable();
        boolean isContactCapable = mIsSelfContactCapable && mCapabilities.isContactCapable();
        boolean isFileCapable = mIsSelfFileCapable && mCapabilities.isFileCapable();

        final Uri uri = file.getUri();
        final String fileType = file.getType();
        final boolean isReplica = file.isForwarded();
        final boolean isForwardedOutgoing = file.isForwardedOutgoing();
        final String textOrUriPath = file.getTextOrUriPath();
        final LatLng location = file.getLocation();

        // First pass dispatches on the declared attachment type; images and contacts go through
        // only when capable, and anything else is marked failed with status 1.
        int fail;
        if (companion.isMessageType(fileType)) {
            fail = mMessageTextAttachmentHandler.sendMessage(textOrUriPath, mAddress, isReplica);
        } else if (companion.isVoiceType(fileType)) {
            fail = mVoiceNoteAttachmentHandler.sendVoiceNote(
                    textOrUriPath, mAddress, isReplica, isForwardedOutgoing);
        } else if (companion.isLocationType(fileType)) {
            fail = mLocationAttachmentHandler.sendLocation(location, mAddress, isReplica);
        } else if (companion.isImageType(fileType) && isImageCapable) {
            fail = mImageAttachmentHandler.sendFile(applicationContext, uri, mAddress, isReplica);
        } else if (companion.isContactType(fileType) && isContactCapable) {
            fail = mContactAttachmentHandler.sendFile(applicationContext, uri, mAddress, isReplica);
        } else {
            fail = 1;
            if (companion.isFileType(fileType)) {
                mIsFileType = true;
            }
        }
        // Second pass, by MIME type, can overwrite the first result; it runs for generic files and
        // for types that MediaUtils.filterMimeType accepts. Example: a declared generic file of
        // type image/png skips the image branch because mIsFileType is set, and goes to the file
        // handler when it has a URI and file sending is capable; otherwise it stays at 1.
        if (fileType != null) {
            if (mIsFileType || MediaUtils.filterMimeType(fileType)) {
                if (fileType.startsWith(IMAGE_MIME_TYPE)
                        && isImageCapable && !mIsFileType) {
                    fail = mImageAttachmentHandler.sendFile(
                            applicationContext, uri, mAddress, isReplica);
                } else if (fileType.equals(CONTACT_MIME_TYPE) && isContactCapable) {
                    fail = mContactAttachmentHandler.sendFile(
                            applicationContext, uri, mAddress, isReplica);
                } else if (uri != null && isFileCapable) {
                    fail = mFileAttachmentHandler.sendFile(
                            applicationContext, uri, mAddress, isReplica);
                    if (fail == 0) {
                        mSentFilesCount++;
                    }
                } else if (!mIsFileType) {
                    fail = mMessageTextAttachmentHandler.sendMessage(textOrUriPath, mAddress, isReplica);
                }
            }
        }
        mIsFileType = false;
        return fail;
    }

    @Override
    protected void onFail(final Context context, final int status) {
        switch (status) {
            case 2:
                final String maxSize = Formatter.formatFileSize(context,
                        mFileAttachmentHandler.getMaxFileSize());
                // One attachment gets the singular message; otherwise the plural string is chosen
                // by mFailCount, the number of items whose status was nonzero.
                if (mAttachmentFiles.length == 1) {
                    showDialog(context, R.string.sorry, R.string.file_size_limit_exceeded, maxSize);
                } else {
                    Resources resources = context.getResources();
                    showDialog(
                            context,
                            R.string.sorry,
                            resources.getQuantityString(
                                    R.plurals.multiple_file_size_limit_exceeded,
                                    mFailCount, mFailCount, maxSize));
                }
                break;
            case 4:
            case 8:
                // no dialog for these statuses
                break;
            default:
                if (mAttachmentFiles.length == 1) {
                    showDialog(
                            context,
                            R.string.sorry,
                            R.string.error_attaching_file);
                } else {
                    Resources resources = context.getResources();
                    showDialog(
                            context,
                            R.string.sorry,
                            resources.getQuantityString(R.plurals.error_attaching_multiple_files,
                                    mFailCount, mFailCount));
                }
                break;
        }
    }

    int getSentTextMessagesCount() {
        return mMessageTextAttachmentHandler.getTextMessagesSentCount();
    }

    int getSentVoiceNotesCount() {
        return mVoiceNoteAttachmentHandler.getVoiceNotesSentCount();
    }

    int getSentLocationsCount() {
        return mLocationAttachmentHandler.getLocationsSentCount();
    }

    int getSentImageCount() {
        return mImageAttachmentHandler.getSentImagesCount();
    }

    int getSentFileCount() {
        return mSentFilesCount;
    }

    int getSentContactsCount() {
        return mContactAttachmentHandler.getSentContactsCount();
    }

}
