/*
 * Builds a schema-version-1 database file by hand with raw SQL and checks that
 * AppDatabase.getInstance migrates it to version 14 with its data intact. The file has a profile
 * table and three child tables (phone, email, ufmi) that cascade on delete, plus one seeded
 * profile with one phone. AppDatabase caches its instance in a private static field named
 * instance, and forgetInstance clears that field by reflection. The test clears it before creating
 * the file and again after closing, so each getInstance call opens the file on disk rather than a
 * cached database.
 */
package com.motorola.ptt.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.motorola.ptt.schedule.workday.model.Workday
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.Executors

/** The app's database file ("database") opened by AppDatabase.getInstance from schema version 1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppDatabaseMigrationTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * A static field needs no receiver, hence set(null, null); renaming the field makes
     * getDeclaredField throw NoSuchFieldException.
     */
    private fun forgetInstance() =
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @After
    fun close() {
        // Closing goes through getInstance, so it closes whatever instance the test left cached;
        // the reference is dropped only afterwards.
        AppDatabase.getInstance(app).close()
        forgetInstance()
    }

    @Test
    fun migratesVersion1ToCurrentSchema() {
        // Without this, getInstance could hand back a database opened by an earlier test instead
        // of reading the hand-made file.
        forgetInstance()
        val file = app.getDatabasePath("database")
        // openOrCreateDatabase does not create missing parent directories, so the databases
        // directory is made first.
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE `profile` (`ufmi` TEXT NOT NULL, `name` TEXT, `last_updated` INTEGER, `image_hash` TEXT, PRIMARY KEY(`ufmi`))")
            v1.execSQL("CREATE INDEX `index_profile_ufmi` ON `profile` (`ufmi`)")
            // The three child tables share one shape: an autoincrement id, a profile_ufmi foreign
            // key that cascades on delete, and their own value columns.
            for ((table, column) in listOf("phone" to "`number` TEXT NOT NULL, `type` INTEGER", "email" to "`email` TEXT NOT NULL, `type` INTEGER", "ufmi" to "`ufmi` TEXT NOT NULL")) {
                v1.execSQL("CREATE TABLE `$table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `profile_ufmi` TEXT NOT NULL, $column, FOREIGN KEY(`profile_ufmi`) REFERENCES `profile`(`ufmi`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                v1.execSQL("CREATE INDEX `index_${table}_profile_ufmi` ON `$table` (`profile_ufmi`)")
            }
            // One profile and one phone row give the migration data to carry or drop.
            v1.execSQL("INSERT INTO profile (ufmi, name) VALUES ('1*2*3', 'Ann')")
            v1.execSQL("INSERT INTO phone (profile_ufmi, number) VALUES ('1*2*3', '555')")
            // Setting version writes SQLite's user_version; Room reads it to start migrating from
            // 1.
            v1.version = 1
        }

        // Opening (off the main thread, as the app does) runs every migration up to 14, then Room
        // checks each table against the schema.
        Executors.newSingleThreadExecutor().submit {
            val db = AppDatabase.getInstance(app)
            val profile = db.profileDao().selectProfile("1*2*3")
            assertEquals("Ann", profile.profile.name)
            // The 3 to 4 step empties phone, email and ufmi before making them unique per profile.
            assertTrue(profile.phones.isEmpty())
            // The workday table does not exist in the version-1 file, so this insert only works if
            // the migrations created it.
            val workdayId = db.workdayDao().insert(Workday(date = "2024-03-05"))
            assertEquals(workdayId, db.workdayDao().select("2024-03-05")!!.id)
            // Any assertion failure inside the task resurfaces from get() as an
            // ExecutionException, so it still fails the test.
            assertEquals(14, db.openHelper.readableDatabase.version)
        }.get()
    }
}
