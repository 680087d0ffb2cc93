/*
 * Base for attachment senders: each subclass implements sendFile to deliver one URI to an address
 * and report the outcome as one of the status codes below. All subclasses share the ContentManager
 * instance held here.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.IntDef;

import com.motorola.ptt.contentdata.ContentManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class AttachmentHandler {
    /**
     * The codes are distinct bit values (0, 1, 2, 4, 8), but sendFile returns only one of them per
     * call.
     */
    static final int SUCCESS = 0x00000000;
    static final int ATTACH_ERROR = 0x00000001;
    static final int SIZE_LIMIT_EXCEEDED = 0x00000002;
    static final int STORAGE_PERMISSION_DENIED = 0x00000004;
    static final int CONTACT_PERMISSION_DENIED = 0x00000008;

    /**
     * IntDef limits sendFile's declared return to these five constants for lint checks. Source
     * retention means the annotation does not exist at runtime.
     */
    @IntDef({SUCCESS, ATTACH_ERROR, SIZE_LIMIT_EXCEEDED, STORAGE_PERMISSION_DENIED, CONTACT_PERMISSION_DENIED})
    @Retention(RetentionPolicy.SOURCE)
    @interface ErrorStatus {}

    /**
     * Fetched once when each handler is constructed; subclasses check it for null before sending.
     */
    final ContentManager mContentManager = ContentManager.getInstance();

    public abstract @ErrorStatus int sendFile(Context context, Uri uri, String address,
                                              final boolean isForwarded);
}
