/*
 * Receives discovery results and writes them into the device contacts. Each discovered UFMI is
 * added as a custom-labelled phone row to the contact whose number or email matched, and contacts
 * that got a row are recorded in NewContactDAO. Labelled rows whose UFMI is not in this response
 * are then deleted and a sync is requested. Results are grouped by type into maps from the sent
 * key to its UFMI. The volatile processing flag, set while the contacts are written, lets
 * ContactDiscoveryManager hold off new runs.
 */
package com.motorola.ptt.contacts.discovery;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveredInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryException;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryListener;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.sync.SyncAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ContactDiscoveryResponseListener implements ContactDiscoveryListener {

    private static final String TAG = "ContactDiscoveryResponseListener";

    /**
     * Pending inserts are applied once this many accumulate, and once more when the cursor ends.
     */
    private static final int BATCH_OPERATIONS_SIZE_TO_APPLY = 450;
    private volatile boolean mProcessingResponse;
    private final Context mContext;

    /**
     * get never returns null for a ContactDiscoveryType key: a missing type gets an empty map
     * stored and returned, which lets the requireNonNull calls pass when a type has no results;
     * other keys still return null.
     */
    private static class ContactDiscoveryResultsMap extends HashMap<ContactDiscoveryType, Map<String, String>> {
        private static final long serialVersionUID = -8433252371266922673L;

        @Override
        public Map<String, String> get(Object key) {
            Map<String, String> map = super.get(key);
            if (map == null) {
                if (key instanceof ContactDiscoveryType) {
                    map = new HashMap<String, String>();
                    super.put((ContactDiscoveryType) key, map);
                }
            }
            return map;
        }
    }

    public ContactDiscoveryResponseListener(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onContactDiscoveryResponse(List<ContactDiscoveredInfo> contactDiscoveryResult, ContactDiscoveryException exception) {
        // A failed request, missing permission or no current account each return before the flag
        // is set and leave contacts untouched.
        if (exception != null) {
            OLog.e(TAG, "Error on processing contact discovery request.", exception);
            return;
        }

        if (!PermissionManager.hasContactsPermissions(mContext)) {
            OLog.v(TAG, "Contact permission has not been granted to update contacts");
            return;
        }

        if (AccountHelper.getCurrentAccount(mContext) == null) {
            OLog.v(TAG, "No account registered to update contacts information.");
            return;
        }

        try {
            // Cleared in finally so that an exception during the writes cannot leave new runs
            // blocked.
            mProcessingResponse = true;

            ContactDiscoveryResultsMap contactDiscoveryResultsMap = parseResult(contactDiscoveryResult);

            Set<Long> newContactIds = addUfmis2Contacts(contactDiscoveryResultsMap);

            if (!newContactIds.isEmpty()) {
                try {
                    new NewContactDAO().addNewContact(mContext, newContactIds);
                } catch (RemoteException e) {
                    OLog.e(TAG, "Unable to store information about contacts update", e);
                } catch (OperationApplicationException e) {
                    OLog.e(TAG, "Unable to store information about contacts update", e);
                }
            }

            // The set holds every UFMI in this response; labelled UFMI rows outside it are
            // deleted.
            Set<String> set = new HashSet<String>();
            set.addAll(Objects.requireNonNull(contactDiscoveryResultsMap.get(ContactDiscoveryType.PTN)).values());
            set.addAll(Objects.requireNonNull(contactDiscoveryResultsMap.get(ContactDiscoveryType.EMAIL)).values());
            cleanDiscoveredContacts(set);

            SyncAdapter.requestSync(mContext);
        } finally {
            mProcessingResponse = false;
        }
    }

    public boolean isProcessing() {
        return mProcessingResponse;
    }

    /**
     * Rows come sorted by contact id, so each contact's rows are contiguous. UFMIs discovered for
     * a contact's numbers or matched emails are collected, and when the id changes they are
     * inserted, except those already among the contact's phone numbers. Returns the ids of
     * contacts that got an insert.
     */
    private Set<Long> addUfmis2Contacts(ContactDiscoveryResultsMap idsToUfmis) {
        Set<Long> newContactIds = new HashSet<Long>();

        Map<String, String> nativNumbers = idsToUfmis.get(ContactDiscoveryType.PTN);

        Map<String, String> nativMails = idsToUfmis.get(ContactDiscoveryType.EMAIL);

        ContentResolver contentResolver = mContext.getContentResolver();
        // Every phone row is read, since any of them may match a discovered number, while email
        // rows are limited to addresses present in the response.
        String selection = Phone.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "' OR (" + Email.MIMETYPE
                + "='" + Email.CONTENT_ITEM_TYPE + "' AND " +
                ContactsContract.Data.DATA1 + " IN ("
                + (nativMails != null ? toSqlList(nativMails.keySet())
                                    : null)
                + ") )";
        final String sortOrder = Data.CONTACT_ID + " ASC";
        String[] projection = {
            Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1
        };
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, null,
                sortOrder);

        long currentId = -1;
        long rawContactId = -1;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        String omegaTitle = mContext.getString(R.string.native_contact_omega_title);
        if (cursor != null) {
            try {
                List<String> dataListToProcess = new ArrayList<String>();
                List<String> existingUfmis = new ArrayList<String>();
                // A failed moveToNext leaves the cursor after the last row, which ends the loop
                // after one final flush; on an empty cursor the only pass flushes nothing and
                // exits.
                while (!cursor.isAfterLast()) {
                    long id;
                    if (cursor.moveToNext()) {
                        id = cursor.getLong(0);
                    } else {
                        id = -1;
                    }
                    // Contact changed or cursor exhausted: flush the UFMIs collected for the previous contact
                    if (cursor.isAfterLast() || id != currentId) {

                        for (String ufmi : dataListToProcess) {
                            // Not exists. Add it
                            if (!existingUfmis.contains(ufmi)) {
                                operations.add(ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValue(ContactsContract.Data.MIMETYPE,
                                                Phone.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.Data.DATA1, ufmi)
                                        .withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
                                        .withValue(Phone.LABEL, omegaTitle)
                                        .withValue(
                                                ContactsContract.Data.RAW_CONTACT_ID,
                                                rawContactId).build());
                                // currentId still holds the previous contact here; it is replaced
                                // only after the flush.
                                newContactIds.add(currentId);
                            }
                        }

                        // Forced on the last pass so that the remaining inserts are written.
                        applyContactBatchOperations(operations, cursor.isAfterLast());

                        existingUfmis.clear();
                        dataListToProcess.clear();
                        currentId = id;
                        rawContactId = -1;
                    }
                
                if (!cursor.isAfterLast()) {
                    String discoveredUfmi = null;
                    String mimetype = cursor.getString(2);
                    String data = cursor.getString(3);
                    if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
                        // Each phone row overwrites rawContactId, while an email row sets it only
                        // if it is still -1, so inserts target the raw contact of the contact's
                        // last phone row, or of its first email row if it has no phone rows.
                        rawContactId = cursor.getLong(1);
                        // Each existing number is remembered so that a discovered UFMI equal to
                        // one of them is not inserted.
                        existingUfmis.add(data);
                        if (nativNumbers != null) {
                            discoveredUfmi = nativNumbers.get(data);
                        }
                    } else if (mimetype.equals(Email.CONTENT_ITEM_TYPE)) {
                        if (rawContactId == -1) {
                            rawContactId = cursor.getLong(1);
                        }
                        if (nativMails != null) {
                            discoveredUfmi = nativMails.get(data);
                        }
                    }
                    if (discoveredUfmi != null) {
                        dataListToProcess.add(discoveredUfmi);
                    }
                }
                }
            } finally {
                cursor.close();
            }
        }
        return newContactIds;
    }

    /**
     * Deletes phone rows of custom type carrying the discovery label whose number is not in the
     * given collection; the label is quote-escaped for the SQL literal.
     */
    private void cleanDiscoveredContacts(Collection<String> discoveredUfmis) {
        String buildIdsListToDelete =
                ContactsContract.Data.DATA1 + " NOT IN (" + toSqlList(discoveredUfmis) + ")"
                        + "  AND " + ContactsContract.Data.MIMETYPE + " ='"
                        + Phone.CONTENT_ITEM_TYPE + "'" + " AND " + Phone.TYPE + " ='"
                        + Phone.TYPE_CUSTOM + "'" + " AND " + Phone.LABEL + " = '"
                        + mContext.getString(R.string.native_contact_omega_title).replace("'", "''") + "'";
        mContext.getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
                buildIdsListToDelete, null);
    }

    /**
     * Builds a comma separated list of quoted SQL string literals.
     */
    private static String toSqlList(Collection<String> values) {
        // Example: a'b and c give 'a''b','c'; an empty collection gives just '', a list holding
        // only the empty string.
        List<String> escaped = new ArrayList<String>();
        for (String value : values) {
            escaped.add(value != null ? value.replace("'", "''") : null);
        }
        return "'" + TextUtils.join("','", escaped) + "'";
    }

    /**
     * The operations are cleared even when applyBatch throws, so a failed batch is logged and
     * dropped, not retried.
     */
    private void applyContactBatchOperations(ArrayList<ContentProviderOperation> operations,
            boolean forceApply) {
        if (!operations.isEmpty()
                && (operations.size() >= BATCH_OPERATIONS_SIZE_TO_APPLY || forceApply)) {
            try {
                mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (RemoteException e) {
                OLog.e(TAG, "Unable to perform batch operation", e);
            } catch (OperationApplicationException e) {
                OLog.e(TAG, "Unable to perform batch operation", e);
            }
            operations.clear();
        }
    }


    /**
     * Groups results by type, mapping each sent key to its UFMI; a repeated key keeps the last
     * UFMI.
     */
    private ContactDiscoveryResultsMap parseResult(List<ContactDiscoveredInfo> contactDiscoveryResult) {
        ContactDiscoveryResultsMap contactDiscoveryResults = new ContactDiscoveryResultsMap();

        for (ContactDiscoveredInfo info : contactDiscoveryResult) {
            Objects.requireNonNull(contactDiscoveryResults.get(info.getType())).put(info.getKey(), info.getUfmi());
        }

        return contactDiscoveryResults;
    }
}
