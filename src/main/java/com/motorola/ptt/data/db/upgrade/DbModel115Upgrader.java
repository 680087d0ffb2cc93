/*
 * Moves the database from version 114 to 115. It rebuilds media with size, name and thumbnail_path
 * columns and rebuilds conversation_events_view to expose them. It then moves the stored path of
 * incoming image events whose status is Pending into thumbnail_path. upgrade runs these steps in
 * that order, because both the view and the path move need the new media columns. The nested enums
 * and column interfaces fix the names and ordinal values that the SQL compares against.
 */
package com.motorola.ptt.data.db.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.frameworks.logger.OLog;

import java.security.InvalidParameterException;

final class DbModel115Upgrader implements IDbUpgrader {

    private static final String TAG = DbModel115Upgrader.class.getSimpleName();

    /**
     * Only a database at exactly 114 is accepted; any other version throws before anything is
     * changed.
     */
    private static final int MIN_VERSION = 114;


    private static final String CONVERSATION_EVENTS_TABLE = "conversation_events";

    private static final String MEDIA_TABLE = "media";

    private static final String LOCATION_TABLE = "location";

    private static final String MYINFO_TABLE = "myinfo";

    private static final String STATUS_TABLE = "status";

    private static final String CONVERSATION_EVENTS_VIEW = "conversation_events_view";

    private static final String MEDIA_TABLE_TEMP = "media_temp";

    /**
     * Existing rows keep _id, remote_id, text and path, and get NULL for size, name and
     * thumbnail_path. Unlike the 114 media table, path is not declared UNIQUE here.
     */
    private static final String MIGRATE_MEDIA_TABLE =
        "CREATE TABLE " + MEDIA_TABLE_TEMP + " ("
            + MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + MediaColumns.REMOTE_ID + " TEXT, "
            + MediaColumns.TEXT + " TEXT, "
            + MediaColumns.PATH + " TEXT, "
            + MediaColumns.SIZE + " INTEGER, "
            + MediaColumns.NAME + " TEXT, "
            + MediaColumns.THUMBNAIL_PATH + " TEXT );"
            + "INSERT INTO " + MEDIA_TABLE_TEMP
            + " (" + MediaColumns._ID + ", "
            + MediaColumns.REMOTE_ID + ", "
            + MediaColumns.TEXT + ", "
            + MediaColumns.PATH
            + ") SELECT " + MediaColumns._ID + ", "
            + MediaColumns.REMOTE_ID + ", "
            + MediaColumns.TEXT + ", "
            + MediaColumns.PATH + " FROM " + MEDIA_TABLE + ";"
            + "DROP TABLE " + MEDIA_TABLE + ";"
            + "ALTER TABLE " + MEDIA_TABLE_TEMP
            + " RENAME TO " + MEDIA_TABLE + ";";

    /**
     * DROP VIEW IF EXISTS comes first because CREATE VIEW fails when a view of that name already
     * exists. The rebuilt view adds m.name, m.size and m.thumbnail_path, and its LEFT JOINs still
     * keep events without location, media, myinfo or status.
     */
    private static final String MIGRATE_CONVERSATION_EVENTS_VIEW =
        "DROP VIEW IF EXISTS " + CONVERSATION_EVENTS_VIEW + ";"
        + "CREATE VIEW " + CONVERSATION_EVENTS_VIEW + " AS "
        + "SELECT e." + ConversationEventColumns._ID                 + ", "
               + "e." + ConversationEventColumns.DIRECTION           + ", "
               + "e." + ConversationEventColumns.DURATION            + ", "
               + "e." + ConversationEventColumns.MISSED              + ", "
               + "e." + ConversationEventColumns.TIMESTAMP           + ", "
               + "e." + ConversationEventColumns.TYPE                + ", "
               + "e." + ConversationEventColumns.SUBTYPE             + ", "
               + "e." + ConversationEventColumns.ORIGINATOR_ADDRESS  + ", "
               + "e." + ConversationEventColumns.CONTROL_MESSAGE_DATA + ", "
               + "e." + ConversationEventColumns.IS_NEW              + ", "
               + "e." + ConversationEventColumns.CONVERSATION_ID     + ", "
               + "l." + LocationColumns._ID + " AS " + ConversationEventColumns.LOCATION_ID + ", "
               + "mi." + MyInfoColumns._ID + " AS " + ConversationEventColumns.MYINFO_ID + ", "
               + "m." + MediaColumns._ID + " AS " + ConversationEventColumns.MEDIA_ID + ", "
               + "l." + LocationColumns.REMOTE_ID + " AS " + "location_remote_id" + ", "
               + "l." + LocationColumns.LATITUDE + ", "
               + "l." + LocationColumns.LONGITUDE + ", "
               + "m." + MediaColumns.REMOTE_ID + " AS " + "media_remote_id" + ", "
               + "m." + MediaColumns.TEXT + ", "
               + "m." + MediaColumns.PATH + ", "
               + "m." + MediaColumns.NAME + ", "
               + "m." + MediaColumns.SIZE + ", "
               + "m." + MediaColumns.THUMBNAIL_PATH + ", "
               + "s." + StatusColumns._ID + " AS status_id, "
               + "s." + StatusColumns.ADDRESS + " AS status_address, "
               + "s." + StatusColumns.STATUS
           + " FROM " + CONVERSATION_EVENTS_TABLE + " AS e"
           + " LEFT JOIN " + LOCATION_TABLE + " AS l"
               + " ON e." + ConversationEventColumns.LOCATION_ID + " = l." + LocationColumns._ID
           + " LEFT JOIN " + MEDIA_TABLE + " AS m"
               + " ON e." + ConversationEventColumns.MEDIA_ID + " = m." + MediaColumns._ID
           + " LEFT JOIN " + MYINFO_TABLE + " AS mi"
               + " ON e." + ConversationEventColumns.MYINFO_ID + " = mi." + MyInfoColumns._ID
           + " LEFT JOIN " + STATUS_TABLE + " AS s"
               + " ON e." + ConversationEventColumns._ID + " = s." + StatusColumns.CONVERSATION_EVENT_ID;

