/*
 * Background step that packs two folders under EXTERNAL_DIR into one archive at
 * BACKUP_CONTENT_FILE: the folder named by the app_name string and shared_contacts. It then hands
 * the archive to repository.uploadCall as a multipart part named body. The caller learns the
 * outcome through the MediatorLiveData passed in, either from uploadCall on success or as
 * FILE_NOT_FOUND posted here. Every failure path here also sets the shared
 * BackupProgressRequestBody.stopUpload flag, resets the backup notification and clears MainApp's
 * during-upload flag.
 */
package com.motorola.ptt.backup.repository

import androidx.lifecycle.MediatorLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.backup.remote.BackupProgressRequestBody
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.backup.BackupNotificationManager
import com.motorola.ptt.util.ZipUtils
import java.io.File
import okhttp3.MultipartBody
import org.jetbrains.anko.AnkoAsyncContext

internal class UploadBackupRepositoryUploadContentClosure(
    private val repository: UploadBackupRepository,
    private val url: String,
    private val data: MediatorLiveData<ErrorCodes.Backup>
) : (AnkoAsyncContext<UploadBackupRepository>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<UploadBackupRepository>) {
        try {
            // Creates the folder that will hold the archive. It does nothing when the folder
            // already exists, and its boolean result is not checked.
            File(BackupRepository.BACKUP_DIR).mkdirs()

            // The file is created ahead of zipping so that length() can be checked even when no
            // folders are zipped.
            val backupContentFile = File(BackupRepository.BACKUP_CONTENT_FILE)
            if (!backupContentFile.exists()) {
                backupContentFile.createNewFile()
            }
            // The folder name follows the app_name string resource, so a change to that resource
            // changes which folder is backed up.
            val pttDirPath = "${BackupRepository.EXTERNAL_DIR}/${MainApp.getInstance().getString(R.string.app_name)}"
            val sharedContactsDirPath = "${BackupRepository.EXTERNAL_DIR}/shared_contacts"
            val list = listOf(pttDirPath, sharedContactsDirPath)
            // The archive is built only if at least one folder exists; otherwise the file stays
            // empty and falls through to FILE_NOT_FOUND.
            val shouldZipFiles = list.map { File(it) }.any { it.exists() }
            if (shouldZipFiles) {
                // Both paths are passed to zipFolders even when only one of them exists.
                ZipUtils.zipFolders(BackupRepository.BACKUP_CONTENT_FILE, list)
            }
            // An empty file means nothing was zipped, because neither source folder existed or
            // zipping wrote nothing, so the upload is abandoned.
            if (backupContentFile.length() > 0) {
                // Single-chunk range covering the whole file, e.g. a 1000-byte file gives "bytes
                // 0-999/1000".
                val contentRange = "bytes 0-" + (backupContentFile.length() - 1) + "/" + backupContentFile.length()

                val requestFile = BackupProgressRequestBody(backupContentFile)

                // true marks this as the content upload. The database step calls the same method
                // with false.
                repository.uploadCall(
                    true, contentRange, url,
                    data, MultipartBody.Part.createFormData("body", backupContentFile.name, requestFile)
                )
            } else {
                // Same teardown as the exception path: stop progress reporting, reset the
                // notification, clear the in-progress flag and report FILE_NOT_FOUND.
                BackupProgressRequestBody.stopUpload = true
                BackupNotificationManager.clear()
                BackupNotificationManager.update()
                MainApp.setDuringUploadBackup(false)
                data.postValue(ErrorCodes.Backup.FILE_NOT_FOUND)
            }
        } catch (e: Exception) {
            // Any exception from creating the folder or file, zipping, building the request or
            // uploadCall itself ends here. It is reported exactly like an empty archive.
            OLog.d("UploadBackupRepository", e.toString())
            BackupProgressRequestBody.stopUpload = true
            BackupNotificationManager.clear()
            BackupNotificationManager.update()
            MainApp.setDuringUploadBackup(false)
            data.postValue(ErrorCodes.Backup.FILE_NOT_FOUND)
        }
    }
}
