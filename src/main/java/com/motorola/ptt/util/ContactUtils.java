/*
 * Reads and writes the device contacts through ContentResolver queries on ContactsContract, and
 * starts the contacts app to add entries. Lookups chain: getContactIdFromUfmi finds a contact id
 * from a data row, and getContactUri and getContactName build on that id, with -1 or null meaning
 * not found. Provider RuntimeExceptions are logged and turned into those not-found values instead
 * of being thrown. createRawContact writes a PTT profile row on a new raw contact and asks the
 * provider to merge it into an existing contact, while cursorFilterMultiData drops duplicate rows
 * from a query result.
 */
package com.motorola.ptt.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Patterns;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.profile.Email;
import com.motorola.ptt.model.profile.ProfileView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The app's use of the device contacts: a contact's PTT number (UFMI) is stored as one of its phone
 * numbers, and its default PTT number in a "vnd.iden20.profile" data row (DATA5).
 */
public final class ContactUtils {

    private static final String TAG = ContactUtils.class.getSimpleName();

    /**
     * The custom MIME type of the row holding a contact's PTT profile; the id lookup, the default
     * number read and the raw contact insert all select or write rows by it.
     */
    public static final String MIMETYPE_PTT_PROFILE = "vnd.android.cursor.item/vnd.iden20.profile";

    /** A UFMI: urban, fleet and member ids joined by '*', e.g. "100*200*3". */
    private static final Pattern PTT_NUMBER = Pattern.compile("^\\d+\\*\\d+\\*\\d+$");

    private ContactUtils() {
    }

    /**
     * The number is trimmed before matching, so " 100*200*3 " passes; the pattern is anchored at
     * both ends, so "100*200" and "100*200*3*4" fail, and null gives false.
     */
    public static boolean isPttNumberRex(String number) {
        return number != null && PTT_NUMBER.matcher(number.trim()).matches();
    }

