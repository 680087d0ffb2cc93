/*
 * Runs in an Anko async block once the backup content archive is on the device. It extracts the
 * archive into EXTERNAL_DIR, clears the app-wide during-download flag in MainApp, and hands the
 * extraction result to observers through BackupNotificationManager.downloadErrorContent.
 */
package com.motorola.ptt.backup.repository

import com.motorola.ptt.MainApp
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.notification.backup.BackupNotificationManager
import com.motorola.ptt.util.ZipUtils
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Unpacks the downloaded content zip into the external directory and publishes the result.
 */
internal object DownloadBackupRepositoryDownloadContentClosure : Function1<AnkoAsyncContext<DownloadBackupRepository>, Unit> {

    override fun invoke(job: AnkoAsyncContext<DownloadBackupRepository>) {
        val error = ZipUtils.extractZip(BackupRepository.BACKUP_CONTENT_FILE, BackupRepository.EXTERNAL_DIR)
        // The download flag is cleared whatever the extraction result.
        MainApp.setDuringBackupDownload(false)
        if(error != ErrorCodes.Backup.NO_ERROR){
            // On failure the notification is cleared and rebuilt before the error is posted.
            BackupNotificationManager.clear()
            BackupNotificationManager.update(true)
        }
        // The result is posted on both paths, NO_ERROR included, so observers always learn that
        // the download step ended. postValue is used because this runs on the async thread.
        BackupNotificationManager.downloadErrorContent.postValue(error)
    }
}
