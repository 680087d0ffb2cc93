/*
 * Runs a semicolon-separated SQL script in one transaction, so either every statement takes effect
 * or none does.
 */
package com.motorola.ptt.data.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public final class DbUtils {
    public static void executeSqlScript(SQLiteDatabase db, String sqlScript) throws SQLException {
        // A semicolon inside a string literal or trigger body would split that statement too.
        String[] queryList = sqlScript.split(";");
        try {
            db.beginTransaction();
            for (String query : queryList) {
                db.execSQL(query);
            }
            // This line is skipped when execSQL throws, so endTransaction rolls back the
            // statements already run and the exception reaches the caller.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
