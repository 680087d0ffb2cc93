/*
 * Owns the app's SQLite database file, ndm.db, and keeps its schema at the target version. A
 * single shared helper is handed out, except to two test context classes, and its constructor
 * first moves an older database file onto the new name. On a fresh install onCreate builds every
 * table and view. On an older install onUpgrade steps through per-version upgraders until the
 * stored version reaches the target. If a step throws, a flag is set, and onOpen, which the
 * framework runs after create or upgrade, drops everything, rebuilds it and resets one stored
 * preference.
 */
package com.motorola.ptt.data.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.data.db.upgrade.DbUpgraderFactory;
import com.motorola.ptt.data.db.upgrade.IDbUpgrader;
import com.motorola.ptt.data.db.upgrade.exception.DbUpgradeException;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;

public class NdmDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Target version handed to SQLiteOpenHelper; onUpgrade keeps stepping until the file reaches
     * this number, so each version below it needs an upgrader from the factory.
     */
    private static final int DATABASE_VERSION = 122;

    private static final String DATABASE_NAME = "ndm.db";

    /**
     * Name of the earlier database file; if it is present, the constructor renames it to
     * DATABASE_NAME.
     */
    private static final String OLD_DATABASE_NAME = "iden_call_log.db";

    private static final String TAG = NdmDatabaseHelper.class.getSimpleName();

    /**
     * Process-wide instance created lazily in getInstance; the first context passed in is the one
     * it keeps.
     */
    private static NdmDatabaseHelper sSingleton;
    /**
     * Written by onUpgrade when an upgrader throws and consumed by onOpen on the same instance,
     * which is how the failure reaches the rebuild step.
     */
    private boolean mFailedUpgrade;

    private NdmDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // If old db exists, rename it according to the new db name.
        File oldDatabase = context.getDatabasePath(OLD_DATABASE_NAME);
        // SQLiteOpenHelper opens the file lazily, so a rename done here happens before the first
        // open and the old data is read as ndm.db. Once moved, exists() is false and later
        // constructions skip this.
        if (oldDatabase.exists()) {
            oldDatabase.renameTo(context.getDatabasePath(DATABASE_NAME));
        }
    }

    /**
     * Returns the shared helper, or a new uncached one for the two named test context classes so
     * each test gets its own database. Other callers share one instance created under the class
     * lock.
     */
    public static NdmDatabaseHelper getInstance(Context context) {
        if ((context.getClass().getName().equals("android.test.IsolatedContext"))
                || (context.getClass().getName().equals("android.test.RenamingDelegatingContext"))) {
            return new NdmDatabaseHelper(context);
        }

        if (sSingleton == null) {
            synchronized (NdmDatabaseHelper.class) {
                if (sSingleton == null) {
                    sSingleton = new NdmDatabaseHelper(context);
                }
            }
        }

        return sSingleton;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        enableFkConstraints(db);
        // Only onUpgrade's catch sets this, and it runs earlier in the same open, so a normal open
        // skips the rebuild.
        if (mFailedUpgrade) {
            try {
                // Clear all the tables so that the database can be recreated
                // from scratch again.
                dropTables(db);
                // dropTables uses IF EXISTS throughout, so this rebuild works whatever partial
                // schema the failed upgrade left behind.
                onCreate(db);
                // Set back the pref to 0
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance());
                // Resets this stored value to 0 together with the wiped data.
                prefs.edit().putLong("preference_last_xmpp_detach", 0).apply();
            } catch (Exception e) {
                // A failed cleanup is reported and swallowed, so the open still returns a
                // database.
                FirebaseCrashlytics.getInstance().log("6DB clear-up " + "failed after a failed attempt to upgrade the db.");
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                // Cleared in finally so the drop-and-recreate runs at most once per failed
                // upgrade, even when the cleanup itself throws.
                mFailedUpgrade = false;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        OLog.v(TAG, "onCreate");

        enableFkConstraints(db);

        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        enableFkConstraints(db);

        // Reads db.getVersion() on each pass rather than oldVersion, because each upgrader sets
        // the version itself. For example, a file at 112 gets an upgrader such as
        // DbModel113Upgrader, which checks for 112, adds new_contacts and sets 113. The next pass
        // asks the factory for 113, and so on up to 122.
        while (db.getVersion() < newVersion) {
            // Run each model upgrader one at a time until the database
            // reaches the desired new version.
            DbUpgraderFactory dbUpgraderFactory = new DbUpgraderFactory();
            IDbUpgrader dbUpgrader;
            try {
                // The factory is keyed by the current version; if it has no upgrader for it, the
                // open fails with IllegalStateException instead of running with an unknown schema.
                dbUpgrader = dbUpgraderFactory.getDbUpgrader(db.getVersion());
            } catch (DbUpgradeException e) {
                // We don't have upgraders for that version, something is wrong
                // here.
                throw new IllegalStateException(e);
            }

            try {
                // Throwable is caught, not only Exception, so errors inside an upgrader also lead
                // to the rebuild path.
                dbUpgrader.upgrade(db);
            } catch (Throwable e) {
                OLog.e(TAG, "Failed to upgrade database, clearing all data.", e);
                FirebaseCrashlytics.getInstance().recordException(e);
                // Returning normally instead of rethrowing lets the open continue to onOpen, where
                // this flag triggers the wipe and rebuild.
                mFailedUpgrade = true;
                // The tables will be dropped in onOpen method if
                // mFailedUpgrade == true
                break;
            }
        }
    }

    private void dropTables(SQLiteDatabase db) {
        // Covers every table and both views made in createTables. IF EXISTS makes each statement a
        // no-op when the object is missing.
        String dropTables = "DROP TABLE IF EXISTS capabilities;" + "DROP TABLE IF EXISTS calls;"
                + "DROP TABLE IF EXISTS crowd;" + "DROP TABLE IF EXISTS crowd_member;"
                + "DROP TABLE IF EXISTS addresses;" + "DROP TABLE IF EXISTS threads;"
                + "DROP TABLE IF EXISTS conversation;" + "DROP TABLE IF EXISTS conversation_events;"
                + "DROP VIEW  IF EXISTS new_events;" + "DROP TABLE IF EXISTS media;"
                + "DROP TABLE IF EXISTS location;" + "DROP TABLE IF EXISTS crowd;"
                + "DROP TABLE IF EXISTS crowd_member;" + "DROP TABLE IF EXISTS capabilities;"
                + "DROP TABLE IF EXISTS new_contacts;" + "DROP TABLE IF EXISTS status;"
                + "DROP TABLE IF EXISTS campaign;" + "DROP VIEW  IF EXISTS conversation_events_view;"
                + "DROP TABLE IF EXISTS live_location;";

        // Runs the concatenated statements as one script through DbUtils.
        DbUtils.executeSqlScript(db, dropTables);
    }

    /*
     * Enables foreign key constrains in the database. This is necessary for
     * ON DELETE CASCADE to be automatically applied.
     */
    private void enableFkConstraints(SQLiteDatabase db) {
        // If the database is read-only or inside a transaction we should not
        // make changes. So check those before.
        if (db.isReadOnly() || db.inTransaction()) {
            // setForeignKeyConstraintsEnabled cannot run while a transaction is open, and a
            // read-only handle cannot be changed, so both cases return early.
            return;
        }
        // This is a per-connection setting, which is why onCreate, onUpgrade and onOpen each call
        // this method.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Parent tables are mostly created before the tables that reference them. SQLite checks
     * REFERENCES only when rows are written, so conversation_events can name media before media
     * exists.
     */
    private void createTables(SQLiteDatabase db) {
        // Create the location table
        db.execSQL("CREATE TABLE location (_id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id TEXT, "
                + "latitude REAL NOT NULL, longitude REAL NOT NULL);");

        // Create the capabilities table
        db.execSQL("CREATE TABLE capabilities (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "address TEXT NOT NULL UNIQUE, timestamp INTEGER NOT NULL, type_bitmask TEXT NOT NULL, "
                + "omicron_call_fail_count INTEGER, omicron_call_fail_timestamp INTEGER);");

        // Create the crowd table
        db.execSQL("CREATE TABLE crowd (_id INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT, "
                + "alias_normalized TEXT, address TEXT NOT NULL UNIQUE, owner_address TEXT NOT NULL, "
                + "version INTEGER NOT NULL, is_active INTEGER NOT NULL DEFAULT 0, "
                + "voice_note_enabled INTEGER NOT NULL DEFAULT 0, is_enterprise INTEGER NOT NULL DEFAULT 0, "
                + "is_exit_restricted INTEGER NOT NULL DEFAULT 0, is_broadcast INTEGER NOT NULL DEFAULT 0, "
                + "is_ptt_feature_disabled INTEGER NOT NULL DEFAULT 0);");

        // Create the crowd_member table
        db.execSQL("CREATE TABLE crowd_member (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, "
                + "crowd_id INTEGER NOT NULL REFERENCES crowd ON DELETE CASCADE, android_contact_id INTEGER,"
                + "UNIQUE (crowd_id, address));");

        // Create the live location table
        db.execSQL("CREATE TABLE live_location (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "latitude REAL NOT NULL, longitude REAL NOT NULL, last_updated INTEGER NOT NULL DEFAULT 0, "
                + "duration INTEGER NOT NULL, session_number TEXT);");

        // Create the conversation table
        db.execSQL("CREATE TABLE conversation (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "address TEXT NOT NULL UNIQUE, crowd_id INTEGER REFERENCES crowd ON DELETE CASCADE, "
                + "last_event_timestamp INTEGER);");

        // Create the conversation events table
        db.execSQL("CREATE TABLE conversation_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "direction INTEGER NOT NULL, duration INTEGER, missed INTEGER NOT NULL DEFAULT 0, "
                + "timestamp INTEGER NOT NULL, type INTEGER NOT NULL, subtype INTEGER NOT NULL, "
                + "originator_address TEXT, control_message_data TEXT, is_new INTEGER NOT NULL DEFAULT 0, "
                + "is_forward INTEGER NOT NULL DEFAULT 0, "
                + "conversation_id INTEGER NOT NULL REFERENCES conversation ON DELETE CASCADE, "
                + "location_id INTEGER REFERENCES location ON DELETE CASCADE, "
                + "media_id REFERENCES media ON DELETE SET NULL ON UPDATE CASCADE, "
                + "live_location_id INTEGER REFERENCES live_location ON DELETE CASCADE, "
                + "number_of_streamed INTEGER, is_from_portal INTEGER NOT NULL DEFAULT 0 );");

        // Create the media table
        db.execSQL("CREATE TABLE media(_id INTEGER PRIMARY KEY AUTOINCREMENT,remote_id TEXT, text TEXT, "
                + "path TEXT, size INTEGER, name TEXT, thumbnail_path TEXT );");

        // Lists only unread events (is_new = 1) with their conversation address. The LEFT JOIN
        // keeps events that have no media, with null media columns.
        db.execSQL("CREATE VIEW new_events AS SELECT e._id, e.conversation_id, c.address, e.missed, "
                + "e.control_message_data, e.timestamp, e.type, e.subtype, e.originator_address, e.is_new, "
                + "e.is_forward, e.is_from_portal, c.crowd_id, e.media_id, m.remote_id, m.text, m.path "
                + "FROM conversation as c JOIN conversation_events as e  ON c._id = e.conversation_id "
                + "LEFT JOIN media as m  ON e.media_id = m._id WHERE is_new = 1;");

        // UNIQUE on campaign_id means a second insert of the same id fails unless the caller
        // handles the conflict.
        db.execSQL("CREATE TABLE campaign (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "campaign_id TEXT NOT NULL UNIQUE);");

        // Same schema that DbModel113Upgrader adds, so fresh installs and upgraded ones end with
        // the same table.
        db.execSQL("CREATE TABLE new_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "contact_id INTEGER NOT NULL UNIQUE);");

        // Rows are removed with their event through ON DELETE CASCADE. That cascade needs the
        // foreign key setting that enableFkConstraints turns on.
        db.execSQL("CREATE TABLE status (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "conversation_event_id NOT NULL REFERENCES conversation_events ON DELETE CASCADE, "
                + "address TEXT NOT NULL, status INTEGER NOT NULL, timestamp INTEGER NOT NULL DEFAULT 0);");

        // Flattens each event with its location, media, status and live location. Aliases such as
        // live_location_latitude keep same-named columns apart. Because status is joined by event
        // id, an event with two status rows yields two rows, and one with none yields one row with
        // null status columns.
        String conversationEventsView = "CREATE VIEW conversation_events_view AS SELECT e._id, e.direction, "
                + "e.duration, e.missed, e.timestamp, e.type, e.subtype, e.originator_address, "
                + "e.control_message_data, e.is_new, e.is_forward, e.is_from_portal, e.conversation_id, "
                + "e.number_of_streamed, l._id AS location_id, m._id AS media_id, ll._id AS live_location_id, "
                + "ll.latitude AS live_location_latitude, ll.longitude AS live_location_longitude, "
                + "ll.session_number, ll.duration AS live_location_duration, ll.last_updated, "
                + "l.remote_id AS location_remote_id, l.latitude, l.longitude, m.remote_id AS media_remote_id, "
                + "m.text, m.path, m.name, m.size, m.thumbnail_path, s._id AS status_id, "
                + "s.address AS status_address, s.timestamp AS status_timestamp, s.status "
                + "FROM conversation_events AS e LEFT JOIN location AS l ON e.location_id = l._id "
                + "LEFT JOIN media AS m ON e.media_id = m._id "
                + "LEFT JOIN status AS s ON e._id = s.conversation_event_id "
                + "LEFT JOIN live_location AS ll ON e.live_location_id = ll._id";

        // Created last because the view reads status, location, media and live_location, which
        // must exist first.
        db.execSQL(conversationEventsView);
    }
}
