/*
 * Base for loaders that build contact-backed entry lists. One shared observer watches the contacts
 * provider and reports each change back to the loader. Each time loading starts, the loader
 * records whether read-contacts permission is granted, so subclasses can skip contact queries
 * without it.
 */
package com.motorola.ptt.entry;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import java.util.List;

abstract class AbstractContactListLoader extends GenericEntryLoader<List<Entry>> {

    boolean mHasContactPermission;

    protected final ContentObserver mContactObserver =
            new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    onContentChanged();
                }
            };

    AbstractContactListLoader(Context context) {
        super(context);
    }

    @Override
    protected void registerObservers() {
        getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
    }

    @Override
    protected void unregisterObservers() {
        getContext().getContentResolver().unregisterContentObserver(mContactObserver);
    }

    @Override
    protected void onStartLoading() {
        // The flag is set before calling the superclass, so it is current for any load that call
        // may start.
        mHasContactPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        super.onStartLoading();
    }
}
