/*
 * An in-memory SQLite database stands in for the device contacts provider, registered under
 * ContactsContract.AUTHORITY so the app's resolver calls reach it during Robolectric tests. Tests
 * seed rows directly with add, addRow and addLabelled. query maps the URI's first path segment to
 * a table or a subquery view that supplies the columns the app reads. insert, update and delete
 * write the tables, and most writes end in changed(), which notifies the contacts and data URIs so
 * open cursors reload. install must run first, because mDb only exists after onCreate.
 */
package com.motorola.ptt.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Test host: the device's contacts provider (com.android.contacts), which Robolectric lacks. One
 * in-memory table of raw contacts (a raw contact is its own contact) and one of data rows; the
 * data, phones, contacts and lookup URIs are views over them, with the columns the app reads.
 */
public class DeviceContacts extends ContentProvider {

    /**
     * Each data row gains contact_id equal to its raw_contact_id, and display_name taken from
     * data1 of the same raw contact's structured-name row (NULL if it has none). For example, a
     * phone row of raw contact 3 whose name row holds "Depot" reads as contact_id 3, display_name
     * "Depot", lookup "3".
     */
    private static final String DATA_VIEW = "(SELECT d.*, d.raw_contact_id AS contact_id, "
            + "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = '"
            + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name, "
            + "NULL AS photo_uri, NULL AS photo_thumb_uri, CAST(d.raw_contact_id AS TEXT) AS lookup, 1 AS in_visible_group "
            + "FROM data d)";
    /**
     * One row per raw contact, with _id and lookup both set to the raw id, so a lookup key parses
     * straight back to the id in contactId.
     */
    private static final String CONTACTS_VIEW = "(SELECT r._id AS _id, r._id AS lookup, "
            + "NULL AS photo_uri, NULL AS photo_thumb_uri, (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND "
            + "n.mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            + "') AS display_name FROM raw_contacts r)";

    /**
     * Set in onCreate. The database has no file, so its rows last only as long as this provider
     * instance.
     */
    private SQLiteDatabase mDb;

    /** The size of each batch of operations applied, in order. */
    public final List<Integer> batches = new java.util.ArrayList<>();

    /** Registers the provider for this test's application. */
    public static DeviceContacts install() {
        // Robolectric creates the provider, calls onCreate and registers it under the contacts
        // authority.
        return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database held only in memory.
        mDb = SQLiteDatabase.create(null);
        // AUTOINCREMENT keeps a deleted contact's id from being given to a later one.
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_type TEXT, account_name TEXT)");
        // data1 holds the name or number, data2 the phone type and data3 a custom label.
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, "
                + "mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)");
        return true;
    }

    /** Adds a contact with a name and phone numbers; returns its id. */
    public long add(String name, String... numbers) {
        ContentValues raw = new ContentValues();
        // SQLite cannot insert a row from empty values without a named column, so one column is
        // given explicitly as NULL.
        raw.putNull("account_type");
        // The returned row id also serves as the contact id in every view.
        long id = mDb.insert("raw_contacts", null, raw);
        addRow(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
        for (String number : numbers) {
            addRow(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number);
        }
        return id;
    }

    /**
     * Writes straight to the table and sends no change notification, unlike insert. data2 is
     * TYPE_MOBILE on every row, so phone rows read as mobile numbers.
     */
    public void addRow(long contactId, String mimetype, String data1) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", contactId);
        values.put("mimetype", mimetype);
        values.put("data1", data1);
        values.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        mDb.insert("data", null, values);
    }

    /** A phone row with a custom label, as contact discovery writes them. */
    public void addLabelled(long contactId, String number, String label) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", contactId);
        values.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put("data1", number);
        // With TYPE_CUSTOM, the contacts contract puts the label text in data3.
        values.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
        values.put("data3", label);
        mDb.insert("data", null, values);
    }

    @Override
    public android.content.ContentProviderResult[] applyBatch(
            java.util.ArrayList<android.content.ContentProviderOperation> operations)
            throws android.content.OperationApplicationException {
        // The size is recorded before the operations run, so a batch that later throws is still
        // counted. The base class runs each operation through this provider's insert, update and
        // delete.
        batches.add(operations.size());
        return super.applyBatch(operations);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table;
        String where = selection;
        // A URI with no path segments throws here.
        if (path.get(0).equals("data")) {
            table = DATA_VIEW;
            // Any second segment other than "phones" selects email rows. For example, data/phones
            // adds mimetype = the phone item type.
            if (path.size() > 1) {
                where = and("mimetype = '" + (path.get(1).equals("phones")
                        ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) + "'", selection);
            }
        } else if (path.get(0).equals("raw_contacts")) {
            table = "(SELECT *, _id AS contact_id FROM raw_contacts)";
        } else {
            // Any other first segment, contacts included, reads the contacts view.
            table = CONTACTS_VIEW;
            if (path.size() > 1) {
                where = and("_id = " + contactId(path), selection);
            }
        }
        // The parenthesised subquery is passed in the table position, so the query reads FROM that
        // view.
        Cursor cursor = mDb.query(table, projection, where, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** contacts/ID or contacts/lookup/KEY[/ID]: the key names the contact (it is its id here). */
    private static long contactId(List<String> path) {
        // contacts/7 gives 7 from the last segment, and contacts/lookup/7/7 gives 7 from the key.
        // A key that is not a number throws NumberFormatException.
        return Long.parseLong(path.get(1).equals("lookup") ? path.get(2) : path.get(path.size() - 1));
    }

    private static String and(String a, String b) {
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot escape
        // the added condition. A null selection leaves only a.
        return b == null ? a : a + " AND (" + b + ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String first = uri.getPathSegments().get(0);
        if (first.equals("raw_contacts")) {
            // account_type as the null-column hack lets empty values insert. Raw-contact inserts
            // send no notification.
            return ContentUris.withAppendedId(uri, mDb.insert("raw_contacts", "account_type", values));
        }
        if (first.equals("data")) {
            long id = mDb.insert("data", null, values);
            changed();
            return ContentUris.withAppendedId(uri, id);
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Only data URIs are written; any other URI returns 0 and nothing changes.
        if (!uri.getPathSegments().get(0).equals("data")) {
            return 0;
        }
        if (selection != null) {
            // The data table has no contact_id column, so selections are rewritten to use
            // raw_contact_id. The word boundaries leave an existing raw_contact_id unchanged,
            // since no boundary falls between "_" and "c".
            selection = selection.replaceAll("\\bcontact_id\\b", "raw_contact_id");
        }
        int count = mDb.update("data", values, selection, args);
        // Observers are notified even when no row matched.
        changed();
        return count;
    }

    /** Synchronized on the provider: a test holding it keeps deletes from other threads waiting. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<String> path = uri.getPathSegments();
        int count;
        if (path.get(0).equals("contacts")) {
            // The data rows go first, then the raw contact, and the count reports only the raw
            // contact (0 or 1).
            long id = contactId(path);
            mDb.delete("data", "raw_contact_id = " + id, null);
            count = mDb.delete("raw_contacts", "_id = " + id, null);
        } else {
            count = mDb.delete("data", selection, args);
        }
        changed();
        return count;
    }

    private void changed() {
        // Both URIs are notified, because the writes change rows seen by the data view and by the
        // contacts view.
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
