/*
 * Contact entry carrying a contact id, a "new" flag and a lookup key, and building its lookup URI
 * lazily from the id and key.
 */
package com.motorola.ptt.entry;

import android.net.Uri;
import android.provider.ContactsContract;

public class ContactEntry extends Entry {

    private String mLookupKey;
    private final boolean mIsNew;
    private final long mContactId;

    public ContactEntry(String name, String phoneNumber, String photoUri,
                        long contactId, boolean isNew) {
        super(name, phoneNumber, photoUri);
        mIsNew = isNew;
        mContactId = contactId;
    }

    void setLookupKey(String lookupKey) {
        mLookupKey = lookupKey;
        // Drops the cached URI so that the next getLookupUri call rebuilds it with the new key.
        mLookupUri = null;
    }

    @Override
    public Uri getLookupUri() {
        // Without a key the URI stays null, unless one was assigned through setLookupUri; a cached
        // URI is returned as is.
        if (mLookupUri == null && mLookupKey != null) {
            mLookupUri = ContactsContract.Contacts.getLookupUri(mContactId, mLookupKey);
        }
        return mLookupUri;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public long getContactId() {
        return mContactId;
    }

}
