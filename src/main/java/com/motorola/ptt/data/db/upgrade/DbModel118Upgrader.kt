/*
 * Moves the database from version 117 to 118. It first copies the myinfo row that matches the
 * dispatch id into the profile tables through AppDatabase, and only then drops myinfo. Next it
 * rebuilds conversation_events without its extra column and recreates the two views that read from
 * that table. The steps run in a fixed order, and the version is set to 118 only after all of them
 * succeed.
 */
package com.motorola.ptt.data.db.upgrade

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.motorola.ptt.MainApp
import com.motorola.ptt.data.db.DbUtils
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Email
import com.motorola.ptt.model.profile.Phone
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.Ufmi

import java.security.InvalidParameterException

internal class DbModel118Upgrader : IDbUpgrader {

    companion object {
        private const val TAG = "DbModel118Upgrader"
        /**
         * upgrade accepts a database at exactly this version and no other, so upgraders must be
         * chained one step at a time.
         */
        private const val MIN_VERSION = 117

        private const val DROP_MY_INFO_TABLE = "DROP TABLE myinfo"
        private const val CONVERSATION_EVENTS_TABLE = "conversation_events"
        private const val CONVERSATION_EVENTS_TABLE_TEMP = "events_backup"
        /**
         * SQLite copies the table instead of altering it. It creates events_backup with only the
         * kept columns, copies rows into it, drops the old table and renames the copy. INSERT ...
         * SELECT has no column list, so the SELECT order must match the CREATE order column for
         * column.
         */
        private const val DELETE_MY_INFO_COLUMN = "CREATE TABLE $CONVERSATION_EVENTS_TABLE_TEMP (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "direction INTEGER NOT NULL," +
                "duration INTEGER," +
                "missed INTEGER NOT NULL DEFAULT 0," +
                "timestamp INTEGER NOT NULL," +
                "type INTEGER NOT NULL," +
                "subtype INTEGER NOT NULL," +
                "originator_address TEXT," +
                "control_message_data TEXT," +
                "is_new INTEGER NOT NULL DEFAULT 0," +
                "conversation_id INTEGER NOT NULL REFERENCES conversation ON DELETE CASCADE," +
                "location_id INTEGER REFERENCES location ON DELETE CASCADE," +
                "media_id REFERENCES media ON DELETE SET NULL ON UPDATE CASCADE" +
                ");" +

                "INSERT INTO $CONVERSATION_EVENTS_TABLE_TEMP SELECT " +
                "_id, " +
                "direction, " +
                "duration, " +
                "missed, " +
                "timestamp, " +
                "type, " +
                "subtype, " +
                "originator_address, " +
                "control_message_data, " +
                "is_new, " +
                "conversation_id, " +
                "location_id, " +
                "media_id " +
                "FROM $CONVERSATION_EVENTS_TABLE;" +
                "DROP TABLE $CONVERSATION_EVENTS_TABLE;" +
                "ALTER TABLE $CONVERSATION_EVENTS_TABLE_TEMP RENAME TO $CONVERSATION_EVENTS_TABLE;"

        /**
         * The view is dropped and recreated on top of the rebuilt table. Its LEFT JOINs keep
         * events that have no location, media or status, and fill those columns with NULL.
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
                "s.status" +
                " FROM $CONVERSATION_EVENTS_TABLE AS e" +
                " LEFT JOIN location AS l ON e.location_id = l._id" +
                " LEFT JOIN media AS m ON e.media_id = m._id" +
                " LEFT JOIN status AS s ON e._id = s.conversation_event_id;"


        /**
         * The inner JOIN lists only events whose conversation row exists, filtered to is_new = 1.
         * Media columns stay NULL when no media is attached.
         */
        private const val UPDATE_NEW_EVENTS_VIEW = "DROP VIEW new_events;" +
                "CREATE VIEW new_events AS SELECT e._id, " +
                "e.conversation_id, " +
                "c.address, " +
                "e.missed, " +
                "e.control_message_data, " +
                "e.timestamp, " +
                "e.type, " +
                "e.subtype, " +
                "e.originator_address, " +
                "e.is_new, " +
                "c.crowd_id, " +
                "e.media_id, " +
                "m.remote_id, " +
                "m.text, " +
                "m.path " +
                "FROM conversation as c " +
                "JOIN conversation_events as e ON c._id = e.conversation_id " +
                "LEFT JOIN media as m ON e.media_id = m._id " +
                "WHERE is_new = 1;"
    }