    /**
     * Although written as LEFT JOINs, the WHERE tests on e and s columns reject NULLs, so only
     * media rows with a matching event and status row come back. They are limited to direction
     * Incoming (0), type Media (2), subtype Image (2) and status Pending. A media row with several
     * matching status rows is returned once per such row.
     */
    private static final String SELECT_INCOMING_PENDING_IMAGES =
            "SELECT m." + MediaColumns._ID
                       + ", m." + MediaColumns.PATH
                + " FROM " + MEDIA_TABLE + " AS m "
                + " LEFT JOIN " + CONVERSATION_EVENTS_TABLE + " AS e "
                + " ON e." + ConversationEventColumns.MEDIA_ID + " = m." + MediaColumns._ID
                + " LEFT JOIN " + STATUS_TABLE + " AS s "
                + " ON s." + StatusColumns.CONVERSATION_EVENT_ID + " = e." + ConversationEventColumns._ID
                + " WHERE e." + ConversationEventColumns.DIRECTION + " = " + EventDirection.Incoming.ordinal()
                + " AND e." + ConversationEventColumns.TYPE + " = " + EventType.Media.ordinal()
                + " AND e." + ConversationEventColumns.SUBTYPE + " = " + EventMediaSubtype.Image.ordinal()
                + " AND s." + StatusColumns.STATUS + " = " + EventStatus.Status.Pending.ordinal();

    /**
     * For each row from the image query, copies path into thumbnail_path and sets path to NULL.
     * For example, a media row with _id 12 and path p ends with thumbnail_path p and path NULL. It
     * returns without changes if no cursor is returned.
     */
    private void movePathToThumbnail(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(SELECT_INCOMING_PENDING_IMAGES, null);

        if (cursor == null) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                values.put(MediaColumns.THUMBNAIL_PATH, cursor.getString(1));
                values.putNull(MediaColumns.PATH);

                db.update(MEDIA_TABLE, values,
                        MediaColumns._ID + " = " + cursor.getInt(0), null);
                values.clear();
            }
        } finally {
            // finally closes the cursor even if an update throws.
            cursor.close();
        }
    }

    /**
     * Stored as ordinals, so the order must match the values already in the direction column:
     * Incoming 0, Outgoing 1.
     */
    public enum EventDirection {
        Incoming,
        Outgoing
    }

    /**
     * Stored as ordinals in the type column, in the same order as the version 114 enum, so Media
     * is 2.
     */
    public enum EventType {
        Call,
        Alert,
        Media,
        Control,
        Location,
    }

    /**
     * Image has ordinal 2, the subtype value the image query matches.
     */
    public enum EventMediaSubtype {
        TextOnly,
        VoiceNote,
        Image,
        File
    }

    public interface ConversationEventColumns extends BaseColumns {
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
        String SECTION_TIMESTAMP = "section_timestamp";
        String TECHNOLOGY = "technology";
    }

    /**
     * Media columns after MIGRATE_MEDIA_TABLE; SIZE, NAME and THUMBNAIL_PATH are the columns it
     * adds.
     */
    private interface MediaColumns extends BaseColumns {
        String REMOTE_ID = "remote_id";
        String TEXT = "text";
        String PATH = "path";
        String SIZE = "size";
        String NAME = "name";
        String THUMBNAIL_PATH = "thumbnail_path";
    }

    interface LocationColumns extends BaseColumns {
        String REMOTE_ID = "remote_id";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
    }

    /**
     * The view joins myinfo on the _ID it inherits from BaseColumns.
     */
    public interface MyInfoColumns extends BaseColumns {
        String NAME   = "name";
        String PHONE1 = "phone1";
        String PHONE1_TYPE = "phone1_type";
        String PHONE2 = "phone2";
        String PHONE2_TYPE = "phone2_type";
        String MAIL1  = "mail1";
        String MAIL1_TYPE  = "mail1_type";
        String MAIL2  = "mail2";
        String MAIL2_TYPE  = "mail2_type";
        String PTT1   = "ptt1";
        String PTT2   = "ptt2";
        String TALKGROUP = "talkgroup";
    }

    interface StatusColumns extends BaseColumns {
        String CONVERSATION_EVENT_ID = "conversation_event_id";
        String ADDRESS = "address";
        String STATUS = "status";
    }

    @Override
    public void upgrade(SQLiteDatabase db) {
        if (db.getVersion() != MIN_VERSION) {
            throw new InvalidParameterException("Database version different from expected,"
                    + " expected: " + MIN_VERSION + " got: " + db.getVersion());
        }

        OLog.i(TAG, "onUpgrade, upgrading to db version 115");

        // Recreate the media table with the size, name and thumbnail_path columns.
        DbUtils.executeSqlScript(db, MIGRATE_MEDIA_TABLE);

        // Recreate the conversation events view with the new media columns.
        DbUtils.executeSqlScript(db, MIGRATE_CONVERSATION_EVENTS_VIEW);

        // Runs after MIGRATE_MEDIA_TABLE, because it writes thumbnail_path, which only the rebuilt
        // media table has.
        movePathToThumbnail(db);

        // Set only when every step returns; a step that throws leaves the version at 114.
        db.setVersion(115);
    }
}
