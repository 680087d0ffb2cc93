/*
 * Moves the database from version 118 to 119 to support live location. It creates the
 * live_location table, links conversation_events to it through a new nullable column, and
 * recreates conversation_events_view to join it. The scripts run in that order, because the column
 * references the table and the view selects both. The version is raised only after all three
 * succeed.
 */
package com.motorola.ptt.data.db.upgrade

import android.database.sqlite.SQLiteDatabase

import com.motorola.ptt.data.db.DbUtils
import com.motorola.ptt.frameworks.logger.OLog

import java.security.InvalidParameterException

internal class DbModel119Upgrader : IDbUpgrader {

    companion object {
        private const val TAG = "DbModel119Upgrader"
        /**
         * upgrade accepts only a database at exactly 118, so it must run right after the 118
         * upgrader.
         */
        private const val MIN_VERSION = 118


        private const val CONVERSATION_EVENTS_TABLE = "conversation_events"
        private const val LIVE_LOCATION_TABLE = "live_location"

        /**
         * last_updated defaults to 0 when an insert leaves it out. latitude, longitude and
         * duration have no default and must always be given.
         */
        private const val CREATE_LIVE_LOCATION_TABLE = "CREATE TABLE $LIVE_LOCATION_TABLE ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "latitude REAL NOT NULL," +
                "longitude REAL NOT NULL," +
                "last_updated INTEGER NOT NULL DEFAULT 0," +
                "duration INTEGER NOT NULL," +
                "session_number TEXT" +
                ");"

        /**
         * The column is added without NOT NULL, so existing events get NULL and keep no live
         * location link.
         */
        private const val UPDATE_CONVERSATION_EVENTS_TABLE = "ALTER TABLE $CONVERSATION_EVENTS_TABLE " +
                "ADD COLUMN live_location_id INTEGER REFERENCES live_location ON DELETE CASCADE;"


        /**
         * The view is rebuilt to add a LEFT JOIN on live_location. Events without a live location
         * still appear, with those columns NULL. Its latitude, longitude and duration are aliased
         * so they do not clash with location's latitude and longitude or with the event's
         * duration.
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

            OLog.i(TAG, "onUpgrade, upgrading to db version 119")

            DbUtils.executeSqlScript(db, CREATE_LIVE_LOCATION_TABLE)
            DbUtils.executeSqlScript(db, UPDATE_CONVERSATION_EVENTS_TABLE)
            DbUtils.executeSqlScript(db, UPDATE_CONVERSATION_EVENTS_VIEW)

            // Set last, so an exception from any script leaves the version at 118.
            db.version = 119
        }
    }
}
