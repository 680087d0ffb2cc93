package com.motorola.ptt.backup

import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.Executor
import com.motorola.ptt.MainApp
import com.motorola.ptt.backup.model.BackupFrequency
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * WorkManager as its test support starts it: work runs at once on the thread that enqueues it
 * (synchronous executor), over an in-memory work database. UploadBackupManager keeps the
 * WorkManager and application it first meets, so each test class that schedules backups has one
 * test (a fresh JVM per class).
 */
internal fun synchronousWorkManager(app: MainApp): WorkManagerImpl {
    // The process name a device gives the app's process (WorkManager schedules only in that one).
    org.robolectric.shadows.ShadowApplication.setProcessName(app.packageName)
    // Each task runs on the calling thread, so enqueueing returns only after the work has run.
    val direct = Executor { it.run() }
    val configuration = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct)
        .setDefaultProcessName(app.packageName).build()
    // The last argument selects the in-memory work database; setDelegate makes
    // WorkManager.getInstance return this instance.
    return WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true)
        .also { WorkManagerImpl.setDelegate(it) }
}

/** The backup work that is scheduled and not finished, if any. */
internal fun WorkManagerImpl.scheduledBackup(): WorkSpec? = getWorkInfosByTag("UploadBackupManager").get()
    .singleOrNull { !it.state.isFinished }?.let { workDatabase.workSpecDao().getWorkSpec(it.id.toString()) }

/** The backup frequency rules: first run at 03:00 of the next day, Sunday or 1st of the month; the period; none for NEVER. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class BackupFrequencyTest {
    @Test
    fun frequencyRulesSetTheFirstRunAndPeriod() {
        val app = MainApp.getInstance()
        val workManager = synchronousWorkManager(app)
        // A backup a moment ago: the first run waits for its scheduled time.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putLong("preference_backup_timestamp", System.currentTimeMillis()).commit()
        fun next(frequency: BackupFrequency): Pair<Calendar, Long>? {
            // Each call replaces the previous schedule; otherwise two unfinished works would make
            // scheduledBackup return null.
            UploadBackupManager.scheduleBackup(frequency)
            // Read after scheduling, so after + initialDelay falls at the first run or a few
            // milliseconds past it, which is too little to change the hour or day.
            val after = System.currentTimeMillis()
            val spec = workManager.scheduledBackup() ?: return null
            // Scheduled daily at 22:00, the delay is about 5 hours, giving 03:00 the next day.
            return Calendar.getInstance().apply { timeInMillis = after + spec.initialDelay } to spec.intervalDuration
        }
        val (daily, dayPeriod) = next(BackupFrequency.DAILY)!!
        assertEquals(3, daily.get(Calendar.HOUR_OF_DAY))
        assertTrue(daily.timeInMillis - System.currentTimeMillis() <= TimeUnit.DAYS.toMillis(1))
        assertEquals(TimeUnit.DAYS.toMillis(1), dayPeriod)
        val (weekly, weekPeriod) = next(BackupFrequency.WEEKLY)!!
        assertEquals(Calendar.SUNDAY, weekly.get(Calendar.DAY_OF_WEEK))
        assertTrue(weekly.timeInMillis - System.currentTimeMillis() <= TimeUnit.DAYS.toMillis(7))
        assertEquals(TimeUnit.DAYS.toMillis(7), weekPeriod)
        val (monthly, monthPeriod) = next(BackupFrequency.MONTHLY)!!
        assertEquals(1, monthly.get(Calendar.DAY_OF_MONTH))
        // The monthly period is the length of the first run's month, e.g. 31 days (2,678,400,000
        // ms) for a run on 1 March.
        assertEquals(TimeUnit.DAYS.toMillis(monthly.getActualMaximum(Calendar.DAY_OF_MONTH).toLong()), monthPeriod)
        // 15 minutes is the shortest period WorkManager allows for periodic work.
        assertEquals(TimeUnit.MINUTES.toMillis(15), next(BackupFrequency.DEBUG)!!.second)
        // NEVER leaves no unfinished backup work, so it also removes the DEBUG schedule made just
        // before.
        assertNull(next(BackupFrequency.NEVER))
    }
}
