/*
 * Moves the database from version 119 to 120. It adds a streamed count to conversation_events and
 * a voice note flag to crowd, then recreates conversation_events_view so the new event column
 * shows up in it. The version check, the scripts and the final version bump run in that order. A
 * null database is ignored, and its version stays unchanged.
 */
package com.motorola.ptt.data.db.upgrade

import android.database.sqlite.SQLiteDatabase

import com.motorola.ptt.data.db.DbUtils
import com.motorola.ptt.frameworks.logger.OLog

import java.security.InvalidParameterException

internal class DbModel120Upgrader : IDbUpgrader {

    companion object {
        private const val TAG = "DbModel120Upgrader"
        /**
         * upgrade accepts a database at exactly 119 and throws for any other version.
         */
        private const val MIN_VERSION = 119


        private const val CONVERSATION_EVENTS_TABLE = "conversation_events"
        private const val CROWD_TABLE = "crowd"

        /**
         * The column is nullable with no default, so existing events read NULL until a value is
         * written.
         */
        private const val UPDATE_CONVERSATION_EVENTS_TABLE = "ALTER TABLE $CONVERSATION_EVENTS_TABLE " +
                "ADD COLUMN number_of_streamed INTEGER;"

        /**
         * SQLite needs a default to add a NOT NULL column, so every existing crowd row starts at
         * 0.
         */
        private const val UPDATE_CROWD_TABLE = "ALTER TABLE $CROWD_TABLE " +
                "ADD COLUMN voice_note_enabled INTEGER NOT NULL DEFAULT 0;"

        /**
         * This view matches the 119 view except that it also selects e.number_of_streamed. It is
         * recreated after the ALTER so the column already exists when the view is built.
         */
        private const val UPDATE_CONVERSATION_EVENTS_VIEW = "DROP VIEW conversation_events_view;" +
                "CREATE VIEW conversation_events_view AS SELECT e._id," +
                "e.direction," +
                "e.duration," +
                "e.missed," +
                "e.timestamp," +
                "e.type," +
                "e.subtype," +
                "e.originator_address," +
                "e.control_message_data," +
                "e.is_new," +
                "e.conversation_id," +
                "e.number_of_streamed," +
                "l._id AS location_id," +
                "l.remote_id AS location_remote_id," +
                "l.latitude," +
                "l.longitude," +
                "ll._id AS live_location_id," +
                "ll.latitude AS live_location_latitude," +
                "ll.longitude AS live_location_longitude," +
                "ll.session_number," +
                "ll.duration AS live_location_duration," +
                "ll.last_updated," +
                "m._id AS media_id," +
                "m.remote_id AS media_remote_id," +
                "m.text," +
                "m.path," +
                "m.name," +
                "m.size," +
                "m.thumbnail_path," +
                "s._id AS status_id," +
                "s.address AS status_address," +
                "s.timestamp AS status_timestamp," +
                "s.status FROM conversation_events AS e" +
                " LEFT JOIN location AS l ON e.location_id = l._id" +
                " LEFT JOIN media AS m ON e.media_id = m._id" +
                " LEFT JOIN status AS s ON e._id = s.conversation_event_id" +
                " LEFT JOIN live_location AS ll ON e.live_location_id = ll._id;"
    }

    override fun upgrade(db: SQLiteDatabase?) {
        if (db != null) {
            if (db.version != MIN_VERSION) {
                throw InvalidParameterException("Database version different from expected, " +
                        "expected: $MIN_VERSION, got: ${db.version}")
            }

            OLog.i(TAG, "onUpgrade, upgrading to db version 120")

            DbUtils.executeSqlScript(db, UPDATE_CONVERSATION_EVENTS_TABLE)
            DbUtils.executeSqlScript(db, UPDATE_CROWD_TABLE)
            DbUtils.executeSqlScript(db, UPDATE_CONVERSATION_EVENTS_VIEW)

            // Reached only if all three scripts ran without throwing.
            db.version = 120
        }
    }
}
