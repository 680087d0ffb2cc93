/*
 * Stores, updates and deletes location rows through the content resolver at
 * NdmContract.LOCATION_URI, and rebuilds LocationInfo objects from cursors. An insert writes the
 * id the provider assigns back into the LocationInfo, and updateLocation then uses that id to
 * address the single row. Rows must be queried with LOCATION_PROJECTION so that getLocation can
 * map columns by position.
 */
package com.motorola.ptt.conversation;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.ptt.data.NdmContract;

public class LocationDAO {

    /**
     * Column order here must match LocationProjectionIndexes, because getLocation reads each
     * column by the ordinal of the matching enum constant; for example Latitude has ordinal 2, so
     * it is read from the third column.
     */
    public final static String[] LOCATION_PROJECTION = new String[]{
            "_id",
            "remote_id",
            "latitude",
            "longitude"
    };

    private enum LocationProjectionIndexes {
        Id,
        RemoteId,
        Latitude,
        Longitude
    }

    /**
     * Returns true only when the provider returned a row URI and its parsed id is not negative; on
     * success the id is stored in locationInfo for later updateLocation calls.
     */
    boolean addLocation(Context ctx, LocationInfo locationInfo) {
        ContentResolver resolver = ctx.getContentResolver();
        Uri uri = resolver.insert(NdmContract.LOCATION_URI, getContentValues(locationInfo));
        if (uri != null) {
            locationInfo.setId(ContentUris.parseId(uri));
        }
        return uri != null && locationInfo.getId() >= 0;
    }

    boolean deleteLocation(Context ctx, Long locationId) {
        Uri uri = ContentUris.withAppendedId(NdmContract.LOCATION_URI, locationId);
        final ContentResolver resolver = ctx.getContentResolver();
        int deletedRows = resolver.delete(uri, null, null);
        // Only exactly one deleted row counts as success; a missing row gives 0 and false.
        return deletedRows == 1;
    }


    public boolean updateLocation(Context ctx, LocationInfo locationInfo) {
        boolean rValue = false;

        // An id of -1, the LocationInfo default, means the location was never inserted, so no
        // update is attempted and false is returned.
        if (locationInfo.getId() >= 0) {
            Uri uri = ContentUris.withAppendedId(NdmContract.LOCATION_URI, locationInfo.getId());
            final ContentResolver resolver = ctx.getContentResolver();
            int updatedRows = resolver.update(uri, getContentValues(locationInfo), null, null);
            rValue = (updatedRows == 1);
        }
        return rValue;
    }


    /**
     * The _id column is left out, so the provider assigns it on insert, and on update the row is
     * chosen by the URI instead.
     */
    private static ContentValues getContentValues(LocationInfo location) {
        ContentValues cv = new ContentValues();
        cv.put("remote_id", location.getRemoteId());
        cv.put("latitude", location.getLatitude());
        cv.put("longitude", location.getLongitude());
        return cv;
    }

    /**
     * The cursor must already be positioned on a row queried with LOCATION_PROJECTION, because
     * columns are read by position and not by name.
     */
    public static LocationInfo getLocation(Cursor cur) {
        LocationInfo rValue = new LocationInfo();
        rValue.setId(cur.getLong(LocationProjectionIndexes.Id.ordinal()));
        rValue.setRemoteId(cur.getString(LocationProjectionIndexes.RemoteId.ordinal()));
        rValue.setCoordinates(cur.getDouble(LocationProjectionIndexes.Latitude.ordinal()),
                cur.getDouble(LocationProjectionIndexes.Longitude.ordinal()));
        return rValue;
    }

}
