/*
 * Exposes backup restore state to the UI: backup metadata, database download progress and errors,
 * and content download progress and errors. Database progress is posted straight from the
 * repository callback. Content progress is handed to BackupNotificationManager instead, and
 * downloadProgress and downloadContentError are fed only from that manager's shared LiveData,
 * which the init block relays. Each relay drops the first value it receives, using its own boolean
 * gate.
 */
package com.motorola.ptt.backup.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.motorola.ptt.MainApp
import com.motorola.ptt.backup.model.BackupMetadata
import com.motorola.ptt.backup.repository.DownloadBackupRepository
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.backup.BackupNotificationManager
import com.motorola.ptt.util.updateWith

class DownloadBackupViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "DownloadBackupViewModel"
    }

    private val backupRepository = DownloadBackupRepository(application)
    val backupMetadataMediator = MediatorLiveData<BackupMetadata>()
    val downloadDatabaseError = MediatorLiveData<ErrorCodes.Backup>()
    val downloadDatabaseProgress = MutableLiveData<Triple<Int, Long, Long>>()
    val downloadContentError = MediatorLiveData<ErrorCodes.Backup>()
    val downloadProgress = MediatorLiveData<Triple<Int, Long, Long>>()
    val isProgressDownloadStarted = MutableLiveData(false)
    private var shouldChangeDownload = false
    private var shouldChangeProgress = false
    var isMetadataUpdated = false
    var isDatabaseProcessDone = false
    var lastMediaSize: Long? = null

    init {
        // The first code received is forwarded only while MainApp reports a download running. The
        // gate is set after every callback, so all later codes pass. A non-success code clears the
        // notification and resets both process flags, so a later restore starts over.
        downloadContentError.addSource(BackupNotificationManager.downloadErrorContent) { errorCode ->
            if(shouldChangeDownload || MainApp.isBackupDownloading()) {
                OLog.i(TAG, "Triggers download content")
                if(errorCode != ErrorCodes.Backup.NO_ERROR) {
                    BackupNotificationManager.clear()
                    isDatabaseProcessDone = false
                    isMetadataUpdated = false
                }
                downloadContentError.postValue(errorCode)
            }
            shouldChangeDownload = true
        }
        // The first value, which the shared source replays when the mediator becomes active, is
        // dropped. Later values are forwarded and toggle isProgressDownloadStarted: for example,
        // 40 with the flag false posts true, and 100 posts false.
        downloadProgress.addSource(BackupNotificationManager.downloadProgress) { (progress, current, max) ->
            if(shouldChangeProgress) {
                downloadProgress.postValue(Triple(progress, current, max))
                if(progress == 100) {
                    isProgressDownloadStarted.postValue(false)
                } else if (isProgressDownloadStarted.value == false) {
                    OLog.i(TAG, "Triggers start of content download progress")
                    isProgressDownloadStarted.postValue(true)
                }
            }

            shouldChangeProgress = true
        }
    }

    fun getAvailableBackup(hasContent: Boolean = true) {
        backupMetadataMediator.updateWith(backupRepository.getAvailableBackup(hasContent))
    }

    /**
     * Each (progress, current, max) from the repository callback is posted with postValue, so the
     * callback may run off the main thread. The returned error source is then bound to
     * downloadDatabaseError.
     */
    fun downloadDatabase() {
        val error = backupRepository.downloadDatabase { progress, current, max ->
            downloadDatabaseProgress.postValue(Triple(progress, current, max))
        }
        downloadDatabaseError.updateWith(error)
    }

    fun downloadContent() {
        // This is set before the download begins, so the error relay forwards this download's
        // result even when MainApp does not report a download running.
        shouldChangeDownload = true
        backupRepository.downloadContent { progress, current, max ->
            BackupNotificationManager.update(current, max, progress, true)
        }
    }

}
