/*
 * Drives the backup upload screens: database and content uploads, an upload stop, backup metadata
 * and the auto-backup schedule. Content upload errors and upload progress live in
 * BackupNotificationManager's shared LiveData. The init block relays them into this view model,
 * each relay dropping its first value through a boolean gate. uploadContent writes its result back
 * into that shared error LiveData, so the result returns here only through the relay. Both upload
 * calls mark the backup as ongoing in MainApp before calling the repository.
 */
package com.motorola.ptt.backup.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.motorola.ptt.MainApp
import com.motorola.ptt.backup.UploadBackupManager
import com.motorola.ptt.backup.model.BackupFrequency
import com.motorola.ptt.backup.model.BackupMetadata
import com.motorola.ptt.backup.remote.BackupProgressRequestBody
import com.motorola.ptt.backup.repository.UploadBackupRepository
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.backup.BackupNotificationManager
import com.motorola.ptt.util.updateWith

class UploadBackupViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "UploadBackupViewModel"
    }

    private val backupRepository = UploadBackupRepository(application)
    val uploadDatabaseError = MediatorLiveData<ErrorCodes.Backup>()
    val uploadContentError = MediatorLiveData<ErrorCodes.Backup>()
    val backupMetadataMediator = MediatorLiveData<BackupMetadata>()
    val uploadProgress = MediatorLiveData<Triple<Int, Long, Long>>()
    val uploadFrequency = MutableLiveData<BackupFrequency>()
    var isProgressUploadStarted: MutableLiveData<Boolean> = MutableLiveData(false)
    var shouldChangeProgress = false
    var shouldChangeUpload = false
    var isDatabaseProcessDone = false

    init {
        // The first code passes only while MainApp reports a backup ongoing; later codes always
        // pass. Unlike the download view model, a non-success code clears the notification even
        // when it is not forwarded.
        uploadContentError.addSource(BackupNotificationManager.uploadContentError) { errorCode ->
            if(shouldChangeUpload || MainApp.hasBackupOngoing()) {
                OLog.d(TAG, "Triggers upload content")
                uploadContentError.postValue(errorCode)
            }

            if(errorCode != ErrorCodes.Backup.NO_ERROR) {
                BackupNotificationManager.clear()
            }

            shouldChangeUpload = true
        }

        // Skips the first value replayed from the shared source, then hands each later update to
        // handleUploadProgress.
        uploadProgress.addSource(BackupNotificationManager.uploadProgress) { (progress, uploadedBytes, totalBytes) ->
            if(shouldChangeProgress) {
                handleUploadProgress(progress, uploadedBytes, totalBytes)
            }

            shouldChangeProgress = true
        }

    }

    /**
     * Mirrors the value into uploadProgress and drives isProgressUploadStarted. 100 posts false,
     * and any other value posts true only while the flag reads false; for example, 30 then 60 from
     * a false start posts true on the first update.
     */
    private fun handleUploadProgress(progress: Int, uploadedBytes: Long, totalBytes: Long) {
        uploadProgress.postValue(Triple(progress, uploadedBytes, totalBytes))
        if(progress == 100) {
            isProgressUploadStarted.postValue(false)
        } else if (isProgressUploadStarted.value == false) {
            OLog.d(TAG, "Triggers start of content upload progress")
            isProgressUploadStarted.postValue(true)
        }
    }

    fun getAvailableBackup(hasContent: Boolean = true) {
        backupMetadataMediator.updateWith(backupRepository.getAvailableBackup(hasContent))
    }

    fun uploadDatabase() {
        MainApp.setBackupOngoing(true)
        MainApp.setDuringUploadBackup(true)
        // The shared stop flag is reset here, so an earlier stopUpload does not cut off this
        // database upload.
        BackupProgressRequestBody.stopUpload = false
        val error = backupRepository.uploadDatabase()
        uploadDatabaseError.updateWith(error)
    }

    fun uploadContent() {
        MainApp.setBackupOngoing(true)
        MainApp.setDuringUploadBackup(true)
        val error = backupRepository.uploadContent()
        shouldChangeUpload = true
        // The result is pushed into the manager's shared error LiveData rather than into
        // uploadContentError, so it arrives through the relay in init. shouldChangeUpload is
        // already true, so it is forwarded.
        BackupNotificationManager.uploadContentError.updateWith(error)
    }

    fun stopUpload() {
        // This raises the static stop flag on BackupProgressRequestBody; in this class only
        // uploadDatabase lowers it again.
        BackupProgressRequestBody.stopUpload = true
        BackupNotificationManager.clear()
    }

    fun registerWorkManager(backupFrequency: BackupFrequency) {
        // Publishes the chosen frequency, stores its enum name in MainApp and hands it to
        // UploadBackupManager for scheduling.
        uploadFrequency.postValue(backupFrequency)
        MainApp.setAutoBackupFrequency(backupFrequency.name)
        UploadBackupManager.scheduleBackup(backupFrequency)
    }
}
