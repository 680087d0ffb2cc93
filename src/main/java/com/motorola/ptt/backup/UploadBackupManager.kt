/*
 * Schedules a repeating background backup upload through WorkManager and runs it in a nested
 * worker. scheduleBackup first cancels every request tagged with TAG. It then turns the chosen
 * frequency into a first run time and a period, and builds and enqueues one periodic request. The
 * worker uploads through the repository and records the success time in MainApp, which
 * scheduleBackup later reads. For a monthly frequency the worker calls scheduleBackup again, so
 * the period follows the next month's length.
 */
package com.motorola.ptt.backup

import android.annotation.SuppressLint
import android.content.Context

import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.motorola.ptt.MainApp
import com.motorola.ptt.backup.model.BackupFrequency
import com.motorola.ptt.backup.repository.UploadBackupRepository
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.let

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Manages the upload backup manager to schedule uploads
 */
object UploadBackupManager {
    /**
     * TAG is both the log tag and the WorkManager tag, so cancelling by it removes any request
     * this object enqueued earlier.
     */
    private const val TAG = "UploadBackupManager"

    /**
     * Date format in debug mode.
     */
    @SuppressLint("SimpleDateFormat")
    private const val DEBUG_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private val debugDateFormat = SimpleDateFormat(DEBUG_DATE_FORMAT)
    /**
     * Formats an epoch-millisecond time for debug logs; any formatting error becomes a message
     * string, so logging never throws.
     */
    private fun timestampString(timestamp: Long): String {
        return try {
            debugDateFormat.format(timestamp)
        } catch (e: Exception) {
            "(could not format timestamp $timestamp because of error $e)"
        }
    }

    internal val app: MainApp by lazy { MainApp.getInstance() }

    /**
     * Resolved on first use from the application instance, so app must be available by then.
     */
    private val workerManager: WorkManager by lazy { WorkManager.getInstance(app) }

    /**
     * The default run time is 03:00:00.000 local time; a day-of-week value of 1 matches
     * Calendar.SUNDAY.
     */
    private const val DEFAULT_MILLISECOND = 0
    private const val DEFAULT_SECOND = 0
    private const val DEFAULT_MINUTE = 0
    private const val DEFAULT_HOUR_OF_DAY = 3 // 3am
    private const val DEFAULT_DAY_OF_WEEK = 1 // Sunday
    private const val DEFAULT_DAY_OF_MONTH = 1
    private const val DEFAULT_MINUTES_DEBUG = 15L

    /**
     * Set time to a closest default. By default is 03:00
     */
    private fun setDefault(c: Calendar) {
        // Only the time of day is reset; the date fields stay as the caller set them.
        c[Calendar.HOUR_OF_DAY] = DEFAULT_HOUR_OF_DAY
        c[Calendar.MINUTE] = DEFAULT_MINUTE
        c[Calendar.SECOND] = DEFAULT_SECOND
        c[Calendar.MILLISECOND] = DEFAULT_MILLISECOND
    }

