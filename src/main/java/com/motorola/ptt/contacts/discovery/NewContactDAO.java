package com.motorola.ptt.contacts.discovery;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class NewContactDAO {

    private static final String TAG = NewContactDAO.class.getSimpleName();

    private static final String[] NEW_CONTACTS_PROJECTION_ALL = {
        "_id",
        "contact_id" };

    /**
     * Save new contacts in database.
     *
     * @param context Application context.
     * @param newContactIds List of Contacts ID to be saved.
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public void addNewContact(Context context, Set<Long> newContactIds) throws RemoteException, OperationApplicationException {
        // All inserts go into one batch, so either the whole set is applied in a single provider
        // call or an exception is thrown.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (Long newContactId : newContactIds) {
            // A negative ID aborts the whole call before anything is written, even if earlier IDs
            // were valid. A null element throws NullPointerException when unboxed.
            if (newContactId < 0) {
                throw new IllegalArgumentException("New Contact ID is invalid.");
            }

            // Costs one query per ID. IDs already stored are skipped, so repeating a call does not
            // create duplicate rows.
            if (hasNewContact(context, newContactId)) {
                OLog.w(TAG, "New Contact ID [" + newContactId + "] already exists.");
                continue;
            }

            OLog.v(TAG, "addNewContact, adding a New Contact ID [newContactId: " + newContactId + "] into database");

            ops.add(
                    ContentProviderOperation
                    .newInsert(NdmContract.NEW_CONTACTS_URI)
                    .withValue("contact_id", newContactId)
                    .build());
        }

        // With an empty set, or when every ID is already stored, an empty batch is still applied.
        context.getContentResolver().applyBatch("com.motorola.ptt.data.v2.com.motorola.ptt", ops);
    }

    /**
     * Delete all new contacts.
     *
     * @param context Application context.
     */
    public void deleteAllNewContacts(Context context) {
        context.getContentResolver().delete(NdmContract.NEW_CONTACTS_URI, null, null);
    }

    /**
     * Delete one new contact.
     * 
     * @param context
     *            Application context.
     * @param contactId
     *            Contact ID to be deleted.
     */
    public void deleteNewContact(Context context, long contactId) {
        context.getContentResolver().delete(NdmContract.NEW_CONTACTS_URI,
                "contact_id = ?",
                new String[] { String.valueOf(contactId) });
    }

    /**
     * Delete one or more new contacts.
     * 
     * @param context
     *            Application context.
     * @param contactIds
     *            A list of Contact IDs to be deleted.
     */
    public void deleteNewContact(Context context, Collection<Long> contactIds) {
        StringBuilder selection = new StringBuilder();
        selection.append("contact_id").append(" IN (");
        // IDs are joined straight into the SQL text instead of bound as arguments. An empty
        // collection yields "contact_id IN ()", which SQLite rejects as a syntax error.
        selection.append(TextUtils.join(",", contactIds)).append(")");

        context.getContentResolver().delete(NdmContract.NEW_CONTACTS_URI, selection.toString(), null);
    }

    /**
     * Queries the database to fetch a new contact from its {@code contactId}.
     *
     * @param context
     *            Application context which will be used to get ContentResolver
     *            object.
     * @param contactId
     *            The ID of a Contact which will be fetch.
     * @return Returns a {@code boolean} value indicating whether a Contact is
     *         new or not.
     */
    public boolean hasNewContact(Context context, long contactId) {
        boolean newContact = false;

        // Negative IDs are never queried and always report false.
        if (contactId > -1) {
            String selection = "contact_id = ?";
            // Only the row count matters here; the projected columns are never read.
            Cursor c = context.getContentResolver().query(NdmContract.NEW_CONTACTS_URI, NEW_CONTACTS_PROJECTION_ALL, selection, new String[] { String.valueOf(contactId) }, null);

            // query may return null, for example when the provider is unavailable, and that case
            // counts as not new.
            if (c != null) {
                try {
                    if (c.getCount() != 0) {
                        newContact = true;
                    }
                } finally {
                    c.close();
                }
            }
        }

        return newContact;
    }

    public List<Long> getAllNewContacts(Context context) {
        List<Long> contacts = new ArrayList<Long>();
        String[] projection = { "contact_id" };

        Cursor c = context.getContentResolver().query(NdmContract.NEW_CONTACTS_URI, projection, null, null, null);

        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // Column 0 is contact_id, the only column in the projection above.
                    contacts.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }

        return contacts;
    }
}
