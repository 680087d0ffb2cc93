/*
 * Streams a downloaded backup body to disk and reports the outcome to doAfter as an
 * ErrorCodes.Backup value. Both callbacks hand their work to doAsync, so the caller hears the
 * result off the Retrofit callback thread. onResponse writes successful bodies in chunks. It maps
 * a non-successful response to an error code by parsing its error body with the repository.
 */
package com.motorola.ptt.backup.repository

import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import java.io.File
import java.io.FileOutputStream
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DownloadBackupRepositoryDownloadCallClosure(private val doAfter: (ErrorCodes.Backup) -> Unit,
                             private val repository: DownloadBackupRepository,
                             private val isContent: Boolean) : Callback<ResponseBody> {

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        OLog.d("DownloadBackupRepository", t.toString())
        // The failure path does not write any file and leaves the reporting to the closure built
        // with doAfter.
        doAsync(task = DownloadBackupRepositoryDownloadCallOnFailureClosure(doAfter))
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        OLog.d("DownloadBackupRepository", "Response: $response")
        doAsync {
            if (response.isSuccessful) {
                try {
                    val inputStream = response.body()?.byteStream()
                    // A null body skips writing, but doAfter still receives NO_ERROR below.
                    if (inputStream != null) {
                        val bufferSize = 4096
                        val dir = File(BackupRepository.BACKUP_DIR)
                        dir.mkdirs()

                        // isContent decides whether this call fills the content file or the
                        // database file.
                        val file = if (isContent) File(BackupRepository.BACKUP_CONTENT_FILE) else File(BackupRepository.BACKUP_DATABASE_FILE)
                        if (!file.exists()) {
                            file.createNewFile()
                        }
                        val outputStream = FileOutputStream(file)
                        val buffer = ByteArray(bufferSize)
                        var num: Int
                        // Each pass writes at most 4096 bytes, so a 10000-byte body takes at least
                        // three writes, and the loop stops when read returns -1 at end of stream.
                        do {
                            num = inputStream.read(buffer)
                            if (num == -1) break
                            outputStream.write(buffer, 0, num)
                        } while (true)
                        outputStream.flush()
                        outputStream.close()
                        inputStream.close()
                    }

                    doAfter(ErrorCodes.Backup.NO_ERROR)
                } catch (e: Exception) {
                    OLog.e("DownloadBackupRepository", "Error when trying to write in backup file.")
                    doAfter(ErrorCodes.Backup.CANNOT_WRITE_FILE)
                }
            } else {
                // toErrorBody is called through with(repository) because that is the scope it is
                // reached in; a missing error body gives fromCode a null code.
                val errorBody = response.errorBody()?.let { with(repository) { it.toErrorBody() } }
                OLog.e("DownloadBackupRepository", "Error: $errorBody")
                doAfter(ErrorCodes.Backup.fromCode(errorBody?.code))
            }
        }
    }

}
