/*
 * Contract for one migration step applied to an open SQLite database.
 */
package com.motorola.ptt.data.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

public interface IDbUpgrader {

	public void upgrade(SQLiteDatabase db);

}
