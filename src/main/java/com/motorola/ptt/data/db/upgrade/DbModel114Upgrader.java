/*
 * Moves a database from schema version 113 to 114 through a fixed sequence of SQL scripts and two
 * cursor-driven passes, all run by upgrade on the same SQLiteDatabase. It adds a per-event is_new
 * flag, filled from the old conversation-level has_new_event flag. It moves delivery status from
 * media rows into a new status table keyed by event, and gives locations a remote_id. It also
 * turns each event that carries a location into a separate location event. Tables change shape by
 * creating a copy, filling it, dropping the original and renaming the copy, which keeps each _id
 * so existing references still point at the same rows.
 */
package com.motorola.ptt.data.db.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.frameworks.logger.OLog;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

class DbModel114Upgrader implements IDbUpgrader {

    private static final String TAG = DbModel114Upgrader.class.getSimpleName();
    /**
     * upgrade accepts only a database at exactly this version; any other version, lower or higher,
     * throws before anything is changed.
     */
    private static final int MIN_VERSION = 113;

    private static final String CONVERSATION_TABLE = "conversation";
    private static final String CONVERSATION_TABLE_TEMP = "conversation_temp";
    private static final String MEDIA_TABLE = "media";
    private static final String MEDIA_TABLE_TEMP = "media_temp";
    private static final String LOCATION_TABLE = "location";
    private static final String LOCATION_TABLE_TEMP = "location_temp";
    private static final String CONVERSATION_EVENTS_TABLE = "conversation_events";
    private static final String CROWD_TABLE = "crowd";
    private static final String STATUS_TABLE = "status";
    private static final String NEW_EVENTS_VIEW = "new_events";
    private static final String CONVERSATION_EVENTS_VIEW = "conversation_events_view";
    /**
     * Rebuilds location with a new nullable remote_id column. Existing rows keep their _id,
     * latitude and longitude and get a NULL remote_id. Keeping _id intact matters because
     * conversation_events.location_id still refers to these rows.
     */
    private static final String UPDATE_LOCATION_TABLE = "CREATE TABLE " + LOCATION_TABLE_TEMP + "("
            + LocationColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + LocationColumns.REMOTE_ID + " TEXT, "
            + LocationColumns.LATITUDE + " REAL NOT NULL, "
            + LocationColumns.LONGITUDE + " REAL NOT NULL);"
            + "INSERT INTO " + LOCATION_TABLE_TEMP + "( " + LocationColumns._ID + ", "
            + LocationColumns.LATITUDE + ", " + LocationColumns.LONGITUDE + ") SELECT "
            + LocationColumns._ID + ", " + LocationColumns.LATITUDE + ", "
            + LocationColumns.LONGITUDE + " FROM " + LOCATION_TABLE + ";"
            + "DROP TABLE " + LOCATION_TABLE + ";"
            + "ALTER TABLE " + LOCATION_TABLE_TEMP + " RENAME TO " + LOCATION_TABLE + ";";
    /**
     * Rebuilds conversation with only _id, address, crowd_id and last_event_timestamp, which drops
     * has_new_event and any other column not listed here.
     */
    private static final String REMOVE_CONVERSATION_COLUMNS = "CREATE TABLE "
            + CONVERSATION_TABLE_TEMP + " (" + ConversationColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ConversationColumns.ADDRESS
            + " TEXT NOT NULL UNIQUE, " + ConversationColumns.CROWD_ID + " INTEGER REFERENCES "
            + CROWD_TABLE + " ON DELETE CASCADE, " + ConversationColumns.LAST_EVENT_TIMESTAMP
            + " INTEGER);"
            + "INSERT INTO " + CONVERSATION_TABLE_TEMP + "( " + ConversationColumns._ID + ", "
            + ConversationColumns.ADDRESS + ", " + ConversationColumns.CROWD_ID + ", "
            + ConversationColumns.LAST_EVENT_TIMESTAMP + ") SELECT " + ConversationColumns._ID
            + ", " + ConversationColumns.ADDRESS + ", " + ConversationColumns.CROWD_ID
            + ", " + ConversationColumns.LAST_EVENT_TIMESTAMP + " FROM " + CONVERSATION_TABLE + ";"
            + "DROP TABLE " + CONVERSATION_TABLE + ";"
            + "ALTER TABLE " + CONVERSATION_TABLE_TEMP + " RENAME TO " + CONVERSATION_TABLE + ";";
    /**
     * Flattens each event with its location, media, myinfo and status rows. Every join is a LEFT
     * JOIN, so an event with none of these still appears with NULLs, and an event with several
     * status rows appears once per status row. Both location and media have remote_id, so they are
     * renamed location_remote_id and media_remote_id to keep the view's column names distinct.
     */
    private static final String CREATE_CONVERSATION_EVENTS_VIEW = "CREATE VIEW "
            + CONVERSATION_EVENTS_VIEW + " AS SELECT e." + ConversationEventColumns._ID + ", e."
            + ConversationEventColumns.DIRECTION + ", e."
            + ConversationEventColumns.DURATION + ", e."
            + ConversationEventColumns.MISSED + ", e."
            + ConversationEventColumns.TIMESTAMP + ", e."
            + ConversationEventColumns.TYPE + ", e."
            + ConversationEventColumns.SUBTYPE + ", e."
            + ConversationEventColumns.ORIGINATOR_ADDRESS + ", e."
            + ConversationEventColumns.CONTROL_MESSAGE_DATA + ", e."
            + ConversationEventColumns.IS_NEW + ", e."
            + ConversationEventColumns.CONVERSATION_ID + ", l."
            + LocationColumns._ID + " AS " + ConversationEventColumns.LOCATION_ID + ", mi."
            + BaseColumns._ID + " AS " + ConversationEventColumns.MYINFO_ID + ", m."
            + MediaColumns._ID + " AS " + ConversationEventColumns.MEDIA_ID + ", l."
            + LocationColumns.REMOTE_ID + " AS " + "location_remote_id" + ", l."
            + LocationColumns.LATITUDE + ", l."
            + LocationColumns.LONGITUDE + ", m."
            + MediaColumns.REMOTE_ID + " AS " + "media_remote_id" + ", m."
            + MediaColumns.TEXT + ", m."
            + MediaColumns.PATH + ", s." + StatusColumns._ID + " AS status_id, s."
            + StatusColumns.ADDRESS + " AS status_address, s."
            + StatusColumns.STATUS + " FROM " + CONVERSATION_EVENTS_TABLE + " AS e"
            + " LEFT JOIN " + LOCATION_TABLE + " AS l ON e."
            + ConversationEventColumns.LOCATION_ID + " = l." + LocationColumns._ID
            + " LEFT JOIN " + MEDIA_TABLE + " AS m ON e."
            + ConversationEventColumns.MEDIA_ID + " = m." + MediaColumns._ID
            + " LEFT JOIN " + "myinfo" + " AS mi ON e."
            + ConversationEventColumns.MYINFO_ID + " = mi." + BaseColumns._ID
            + " LEFT JOIN " + STATUS_TABLE + " AS s ON e." + ConversationEventColumns._ID
            + " = s." + StatusColumns.CONVERSATION_EVENT_ID;
    /**
     * Rebuilds media without its status column, and declares path UNIQUE in the new table.
     */
    private static final String REMOVE_STATUS_COLUMN_FROM_MEDIA_TABLE = "CREATE TABLE "
            + MEDIA_TABLE_TEMP + "(" + MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + MediaColumns.REMOTE_ID + " TEXT, " + MediaColumns.TEXT + " TEXT, "
            + MediaColumns.PATH + " TEXT UNIQUE);" + "INSERT INTO " + MEDIA_TABLE_TEMP
            + "( " + MediaColumns._ID + ", " + MediaColumns.REMOTE_ID + ", " + MediaColumns.TEXT
            + ", " + MediaColumns.PATH + ") SELECT " + MediaColumns._ID + ", "
            + MediaColumns.REMOTE_ID + ", " + MediaColumns.TEXT + ", " + MediaColumns.PATH
            + " FROM " + MEDIA_TABLE + ";" + "DROP TABLE " + MEDIA_TABLE + ";"
            + "ALTER TABLE " + MEDIA_TABLE_TEMP + " RENAME TO " + MEDIA_TABLE + ";";
    /**
     * Lists only events with is_new = 1, together with their conversation's address and crowd_id.
     * The inner JOIN leaves out events with no matching conversation, while the LEFT JOIN on media
     * keeps events without media.
     */
    private static final String CREATE_NEW_EVENTS_VIEW = "CREATE VIEW "
            + NEW_EVENTS_VIEW + " AS SELECT e." + ConversationEventColumns._ID
            + ", e." + ConversationEventColumns.CONVERSATION_ID + ", c."
            + ConversationColumns.ADDRESS + ", e."
            + ConversationEventColumns.MISSED + ", e."
            + ConversationEventColumns.CONTROL_MESSAGE_DATA + ", e."
            + ConversationEventColumns.TIMESTAMP + ", e."
            + ConversationEventColumns.TYPE + ", e."
            + ConversationEventColumns.SUBTYPE + ", e."
            + ConversationEventColumns.ORIGINATOR_ADDRESS + ", e."
            + ConversationEventColumns.IS_NEW + ", c."
            + ConversationColumns.CROWD_ID + ", e."
            + ConversationEventColumns.MYINFO_ID + ", e."
            + ConversationEventColumns.MEDIA_ID + ", m."
            + MediaColumns.REMOTE_ID + ", m." + MediaColumns.TEXT + ", m."
            + MediaColumns.PATH + " FROM "
            + CONVERSATION_TABLE + " as c JOIN "
            + CONVERSATION_EVENTS_TABLE + " as e " + " ON c." + ConversationColumns._ID
            + " = e." + ConversationEventColumns.CONVERSATION_ID + " LEFT JOIN " + MEDIA_TABLE
            + " as m " + " ON " + "e." + ConversationEventColumns.MEDIA_ID + " = m."
            + MediaColumns._ID + " WHERE " + ConversationEventColumns.IS_NEW + " = 1;";
    /**
     * Holds one row per event and address with a status value; deleting an event cascades to its
     * status rows.
     */
    private static final String CREATE_STATUS_TABLE = "CREATE TABLE " + STATUS_TABLE + " ("
            + StatusColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + StatusColumns.CONVERSATION_EVENT_ID + " NOT NULL REFERENCES "
            + CONVERSATION_EVENTS_TABLE
            + " ON DELETE CASCADE, " + StatusColumns.ADDRESS + " TEXT NOT NULL, "
            + StatusColumns.STATUS + " INTEGER NOT NULL);";
    /**
     * NOT NULL DEFAULT 0 gives every existing row 0, so all events start as not new until
     * populateIsNewColumn sets some of them to 1.
     */
    private static final String ADD_IS_NEW_COLUMN = "ALTER TABLE "
            + CONVERSATION_EVENTS_TABLE + " ADD COLUMN " + ConversationEventColumns.IS_NEW
            + " INTEGER NOT NULL DEFAULT 0;";
    /**
     * Together with LOCATION_SHARING_WAITING, this bounds an inclusive subtype range, 6000 through
     * 6002, for control events.
     */
    private static final int LOCATION_SHARING_ACTIVATED = 6000;
    private static final int LOCATION_SHARING_WAITING = 6002;
    /**
     * Control's ordinal is 3, so this deletes events where type = 3 and subtype is 6000, 6001 or
     * 6002.
     */
    private static final String REMOVE_LOCATION_CONTROL_EVENTS = "DELETE FROM "
            + CONVERSATION_EVENTS_TABLE + " WHERE " + ConversationEventColumns.TYPE
            + " = " + EventType.Control.ordinal() + " AND "
            + ConversationEventColumns.SUBTYPE + " >= " + LOCATION_SHARING_ACTIVATED
            + " AND " + ConversationEventColumns.SUBTYPE + " <= " + LOCATION_SHARING_WAITING;

