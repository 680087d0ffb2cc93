/*
 * Holds the SQLite schema as SQL strings: a CREATE statement for each table and for the two views,
 * plus one script that drops both the older and the current tables and views. Foreign keys tie
 * status rows, conversation events, conversations and crowd members to their parent rows, mostly
 * with ON DELETE CASCADE. SQLite applies these actions only when foreign key support is switched
 * on. The drop script is a single string of semicolon-separated statements, which
 * DbUtils.executeSqlScript runs by splitting it on semicolons.
 */
package com.motorola.ptt.data.db;

import com.motorola.ptt.data.NdmContract.TableNames;

interface DbConstants {
    /**
     * Further table names, dropped by DROP_ALL_TABLES alongside the current ones.
     */
    interface OldTableNames {
        String CADDRESSES = "addresses";
        String CTHREADS = "threads";
        String CALLS = "calls";
        /**
         * crowd, crowd_member and capabilities equal the current TableNames values, so the drop
         * script names each of these tables twice; IF EXISTS makes the second drop do nothing.
         */
        String CROWD = "crowd";
        String CROWD_MEMBER = "crowd_member";
        String CAPABILITIES = "capabilities";
    }

    /**
     * conversation_event_id has no declared type, so SQLite stores its values without converting
     * them; the cascade removes an event's status rows when the event is deleted.
     */
    public static final String CREATE_STATUS_TABLE = "CREATE TABLE status (_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_event_id NOT NULL REFERENCES conversation_events ON DELETE CASCADE, address TEXT NOT NULL, status INTEGER NOT NULL, timestamp INTEGER NOT NULL DEFAULT 0" +
            ");";

    public static final String CREATE_CAPABILITIES_TABLE = "CREATE TABLE capabilities (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL UNIQUE, timestamp INTEGER NOT NULL, type_bitmask TEXT NOT NULL, omicron_call_fail_count INTEGER, omicron_call_fail_timestamp INTEGER);";

    /**
     * address is UNIQUE, so inserting a second conversation for the same address fails the
     * constraint; deleting a crowd cascades to its conversation.
     */
    public static final String CREATE_CONVERSATION_TABLE = "CREATE TABLE conversation (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL UNIQUE, crowd_id INTEGER REFERENCES crowd ON DELETE CASCADE, last_event_timestamp INTEGER" +
            ");";

    /**
     * Cascades run from parent to child. Deleting a conversation, location or live_location row
     * deletes every event that references it. Deleting a media row keeps the event and nulls
     * media_id, and changing a media _id updates media_id to match.
     */
    public static final String CREATE_CONVERSATION_EVENTS_TABLE = "CREATE TABLE conversation_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, direction INTEGER NOT NULL, duration INTEGER, missed INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL, type INTEGER NOT NULL, subtype INTEGER NOT NULL, originator_address TEXT, control_message_data TEXT, is_new INTEGER NOT NULL DEFAULT 0, is_forward INTEGER NOT NULL DEFAULT 0, conversation_id INTEGER NOT NULL REFERENCES conversation ON DELETE CASCADE, location_id INTEGER REFERENCES location ON DELETE CASCADE, media_id REFERENCES media ON DELETE SET NULL ON UPDATE CASCADE, live_location_id INTEGER REFERENCES live_location ON DELETE CASCADE, number_of_streamed INTEGER, is_from_portal INTEGER NOT NULL DEFAULT 0 " +
            ");";

    /**
     * All four joins are LEFT JOINs, so every event appears even with no location, media, status
     * or live location, and those columns are then null; the status join repeats an event once per
     * status row.
     */
    public static final String CREATE_CONVERSATION_EVENTS_VIEW = "CREATE VIEW conversation_events_view AS SELECT e._id, e.direction, e.duration, e.missed, e.timestamp, e.type, e.subtype, e.originator_address, e.control_message_data, e.is_new, e.is_forward, e.is_from_portal, e.conversation_id, e.number_of_streamed, l._id AS location_id, m._id AS media_id, ll._id AS live_location_id, ll.latitude AS live_location_latitude, ll.longitude AS live_location_longitude, ll.session_number, ll.duration AS live_location_duration, ll.last_updated, l.remote_id AS location_remote_id, l.latitude, l.longitude, m.remote_id AS media_remote_id, m.text, m.path, m.name, m.size, m.thumbnail_path, s._id AS status_id, s.address AS status_address, s.timestamp AS status_timestamp, s.status FROM conversation_events AS e LEFT JOIN location AS l ON e.location_id = l._id LEFT JOIN media AS m ON e.media_id = m._id LEFT JOIN status AS s ON e._id = s.conversation_event_id LEFT JOIN live_location AS ll ON e.live_location_id = ll._id";