    /**
     * Define a new worker for the upload backup
     */
    fun scheduleBackup(backupFrequency: BackupFrequency) {
        // Starts from the current local time and is moved to the next default slot by the branch
        // below.
        val date: Calendar = Calendar.getInstance()
        var requestBuilder: PeriodicWorkRequest.Builder? = null

        // Cancel all pending backups
        workerManager.cancelAllWorkByTag(TAG)

        // Both stay null when no fixed start applies: DEBUG has only a period, and NEVER has
        // neither.
        val firstScheduledRun: Long?
        val period: Long?
        when (backupFrequency) {
            BackupFrequency.DAILY -> {
                setDefault(date)
                // Example: at 10:00 today, 03:00 has already passed, so the first run moves to
                // 03:00 tomorrow.
                if (date.timeInMillis < System.currentTimeMillis()) {
                    date.add(Calendar.DAY_OF_YEAR, 1)
                }
                firstScheduledRun = date.timeInMillis
                period = TimeUnit.DAYS.toMillis(1)
                OLog.d(TAG, "First daily backup upload scheduled to " + timestampString(firstScheduledRun))
            }

            BackupFrequency.WEEKLY -> {
                // Moves to Sunday of the current calendar week, which may lie before or after
                // today; if that time is past, one week is added.
                date[Calendar.DAY_OF_WEEK] = DEFAULT_DAY_OF_WEEK
                setDefault(date)
                if (date.timeInMillis < System.currentTimeMillis()) {
                    date.add(Calendar.WEEK_OF_YEAR, 1)
                }
                firstScheduledRun = date.timeInMillis
                period = TimeUnit.DAYS.toMillis(7)
                OLog.d(TAG, "First weekly backup upload scheduled to " + timestampString(firstScheduledRun))
            }

            BackupFrequency.MONTHLY -> {
                // Day 1 of the current month at 03:00; if that is already past, the first of next
                // month is used.
                date[Calendar.DAY_OF_MONTH] = DEFAULT_DAY_OF_MONTH
                setDefault(date)
                if (date.timeInMillis < System.currentTimeMillis()) {
                    date.add(Calendar.MONTH, 1)
                }
                firstScheduledRun = date.timeInMillis
                // Example: a first run on 1 February 03:00 in a non-leap year gives 1 March 03:00
                // one month later, so the period is 28 days.
                date.add(Calendar.MONTH, 1)
                // 1 month is not defined in milliseconds but could span 28, 29, 30 or 31 days,
                // so calculate the exact amount by subtracting scheduled times
                period = date.timeInMillis - firstScheduledRun
                OLog.d(TAG, "First monthly backup upload scheduled to " + timestampString(firstScheduledRun))
            }

            BackupFrequency.DEBUG -> {
                firstScheduledRun = null
                period = TimeUnit.MINUTES.toMillis(DEFAULT_MINUTES_DEBUG)
                OLog.d(TAG, "Debug backup upload scheduled to now every 15 minutes")
            }

            // Nothing is built or enqueued, so the earlier cancellation is the only effect.
            BackupFrequency.NEVER -> {
                firstScheduledRun = null
                period = null
                OLog.d(TAG, "All backup scheduled cancelled and none set")
            }
        }

        // Measured against the last successful upload time that the worker stores.
        val timeSinceLastBackup = System.currentTimeMillis() - MainApp.getLastSuccessfulBackup()
        period?.let {
            OLog.d(TAG, "Scheduled period is $period milliseconds")
            // Built only when a period exists.
            requestBuilder = PeriodicWorkRequest.Builder(
                UploadBackupWorker::class.java, period, TimeUnit.MILLISECONDS
            )
        }

        // Delay the first run until the scheduled time when both values are known
        Pair(firstScheduledRun, period).let { firstRun: Long, periodMillis: Long ->
            if (timeSinceLastBackup < periodMillis) {
                // Applied only if the last success lies within one period; otherwise no initial
                // delay is set and the first run may start right away. Example: at 10:00 with the
                // first run at 03:00 tomorrow, the delay is 17 hours.
                requestBuilder?.setInitialDelay(
                    firstRun - System.currentTimeMillis(), TimeUnit.MILLISECONDS
                )
            }
        }

        // The tag lets the next scheduleBackup call cancel this request.
        val request = requestBuilder?.addTag(TAG)?.build()
        request?.let {
            workerManager.enqueue(request)
        }
    }

    /**
     * WorkManager runs doWork on a background thread once per period.
     */
    class UploadBackupWorker(context: Context, workerParams: WorkerParameters) :
        Worker(context, workerParams) {
        /**
         * Define backup work
         */
        override fun doWork(): Result {
            val uploadBackupViewModel = UploadBackupRepository(app)

            // Both flags are raised in MainApp before the upload starts.
            MainApp.setDuringUploadBackup(true)
            MainApp.setBackupOngoing(true)
            val backupResult = uploadBackupViewModel.uploadBackup()
            OLog.d(TAG, "Feedback of background upload backup: $backupResult")

            if (backupResult == ErrorCodes.Backup.NO_ERROR) {
                MainApp.setLastSuccessfulBackup(System.currentTimeMillis())
            }

            // A monthly period is fixed when the request is built, so it is rebuilt after each
            // successful run to follow the length of the next month.
            if (backupResult == ErrorCodes.Backup.NO_ERROR &&
                MainApp.getAutoBackupFrequency() == BackupFrequency.MONTHLY.name
            ) {
                scheduleBackup(BackupFrequency.MONTHLY)
            }

            // A failed handshake asks WorkManager to retry the run; any other error code ends this
            // run as failed.
            return when (backupResult) {
                ErrorCodes.Backup.NO_ERROR -> Result.success()
                ErrorCodes.Backup.HANDSHAKE_FAILED -> Result.retry()
                else -> Result.failure()
            }
        }
    }
}
