/*
 * Moves a database from schema version 121 to 122. After the same null and exact-version checks as
 * the 121 step, it adds four flag columns to crowd and an is_from_portal flag to
 * conversation_events. It then rebuilds conversation_events_view and new_events so that both
 * expose is_from_portal. Each ALTER is built by joining a shared ALTER TABLE prefix with a single
 * ADD COLUMN clause. The views are rebuilt last because they select the new column, and version
 * 122 is written only once every script call has returned.
 */
package com.motorola.ptt.data.db.upgrade

import android.database.sqlite.SQLiteDatabase
import com.motorola.ptt.data.db.DbUtils
import com.motorola.ptt.frameworks.logger.OLog
import java.security.InvalidParameterException

class DbModel122Upgrader : IDbUpgrader {

    /**
     * A null database returns with no change. A database at any version other than 121 throws
     * before any SQL runs; for example, one still at 120 must first go through the 121 step.
     */
    override fun upgrade(db: SQLiteDatabase?) {
        if (db == null) {
            return
        }

        if (db.version != MIN_VERSION) {
            throw InvalidParameterException("Database version different from expected, " +
                    "expected: $MIN_VERSION, got: ${db.version}")
        }

        OLog.i(TAG, "onUpgrade, upgrading to db version 122")
        // Example: this call runs "ALTER TABLE crowd ADD COLUMN is_broadcast INTEGER NOT NULL
        // DEFAULT 0;".
        DbUtils.executeSqlScript(db, "$UPDATE_CROWD_TABLE $ADD_IS_BROADCAST_COLUMN")
        DbUtils.executeSqlScript(db, "$UPDATE_CROWD_TABLE $ADD_EXIT_RESTRICTED_COLUMN")
        DbUtils.executeSqlScript(db, "$UPDATE_CROWD_TABLE $ADD_IS_ENTERPRISE_COLUMN")
        DbUtils.executeSqlScript(db, "$UPDATE_CROWD_TABLE $ADD_IS_PTT_FEATURE_DISABLED_COLUMN")
        // Must come before the two view scripts below, since both reference e.is_from_portal.
        DbUtils.executeSqlScript(db, "$UPDATE_CONVERSATION_EVENT_TABLE $ADD_IS_FROM_PORTAL_COLUMN")
        DbUtils.executeSqlScript(db, UPDATE_CONVERSATION_EVENTS_VIEW)
        DbUtils.executeSqlScript(db, UPDATE_NEW_EVENTS_VIEW)

        db.version = 122
    }

    companion object {
        private const val TAG = "DbModel122Upgrader"

        private const val MIN_VERSION = 121
        private const val CROWD_TABLE = "crowd"
        private const val UPDATE_CROWD_TABLE = "ALTER TABLE $CROWD_TABLE"

        /**
         * SQLite rejects adding a NOT NULL column without a non-null default to an existing table,
         * so DEFAULT 0 is required here, and existing crowds get 0.
         */
        private const val ADD_IS_BROADCAST_COLUMN =
                "ADD COLUMN is_broadcast INTEGER NOT NULL DEFAULT 0;"

        private const val ADD_EXIT_RESTRICTED_COLUMN =
                "ADD COLUMN is_exit_restricted INTEGER NOT NULL DEFAULT 0;"

        private const val ADD_IS_ENTERPRISE_COLUMN =
                "ADD COLUMN is_enterprise INTEGER NOT NULL DEFAULT 0;"

        private const val ADD_IS_PTT_FEATURE_DISABLED_COLUMN =
                "ADD COLUMN is_ptt_feature_disabled INTEGER NOT NULL DEFAULT 0;"

        private const val CONVERSATION_EVENT_TABLE = "conversation_events"
        private const val UPDATE_CONVERSATION_EVENT_TABLE = "ALTER TABLE $CONVERSATION_EVENT_TABLE"
        private const val ADD_IS_FROM_PORTAL_COLUMN =
                "ADD COLUMN is_from_portal INTEGER NOT NULL DEFAULT 0;"

        private const val CONVERSATION_EVENTS_VIEW = "conversation_events_view"
        /**
         * DROP VIEW IF EXISTS lets this script run even when the view is absent. The column list
         * is the 121 view's list plus e.is_from_portal.
         */
        private const val UPDATE_CONVERSATION_EVENTS_VIEW =
                "DROP VIEW IF EXISTS $CONVERSATION_EVENTS_VIEW;" +
                        "CREATE VIEW $CONVERSATION_EVENTS_VIEW AS " +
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
                        "e.is_from_portal," +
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
                        "FROM $CONVERSATION_EVENT_TABLE AS e " +
                        "LEFT JOIN location AS l ON e.location_id = l._id " +
                        "LEFT JOIN media AS m ON e.media_id = m._id " +
                        "LEFT JOIN status AS s ON e._id = s.conversation_event_id " +
                        "LEFT JOIN live_location AS ll ON e.live_location_id = ll._id;"

        private const val NEW_EVENTS = "new_events"
        /**
         * Lists only events whose is_new is 1, each joined to its conversation for address and
         * crowd_id. The inner JOIN drops events with no matching conversation, while the LEFT JOIN
         * keeps events that have no media.
         */
        private const val UPDATE_NEW_EVENTS_VIEW =
                "DROP VIEW IF EXISTS $NEW_EVENTS;" +
                        "CREATE VIEW $NEW_EVENTS AS " +
                        "SELECT e._id, " +
                        "e.conversation_id, " +
                        "c.address, " +
                        "e.missed, " +
                        "e.control_message_data, " +
                        "e.timestamp, " +
                        "e.type, " +
                        "e.subtype, " +
                        "e.originator_address, " +
                        "e.is_new, " +
                        "e.is_from_portal, " +
                        "c.crowd_id, " +
                        "e.media_id, " +
                        "m.remote_id, " +
                        "m.text, " +
                        "m.path " +
                        "FROM conversation as c " +
                        "JOIN $CONVERSATION_EVENT_TABLE as e ON c._id = e.conversation_id " +
                        "LEFT JOIN media as m ON e.media_id = m._id " +
                        "WHERE is_new = 1;"
    }
}
