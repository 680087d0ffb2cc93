/*
 * Receives the result of a backup upload call and reports it as an ErrorCodes.Backup value on the
 * shared MediatorLiveData, posting from a doAsync background thread. A success clears the app-wide
 * during-upload flag and posts NO_ERROR. Every failure, whether from transport or HTTP, goes to
 * the repository's handleUploadFailure, together with the isContent flag that this class only
 * forwards.
 */
package com.motorola.ptt.backup.repository

import androidx.lifecycle.MediatorLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.NetworkUtils
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UploadBackupRepositoryUploadCallClosure(
    private val repository: UploadBackupRepository,
    private val isContent: Boolean,
    private val data: MediatorLiveData<ErrorCodes.Backup>
) : Callback<Void> {

    override fun onFailure(call: Call<Void>, t: Throwable) {
        OLog.d("UploadBackupRepository", t.toString())
        doAsync {
            // A transport failure is classified by the connectivity at the moment it is handled.
            // Without internet the error is NO_CONNECTION; otherwise the cause is reported as
            // UNKNOWN.
            val error = if (!NetworkUtils.hasInternetConnection()) {
                ErrorCodes.Backup.NO_CONNECTION
            } else {
                ErrorCodes.Backup.UNKNOWN
            }
            repository.handleUploadFailure(isContent, data, error)
        }
    }

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        OLog.d("UploadBackupRepository", "Response: $response")
        doAsync {
            if (response.isSuccessful) {
                MainApp.setDuringUploadBackup(false)
                data.postValue(ErrorCodes.Backup.NO_ERROR)
            } else {
                val errorBody = response.errorBody()?.let { with(repository) { it.toErrorBody() } }
                OLog.e("UploadBackupRepository", "Error: $errorBody")
                when (errorBody?.code) {
                    ErrorCodes.Backup.UNAUTHORIZED.code -> OLog.e("UploadBackupRepository", "Unauthorized user is trying to get backup info!")
                    ErrorCodes.Backup.BAD_REQUEST.code -> OLog.e("UploadBackupRepository", "Bad request while requesting backup info!")
                    ErrorCodes.Backup.INTERNAL_SERVER_ERROR.code -> OLog.e("UploadBackupRepository", "Internal server error!")
                }
                // The server's numeric code is mapped back to an enum value for
                // handleUploadFailure. When there is no error body, null is what gets passed to
                // fromCode.
                val error = ErrorCodes.Backup.fromCode(errorBody?.code)
                repository.handleUploadFailure(isContent, data, error)
            }
        }
    }
}
