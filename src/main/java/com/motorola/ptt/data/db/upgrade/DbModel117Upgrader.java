/*
 * Moves the database schema from version 116 to 117. It rebuilds conversation_events with
 * foreign-key clauses, then deletes media, location and myinfo rows that no event points to.
 * upgrade checks that the version is exactly 116, runs the rebuild script and the three deletions
 * in that order, then records 117. The column interface and table-name constants only provide
 * names folded into the SQL strings, and the upgrader holds no state.
 */
package com.motorola.ptt.data.db.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.frameworks.logger.OLog;

import java.security.InvalidParameterException;

public final class DbModel117Upgrader implements IDbUpgrader {

    private static final String TAG = DbModel117Upgrader.class.getSimpleName();

    private static final int MIN_VERSION = 116;

   public interface ConversationEventColumns extends BaseColumns {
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

    private static final String CONVERSATION_EVENTS_TABLE_TEMP = "conversation_events_temp";

    private static final String CONVERSATION_EVENTS_TABLE = "conversation_events";

    private static final String LOCATION_TABLE = "location";

    private static final String MEDIA_TABLE = "media";

    private static final String MYINFO_TABLE = "myinfo";

    private static final String CONVERSATION_TABLE = "conversation";

    /**
     * Creates conversation_events_temp, copies the fourteen listed columns with their _ID values,
     * drops the old table and renames the copy, since SQLite cannot add constraints to an existing
     * table. Columns outside that list, including section_timestamp and technology if present, are
     * not carried over. A REFERENCES clause without a column targets the parent's primary key.
     * Deleting a conversation, location or myinfo row then deletes its events, while deleting a
     * media row sets media_id to NULL. These actions apply only when foreign keys are enabled on
     * the connection.
     */
    private static final String MIGRATE_MEDIA_TABLE = "CREATE TABLE " + CONVERSATION_EVENTS_TABLE_TEMP + " (" +
            ConversationEventColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            ConversationEventColumns.DIRECTION + " INTEGER NOT NULL, " +
            ConversationEventColumns.DURATION + " INTEGER, " +
            ConversationEventColumns.MISSED + " INTEGER NOT NULL DEFAULT 0, " +
            ConversationEventColumns.TIMESTAMP + " INTEGER NOT NULL, " +
            ConversationEventColumns.TYPE + " INTEGER NOT NULL, " +
            ConversationEventColumns.SUBTYPE + " INTEGER NOT NULL, " +
            ConversationEventColumns.ORIGINATOR_ADDRESS + " TEXT, " +
            ConversationEventColumns.CONTROL_MESSAGE_DATA + " TEXT, " +
            ConversationEventColumns.IS_NEW + " INTEGER NOT NULL DEFAULT 0, " +
            ConversationEventColumns.CONVERSATION_ID + " INTEGER NOT NULL REFERENCES " + CONVERSATION_TABLE
                                                        + " ON DELETE CASCADE, " +
            ConversationEventColumns.LOCATION_ID + " INTEGER REFERENCES " + LOCATION_TABLE
                                                        + " ON DELETE CASCADE, " +
            ConversationEventColumns.MYINFO_ID + " REFERENCES " + MYINFO_TABLE
                                                        + " ON DELETE CASCADE, " +
            ConversationEventColumns.MEDIA_ID + " REFERENCES " + MEDIA_TABLE
                                                        + " ON DELETE SET NULL ON UPDATE CASCADE);" +
            "INSERT INTO " + CONVERSATION_EVENTS_TABLE_TEMP + " (" + ConversationEventColumns._ID + ", " +
                ConversationEventColumns.DIRECTION + ", " + ConversationEventColumns.DURATION + ", " +
                ConversationEventColumns.MISSED + ", " + ConversationEventColumns.TIMESTAMP + ", " +
                ConversationEventColumns.TYPE + ", " + ConversationEventColumns.SUBTYPE + ", " +
                ConversationEventColumns.ORIGINATOR_ADDRESS + ", " + ConversationEventColumns.CONTROL_MESSAGE_DATA + ", " +
                ConversationEventColumns.IS_NEW + ", " + ConversationEventColumns.CONVERSATION_ID + ", " +
                ConversationEventColumns.LOCATION_ID + ", " + ConversationEventColumns.MYINFO_ID + ", " +
                ConversationEventColumns.MEDIA_ID + ") " +
            " SELECT " + ConversationEventColumns._ID + ", " +
                ConversationEventColumns.DIRECTION + ", " + ConversationEventColumns.DURATION + ", " +
                ConversationEventColumns.MISSED + ", " + ConversationEventColumns.TIMESTAMP + ", " +
                ConversationEventColumns.TYPE + ", " + ConversationEventColumns.SUBTYPE + ", " +
                ConversationEventColumns.ORIGINATOR_ADDRESS + ", " + ConversationEventColumns.CONTROL_MESSAGE_DATA + ", " +
                ConversationEventColumns.IS_NEW + ", " + ConversationEventColumns.CONVERSATION_ID + ", " +
                ConversationEventColumns.LOCATION_ID + ", " + ConversationEventColumns.MYINFO_ID+ ", " +
                ConversationEventColumns.MEDIA_ID + " FROM " + CONVERSATION_EVENTS_TABLE + ";" +
            "DROP TABLE " + CONVERSATION_EVENTS_TABLE + ";" +
            "ALTER TABLE " + CONVERSATION_EVENTS_TABLE_TEMP + " RENAME TO " + CONVERSATION_EVENTS_TABLE+";";

