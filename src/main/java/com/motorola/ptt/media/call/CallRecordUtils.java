/*
 * Builds the storage path for a contact's call recording by removing every '#' from the contact
 * and passing it to the inherited path generator with the "chd" extension. A null contact throws
 * at the replace call.
 */
package com.motorola.ptt.media.call;

import android.content.Context;

import com.motorola.ptt.media.MediaUtils;

public final class CallRecordUtils extends MediaUtils {

    /**
     * Generate a path file name to use for all calls
     */
    public static String generateFileName(Context context, String selectedContact) {
        String path;
        String cleanContact = selectedContact.replace("#", "");
        path = generateFilePath(context, cleanContact, null, "chd");
        return path;

    }

    /**
     * Native method that takes a file path and returns an int.
     */
    public static native int readAudioFileVocoder(String file);

}
