/*
 * Turns the reply to the handshake request into a content id and delivers it through the shared
 * LiveData. Both callbacks do their work on a background thread through doAsync, so results go out
 * with postValue. A successful response is read from its Content-Info header as JSON using the
 * repository's Gson. Every other outcome ends with an empty string being posted.
 */
package com.motorola.ptt.backup.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.backup.remote.ContentInfoResponse
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UploadBackupRepositoryDoHandshakeClosure(private val data: MutableLiveData<String?>, private val repository: UploadBackupRepository) :
    Callback<Any> {

    override fun onFailure(call: Call<Any>, t: Throwable) {
        OLog.d("UploadBackupRepository", t.toString())
        doAsync(task = UploadBackupRepositoryDoHandshakeOnFailureClosure(data))
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        OLog.d("UploadBackupRepository", "Response: $response")
        doAsync {
            if (response.isSuccessful) {
                val contentInfo = response.headers()["Content-Info"]
                // An exception from parsing a malformed or absent header is caught here and
                // becomes an empty id, so it does not escape the background task.
                var contentId: String? = try {
                    repository.gson.fromJson(contentInfo, ContentInfoResponse::class.java).contentId
                } catch (e: Exception) {
                    OLog.d("UploadBackupRepository", "Could not parse content id")
                    ""
                }
                data.postValue(contentId ?: "")
            } else {
                // The body is decoded through the repository's toErrorBody extension, which is why
                // it needs the with scope. When there is no body, the code is null and no branch
                // below matches.
                val errorBody = response.errorBody()?.let { with(repository) { it.toErrorBody() } }
                OLog.e("UploadBackupRepository", "Error: $errorBody")
                when (errorBody?.code) {
                    ErrorCodes.Backup.UNAUTHORIZED.code -> OLog.e("UploadBackupRepository", "Unauthorized user is trying to get backup info!")
                    ErrorCodes.Backup.BAD_REQUEST.code -> OLog.e("UploadBackupRepository", "Bad request while requesting backup info!")
                    ErrorCodes.Backup.INTERNAL_SERVER_ERROR.code -> OLog.e("UploadBackupRepository", "Internal server error!")
                }
                data.postValue("")
            }
        }
    }
}
