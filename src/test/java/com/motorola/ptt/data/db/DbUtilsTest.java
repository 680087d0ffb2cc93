/*
 * Checks DbUtils.executeSqlScript on an in-memory SQLite database, created before each test and
 * closed after. A script of three semicolon-separated statements must apply both inserts. In the
 * other test the second insert breaks a NOT NULL constraint: the call must throw SQLException and
 * leave the table empty, so a script's statements are applied all or none.
 */
package com.motorola.ptt.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbUtilsTest {
    private SQLiteDatabase db;

    @Before
    public void open() {
        db = SQLiteDatabase.create(null);
    }

    @After
    public void close() {
        db.close();
    }

    private int count(String table) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void scriptRunsEveryStatement() {
        DbUtils.executeSqlScript(db, "CREATE TABLE t (a INTEGER);INSERT INTO t VALUES (1);INSERT INTO t VALUES (2)");
        assertEquals(2, count("t"));
    }

    @Test
    public void failingStatementCommitsNone() {
        db.execSQL("CREATE TABLE t (a INTEGER NOT NULL)");
        assertThrows(SQLException.class,
                () -> DbUtils.executeSqlScript(db, "INSERT INTO t VALUES (1);INSERT INTO t VALUES (NULL)"));
        assertEquals(0, count("t"));
    }
}