    /**
     * Copies media.status into the status table, one row per event that has both a media row and a
     * conversation, using the conversation's address as the status address. The inner joins leave
     * out events lacking either.
     */
    private static final String MIGRATE_STATUS_INFO = "INSERT INTO " + STATUS_TABLE
            + " (" + StatusColumns.CONVERSATION_EVENT_ID + ", " + StatusColumns.ADDRESS
            + ", " + StatusColumns.STATUS + ") SELECT ce." + ConversationEventColumns._ID
            + ",  c." + ConversationColumns.ADDRESS
            + ",  m." + MediaColumns.STATUS
            + " FROM " + CONVERSATION_EVENTS_TABLE + " AS ce "
            + " JOIN " + MEDIA_TABLE + " AS m "
            + " ON ce." + ConversationEventColumns.MEDIA_ID + " = m." + MediaColumns._ID
            + " JOIN " + CONVERSATION_TABLE + " AS c "
            + " ON c." + ConversationColumns._ID + " = ce." + ConversationEventColumns.CONVERSATION_ID + ";";
    /**
     * Picks, in each conversation still flagged has_new_event, the event whose timestamp equals
     * the conversation's last_event_timestamp. If several events share that timestamp, every one
     * of them is picked. It reads the pre-rebuild column, hence OldConversationColumns.
     */
    private static final String SELECT_LAST_NEW_EVENT = "SELECT e." + ConversationEventColumns._ID
            + " FROM " + CONVERSATION_TABLE + " AS c "
            + "JOIN " + CONVERSATION_EVENTS_TABLE + " AS e "
            + "ON c." + ConversationColumns._ID
            + " = e." + ConversationEventColumns.CONVERSATION_ID + " "
            + "where c." + OldConversationColumns.HAS_NEW_EVENT + " = 1 AND c."
            + ConversationColumns.LAST_EVENT_TIMESTAMP + " = e."
            + ConversationEventColumns.TIMESTAMP + ";";
    /**
     * Events whose location_id is -1 are skipped, and so are those with NULL, since NULL <> -1 is
     * not true in SQL.
     */
    private static final String SELECT_PTT_WITH_LOCATIONS = "SELECT "
            + ConversationEventColumns.CONVERSATION_ID + ", "
            + ConversationEventColumns.LOCATION_ID + ", "
            + ConversationEventColumns.TIMESTAMP
            + " FROM " + CONVERSATION_EVENTS_TABLE
            + " WHERE " + ConversationEventColumns.LOCATION_ID + "<> -1;";

