package com.motorola.ptt.backup

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.backup.model.BackupFrequency
import com.motorola.ptt.backup.repository.BackupRepository
import com.motorola.ptt.backup.repository.DownloadBackupRepository
import com.motorola.ptt.backup.repository.UploadBackupRepository
import com.motorola.ptt.backup.view.DownloadBackupFragment
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.report.LocalServer
import com.motorola.ptt.report.LocalServer.Companion.waitFor
import com.motorola.ptt.settings.ui.BackupSettingsActivity
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Jobs 56-58: back up now, automatic backups, restore; with the frequency and failure rules. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class BackupTest {
    private val app: MainApp = RuntimeEnvironment.getApplication() as MainApp
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val server = LocalServer.fresh()
    private val info = """{"contentBackup":{"date":"1700000000000","size":100},"databaseBackup":{"date":"1700000000000","size":300}}"""

    @Before
    fun setUp() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        prefs.edit().putString("preference_content_server_address", server.url).commit()
        var handshakes = 0
        server.on("POST", "/v2/handshake") {
            LocalServer.Reply(200, "{}", mapOf("Content-Info" to """{"contentId":"id${++handshakes}"}"""))
        }
        server.on("POST", "/v2/contentUpload") { LocalServer.Reply(200) }
        server.on("GET", "/v2/backupInformation") { LocalServer.Reply(200, info) }
        File(BackupRepository.EXTERNAL_DIR, app.getString(R.string.app_name)).apply { mkdirs() }
            .resolve("photo.jpg").writeBytes(ByteArray(5000) { it.toByte() })
    }


    private fun uploads() = server.requestsTo("/v2/contentUpload")
    private fun contentInfo(r: LocalServer.Request) = r.headers["content-info"]!!

    @Test
    fun job56BacksUpNowWithProgress() {
        val activity = Robolectric.buildActivity(BackupSettingsActivity::class.java).setup().get()
        waitFor { activity.findViewById<Button>(R.id.btn_backup_now).isEnabled }
        activity.findViewById<Button>(R.id.btn_backup_now).performClick()
        waitFor { uploads().size == 2 }
        waitFor { activity.findViewById<Button>(R.id.btn_backup_now).isEnabled }
        assertEquals(2, server.requestsTo("/v2/handshake").size)
        // The message database goes first, as JSON; the media follow as a zip, each under its id.
        assertTrue(contentInfo(uploads()[0]).contains("\"contentId\":\"id1\""))
        assertTrue(String(uploads()[0].body).contains("\"conversation\""))
        assertTrue(contentInfo(uploads()[1]).contains("\"contentId\":\"id2\""))
        assertTrue(uploads()[1].headers["content-range"]!!.matches(Regex("bytes 0-\\d+/\\d+")))
        val progress = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getInt("android.progress") == 100 }
        assertEquals(app.getString(R.string.backup_upload_media_completed), progress.extras.getCharSequence("android.title").toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.text_view_day_description).visibility)
    }

    private fun initWorkManager(): WorkManager = WorkManager.getInstance(app)

    @Before
    fun synchronousWorkManager() {
        // WorkManager's synchronous executor: work runs at once on the thread that enqueues it.
        val direct = java.util.concurrent.Executor { it.run() }
        val configuration = androidx.work.Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration,
            androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(configuration.taskExecutor)))
    }

    private fun scheduledSpec(): androidx.work.impl.model.WorkSpec? {
        val ids = initWorkManager().getWorkInfosByTag("UploadBackupManager").get().filter { !it.state.isFinished }
        return ids.singleOrNull()?.let { WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(it.id.toString()) }
    }

    @Test
    fun job57AutomaticBackupRunsTheWorker() {
        prefs.edit().putBoolean("preference_auto_backup_remote", true).putLong("preference_backup_timestamp", 0).commit()
        val activity = Robolectric.buildActivity(BackupSettingsActivity::class.java).setup().get()
        waitFor { activity.findViewById<View>(R.id.preference_backup_server).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.preference_backup_server).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.radio_button_daily).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BackupFrequency.DAILY.name, MainApp.getAutoBackupFrequency())
        assertEquals(app.getString(R.string.daily_label),
            activity.findViewById<View>(R.id.preference_backup_server).findViewById<TextView>(R.id.summary).text.toString())
        // No backup for longer than a day: the worker runs at once and uploads the backup.
        waitFor { prefs.getLong("preference_backup_timestamp", 0) > 0 }
        assertEquals(2, uploads().size)
        assertEquals(TimeUnit.DAYS.toMillis(1), scheduledSpec()!!.intervalDuration)
    }

    @Test
    fun frequencyRulesSetTheFirstRunAndPeriod() {
        prefs.edit().putLong("preference_backup_timestamp", System.currentTimeMillis()).commit()
        initWorkManager()
        fun next(frequency: BackupFrequency): Pair<Calendar, Long>? {
            val before = System.currentTimeMillis()
            UploadBackupManager.scheduleBackup(frequency)
            val spec = scheduledSpec() ?: return null
            return Calendar.getInstance().apply { timeInMillis = before + spec.initialDelay } to spec.intervalDuration
        }
        val (daily, dayPeriod) = next(BackupFrequency.DAILY)!!
        assertEquals(3, daily.get(Calendar.HOUR_OF_DAY))
        assertTrue(daily.timeInMillis - System.currentTimeMillis() <= TimeUnit.DAYS.toMillis(1))
        assertEquals(TimeUnit.DAYS.toMillis(1), dayPeriod)
        val (weekly, weekPeriod) = next(BackupFrequency.WEEKLY)!!
        assertEquals(Calendar.SUNDAY, weekly.get(Calendar.DAY_OF_WEEK))
        assertEquals(TimeUnit.DAYS.toMillis(7), weekPeriod)
        val (monthly, monthPeriod) = next(BackupFrequency.MONTHLY)!!
        assertEquals(1, monthly.get(Calendar.DAY_OF_MONTH))
        assertEquals(TimeUnit.DAYS.toMillis(monthly.getActualMaximum(Calendar.DAY_OF_MONTH).toLong()), monthPeriod)
        assertEquals(TimeUnit.MINUTES.toMillis(15), next(BackupFrequency.DEBUG)!!.second)
        assertEquals(null, next(BackupFrequency.NEVER))
    }

    @Test
    fun aFailedHandshakeStopsTheBackupAndIsReported() {
        server.on("POST", "/v2/handshake") { LocalServer.Reply(500, """{"code":"500","message":"down"}""") }
        assertEquals(ErrorCodes.Backup.HANDSHAKE_FAILED, UploadBackupRepository(app).uploadBackup())
        assertTrue(uploads().isEmpty())
        val error = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.notification_upload_error_title), error.extras.getCharSequence("android.title").toString())

        val result = UploadBackupRepository(app).uploadDatabase()
        result.observeForever { }
        waitFor { result.value != null }
        assertEquals(ErrorCodes.Backup.HANDSHAKE_FAILED, result.value)
    }

    private fun crowds(): Map<String, Long> = app.contentResolver.query(NdmContract.CROWDS_URI, null, null, null, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("address")) to c.getLong(c.getColumnIndexOrThrow("_id")) else null }.toMap()
    }

    private fun insertCrowd(address: String) = app.contentResolver.insert(NdmContract.CROWDS_URI, ContentValues().apply {
        put("address", address); put("alias", address); put("owner_address", "12*34*5"); put("version", 1)
    })

    private fun conversationCrowd(address: String): Long = app.contentResolver.query(NdmContract.CONVERSATION_URI, null, null, null, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) c else null }
            .first { it.getString(it.getColumnIndexOrThrow("address")) == address }
            .let { it.getLong(it.getColumnIndexOrThrow("crowd_id")) }
    }

    private fun backup(vararg tables: Pair<String, List<Map<String, String>>>) = Gson().toJson(
        BackupRepository.TABLE_NAME_URI_PAIRS.associate { it.first to emptyList<Map<String, String>>() } + tables.toMap()
    )

    @Test
    fun job58RestoresTheDatabaseFromTheServer() {
        insertCrowd("crowd-a")
        server.on("GET", "/v2/contentDownload") {
            LocalServer.Reply(200, backup(
                "crowd" to listOf(mapOf("_id" to "5", "address" to "crowd-a", "alias" to "A", "owner_address" to "12*34*5", "version" to "1"),
                    mapOf("_id" to "6", "address" to "crowd-b", "alias" to "B", "owner_address" to "12*34*5", "version" to "1")),
                "crowd_member" to listOf(mapOf("_id" to "1", "address" to "12*34*6", "crowd_id" to "6")),
                "conversation" to listOf(mapOf("_id" to "3", "address" to "crowd-b", "crowd_id" to "6", "last_event_timestamp" to "100"))
            ))
        }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = DownloadBackupFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val restore = fragment.requireView().findViewById<Button>(R.id.btn_restore)
        restore.performClick()
        waitFor { restore.isEnabled && restore.text == app.getString(R.string.last_backup_restore) }
        restore.performClick()
        waitFor { restore.isEnabled && restore.text == app.getString(R.string.simp_login_send_challenge_code) }

        val crowds = crowds()
        assertEquals(setOf("crowd-a", "crowd-b"), crowds.keys)
        assertEquals(crowds["crowd-b"], conversationCrowd("crowd-b"))
    }

    @Test
    fun aBackupFromAnOlderDatabaseVersionIsRestored() {
        insertCrowd("crowd-a")
        // An older version: crowds without the later flag columns, and no live location table.
        val old = Gson().toJson(mapOf(
            "crowd" to listOf(mapOf("_id" to "1", "address" to "crowd-c", "alias" to "C", "owner_address" to "12*34*5", "version" to "2")),
            "crowd_member" to listOf(mapOf("_id" to "4", "address" to "12*34*7", "crowd_id" to "1")),
            "conversation" to listOf(mapOf("_id" to "2", "address" to "crowd-c", "crowd_id" to "1")),
            "location" to emptyList(), "media" to emptyList(), "conversation_events" to emptyList(), "status" to emptyList()
        ))
        File(BackupRepository.BACKUP_DIR).mkdirs()
        File(BackupRepository.BACKUP_DATABASE_FILE).writeText(old)
        assertEquals(ErrorCodes.Backup.TABLE_NOT_FOUND, DownloadBackupRepository(app).setDatabaseFromJson())
        val crowds = crowds()
        assertEquals(setOf("crowd-a", "crowd-c"), crowds.keys)
        assertEquals(crowds["crowd-c"], conversationCrowd("crowd-c"))
        assertTrue(!File(BackupRepository.BACKUP_DATABASE_FILE).exists())
    }
}
