/*
 * Background callback that leaves the json-to-database restore to the wrapped repository. It
 * passes the returned error code to a LiveData owned by the caller and ignores its async context
 * argument.
 */
package com.motorola.ptt.backup.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.error.ErrorCodes
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Restores the database from the downloaded json in the background and posts the result.
 */
internal class DownloadBackupRepositoryDownloadDatabaseClosure(private val repository: DownloadBackupRepository,
                                    private val errorCode: MutableLiveData<ErrorCodes.Backup>): Function1<AnkoAsyncContext<DownloadBackupRepository>, Unit> {

    override fun invoke(job: AnkoAsyncContext<DownloadBackupRepository>) {
        // No exception handling here: if setDatabaseFromJson throws, nothing is posted to
        // errorCode.
        val errorResult = repository.setDatabaseFromJson()
        // postValue is used because this runs off the main thread.
        errorCode.postValue(errorResult)
    }

}