    @Override
    public void upgrade(SQLiteDatabase db) {
        if (db.getVersion() != MIN_VERSION) {
            throw new InvalidParameterException("Database version different from expected,"
                    + " expected: " + MIN_VERSION + " got: " + db.getVersion());
        }

        OLog.i(TAG, "onUpgrade, upgrading to db version 114");

        // The steps depend on each other's order: is_new must exist before populateIsNewColumn
        // writes it.
        DbUtils.executeSqlScript(db, ADD_IS_NEW_COLUMN);

        // Must run before the conversation rebuild, because its query reads has_new_event, which
        // that rebuild drops.
        populateIsNewColumn(db);

        DbUtils.executeSqlScript(db, REMOVE_CONVERSATION_COLUMNS);

        DbUtils.executeSqlScript(db, CREATE_NEW_EVENTS_VIEW);

        // The status table must exist and be filled from media.status before the media rebuild
        // removes that column.
        DbUtils.executeSqlScript(db, CREATE_STATUS_TABLE);

        DbUtils.executeSqlScript(db, MIGRATE_STATUS_INFO);

        DbUtils.executeSqlScript(db, REMOVE_STATUS_COLUMN_FROM_MEDIA_TABLE);

        // The location rebuild comes before the events view, which selects l.remote_id, a column
        // only the rebuilt table has.
        DbUtils.executeSqlScript(db, UPDATE_LOCATION_TABLE);

        DbUtils.executeSqlScript(db, CREATE_CONVERSATION_EVENTS_VIEW);

        // Deleting these control events before splitLocationEvents means none of them produces a
        // location event.
        DbUtils.executeSqlScript(db, REMOVE_LOCATION_CONTROL_EVENTS);

        splitLocationEvents(db);

        // The version is set only after every step has returned; a step that throws leaves it at
        // 113.
        db.setVersion(114);
    }

