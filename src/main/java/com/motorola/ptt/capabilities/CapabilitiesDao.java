/*
 * Reads and writes Capabilities rows through the content provider at NdmContract.CAPABILITIES_URI.
 * getContentValues turns an object into columns, with the bit set written as the decimal string
 * from toString, and the private getCapabilities(Cursor) rebuilds an object from a row by parsing
 * that string back. addCapabilities stores the row id the provider returns, and updateCapabilities
 * needs that id to address the row.
 */
package com.motorola.ptt.capabilities;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.ptt.data.NdmContract;

import java.math.BigInteger;

public class CapabilitiesDao {

    /**
     * The constant order must match CAPABILITIES_PROJECTION, because each ordinal is used as a
     * cursor column index.
     */
    private enum CapabilitiesProjectionIndexes {
        Id, Address, Bitmask, Timestamp, OmicronCallFailCount, OmicronCallFailTimestamp
    }

    private static final String[] CAPABILITIES_PROJECTION = { "_id",
            "address", "type_bitmask",
            "timestamp",
            "omicron_call_fail_count",
            "omicron_call_fail_timestamp" };

    public Capabilities getCapabilities(Context context, String address) {
        Capabilities capabilities = null;

        // The address is passed as a URI query parameter, not a selection, so the matching is done
        // by the provider; only the first returned row is used, and null means no match.
        Uri selectedUri = NdmContract.CAPABILITIES_URI.buildUpon()
                .appendQueryParameter("address", address)
                .build();

        Cursor cursor = context.getContentResolver()
                .query(selectedUri,
                        CAPABILITIES_PROJECTION,
                        null,
                        null,
                        null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                capabilities = getCapabilities(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return capabilities;
    }

    public boolean addCapabilities(Context context, Capabilities capabilities) {
        ContentValues values = getContentValues(capabilities);
        Uri uri = context.getContentResolver().insert(NdmContract.CAPABILITIES_URI, values);

        if (uri != null) {
            // parseId gives -1 when the URI's last segment is not a number, and the check below
            // reports that as failure.
            capabilities.setId(ContentUris.parseId(uri));
        }

        return uri != null && capabilities.getId() != -1;
    }

    public boolean updateCapabilities(Context context, Capabilities capabilities) {
        // Relies on the id set by addCapabilities or read from a row; an object still at -1
        // addresses id -1.
        Uri uri = ContentUris.withAppendedId(NdmContract.CAPABILITIES_URI, capabilities.getId());
        ContentValues values = getContentValues(capabilities);
        int rowsUpdated = context.getContentResolver().update(uri, values, null, null);
        // Any row count other than exactly one, including zero for an unknown id, counts as
        // failure.
        return rowsUpdated == 1;
    }

    public int clearCapabilities(Context context) {
        // A null selection deletes every row; the return value is the number of rows removed.
        return context.getContentResolver().delete(NdmContract.CAPABILITIES_URI, null, null);
    }

    private ContentValues getContentValues(Capabilities capabilities) {
        ContentValues values = new ContentValues();
        values.put("address", capabilities.getAddress());
        values.put("type_bitmask", capabilities.toString());
        values.put("timestamp", capabilities.getTimeStamp());

        // The -1 sentinels leave these columns out of the values, so an update does not overwrite
        // them.
        if (capabilities.getOmicronCallFailCount() != -1) {
            values.put("omicron_call_fail_count",
                    capabilities.getOmicronCallFailCount());
        }

        if (capabilities.getOmicronCallFailTimestamp() != -1) {
            values.put("omicron_call_fail_timestamp",
                    capabilities.getOmicronCallFailTimestamp());
        }

        return values;
    }

    private Capabilities getCapabilities(Cursor cursor) {
        Capabilities capabilities = new Capabilities(
                cursor.getString(CapabilitiesProjectionIndexes.Address.ordinal()));

        capabilities.setId(cursor.getLong(CapabilitiesProjectionIndexes.Id.ordinal()));
        String capsString = cursor.getString(CapabilitiesProjectionIndexes.Bitmask.ordinal());
        // A stored value that is not a decimal integer makes the BigInteger constructor throw
        // NumberFormatException.
        capabilities.setCapBitmask(new BigInteger(capsString));
        capabilities.setTimeStamp(cursor.getLong(CapabilitiesProjectionIndexes.Timestamp.ordinal()));

        // Null columns keep the object's -1 defaults, which matches how getContentValues skips
        // them.
        if (!cursor.isNull(CapabilitiesProjectionIndexes.OmicronCallFailCount.ordinal())) {
            capabilities.setOmicronCallFailCount(
                    cursor.getInt(CapabilitiesProjectionIndexes.OmicronCallFailCount.ordinal()));
        }

        if (!cursor.isNull(CapabilitiesProjectionIndexes.OmicronCallFailTimestamp.ordinal())) {
            capabilities.setOmicronCallFailTimestamp(
                    cursor.getLong(CapabilitiesProjectionIndexes.OmicronCallFailTimestamp.ordinal()));
        }

        return capabilities;
    }

}
