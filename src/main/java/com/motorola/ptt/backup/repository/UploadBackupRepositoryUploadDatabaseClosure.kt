/*
 * Background step that exports the database to a json file through the repository, then uploads
 * that file. It uses the same repository.uploadCall as the content step, passing false, under a
 * multipart part named body. Only FILE_NOT_FOUND is posted here, together with clearing MainApp's
 * during-upload flag; success and request errors are left to uploadCall. Unlike the content step,
 * the failure paths here do not touch the notification or the progress stop flag.
 */
package com.motorola.ptt.backup.repository

import androidx.lifecycle.MediatorLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.jetbrains.anko.AnkoAsyncContext

internal class UploadBackupRepositoryUploadDatabaseClosure(
    private val repository: UploadBackupRepository,
    private val url: String,
    private val data: MediatorLiveData<ErrorCodes.Backup>
) : (AnkoAsyncContext<UploadBackupRepository>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<UploadBackupRepository>) {
        // Runs outside the try, so an exception here is not turned into FILE_NOT_FOUND and the
        // in-progress flag is not cleared.
        repository.getJsonFromDatabase()
        try {
            // Upload database file
            val backupDatabaseFile = File(BackupRepository.BACKUP_DATABASE_FILE)
            if (backupDatabaseFile.exists()) {
                // Whole-file range; an empty existing file gives "bytes 0--1/0", since only
                // existence is checked.
                val databaseRange = "bytes 0-" + (backupDatabaseFile.length() - 1) + "/" + backupDatabaseFile.length()
                // The file is streamed as it is, labelled with the application/json media type.
                val databaseRequestFile = backupDatabaseFile.asRequestBody("application/json".toMediaTypeOrNull())
                repository.uploadCall(
                    false, databaseRange, url,
                    data, MultipartBody.Part.createFormData("body", backupDatabaseFile.name, databaseRequestFile)
                )
            } else {
                // If the database export wrote no file, the upload flag is cleared and
                // FILE_NOT_FOUND is reported without any request.
                MainApp.setDuringUploadBackup(false)
                data.postValue(ErrorCodes.Backup.FILE_NOT_FOUND)
            }
        } catch (e: Exception) {
            // Exceptions from building the range or the request, or thrown by uploadCall, are
            // logged and reported as FILE_NOT_FOUND.
            OLog.d("UploadBackupRepository", e.toString())
            MainApp.setDuringUploadBackup(false)
            data.postValue(ErrorCodes.Backup.FILE_NOT_FOUND)
        }
    }
}
