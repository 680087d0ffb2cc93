/*
 * Shows backup notifications for uploads and downloads on one low-importance channel, and mirrors
 * transfer progress into LiveData that screens can observe. A progress update publishes a
 * (percentage, current bytes, total bytes) triple, builds a title and replaces one notification
 * under a fixed id. Errors use a separate id, so a progress notification and an error notification
 * can be shown and cleared on their own. Both paths register the channel before each notify, and
 * both open the backup settings screen with an extra marking the launch as coming from a
 * notification.
 */
package com.motorola.ptt.notification.backup

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.notification.BaseNotificationManager
import com.motorola.ptt.settings.ui.BackupSettingsActivity
import com.motorola.ptt.util.AppUtils

object BackupNotificationManager : BaseNotificationManager() {
    /**
     * Public and different from the progress id 15, so an error notification never replaces the
     * progress notification and callers can refer to it directly.
     */
    const val BACKUP_ERROR_NOTIFICATION_ID = 16
    private const val BACKUP_NOTIFICATION_ID = 15

    /**
     * Lazy, so the application context is only read on first use, after the app instance exists.
     */
    private val context: Context by lazy {
        MainApp.getInstance().applicationContext
    }

    private const val MAX_PERCENTAGE = 100
    private const val CHANNEL_BACKUP_ID = "channel_backup_id"

    val downloadErrorContent = MediatorLiveData<ErrorCodes.Backup?>()
    var uploadContentError = MediatorLiveData<ErrorCodes.Backup>()

    /**
     * Each triple holds the percentage, the bytes done and the total bytes, in that order, as
     * posted by the progress update.
     */
    var uploadProgress = MutableLiveData<Triple<Int, Long, Long>>()
    var downloadProgress = MutableLiveData<Triple<Int, Long, Long>>()

    /**
     * Picks the download or upload error strings from isDownload. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses any matching pending intent and refreshes its extras.
     */
    fun update(isDownload: Boolean = false) {
        val intentActivity = Intent(context, BackupSettingsActivity::class.java)
        intentActivity.putExtra("extra_is_from_notification", true)
        val pendingIntent =
            PendingIntent.getActivity(context, 0, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT)

        val pairTitleContent = if (isDownload) Pair(
            context.getString(R.string.notification_download_error_title),
            context.getString(R.string.notification_download_error_content)
        ) else Pair(
            context.getString(R.string.notification_upload_error_title),
            context.getString(R.string.notification_upload_error_content)
        )

        val contentTitle = pairTitleContent.first
        val contentText = pairTitleContent.second

        val onlineNotif =
            NotificationCompat.Builder(context, CHANNEL_BACKUP_ID)
        onlineNotif.setSmallIcon(R.drawable.ic_notif_online)
        onlineNotif.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        onlineNotif.setContentTitle(contentTitle)
        onlineNotif.setContentText(contentText)
        onlineNotif.setContentIntent(pendingIntent)
        onlineNotif.color = ContextCompat.getColor(context, R.color.theme_color)

        createChannels(context)
        val notification = onlineNotif.build()
        doNotify(BACKUP_ERROR_NOTIFICATION_ID, notification)
    }

    fun update(
        currentProgressInBytes: Long,
        maxProgressInBytes: Long,
        currentPercentage: Int,
        isDownload: Boolean
    ) {

        val currentSize = AppUtils.formatBytes(currentProgressInBytes)
        val currentSizeInt = currentSize.first.toInt()
        val currentSizeUnit = currentSize.second
        val maxSize = AppUtils.formatBytes(maxProgressInBytes)
        val maxSizeInt = maxSize.first.toInt()
        val maxSizeUnit = maxSize.second

        if (isDownload)
            // postValue lets this run off the main thread; if several posts happen before the main
            // thread runs, observers get only the latest triple.
            downloadProgress.postValue(Triple(currentPercentage, currentProgressInBytes, maxProgressInBytes))
        else
            uploadProgress.postValue(Triple(currentPercentage, currentProgressInBytes, maxProgressInBytes))

        // Completion is decided by byte equality, not by percentage: 500 of 500 bytes gives the
        // completed text even if the caller passes 99 percent.
        val contentText = if (currentProgressInBytes == maxProgressInBytes) {
            if (isDownload) context.getString(R.string.backup_restore_media_completed)
            else context.getString(R.string.backup_upload_media_completed)
        } else {
            val contentNotification = if (isDownload) context.getString(R.string.restoring_media_notif)
            else context.getString(R.string.uploading_media_notif)
            // The argument order must match the placeholders in both string resources: current
            // size, its unit, total size, its unit, then percentage.
            String.format(
                contentNotification,
                currentSizeInt,
                currentSizeUnit,
                maxSizeInt,
                maxSizeUnit,
                currentPercentage
            )
        }

        val intentActivity = Intent(context, BackupSettingsActivity::class.java)
        intentActivity.putExtra("extra_is_from_notification", true)

        // FLAG_ONE_SHOT makes this pending intent usable for one launch only.
        val pendingIntent =
            PendingIntent.getActivity(context, 0, intentActivity, PendingIntent.FLAG_ONE_SHOT)

        val onlineNotif =
            NotificationCompat.Builder(context, CHANNEL_BACKUP_ID)
        onlineNotif.setSmallIcon(R.drawable.ic_notif_online)
        onlineNotif.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // Determinate bar scaled to 100, so currentPercentage is expected to be in 0..100.
        onlineNotif.setProgress(MAX_PERCENTAGE, currentPercentage, false)
        // The formatted progress text is set as the title; no separate content text is set.
        onlineNotif.setContentTitle(contentText)
        onlineNotif.setContentIntent(pendingIntent)
        // Stays ongoing, so it cannot be swiped away, until the byte counts match.
        onlineNotif.setOngoing(currentProgressInBytes != maxProgressInBytes)
        onlineNotif.color = ContextCompat.getColor(context, R.color.theme_color)

        createChannels(context)
        val notification = onlineNotif.build()
        doNotify(BACKUP_NOTIFICATION_ID, notification)
    }


    fun clear() {
        clearNotification(BACKUP_NOTIFICATION_ID)
    }

    fun clearError() {
        clearNotification(BACKUP_ERROR_NOTIFICATION_ID)
    }

    override fun createChannels(context: Context) {
        // Channels exist only from API 26; on older versions the channel id passed to the builder
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channels: MutableList<NotificationChannel?> = ArrayList()

            channels.add(
                createChannel(
                    context, CHANNEL_BACKUP_ID, R.string.notif_channel_backup,
                    NotificationManager.IMPORTANCE_LOW
                )
            )

            // Recreating a channel with an existing id does not reset its user settings, so
            // calling this before every notify is harmless.
            notificationManager.createNotificationChannels(channels)
        }
    }
}