    override fun upgrade(db: SQLiteDatabase?) {
        if (db != null) {
            if (db.version != MIN_VERSION) {
                throw InvalidParameterException("Database version different from expected, " +
                        "expected: $MIN_VERSION got: ${db.version}")
            }

            OLog.i(TAG, "onUpgrade, upgrading to db version 118")

            // Runs before myinfo is dropped, because it reads its data from that table.
            migrateMyInfoIntoProfile(db)
            DbUtils.executeSqlScript(db, DROP_MY_INFO_TABLE)
            DbUtils.executeSqlScript(db, DELETE_MY_INFO_COLUMN)
            DbUtils.executeSqlScript(db, UPDATE_CONVERSATION_EVENTS_VIEW)
            DbUtils.executeSqlScript(db, UPDATE_NEW_EVENTS_VIEW)

            // Reached only when no earlier step threw, so a failed script leaves the version at
            // 117.
            db.version = 118
        }
    }

    private fun migrateMyInfoIntoProfile(db: SQLiteDatabase) {
        // Matches myinfo rows whose ptt1 equals the current dispatch id. use closes the cursor
        // even if building or inserting the profile throws.
        val cursor = db.rawQuery("SELECT * FROM myinfo WHERE ptt1 = ?",
                arrayOf("${MainApp.getInstance().ipDispatch.dispatchId}"))
        cursor?.use {
            // Only the first matching row is migrated. With no match, no profile is written.
            if (cursor.moveToFirst()) {
                insertProfile(createProfile(cursor))
            }
        }
    }

    private fun createProfile(cursor: Cursor): Profile {
        // Columns are read by position from SELECT *, skipping index 0, so this depends on
        // myinfo's column order. Every child row is keyed by ptt1, with a null id.
        val name = cursor.getString(1)
        val ptt1 = cursor.getString(2)
        val ptt2 = cursor.getString(3)
        val phone1 = cursor.getString(4)
        val type1 = cursor.getInt(5)
        val phone2 = cursor.getString(6)
        val type2 = cursor.getInt(7)
        val email1 = cursor.getString(8)
        val type3 = cursor.getInt(9)
        val email2 = cursor.getString(10)
        val type4 = cursor.getInt(11)

        val phones = mutableListOf<Phone>()
        // An entry is added only when its value is non-empty. For example, phone1 "555" with
        // phone2 "" yields one Phone.
        if (!phone1.isNullOrEmpty()) {
            phones.add(Phone(null, ptt1, phone1, type1))
        }

        if (!phone2.isNullOrEmpty()) {
            phones.add(Phone(null, ptt1, phone2, type2))
        }

        val emails = mutableListOf<Email>()
        if (!email1.isNullOrEmpty()) {
            emails.add(Email(null, ptt1, email1, type3))
        }

        if (!email2.isNullOrEmpty()) {
            emails.add(Email(null, ptt1, email2, type4))
        }

        val ufmis = mutableListOf<Ufmi>()
        if (!ptt2.isNullOrEmpty()) {
            ufmis.add(Ufmi(null, ptt1, ptt2))
        }

        // ptt2, when present, becomes the single Ufmi entry.
        return Profile(ptt1, name, phones = phones, emails = emails, ufmis = ufmis)
    }

    private fun insertProfile(profile: Profile) {
        // Writes through the AppDatabase instance, not the SQLiteDatabase handle being upgraded.
        // The profile row goes in first, then its phone, email and ufmi lists, which share its
        // ptt1.
        AppDatabase.getInstance(MainApp.getInstance()).let { db ->
            db.profileDao().insert(profile)
            db.phoneDao().insert(profile.phones)
            db.emailDao().insert(profile.emails)
            db.ufmiDao().insert(profile.ufmis)
        }
    }
}
