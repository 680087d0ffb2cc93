/*
 * Moves the database schema from version 115 to 116 by running three SQL scripts in a fixed order.
 * First, the status table gains a timestamp column. Then conversation_events_view is rebuilt to
 * expose that column. Finally, the capabilities table is rebuilt so type_bitmask is stored as
 * TEXT. The nested column interfaces and table-name constants only supply names that are
 * concatenated into those script strings when the class loads. Nothing is kept between calls, and
 * the version check at the start of upgrade refuses any database that is not at exactly 115.
 */
package com.motorola.ptt.data.db.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.frameworks.logger.OLog;

import java.security.InvalidParameterException;

class DbModel116Upgrader implements IDbUpgrader {

    private static final String TAG = DbModel116Upgrader.class.getSimpleName();

    /**
     * Exact version the database must report before this step runs; a lower or higher version is
     * rejected, not passed over.
     */
    private static final int MIN_VERSION = 115;

    /**
     * Column names used to build the view; BaseColumns contributes the _ID name that the view
     * joins on for events and for the location, media, myinfo and status rows.
     */
    private interface ConversationEventColumns extends BaseColumns {
        final String DIRECTION = "direction";
        final String TIMESTAMP = "timestamp";
        final String DURATION = "duration";
        final String MISSED = "missed";
        final String TYPE = "type";
        final String SUBTYPE = "subtype";
        final String IS_NEW = "is_new";
        final String LOCATION_ID = "location_id";
        final String MEDIA_ID = "media_id";
        final String CONVERSATION_ID = "conversation_id";
        final String ORIGINATOR_ADDRESS = "originator_address";
        final String SECTION_TIMESTAMP = "section_timestamp";
        final String CONTROL_MESSAGE_DATA = "control_message_data";
        final String MYINFO_ID = "myinfo_id";
        final String TECHNOLOGY = "technology";
    }

    private interface LocationColumns extends BaseColumns {
        final String REMOTE_ID = "remote_id";
        final String LATITUDE = "latitude";
        final String LONGITUDE = "longitude";
    }

    private interface MediaColumns extends BaseColumns {
        final String REMOTE_ID = "remote_id";
        final String NAME = "name";
        final String PATH = "path";
        final String TEXT = "text";
        final String SIZE = "size";
        final String STATUS = "status";
        final String THUMBNAIL_PATH = "thumbnail_path";
    }

    private interface MyInfoColumns extends BaseColumns {
        final String PHONE1 = "phone1";
        final String PHONE1_TYPE = "phone1_type";
        final String PHONE2 = "phone2";
        final String PHONE2_TYPE = "phone2_type";
        final String MAIL1 = "mail1";
        final String MAIL1_TYPE = "mail1_type";
        final String MAIL2 = "mail2";
        final String MAIL2_TYPE = "mail2_type";
        final String PTT1 = "ptt1";
        final String PTT2 = "ptt2";
        final String NAME = "name";
        final String TALKGROUP = "talkgroup";
    }

    private interface StatusColumns extends BaseColumns {
        final String ADDRESS = "address";
        final String STATUS = "status";
        final String CONVERSATION_EVENT_ID = "conversation_event_id";
        final String TIMESTAMP = "timestamp";
    }

    private interface CapabilitiesColumns extends BaseColumns {
        String ADDRESS = "address";
        String TIMESTAMP = "timestamp";
        String TYPE_BITMASK = "type_bitmask";
        String OMICRON_CALL_FAIL_COUNT = "omicron_call_fail_count";
        String OMICRON_CALL_FAIL_TIMESTAMP = "omicron_call_fail_timestamp";
    }

    private static final String CONVERSATION_EVENTS_TABLE = "conversation_events";

    private static final String LOCATION_TABLE = "location";

    private static final String MEDIA_TABLE = "media";

    private static final String MYINFO_TABLE = "myinfo";

    private static final String STATUS_TABLE = "status";

    private static final String CONVERSATION_EVENTS_VIEW = "conversation_events_view";

    private static final String CAPABILITIES_TABLE = "capabilities";

    private static final String CAPABILITIES_TABLE_TEMP = "capabilities_temp";

    /**
     * Existing status rows receive 0 in the new column; SQLite only accepts a NOT NULL column
     * added by ALTER TABLE when it has a non-null default.
     */
    private static final String MIGRATE_STATUS_TABLE = "ALTER TABLE " + STATUS_TABLE + " ADD COLUMN " +
             StatusColumns.TIMESTAMP + " INTEGER NOT NULL DEFAULT 0;";