    public static final String CREATE_CROWD_TABLE = "CREATE TABLE crowd (_id INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT, alias_normalized TEXT, address TEXT NOT NULL UNIQUE, owner_address TEXT NOT NULL, version INTEGER NOT NULL, is_active INTEGER NOT NULL DEFAULT 0, voice_note_enabled INTEGER NOT NULL DEFAULT 0, is_enterprise INTEGER NOT NULL DEFAULT 0, is_exit_restricted INTEGER NOT NULL DEFAULT 0, is_broadcast INTEGER NOT NULL DEFAULT 0, is_ptt_feature_disabled INTEGER NOT NULL DEFAULT 0" +
            ");";
    /**
     * The composite UNIQUE lets one address be in several crowds but only once in each; deleting
     * the crowd removes its member rows.
     */
    public static final String CREATE_CROWD_MEMBER_TABLE = "CREATE TABLE crowd_member (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, crowd_id INTEGER NOT NULL REFERENCES crowd ON DELETE CASCADE, android_contact_id INTEGER,UNIQUE (crowd_id, address));";
    public static final String CREATE_LOCATION_TABLE = "CREATE TABLE location (_id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id TEXT, latitude REAL NOT NULL, longitude REAL NOT NULL);";
    public static final String CREATE_LIVE_LOCATION_TABLE = "CREATE TABLE live_location (_id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL NOT NULL, longitude REAL NOT NULL, last_updated INTEGER NOT NULL DEFAULT 0, duration INTEGER NOT NULL, session_number TEXT);";
    /**
     * No foreign key is declared here; conversation_events.media_id holds the link to a media row.
     */
    public static final String CREATE_MEDIA_TABLE = "CREATE TABLE media("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "remote_id TEXT, text TEXT, path TEXT, "
            + "size INTEGER, name TEXT, thumbnail_path TEXT );";

    public static final String CREATE_NEW_CONTACTS_TABLE = "CREATE TABLE new_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL UNIQUE);";

    /**
     * The inner JOIN drops events with no matching conversation row. The unqualified is_new refers
     * to e.is_new, because conversation has no such column.
     */
    public static final String CREATE_NEW_EVENTS_VIEW = "CREATE VIEW new_events AS SELECT e._id, e.conversation_id, c.address, e.missed, e.control_message_data, e.timestamp, e.type, e.subtype, e.originator_address, e.is_new, e.is_forward, e.is_from_portal, c.crowd_id, e.media_id, m.remote_id, m.text, m.path FROM conversation as c JOIN conversation_events as e  ON c._id = e.conversation_id LEFT JOIN media as m  ON e.media_id = m._id WHERE is_new = 1;";

    public static final String CREATE_CAMPAIGN_TABLE = "CREATE TABLE campaign (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT NOT NULL UNIQUE);";


    /**
     * Each statement ends in a semicolon so DbUtils.executeSqlScript can split on it. String.split
     * discards the empty piece after the final semicolon, so no empty statement runs. Views are
     * removed with DROP VIEW, because DROP TABLE does not apply to a view.
     */
    public static final String DROP_ALL_TABLES = "DROP TABLE IF EXISTS "
            + OldTableNames.CAPABILITIES + ";" + "DROP TABLE IF EXISTS " + OldTableNames.CALLS + ";"
            + "DROP TABLE IF EXISTS " + OldTableNames.CROWD + ";" + "DROP TABLE IF EXISTS "
            + OldTableNames.CROWD_MEMBER + ";" + "DROP TABLE IF EXISTS " + OldTableNames.CADDRESSES + ";"
            + "DROP TABLE IF EXISTS " + OldTableNames.CTHREADS + ";"
            + "DROP TABLE IF EXISTS " + TableNames.CONVERSATION_TABLE + ";"
            + "DROP TABLE IF EXISTS " + TableNames.CONVERSATION_EVENTS_TABLE + ";"
            + "DROP VIEW  IF EXISTS " + TableNames.NEW_EVENTS_VIEW + ";"
            + "DROP TABLE IF EXISTS " + TableNames.MEDIA_TABLE + ";"
            + "DROP TABLE IF EXISTS " + TableNames.LOCATION_TABLE + ";"
            + "DROP TABLE IF EXISTS " + TableNames.CROWD_TABLE + ";"
            + "DROP TABLE IF EXISTS " + TableNames.CROWD_MEMBER_TABLE + ";"
            + "DROP TABLE IF EXISTS " + TableNames.CAPABILITIES_TABLE + ";"
            + "DROP TABLE IF EXISTS " + TableNames.NEW_CONTACTS_TABLE + ";"
            + "DROP TABLE IF EXISTS " + TableNames.STATUS_TABLE + ";"
            + "DROP TABLE IF EXISTS " + TableNames.CAMPAIGN_TABLE + ";"
            + "DROP VIEW  IF EXISTS " + TableNames.CONVERSATION_EVENTS_VIEW + ";"
            + "DROP TABLE IF EXISTS " + TableNames.LIVE_LOCATION_TABLE + ";"
                    ;
}
