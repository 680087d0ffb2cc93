package com.motorola.ptt.backup

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.backup.repository.BackupRepository
import com.motorola.ptt.backup.repository.DownloadBackupRepository
import com.motorola.ptt.backup.repository.UploadBackupRepository
import com.motorola.ptt.backup.view.DownloadBackupFragment
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.report.clickLater
import com.motorola.ptt.report.signIn
import com.motorola.ptt.report.waitFor
import com.motorola.ptt.servers.StandInServerRule
import com.motorola.ptt.settings.ui.BackupSettingsActivity
import com.motorola.ptt.setup.view.SetupActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.server.StandInServer

/** Back up now with its progress, restore on a new phone; the failure and old-version rules. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class BackupTest {
    @get:Rule
    val stand = StandInServerRule()
    private val app get() = MainApp.getInstance()
    /**
     * A getter, so the path is rebuilt from EXTERNAL_DIR and the app name at each use.
     */
    private val photo get() = File(BackupRepository.EXTERNAL_DIR, app.getString(R.string.app_name)).resolve("photo.jpg")
    /**
     * Byte i holds i.toByte(), so the values wrap every 256 bytes; the restore test compares the
     * file against exactly this content.
     */
    private val photoBytes = ByteArray(5000) { it.toByte() }

    /** Bruno, whose company's portal and remote configuration offer backups; one photo, one crowd with its conversation. */
    @Before
    fun setUp() {
        signIn(stand.server(), "5511990000002")
        // Each test starts with only the rows inserted below.
        listOf(NdmContract.CROWDS_MEMBER_URI, NdmContract.CONVERSATION_URI, NdmContract.CROWDS_URI).forEach { app.contentResolver.delete(it, null, null) }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("preference_backup_portal", true).putBoolean("preference_backup_remote", true).commit()
        // mkdirs creates the app folder so that writeBytes has a directory to write into.
        photo.parentFile!!.mkdirs()
        photo.writeBytes(photoBytes)
        val crowd = insertCrowd("crowd-b")
        // The member and the conversation both point to crowd-b through crowd_id; the restore test
        // checks these links.
        app.contentResolver.insert(NdmContract.CROWDS_MEMBER_URI, ContentValues().apply { put("address", "55*100*3"); put("crowd_id", crowd) })
        app.contentResolver.insert(NdmContract.CONVERSATION_URI, ContentValues().apply {
            put("address", "crowd-b"); put("crowd_id", crowd); put("last_event_timestamp", 100L)
        })
    }

    /**
     * Counts the recorded requests that exactly equal the given method-and-path string.
     */
    private fun requests(request: String) = stand.server().requests().count { it == request }

    /**
     * Returns the new row id, parsed from the last path segment of the inserted URI.
     */
    private fun insertCrowd(address: String): Long = app.contentResolver.insert(NdmContract.CROWDS_URI, ContentValues().apply {
        put("address", address); put("alias", address); put("owner_address", "55*100*2"); put("version", 1)
    })!!.lastPathSegment!!.toLong()

    /**
     * Maps each row's key column to its value column. A repeated key keeps the last row, and use
     * closes the cursor.
     */
    private fun column(uri: android.net.Uri, key: String, value: String): Map<String, String?> =
        app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(key)) to c.getString(c.getColumnIndexOrThrow(value)) else null }.toMap()
        }

    @Test
    fun job56BacksUpNowWithProgress() {
        val activity = Robolectric.buildActivity(BackupSettingsActivity::class.java).setup().get()
        val now = activity.findViewById<Button>(R.id.btn_backup_now)
        waitFor("no backup yet") { now.isEnabled }
        clickLater(now)
        waitFor("the database and the media uploaded") { requests("POST /content/v2/contentUpload") == 2 }
        waitFor("the new backup shown") { now.isEnabled }
        // One backup now gives two handshakes and two content uploads.
        assertEquals(2, requests("POST /content/v2/handshake"))
        // single fails unless exactly one notification has the android.progress extra at 100.
        val progress = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getInt("android.progress") == 100 }
        assertEquals(app.getString(R.string.backup_upload_media_completed), progress.extras.getCharSequence("android.title").toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.text_view_day_description).visibility)
        // After the backup, the size text no longer reads "-".
        assertNotEquals("-", activity.findViewById<TextView>(R.id.text_view_size_description).text.toString())
    }

    @Test
    fun aFailedHandshakeStopsTheBackupAndIsReported() {
        StandInServer.stop()
        assertEquals(ErrorCodes.Backup.HANDSHAKE_FAILED, UploadBackupRepository(app).uploadBackup())
        // single requires the error notification to be the only one posted.
        val error = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.notification_upload_error_title), error.extras.getCharSequence("android.title").toString())

        val result = UploadBackupRepository(app).uploadDatabase()
        // The empty observer keeps the LiveData active while waitFor polls its value.
        result.observeForever { }
        waitFor("the result") { result.value != null }
        assertEquals(ErrorCodes.Backup.HANDSHAKE_FAILED, result.value)
    }

    @Test
    fun job58RestoresTheBackupOnANewPhone() {
        // With crowd-a added, the backup holds two crowds with different ids.
        insertCrowd("crowd-a")
        assertEquals(ErrorCodes.Backup.NO_ERROR, UploadBackupRepository(app).uploadBackup())
        // A new phone: no crowds, conversations or media but one crowd of its own, under the id
        // that crowd-b had.
        app.contentResolver.delete(NdmContract.CROWDS_MEMBER_URI, null, null)
        app.contentResolver.delete(NdmContract.CROWDS_URI, null, null)
        app.contentResolver.delete(NdmContract.CONVERSATION_URI, null, null)
        photo.delete()
        // The restore must therefore give backed-up crowds new ids; the checks below confirm that
        // the member and the conversation follow crowd-b's new id.
        insertCrowd("crowd-c")

        // The setup after login: its second page searches the backup, restores the database, then the media.
        val setup = Robolectric.buildActivity(SetupActivity::class.java,
            Intent(app, SetupActivity::class.java).putExtra("is_after_login", true)).setup().get()
        // single fails unless exactly one DownloadBackupFragment is attached.
        val fragment = setup.supportFragmentManager.fragments.filterIsInstance<DownloadBackupFragment>().single()
        val restore = fragment.requireView().findViewById<Button>(R.id.btn_restore)
        // Three clicks on one button: search, restore the database, then finish. The button's text
        // between the clicks tells each stage apart.
        clickLater(restore)
        waitFor("the backup found") { restore.isEnabled && restore.text == app.getString(R.string.last_backup_restore) }
        clickLater(restore)
        waitFor("the database restored") { restore.isEnabled && restore.text == app.getString(R.string.simp_login_send_challenge_code) }
        val crowds = column(NdmContract.CROWDS_URI, "address", "_id")
        assertEquals(setOf("crowd-a", "crowd-b", "crowd-c"), crowds.keys)
        // Three distinct ids, so no restored crowd shares an id with crowd-c.
        assertEquals(3, crowds.values.toSet().size)
        // The conversation and the member must point at crowd-b's current id, not at the id stored
        // in the backup.
        assertEquals(crowds["crowd-b"], column(NdmContract.CONVERSATION_URI, "address", "crowd_id")["crowd-b"])
        assertEquals(crowds["crowd-b"], column(NdmContract.CROWDS_MEMBER_URI, "address", "crowd_id")["55*100*3"])

        clickLater(restore)
        // nextStartedActivity is the intent that Robolectric recorded from startActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component?.className)
        // The media is restored after MainActivity is started, and the photo must match byte for
        // byte.
        waitFor("the media restored") { photo.exists() && photo.readBytes().contentEquals(photoBytes) }
    }

    @Test
    fun aBackupFromAnOlderDatabaseVersionIsRestored() {
        // An older version: crowds without the later flag columns, and no live location table.
        val old = Gson().toJson(mapOf(
            "crowd" to listOf(mapOf("_id" to "1", "address" to "crowd-old", "alias" to "Old", "owner_address" to "55*100*2", "version" to "2")),
            "crowd_member" to listOf(mapOf("_id" to "4", "address" to "55*100*1", "crowd_id" to "1")),
            "conversation" to listOf(mapOf("_id" to "20", "address" to "crowd-old", "crowd_id" to "1")),
            "location" to emptyList(), "media" to emptyList(), "conversation_events" to emptyList(), "status" to emptyList()
        ))
        File(BackupRepository.BACKUP_DIR).mkdirs()
        File(BackupRepository.BACKUP_DATABASE_FILE).writeText(old)
        // The error code comes back while the tables that are present are still restored, as the
        // assertions below show.
        assertEquals(ErrorCodes.Backup.TABLE_NOT_FOUND, DownloadBackupRepository(app).setDatabaseFromJson())
        val crowds = column(NdmContract.CROWDS_URI, "address", "_id")
        // crowd-b from setUp stays; the restore adds crowd-old instead of replacing the table.
        assertEquals(setOf("crowd-b", "crowd-old"), crowds.keys)
        assertEquals(crowds["crowd-old"], column(NdmContract.CONVERSATION_URI, "address", "crowd_id")["crowd-old"])
        assertEquals(crowds["crowd-old"], column(NdmContract.CROWDS_MEMBER_URI, "address", "crowd_id")["55*100*1"])
        // The backup file no longer exists after the restore.
        assertTrue(!File(BackupRepository.BACKUP_DATABASE_FILE).exists())
    }
}
