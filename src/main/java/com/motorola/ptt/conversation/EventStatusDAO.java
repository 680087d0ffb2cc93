/*
 * Reads and writes per-recipient event statuses through the content provider at
 * NdmContract.EVENT_STATUS_URI. Reads use STATUS_PROJECTION, whose column order
 * StatusProjectionIndexes mirrors, so each enum ordinal is the cursor column index. Status is
 * stored as its ordinal and rebuilt with Status.values(). Updates first query the matching row ids
 * through URI query parameters, then update those ids, and report success only when every matched
 * row changed.
 */
package com.motorola.ptt.conversation;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class EventStatusDAO {

    private static final String TAG = "EventStatusDAO";

    private static final String[] STATUS_PROJECTION = {
            "_id",
            "conversation_event_id",
            "address",
            "status",
            "timestamp"
    };

    /**
     * Constant order must match STATUS_PROJECTION. Reordering either one shifts every column that
     * is read.
     */
    private enum StatusProjectionIndexes {
        Id,
        ConversationEventId,
        Address,
        Status,
        Timestamp,
    }

    /**
     * Filters by event through a URI query parameter rather than a selection. Both branches return
     * a list, which is empty when the provider gives no cursor. The cursor is closed once it has
     * been read, even if reading throws.
     */
    public List<EventStatus> getEventStatusFrom(Context context, long eventID) {
        Uri uri = NdmContract.EVENT_STATUS_URI.buildUpon()
                .appendQueryParameter("conversation_event_id",
                        String.valueOf(eventID)).build();
        final Cursor cursor = context.getContentResolver().query(uri,
                STATUS_PROJECTION,
                null,
                null,
                null);

        List<EventStatus> list;
        if (cursor != null) {
            try {
                list = new ArrayList<EventStatus>(cursor.getCount());
                while (cursor.moveToNext()) {
                    EventStatus eventStatus = new EventStatus();
                    eventStatus.setId(cursor.getLong(StatusProjectionIndexes.Id.ordinal()));
                    eventStatus.setAddress(cursor.getString(StatusProjectionIndexes.Address
                            .ordinal()));
                    // The stored int is a Status ordinal, so a value outside the enum's range
                    // throws.
                    eventStatus.setStatus(EventStatus.Status.values()[cursor.getInt
                            (StatusProjectionIndexes.Status.ordinal())]);
                    eventStatus.setTimestamp(cursor.getLong(StatusProjectionIndexes
                            .Timestamp.ordinal()));

                    list.add(eventStatus);
                }
            } finally {
                cursor.close();
            }
        } else {
            list = new ArrayList<EventStatus>();
        }
        return list;
    }

    /**
     * Returns the newest status recorded for an address, because rows are ordered by timestamp
     * descending and only the first is read. When nothing matches, an unfilled EventStatus comes
     * back with id -1 and null address and status, not null.
     */
    public EventStatus getEventStatusFrom(final Context context,
                                          final String address) {
        EventStatus eventStatus = new EventStatus();

        final Cursor cursor = context.getContentResolver().query
                (NdmContract.EVENT_STATUS_URI,
                STATUS_PROJECTION,
                "address=?",
                new String[]{address},
                "timestamp DESC");

        if (cursor != null) {
            try {

                if (cursor.moveToFirst()) {
                    eventStatus.setId(cursor.getLong(StatusProjectionIndexes.Id.ordinal()));
                    eventStatus.setAddress(cursor.getString(StatusProjectionIndexes.Address
                            .ordinal()));
                    eventStatus.setStatus(EventStatus.Status.values()[cursor.getInt
                            (StatusProjectionIndexes.Status.ordinal())]);
                    eventStatus.setTimestamp(cursor.getLong(StatusProjectionIndexes
                            .Timestamp.ordinal()));
                }
            } finally {
                cursor.close();
            }
        }
        return eventStatus;
    }

    /**
     * Bulk-inserts every status in the event's map, stamping each row with the current time rather
     * than the status's own timestamp. Returns true only when the provider reports exactly as many
     * inserted rows as there were statuses.
     */
    boolean addStatus(Context context,
                      ConversationEvent event) {

        /* Insert all statuses of this event */
        final int sz = event.getEventStatusMap().size();
        ContentValues[] values = new ContentValues[sz];
        int index = 0;
        Iterator<EventStatus> it = event.getEventStatusMap().values().iterator();
        while (it.hasNext()) {
            values[index] = EventStatusDAO.getInsertValues(it.next());

            index++;
        }

        final int insertCount =
                context.getContentResolver().bulkInsert(NdmContract.EVENT_STATUS_URI, values);

        return insertCount == sz;
    }

    /**
     * Works in two steps: it queries the ids of rows for this event (and for one address when
     * given), then updates those ids in one statement. With a null or empty address, every
     * recipient row of the event changes. Example: rows 7, 8 and 9 match, so the selection is "_id
     * IN (7,8,9)" and the update must report 3. Only then does setStatus update the in-memory
     * event; when no rows match, the result stays false.
     */
    public boolean updateStatus(Context context,
                                ConversationEvent event,
                                String address,
                                EventStatus.Status status, long timestamp) {
        boolean isUpdated = false;

        Uri.Builder builder = NdmContract.EVENT_STATUS_URI
                .buildUpon()
                .appendQueryParameter("conversation_event_id",
                        String.valueOf(event.getId()));

        if (!TextUtils.isEmpty(address)) {
            builder.appendQueryParameter("address", address);
        }

        Uri update = builder.build();

        final Cursor cursor = context.getContentResolver().query(update,
                new String[]{"_id"},
                null,
                null,
                null);

        if (cursor != null) {
            try {

                int count = cursor.getCount();
                if (count > 0) {
                    int index = 0;
                    Long[] ids = new Long[count];
                    while (cursor.moveToNext()) {
                        ids[index] = cursor.getLong(0);

                        index++;
                    }

                    final int updateCount =
                            context.getContentResolver().update
                                    (NdmContract.EVENT_STATUS_URI,
                            EventStatusDAO.getContentValues(status, timestamp),
                            "_id IN (" +
                                    TextUtils.join(",", ids) + ")",
                            null);

                    isUpdated = updateCount == count;

                    if (isUpdated) {
                        event.setStatus(status, address);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return isUpdated;
    }

    /**
     * Shared by updates and inserts: the status is written as its ordinal, next to the given
     * timestamp.
     */
    private static ContentValues getContentValues(EventStatus.Status status, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());
        values.put("timestamp", timestamp);

        return values;
    }


    /**
     * Updates every recipient row of the event to the status, with the current time as the
     * timestamp.
     */
    public boolean updateStatus(final Context context,
                                final ConversationEvent event,
                                EventStatus.Status status) {
        return updateStatus(context, event, null, status, System.currentTimeMillis());
    }

    private static ContentValues getInsertValues(EventStatus eventStatus) {
        ContentValues values = getContentValues(eventStatus.getStatus(), System.currentTimeMillis());
        values.put("conversation_event_id", eventStatus.getConversationEventId());
        values.put("address", eventStatus.getAddress());

        return values;
    }

    /**
     * Rewrites every row still marked Transferring to Pending, with the current time. A
     * Resources.NotFoundException is logged and then rethrown to the caller.
     */
    public void resetTransferringStatus(Context context) throws Resources.NotFoundException {
        try {
            OLog.i(TAG, "Context packge name: " + context.getPackageName());
            ContentValues values = new ContentValues();
            values.put("status",
                    (EventStatus.Status.Pending).ordinal());
            values.put("timestamp",
                    System.currentTimeMillis());
            ContentResolver cr = context.getContentResolver();
            cr.update(NdmContract.EVENT_STATUS_URI, values,
                    "status=?",
                    new String[] {Integer.toString(EventStatus.Status.Transferring.ordinal())});
        } catch (Resources.NotFoundException e) {
            OLog.e(TAG, "Unexpected error");
            throw e;
        }
    }
}
