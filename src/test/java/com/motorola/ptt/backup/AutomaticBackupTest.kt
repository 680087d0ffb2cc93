package com.motorola.ptt.backup

import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.backup.model.BackupFrequency
import com.motorola.ptt.backup.repository.UploadBackupRepository
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.report.clickLater
import com.motorola.ptt.report.signIn
import com.motorola.ptt.report.waitFor
import com.motorola.ptt.servers.StandInServerRule
import com.motorola.ptt.settings.ui.BackupSettingsActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Daily backups chosen on the backup screen; the worker uploads at once, the last automatic backup being older than a day. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class AutomaticBackupTest {
    @get:Rule
    val stand = StandInServerRule()
    private val app get() = MainApp.getInstance()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Computed once per test instance, so setUp and the later timestamp check compare against the
     * same moment.
     */
    private val twoDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)

    @Before
    fun setUp() {
        signIn(stand.server(), "5511990000002")
        // commit() writes synchronously, so the settings are in place before the activity or the
        // upload reads them.
        prefs.edit().putBoolean("preference_backup_portal", true).putBoolean("preference_backup_remote", true)
            .putBoolean("preference_auto_backup_remote", true)
            .putLong("preference_backup_timestamp", twoDaysAgo).commit()
    }

    @Test
    fun job57DailyBackupsRunTheWorker() {
        // Kept so the scheduled backup can be inspected at the end.
        val workManager = synchronousWorkManager(app)
        // The last automatic backup two days ago, one made by hand since: the screen shows it and the schedule.
        assertEquals(ErrorCodes.Backup.NO_ERROR, UploadBackupRepository(app).uploadBackup())
        val activity = Robolectric.buildActivity(BackupSettingsActivity::class.java).setup().get()
        val schedule = activity.findViewById<View>(R.id.preference_backup_server)
        waitFor("the schedule shown") { schedule.isShown }
        clickLater(schedule)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.radio_button_daily).performClick()
        // Idling the main looper runs the work the click posted before the frequency and the
        // summary are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(BackupFrequency.DAILY.name, MainApp.getAutoBackupFrequency())
        assertEquals(app.getString(R.string.daily_label), schedule.findViewById<TextView>(R.id.summary).text.toString())

        // The worker ran: a second backup at the server, its time kept; the next run a day later.
        waitFor("the automatic backup") { prefs.getLong("preference_backup_timestamp", 0) > twoDaysAgo }
        // Four is two backups at two handshakes each, the count BackupTest sees for a single
        // backup.
        assertEquals(4, stand.server().requests().count { it == "POST /content/v2/handshake" })
        // One day is 86400000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(1), workManager.scheduledBackup()!!.intervalDuration)
    }
}
