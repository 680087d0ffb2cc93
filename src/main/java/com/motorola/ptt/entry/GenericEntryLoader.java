/*
 * Loads lists of entries in the background and keeps the last result that was delivered. The
 * entries come from the phone contacts provider and from active crowds. onStartLoading registers
 * the subclass's observers and hands back any cached data at once. It then forces a fresh load if
 * the content changed or nothing is cached. onReset and onCanceled both drop the cache, and
 * onReset also unregisters the observers. Each load helper stops early when the load is canceled,
 * closes its cursor in a finally block, and returns an empty list when the query gives no cursor.
 */
package com.motorola.ptt.entry;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import androidx.loader.content.AsyncTaskLoader;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contacts.discovery.NewContactDAO;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdDAO.CrowdProjectionIndexesEnum;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericEntryLoader<T> extends AsyncTaskLoader<T> {
    /**
     * Last result passed to deliverResult; null means nothing is cached, so the next start forces
     * a load.
     */
    private T mData;

    public GenericEntryLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Subclasses attach their change observers here, and onReset detaches them, so the two
        // hooks must stay paired.
        registerObservers();

        if (mData != null) deliverResult(mData);

        // takeContentChanged also clears the changed flag, so one flagged change causes one reload
        // rather than repeated ones.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(T data) {
        super.deliverResult(data);
        // The cache is updated after delivery, so it always holds the most recent result handed to
        // the client.
        mData = data;
    }

    @Override
    protected void onReset() {
        mData = null;
        unregisterObservers();
    }

    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);
        // Clearing the cache on cancel makes the next start run a full load instead of reusing
        // stale data.
        mData = null;
    }

    /**
     * Queries phone rows of the standard phone type or the iden20 profile type whose number
     * matches a PTT pattern and has no comma, sorted by display name. It keeps only rows that pass
     * isValidPttAddress and merges adjacent equal entries. Entries whose contact id is in the
     * new-contacts list are marked as new.
     */
    protected List<Entry> loadContacts() {
        final boolean privateFleetMode = CapabilityManager.getInstance(getContext())
                .isSelfPrivateFleetCapable();
        NewContactDAO newContactDAO = new NewContactDAO();
        List<Long> newContacts = newContactDAO.getAllNewContacts(getContext());

        Uri uri = Phone.CONTENT_URI;
        String[] projection = new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER,
                Phone.PHOTO_THUMBNAIL_URI, Phone.LOOKUP_KEY};
        String whereClause = "(" + Phone.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "'" + " OR "
                + Phone.MIMETYPE + " = '" + "vnd.android.cursor.item/vnd.iden20.profile" + "')";

        String pttMatcher = " AND " + Phone.NUMBER + " LIKE";

        // The default LIKE pattern needs three non-empty parts split by two asterisks: "12*34*5"
        // matches and "12*345" does not. The fleet mask is appended right after LIKE with no space
        // or quotes, so it must be a complete SQL operand.
        if (!privateFleetMode) {
            pttMatcher += "'_%*_%*_%'";
        } else {
            pttMatcher += PttUtils.getFleetMask();
        }
        whereClause += pttMatcher;

        // exclude numbers containing a comma
        String excludeE164Numbers = " AND " + Phone.NUMBER + " NOT LIKE" + " '%,%' ";

        whereClause += excludeE164Numbers;

        // Then we sort the results
        String sortOrder = Phone.DISPLAY_NAME + " COLLATE LOCALIZED";
        ContentResolver contentResolver = getContext().getContentResolver();
        Cursor cursor = contentResolver.query(uri, projection, whereClause, null, sortOrder);

        if (cursor != null) {
            List<Entry> tempEntries = new ArrayList<>(cursor.getCount());
            boolean filterOutContact;
            // Only the previous kept entry is compared, so duplicates are merged only when the
            // sort puts them next to each other.
            Entry lastEntry = null;
            try {
                while (cursor.moveToNext()) {
                    // Cancellation is checked on every row; the partial list built so far is still
                    // returned.
                    if (isLoadInBackgroundCanceled()) {
                        break;
                    }
                    filterOutContact = false;
                    String address = cursor.getString(2);
                    if (PttUtils.isValidPttAddress(address)) {
                        long contactId = cursor.getLong(0);
                        String photoUri = cursor.getString(3);
                        ContactEntry newEntry = new ContactEntry(cursor.getString(1), address,
                                photoUri, contactId, newContacts.contains(contactId));
                        newEntry.setLookupKey(cursor.getString(4));
                        // For a duplicate, a photo and lookup URI are copied onto the kept entry
                        // only when the kept one has Uri.EMPTY and the duplicate does not. The
                        // duplicate row itself is always dropped.
                        if (newEntry.equals(lastEntry)) {
                            if (newEntry.getPhoto() != Uri.EMPTY
                                    && lastEntry.getPhoto() == Uri.EMPTY) {
                                lastEntry.setPhoto(newEntry.getPhoto());
                                lastEntry.setLookupUri(newEntry.getLookupUri());
                            }
                            filterOutContact = true;
                        }
                        if (!filterOutContact) {
                            tempEntries.add(newEntry);
                            lastEntry = newEntry;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
            return tempEntries;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Selects rows whose data1 (the column behind Phone.NUMBER) is '#' followed by 1 to 3 digits.
     * The GLOBs with the length limit allow 1 to 255, with optional leading zeros. For example,
     * "#7", "#05" and "#255" pass, while "#0" and "#256" fail. Each row becomes a plain Entry
     * whose lookup URI is built from the contact id and lookup key. There is no address check or
     * de-duplication here.
     */
    List<Entry> loadTalkgroups() {
        Uri uri = Phone.CONTENT_URI;
        String[] projection = new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER,
                Phone.PHOTO_THUMBNAIL_URI, Phone.LOOKUP_KEY};
        String whereClause =
                "(" + Phone.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "'" + " OR " + Phone.MIMETYPE
                        + " = '" + "vnd.android.cursor.item/vnd.iden20.profile" + "')" + " AND "
                        + "(data1 GLOB '#[1-9]'" + " OR data1 GLOB '#[0-9][0-9]'"
                        + " OR data1 GLOB '#[0-1][0-9][0-9]'" + " OR data1 GLOB '#2[0-4][0-9]'"
                        + " OR data1 GLOB '#25[0-5]')" + " AND (length(data1) between 2 and 4)";
        // Then we sort the results
        String sortOrder = Phone.DISPLAY_NAME + " COLLATE LOCALIZED";

        ContentResolver contentResolver = getContext().getContentResolver();
        Cursor cursor = contentResolver.query(uri, projection, whereClause, null, sortOrder);
        List<Entry> entries;

        if (cursor != null) {
            entries = new ArrayList<>(cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    if (isLoadInBackgroundCanceled()) {
                        break;
                    }
                    long contactId = cursor.getLong(0);
                    String photoUri = cursor.getString(3);
                    Entry talkgroupEntry = new Entry(cursor.getString(1), cursor.getString(2),
                            photoUri);
                    talkgroupEntry.setLookupUri(
                            Contacts.getLookupUri(contactId, cursor.getString(4)));
                    entries.add(talkgroupEntry);
                }
            } finally {
                cursor.close();
            }
        } else {
            entries = new ArrayList<>();
        }
        return entries;
    }

    /**
     * Builds crowd entries from CrowdDAO's active-crowds cursor. Columns are read by the ordinal
     * of CrowdProjectionIndexesEnum, so the enum order must match the cursor's column order.
     * Integer flags become true when they are greater than zero.
     */
    protected List<Entry> loadCrowds() {
        CrowdDAO crowdDAO = new CrowdDAO();
        Cursor cursor = crowdDAO.getActiveCrowdsCursor(getContext());

        if (cursor != null) {
            List<Entry> crowds = new ArrayList<>(cursor.getCount());

            try {
                // Read once per load; a crowd counts as owned when its owner address equals this
                // dispatch id.
                final String ownDispatchId =
                        MainApp.getInstance().ipDispatch.getDispatchId();

                // Cancellation is tested in the loop condition after each move, and a canceled
                // load still returns the crowds read so far.
                while (cursor.moveToNext() && !isLoadInBackgroundCanceled()) {
                    Entry newEntry = new CrowdEntry(
                            cursor.getString(CrowdProjectionIndexesEnum.Alias.ordinal()),
                            cursor.getString(CrowdProjectionIndexesEnum.Address.ordinal()),
                            ownDispatchId.equals(cursor.getString(
                                    CrowdProjectionIndexesEnum.OwnerAddress.ordinal())),
                            cursor.getInt(CrowdProjectionIndexesEnum.IsEnterprise.ordinal()) > 0,
                            cursor.getInt(CrowdProjectionIndexesEnum.IsBroadcast.ordinal()) > 0,
                            cursor.getInt(CrowdProjectionIndexesEnum.IsExitRestricted.ordinal()) > 0,
                            cursor.getInt(CrowdProjectionIndexesEnum.IsPttFeatureDisabled.ordinal()) > 0
                    );
                    crowds.add(newEntry);
                }
            } finally {
                cursor.close();
            }

            return crowds;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Called on every onStartLoading; unregisterObservers is its counterpart, called from onReset.
     */
    protected abstract void registerObservers();

    protected abstract void unregisterObservers();
}