    /**
     * Sets is_new = 1 on the events picked by SELECT_LAST_NEW_EVENT, turning the per-conversation
     * has_new_event flag into a flag on that conversation's latest event or events. It returns
     * without changes if no cursor is returned.
     */
    private void populateIsNewColumn(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(SELECT_LAST_NEW_EVENT, null);
        if (cursor == null) {
            return;
        }
        try {
            List<Long> idsList = new ArrayList<Long>(cursor.getCount());
            while (cursor.moveToNext()) {
                idsList.add(cursor.getLong(0));
            }
            // Ids are joined as quoted text: ids 5 and 9 give '5','9' and the clause _id IN
            // ('5','9'). The integer affinity of _id makes SQLite compare these as the numbers 5
            // and 9.
            String idsString = "'" + TextUtils.join("','", idsList) + "'";

            ContentValues values = new ContentValues();
            values.put(ConversationEventColumns.IS_NEW, 1);
            db.update(CONVERSATION_EVENTS_TABLE, values, ConversationEventColumns._ID + " IN ("
                    + idsString + ")", null);
        } finally {
            // finally closes the cursor even if the update throws.
            cursor.close();
        }
    }

    private void splitLocationEvents(SQLiteDatabase db) {
        // Events that carry a location get a separate location event added,
        // then the location is cleared from every event that is not a location event.
        Cursor cursor = db.rawQuery(SELECT_PTT_WITH_LOCATIONS, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put(ConversationEventColumns.CONVERSATION_ID, cursor.getLong(0));
                // Every split-off event is marked Incoming, whatever the direction of the original
                // event.
                values.put(ConversationEventColumns.DIRECTION, EventDirection.Incoming.ordinal());
                values.put(ConversationEventColumns.LOCATION_ID, cursor.getLong(1));
                // One millisecond later, so the location event is ordered right after
                // the original one
                values.put(ConversationEventColumns.TIMESTAMP, cursor.getLong(2) + 1);
                values.put(ConversationEventColumns.TYPE, EventType.Location.ordinal());
                values.put(ConversationEventColumns.SUBTYPE, 0);

                db.insert(CONVERSATION_EVENTS_TABLE, null, values);
            }

            ContentValues values = new ContentValues();
            values.putNull(ConversationEventColumns.LOCATION_ID);

            // For example, an event at timestamp 1000 with location_id 7 yields a Location event
            // at 1001 with location_id 7. This update then sets the original's location_id to
            // NULL, while the new row keeps 7.
            db.update(CONVERSATION_EVENTS_TABLE, values, ConversationEventColumns.TYPE
                    + " <> " + EventType.Location.ordinal(), null);
        } finally {
            cursor.close();
        }
    }

    /**
     * Rows store ordinal(), so constant order is part of the stored format: Incoming is 0 and
     * Outgoing is 1.
     */
    public enum EventDirection {
        Incoming,
        Outgoing
    }

    /**
     * The type column stores these ordinals: Call 0, Alert 1, Media 2, Control 3, Location 4.
     * Reordering the constants would change which rows the deletes, inserts and updates match.
     */
    private enum EventType {
        Call,
        Alert,
        Media,
        Control,
        Location,
    }

    /**
     * Column names of conversation_events at version 114, including is_new, which this upgrade
     * adds.
     */
    private interface ConversationEventColumns extends BaseColumns {
        String DIRECTION = "direction";
        String TYPE = "type";
        String SUBTYPE = "subtype";
        String ORIGINATOR_ADDRESS = "originator_address";
        String CONVERSATION_ID = "conversation_id";
        String DURATION = "duration";
        String MYINFO_ID = "myinfo_id";
        String MEDIA_ID = "media_id";
        String LOCATION_ID = "location_id";
        String MISSED = "missed";
        String TIMESTAMP = "timestamp";
        String CONTROL_MESSAGE_DATA = "control_message_data";
        String IS_NEW = "is_new";
    }

    /**
     * The conversation columns that remain after REMOVE_CONVERSATION_COLUMNS.
     */
    private interface ConversationColumns extends BaseColumns {
        String ADDRESS = "address";
        String CROWD_ID = "crowd_id";
        String LAST_EVENT_TIMESTAMP = "last_event_timestamp";
    }

    /**
     * Describes conversation before the rebuild; here only HAS_NEW_EVENT is read, by
     * SELECT_LAST_NEW_EVENT.
     */
    private interface OldConversationColumns extends BaseColumns {
        String ADDRESS = "address";
        String CROWD_ID = "crowd_id";
        String HAS_NEW_EVENT = "has_new_event";
        String LAST_EVENT_TIMESTAMP = "last_event_timestamp";
    }

    /**
     * STATUS exists only on the pre-upgrade media table; MIGRATE_STATUS_INFO is the only query
     * here that reads it.
     */
    private interface MediaColumns extends BaseColumns {
        String REMOTE_ID = "remote_id";
        String TEXT = "text";
        String PATH = "path";
        String STATUS = "status";
    }

    /**
     * REMOTE_ID is the column UPDATE_LOCATION_TABLE adds; the view aliases it as
     * location_remote_id.
     */
    private interface LocationColumns extends BaseColumns {
        String REMOTE_ID = "remote_id";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
    }

    private interface StatusColumns extends BaseColumns {
        String CONVERSATION_EVENT_ID = "conversation_event_id";
        String ADDRESS = "address";
        String STATUS = "status";
    }
}