    /**
     * The platform patterns decide validity; null and empty input are rejected before matching.
     */
    public static boolean isValidPhone(String phone) {
        return !TextUtils.isEmpty(phone) && Patterns.PHONE.matcher(phone).matches();
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Whether the device has a contacts app that can add a contact. */
    public static boolean hasContactApplication() {
        Context context = MainApp.getInstance();
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** The id of the device contact having this UFMI as a number; -1 when there is none. */
    public static long getContactIdFromUfmi(Context context, String ufmi) {
        if (TextUtils.isEmpty(ufmi)) {
            return -1;
        }
        // Phone.NUMBER is the DATA1 column, which createRawContact fills with the PTT number, so
        // phone rows and PTT profile rows both match. The comparison is exact, so "100 * 200 * 3"
        // does not find "100*200*3". With no sort order, the first row the provider returns wins
        // when several contacts hold the number.
        try (Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.CONTACT_ID},
                "(" + Data.MIMETYPE + " = ? OR " + Data.MIMETYPE + " = ?) AND " + Phone.NUMBER + " = ?",
                new String[]{Phone.CONTENT_ITEM_TYPE, MIMETYPE_PTT_PROFILE, ufmi}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            OLog.e(TAG, "getContactIdFromUfmi: " + e.getMessage());
        }
        return -1;
    }

    /** The lookup URI of the contact having this address as a number; null when there is none. */
    public static Uri getContactUri(Context context, String address) {
        long id = getContactIdFromUfmi(context, address);
        if (id == -1) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build(),
                new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null)) {
            // A missing contact row leaves the lookup key null.
            String lookupKey = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            return ContactsContract.Contacts.getLookupUri(id, lookupKey);
        } catch (RuntimeException e) {
            OLog.e(TAG, "getContactUri: " + e.getMessage());
            return null;
        }
    }

    /** Whether the URI still leads to a contact. */
    public static boolean isValidUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        try (Cursor cursor = MainApp.getInstance().getContentResolver().query(uri,
                new String[]{ContactsContract.Contacts._ID}, null, null, null)) {
            // A URI that still parses but points to a deleted contact gives an empty cursor and so
            // false; a provider error also counts as false.
            return cursor != null && cursor.getCount() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The display name of the contact having this address, else the address itself. */
    public static String getContactName(Context context, String address) {
        long id = getContactIdFromUfmi(context, address);
        if (id != -1) {
            try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                    ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(id)}, null)) {
                // An empty display name falls through to the address, the same as a missing
                // contact.
                if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                OLog.e(TAG, "getContactName: " + e.getMessage());
            }
        }
        return address;
    }

    /** Opens the contacts app to add a new contact. */
    public static void addContact(Context context) {
        addContact(context, new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
    }

    /** Opens the contacts app to add a contact with this number. */
    public static void addContact(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
        addContact(context, intent);
    }

    /** Opens the contacts app to add the profile's person: name, PTT number, phone and e-mail. */
    public static void addContact(Context context, ProfileView profileView) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        if (profileView != null) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, profileView.getProfile().getName());
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, profileView.getProfile().getUfmi());
            // Only the first phone number and the first e-mail of the profile are passed, and the
            // PTT number takes the primary phone slot.
            if (!profileView.getPhones().isEmpty()) {
                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE,
                        profileView.getPhones().get(0).getNumber());
            }
            if (!profileView.getEmails().isEmpty()) {
                Email email = profileView.getEmails().get(0);
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email.getEmail());
            }
        }
        addContact(context, intent);
    }

    private static void addContact(Context context, Intent intent) {
        // Starting an activity from a context that is not an activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // ActivityNotFoundException is not caught here when no contacts app handles the intent;
        // hasContactApplication tells beforehand whether one exists.
        context.startActivity(intent);
    }

    /** The contact's default PTT number, kept in its PTT profile row; null when none was chosen. */
    public static String getDefaultOmegaPttData(Context context, long contactId) {
        // Only the first PTT profile row of the contact is read. A row whose DATA5 is empty, no
        // row at all and a provider error all give null.
        try (Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.DATA5},
                Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(contactId), MIMETYPE_PTT_PROFILE}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            OLog.e(TAG, "getDefaultOmegaPttData: " + e.getMessage());
        }
        return null;
    }

    /**
     * Adds a raw contact joined to the contact and holding its PTT profile row: the PTT number,
     * its label, and the number as the default.
     */
    public static void createRawContact(Context context, long contactId, String pttNumber, String label) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // A raw contact with null account type and name is local to the device and not tied to any
        // sync account.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // The back reference fills RAW_CONTACT_ID with the id produced by operation 0, so the raw
        // contact and its data row are inserted in one batch.
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, MIMETYPE_PTT_PROFILE)
                .withValue(Data.DATA1, pttNumber)
                .withValue(Data.DATA3, label)
                .withValue(Data.DATA5, pttNumber)
                .build());
        ContentResolver resolver = context.getContentResolver();
        try {
            // Result 0 belongs to the raw contact insert, and parseId takes the id at the end of
            // its URI.
            long rawContactId = android.content.ContentUris.parseId(
                    resolver.applyBatch(ContactsContract.AUTHORITY, operations)[0].uri);
            long existingRawId = -1;
            // Takes the first raw contact of the target contact in the provider's order. If the
            // contact has none, for example after a deletion, nothing is joined and the new raw
            // contact stays a contact of its own.
            try (Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + " = ?",
                    new String[]{String.valueOf(contactId)}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    existingRawId = cursor.getLong(0);
                }
            }
            if (existingRawId != -1) {
                ArrayList<ContentProviderOperation> join = new ArrayList<>();
                // A KEEP_TOGETHER aggregation exception makes the provider merge the two raw
                // contacts into one contact; ContactsContract sets these exceptions with an update
                // on that table.
                join.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                        .withValue(ContactsContract.AggregationExceptions.TYPE,
                                ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                        .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, existingRawId)
                        .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactId)
                        .build());
                resolver.applyBatch(ContactsContract.AUTHORITY, join);
            }
        } catch (Exception e) {
            // This also catches RemoteException and OperationApplicationException from applyBatch.
            // If the insert succeeded but the join failed, the new raw contact remains a separate
            // contact.
            OLog.e(TAG, "createRawContact: " + e.getMessage());
        }
    }

    /**
     * A copy of the cursor with one row per distinct value of the column (the first row of each
     * value, spaces ignored); the given cursor is closed.
     */
    public static Cursor cursorFilterMultiData(Cursor cursor, int columnIndex) {
        // The copy keeps the source's column names, so callers can use the same column indexes on
        // it.
        MatrixCursor filtered = new MatrixCursor(cursor.getColumnNames());
        Set<String> seen = new HashSet<>();
        try {
            // Reading starts from the cursor's current position, so only a fresh cursor,
            // positioned before its first row, yields every row.
            while (cursor.moveToNext()) {
                String value = cursor.getString(columnIndex);
                // Only spaces are removed, so "555 1234" and "5551234" count as one value, but
                // "555-1234" does not. All null values share the null key, so only the first null
                // row is kept.
                String key = value == null ? null : value.replace(" ", "");
                if (!seen.add(key)) {
                    continue;
                }
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    // Each value is copied with its stored type, so an integer id stays a long
                    // rather than becoming text.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row[i] = cursor.getBlob(i);
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row[i] = null;
                            break;
                        default:
                            row[i] = cursor.getString(i);
                    }
                }
                filtered.addRow(row);
            }
        } finally {
            // The source cursor is closed even when copying throws. The returned MatrixCursor
            // belongs to the caller and starts before its first row.
            cursor.close();
        }
        return filtered;
    }
}
