/*
 * Outgoing contact content read from a URI; it only fixes the type to CONTACT and leaves reading
 * and length to the parent class.
 */
package com.motorola.ptt.contentdata;

import android.net.Uri;

import com.motorola.ptt.contentdata.exception.InvalidUserException;

public final class ContactContentRequestData
        extends FileContentRequestData {
    ContactContentRequestData(String originatorJId, String addressJid, Uri uri)
            throws InvalidUserException {
        super(originatorJId, addressJid, uri);
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.CONTACT;
    }
}