    /**
     * DROP VIEW IF EXISTS lets the script succeed whether or not the view is already present, and
     * because the view lists its columns explicitly it must be recreated to expose s.timestamp as
     * status_timestamp. The LEFT JOINs keep events that have no location, media, myinfo or status
     * row, giving NULL in those columns, and an event matched by two status rows appears twice.
     */
    private static final String MIGRATE_CONVERSATION_EVENTS_VIEW = "DROP VIEW IF EXISTS " + CONVERSATION_EVENTS_VIEW + ";CREATE VIEW " +
            CONVERSATION_EVENTS_VIEW + " AS SELECT e." + ConversationEventColumns._ID + ", e." +
            ConversationEventColumns.DIRECTION + ", e." + ConversationEventColumns.DURATION +
            ", e." + ConversationEventColumns.MISSED + ", e." + ConversationEventColumns.TIMESTAMP +
            ", e." + ConversationEventColumns.TYPE + ", e." + ConversationEventColumns.SUBTYPE +
            ", e." + ConversationEventColumns.ORIGINATOR_ADDRESS + ", e." + ConversationEventColumns.CONTROL_MESSAGE_DATA +
            ", e." + ConversationEventColumns.IS_NEW + ", e." + ConversationEventColumns.CONVERSATION_ID +
            ", l." + LocationColumns._ID + " AS location_id, mi." + MyInfoColumns._ID + " AS myinfo_id" +
            ", m." + MediaColumns._ID + " AS media_id" + ", l." + LocationColumns.REMOTE_ID + " AS location_remote_id" +
            ", l." + LocationColumns.LATITUDE + ", l." + LocationColumns.LONGITUDE + ", m." + MediaColumns.REMOTE_ID +
            " AS media_remote_id" + ", m." + MediaColumns.TEXT + ", m." + MediaColumns.PATH + ", m." + MediaColumns.NAME +
            ", m." + MediaColumns.SIZE + ", m." + MediaColumns.THUMBNAIL_PATH + ", s." + StatusColumns._ID + " AS status_id" +
            ", s." + StatusColumns.ADDRESS + " AS status_address" + ", s." + StatusColumns.TIMESTAMP + " AS status_timestamp" +
            ", s." + StatusColumns.STATUS + " FROM " + CONVERSATION_EVENTS_TABLE + " AS e LEFT JOIN " + LOCATION_TABLE +
            " AS l ON e." + ConversationEventColumns.LOCATION_ID + " = l." + LocationColumns._ID + " LEFT JOIN " + MEDIA_TABLE +
            " AS m ON e." + ConversationEventColumns.MEDIA_ID + " = m." + MediaColumns._ID + " LEFT JOIN " + MYINFO_TABLE +
            " AS mi ON e." + ConversationEventColumns.MYINFO_ID + " = mi." + MyInfoColumns._ID + " LEFT JOIN " +
            STATUS_TABLE + " AS s ON e." + ConversationEventColumns._ID + " = s." + StatusColumns.CONVERSATION_EVENT_ID;

    /**
     * SQLite cannot change a column's type in place, so the table is copied into capabilities_temp
     * with type_bitmask declared TEXT, the original is dropped and the copy renamed. _ID values
     * are copied, so rows keep their ids, and CAST turns an integer bitmask 5 into the text '5'.
     * The copy fails if any old row has a NULL or repeated address, or a NULL timestamp or
     * type_bitmask, because of the new table's constraints.
     */
    private static final String MIGRATE_CAPABILITIES_TABLE = "CREATE TABLE " + CAPABILITIES_TABLE_TEMP + " (" +
            CapabilitiesColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CapabilitiesColumns.ADDRESS + " TEXT NOT NULL UNIQUE, " +
            CapabilitiesColumns.TIMESTAMP + " INTEGER NOT NULL, " +
            CapabilitiesColumns.TYPE_BITMASK + " TEXT NOT NULL, " +
            CapabilitiesColumns.OMICRON_CALL_FAIL_COUNT + " INTEGER, " +
            CapabilitiesColumns.OMICRON_CALL_FAIL_TIMESTAMP + " INTEGER);" +

            "INSERT INTO " + CAPABILITIES_TABLE_TEMP + " (" + CapabilitiesColumns._ID + ", " +
            CapabilitiesColumns.ADDRESS + ", " +
            CapabilitiesColumns.TIMESTAMP + ", " +
            CapabilitiesColumns.TYPE_BITMASK + ", " +
            CapabilitiesColumns.OMICRON_CALL_FAIL_COUNT + ", " +
            CapabilitiesColumns.OMICRON_CALL_FAIL_TIMESTAMP + ") SELECT " +
            CapabilitiesColumns._ID + ", " +
            CapabilitiesColumns.ADDRESS + ", " +
            CapabilitiesColumns.TIMESTAMP + ", " +
            "CAST (" + CapabilitiesColumns.TYPE_BITMASK + " AS TEXT), " +
            CapabilitiesColumns.OMICRON_CALL_FAIL_COUNT + ", " +
            CapabilitiesColumns.OMICRON_CALL_FAIL_TIMESTAMP + " FROM " + CAPABILITIES_TABLE + ";" +
            "DROP TABLE " + CAPABILITIES_TABLE + ";" +
            "ALTER TABLE " + CAPABILITIES_TABLE_TEMP + " RENAME TO " + CAPABILITIES_TABLE+";";

    /**
     * Runs the three scripts in order and stamps 116 only after all of them have returned, so a
     * script that throws leaves the reported version at 115.
     */
    @Override
    public void upgrade(SQLiteDatabase db) {
        int dbVersion = db.getVersion();

        // For example, a database at 114 throws InvalidParameterException here, so steps have to
        // be applied one version at a time.
        if (dbVersion != MIN_VERSION) {
            throw new InvalidParameterException("Database version different from expected, expected: " + MIN_VERSION +
                    " got: " + dbVersion);
        }

        OLog.i(TAG, "onUpgrade, upgrading to db version 116");

        // The status column is added before the view is rebuilt, since the new view reads
        // s.timestamp.
        DbUtils.executeSqlScript(db, MIGRATE_STATUS_TABLE);
        DbUtils.executeSqlScript(db, MIGRATE_CONVERSATION_EVENTS_VIEW);
        DbUtils.executeSqlScript(db, MIGRATE_CAPABILITIES_TABLE);

        db.setVersion(116);
    }
}