    /**
     * The IS NOT NULL filter matters: a NULL inside a NOT IN list makes the test NULL for every
     * row, and then nothing would be deleted. media_id has no declared type in the rebuilt table,
     * and the cast makes the ids compare as integers. Example: events pointing at media 3 and 7,
     * with media rows 3, 5 and 7, delete only row 5; an empty events table deletes every media
     * row.
     */
    private static final String DELETE_ORPHAN_MEDIA = "DELETE FROM " + MEDIA_TABLE + " WHERE " + BaseColumns._ID
            + " NOT IN (SELECT cast(" + ConversationEventColumns.MEDIA_ID + " AS INTEGER) FROM " + CONVERSATION_EVENTS_TABLE
            + " WHERE " + ConversationEventColumns.MEDIA_ID + " IS NOT NULL)";

    private static final String DELETE_ORPHAN_LOCATION = "DELETE FROM " + LOCATION_TABLE + " WHERE " + BaseColumns._ID
            + " NOT IN (SELECT cast(" + ConversationEventColumns.LOCATION_ID + " AS INTEGER) FROM " + CONVERSATION_EVENTS_TABLE
            + " WHERE " + ConversationEventColumns.LOCATION_ID + " IS NOT NULL)";

    /**
     * myinfo_id, like media_id, is declared without a type in the rebuilt table, so the cast again
     * forces integer comparison.
     */
    private static final String DELETE_ORPHAN_MYINFO = "DELETE FROM " + MYINFO_TABLE + " WHERE " + BaseColumns._ID
            + " NOT IN (SELECT cast(" + ConversationEventColumns.MYINFO_ID + " AS INTEGER) FROM " + CONVERSATION_EVENTS_TABLE
            + " WHERE " + ConversationEventColumns.MYINFO_ID + " IS NOT NULL)";

    /**
     * DbUpgraderFactory builds upgraders through this no-argument constructor with
     * Class.newInstance.
     */
    public DbModel117Upgrader() {
    }

    /**
     * Stamps 117 only once all four scripts have returned, so an exception from any of them leaves
     * the version at 116.
     */
    @Override
    public void upgrade(SQLiteDatabase db) {
        int dbVersion = db.getVersion();

        // A database at any other version, such as 115 or 117, is refused with
        // InvalidParameterException.
        if (dbVersion != MIN_VERSION) {
            throw new InvalidParameterException("Database version different from expected, expected: " + MIN_VERSION +
                    " got: " + dbVersion);
        }

        OLog.i(TAG, "onUpgrade, upgrading to db version 117");

        // The orphan deletions run after the rebuild, so they scan the copied conversation_events
        // table.
        DbUtils.executeSqlScript(db, MIGRATE_MEDIA_TABLE);
        DbUtils.executeSqlScript(db, DELETE_ORPHAN_MEDIA);
        DbUtils.executeSqlScript(db, DELETE_ORPHAN_LOCATION);
        DbUtils.executeSqlScript(db, DELETE_ORPHAN_MYINFO);

        db.setVersion(117);
    }
}
