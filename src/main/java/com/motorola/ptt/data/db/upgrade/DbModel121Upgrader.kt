/*
 * Moves a database from schema version 120 to 121. It checks the stored version, adds an
 * is_forward column to conversation_events, rebuilds conversation_events_view so that the view
 * selects the new column, and then records 121. The table change has to run before the view
 * script, because the view reads e.is_forward. A null database is ignored, and any version other
 * than 120 is rejected before any SQL runs.
 */
package com.motorola.ptt.data.db.upgrade

import android.database.sqlite.SQLiteDatabase
import com.motorola.ptt.data.db.DbUtils
import com.motorola.ptt.frameworks.logger.OLog
import java.security.InvalidParameterException

class DbModel121Upgrader : IDbUpgrader {

    /**
     * Example: a database at 120 ends at 121, while one at 119 or 121 throws
     * InvalidParameterException and is left untouched, so upgraders have to be applied one step at
     * a time in version order.
     */
    override fun upgrade(db: SQLiteDatabase?) {
        if (db == null) {
            return
        }

        if (db.version != MIN_VERSION) {
            throw InvalidParameterException("Database version different from expected, " +
                    "expected: $MIN_VERSION, got: ${db.version}")
        }

        OLog.i(TAG, "onUpgrade, upgrading to db version 121")
        DbUtils.executeSqlScript(db, UPDATE_CONVERSATION_EVENTS_TABLE)
        DbUtils.executeSqlScript(db, UPDATE_CONVERSATION_EVENTS_VIEW)

        // If either script call throws, this line is not reached and the stored version stays at
        // 120.
        db.version = 121
    }

    companion object {
        private const val TAG = "DbModel121Upgrader"

        private const val MIN_VERSION = 120
        private const val CONVERSATION_EVENTS_TABLE = "conversation_events"
        /**
         * Existing rows get NULL in is_forward, since the column is added with no default.
         */
        private const val UPDATE_CONVERSATION_EVENTS_TABLE =
                "ALTER TABLE $CONVERSATION_EVENTS_TABLE ADD COLUMN is_forward INTEGER AFTER is_new;"
        /**
         * The view is dropped and recreated because it lists its columns explicitly, so is_forward
         * would not appear otherwise. With no IF EXISTS, the view must already exist. The LEFT
         * JOINs keep events that have no location, media, status or live location, and fill those
         * columns with NULL.
         */
        private const val UPDATE_CONVERSATION_EVENTS_VIEW = "DROP VIEW conversation_events_view;" +
                "CREATE VIEW conversation_events_view AS " +
                "SELECT " +
                "e._id," +
                "e.direction," +
                "e.duration," +
                "e.missed," +
                "e.timestamp," +
                "e.type," +
                "e.subtype," +
                "e.originator_address," +
                "e.control_message_data," +
                "e.is_new," +
                "e.is_forward," +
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
                "s.status " +
                "FROM $CONVERSATION_EVENTS_TABLE AS e " +
                "LEFT JOIN location AS l ON e.location_id = l._id " +
                "LEFT JOIN media AS m ON e.media_id = m._id " +
                "LEFT JOIN status AS s ON e._id = s.conversation_event_id " +
                "LEFT JOIN live_location AS ll ON e.live_location_id = ll._id;"
    }
}
