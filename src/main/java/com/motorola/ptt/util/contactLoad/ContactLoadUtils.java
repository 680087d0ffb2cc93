/*
 * Looks up contacts-provider phone rows whose number equals a dispatch id, either one id at a time
 * or many ids in one query, and turns each matching row into a Contact through getContact. Both
 * projections start with the same five columns in the same order, so getContact reads indices 0–4
 * from either cursor. loadContacts also reads the number at index 5. Every cursor is closed in a
 * finally block, even when reading a row throws.
 */
package com.motorola.ptt.util.contactLoad;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ContactLoadUtils {

    private static final String[] CONTACT_LOAD_PROJECTION = new String[] {
            ContactsContract.Data._ID,
            ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.PHOTO_URI,
            ContactsContract.Data.PHOTO_THUMBNAIL_URI
    };

    private static final String[] MULTIPLE_CONTACTS_PROJECTION = new String[] {
            ContactsContract.Data._ID,
            ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.PHOTO_URI,
            ContactsContract.Data.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };

    /**
     * Returns a Contact for the first phone row whose number matches the ufmi exactly, or null
     * when the query yields no cursor or no rows.
     */
    public static Contact loadContact(Context context, String ufmi) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection = "(" + ContactsContract.Data.MIMETYPE + " = ?) AND (" +
                ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?)";
        String[] selectionArgs = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ufmi
        };
        String sortOrder = ContactsContract.CommonDataKinds.Phone.NUMBER + " ASC";
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                CONTACT_LOAD_PROJECTION, selection, selectionArgs, sortOrder);

        Contact contact = null;

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    contact = getContact(cursor, ufmi);
                }
            } finally {
                cursor.close();
            }
        }

        return contact;
    }

    /**
     * Results follow cursor order rather than input order. Ids with no matching row are simply
     * absent, so the list can be shorter than ufmis.
     */
    public static List<Contact> loadContacts(Context context, Collection<String> ufmis) {
        List<Contact> loadedContacts = new ArrayList<>(ufmis.size());

        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // The first argument is the MIME type, so the number of IN placeholders is the list size
        // minus one. For ids a and b the arguments are [type, a, b] and the clause is IN (?,?).
        List<String> whereArgList = new ArrayList<>(ufmis.size() + 1);
        whereArgList.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        for (String ufmi : ufmis) {
            whereArgList.add(String.valueOf(ufmi));
        }
        // An empty collection still needs one value to keep the IN clause valid
        if (ufmis.isEmpty()) {
            whereArgList.add("");
        }
        // With no ids the list is [type, ""], which yields a single ?.
        String placeholders = TextUtils.join(",", Collections.nCopies(whereArgList.size() - 1, "?"));
        String where = "(" + ContactsContract.Data.MIMETYPE + " = ?) AND (" +
                ContactsContract.CommonDataKinds.Phone.NUMBER + " IN (" + placeholders + "))";
        String[] whereArgs = whereArgList.toArray(new String[0]);
        Cursor cursor = resolver.query(uri, MULTIPLE_CONTACTS_PROJECTION, where, whereArgs, null);

        if (cursor != null) {
            String lastLoadedUfmi = null;

            try {
                while (cursor.moveToNext()) {
                    String ufmi = cursor.getString(5);
                    // A row is skipped only when its number equals the previous row's number, so
                    // only adjacent duplicates collapse. The query requests no sort order, so
                    // non-adjacent rows for the same number each produce a Contact.
                    if (!ufmi.equals(lastLoadedUfmi)) {
                        Contact contact = getContact(cursor, ufmi);
                        loadedContacts.add(contact);
                    }
                    lastLoadedUfmi = ufmi;
                }
            } finally {
                cursor.close();
            }
        }

        return loadedContacts;
    }

    /**
     * Reads columns by position in projection order: 0 is id, 1 is lookup key, 2 is display name,
     * 3 is photo URI and 4 is thumbnail URI. Null name, photo or thumbnail columns stay null
     * rather than becoming empty values. The lookup URI is built from the row's _ID and lookup
     * key.
     */
    private static Contact getContact(Cursor cursor, String ufmi) {
        long contactId = cursor.getLong(0);
        String lookup = cursor.getString(1);
        Uri lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookup);

        String displayName = null;
        if (!cursor.isNull(2)) {
            displayName = cursor.getString(2);
        }

        String rawPhotoUri = null;
        if (!cursor.isNull(3)) {
            rawPhotoUri = cursor.getString(3);
        }
        Uri photoUri = (rawPhotoUri != null) ? Uri.parse(rawPhotoUri) : null;

        String rawThumbnailUri = null;
        if (!cursor.isNull(4)) {
            rawThumbnailUri = cursor.getString(4);
        }
        Uri thumbnailUri = (rawThumbnailUri != null) ? Uri.parse(rawThumbnailUri) : null;

        return new Contact(displayName, ufmi, lookupUri, photoUri, thumbnailUri);
    }
}
