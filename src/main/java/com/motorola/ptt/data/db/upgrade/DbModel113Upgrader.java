package com.motorola.ptt.data.db.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.frameworks.logger.OLog;

import java.security.InvalidParameterException;

/**
 * Adds the new contacts table to the database, upgrading it to version 113 from
 * 112.
 */
public class DbModel113Upgrader implements IDbUpgrader {

    private static final String TAG = DbModel113Upgrader.class.getSimpleName();

    private static final int MIN_VERSION = 112;

    private static final String NEW_CONTACTS_TABLE = "new_contacts";

    private static final String CREATE_NEW_CONTACTS_TABLE = "CREATE TABLE "
        + NEW_CONTACTS_TABLE + " (" + NewContactColumns._ID
        + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NewContactColumns.NEW_CONTACT_ID
        + " INTEGER NOT NULL UNIQUE" + ");";

    @Override
    public void upgrade(SQLiteDatabase db) {
        // Accepts only the exact version 112. Running it on any other version throws instead of
        // creating a table that already exists.
        if (db.getVersion() != MIN_VERSION) {
            throw new InvalidParameterException("Database version different from expected, "
                + "expected: " + MIN_VERSION + " got: " + db.getVersion());
        }

        OLog.i(TAG, "onUpgrade, upgrading to db version 113");

        // The columns here must match new_contacts in NdmDatabaseHelper.createTables, so an
        // upgraded database ends up the same as a freshly created one.
        DbUtils.executeSqlScript(db, CREATE_NEW_CONTACTS_TABLE);

        // The version must be set here because the caller's loop advances only through
        // db.getVersion(). Without it the same upgrader would be fetched again.
        db.setVersion(113);
    }

    /** Schema of the device new contacts table */
    private static interface NewContactColumns extends BaseColumns {

        /** Defines the android id of contact that was added to Contacts. */
        public static final String NEW_CONTACT_ID = "contact_id";
    }
}
