/*
 * Loads the contact entry list, returning an empty list when permission was missing at load start.
 * It reloads on changes to either the contacts provider or NdmContract.NEW_CONTACTS_URI.
 */
package com.motorola.ptt.entry;

import android.content.Context;

import com.motorola.ptt.data.NdmContract;

import java.util.ArrayList;
import java.util.List;

public final class ContactListLoader extends AbstractContactListLoader {

    public ContactListLoader(Context context) {
        super(context);
    }

    @Override
    public List<Entry> loadInBackground() {
        List<Entry> entries = new ArrayList<>();
        if (mHasContactPermission) {
            entries.addAll(loadContacts());
        }
        return entries;
    }

    @Override
    protected void registerObservers() {
        super.registerObservers();
        // Uses the same observer as the contacts URI, so a change in either source triggers the
        // same reload.
        getContext().getContentResolver().registerContentObserver(NdmContract.NEW_CONTACTS_URI, true, mContactObserver);
    }

}
