/*
 * Fetches the server's backup info and turns it into BackupMetadata exposed as LiveData.
 * getAvailableBackup sends an asynchronous Retrofit call whose argument is the JSON built by
 * createContentInfoJson. On a background thread, a successful body goes through getBackupMetadata,
 * while an error body is decoded by toErrorBody, logged, and replaced by empty metadata. The
 * companion object holds public constants for local backup file paths, the content-info name,
 * buffer size and a table-to-URI list.
 */
package com.motorola.ptt.backup.repository

import android.app.Application
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.backup.api.BackupApi
import com.motorola.ptt.backup.model.BackupMetadata
import com.motorola.ptt.backup.remote.BackupInfoResponse
import com.motorola.ptt.contentdata.ContentTypes
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.error.BackupErrorBody
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.util.UrlUtils
import okhttp3.ResponseBody
import org.json.JSONObject
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

open class BackupRepository(val application: Application) : BaseRepository(application) {

    /**
     * Retrofit tries converters in the order they were added, so String and primitive bodies go to
     * the scalars converter and all other types fall through to Gson.
     */
    protected val api: BackupApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getContentUrl(application))
        .client(client)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(BackupApi::class.java)

    /**
     * Tries to parse the error JSON into BackupErrorBody; if Gson throws, the raw text is mapped
     * to a code by ErrorCodes.Backup.fromError and kept as the message.
     */
    internal fun ResponseBody.toErrorBody(): BackupErrorBody {
        // The body is read fully once here, because a ResponseBody cannot be read again; the same
        // text is reused in the fallback path.
        val content = string()
        return try {
            gson.fromJson(content, BackupErrorBody::class.java)
        } catch (e: Exception) {
            val code = ErrorCodes.Backup.fromError(content)
            OLog.w(TAG, "Could not parse '$content' ($code). Error: $e")
            BackupErrorBody(null, code.code, content)
        }
    }

    /**
     * Builds the content-info JSON with "ctype" set to the Base64 of either the content or the
     * database backup type. NO_WRAP keeps the encoded value on one line with no trailing newline.
     */
    protected fun createContentInfoJson(isContent: Boolean = false,
                                        contentId: String? = null) : JSONObject {
        val contentInfo: JSONObject = JSONObject()
        if (isContent) {
            contentInfo.put(
                "ctype", Base64.encodeToString(
                    ContentTypes.BACKUP_CONTENT.value.toByteArray(),
                    Base64.NO_WRAP
                )
            )
        } else {
            contentInfo.put(
                "ctype", Base64.encodeToString(
                    ContentTypes.BACKUP_DATABASE.value.toByteArray(),
                    Base64.NO_WRAP
                )
            )
        }
        // "contentId" is added only when an id is given, so the default call yields a JSON with
        // "ctype" alone.
        contentId?.let {
            contentInfo.put("contentId", it)
        }
        return contentInfo
    }

    /**
     * Returns an empty BackupMetadata when backupInfo is null or any step throws. With content, a
     * database size of 100 and a content size of 400 give a total size of 500, dated by the
     * content backup.
     */
    fun getBackupMetadata(
        backupInfo: BackupInfoResponse?,
        hasContent: Boolean
    ) : BackupMetadata {

        var metadata = BackupMetadata()

        try {
            if (hasContent) {
                // Total size of database and content backups; without a database size, fall back to the content backup
                backupInfo?.let {
                    it.databaseBackup?.size?.let { size ->
                        metadata = BackupMetadata(
                            it.contentBackup?.date,
                            null,
                            size + (it.contentBackup?.size ?: 0)
                        )
                    }
                } ?: backupInfo?.contentBackup?.toBackupMetadata()?.let { backupMetadata ->
                    metadata = backupMetadata
                }
            } else {
                // Without content, only the database backup is used; if it is missing, the default
                // metadata stays.
                backupInfo?.databaseBackup?.toBackupMetadata()?.let {backupMetadata ->
                    metadata = backupMetadata
                }
            }

            // mediaSize is set in every branch, including when hasContent is false, and is null
            // when there is no content backup.
            metadata.mediaSize = backupInfo?.contentBackup?.size
        } catch (e: Exception) {
            OLog.e(TAG, "Couldn't parse Backup info: $backupInfo \nError: $e")
        }

        return metadata
    }

    fun getAvailableBackup (hasContent: Boolean): LiveData<BackupMetadata> {
        // The request always describes the content type; hasContent only changes how the reply is
        // turned into metadata.
        val backupInfo = api.getBackupInfo(createContentInfoJson(isContent = true).toString())
        // The LiveData is returned before the call finishes and gets exactly one value later, from
        // either callback.
        val data = MutableLiveData<BackupMetadata> ()

        backupInfo.enqueue(object : Callback<BackupInfoResponse> {
            override fun onFailure(call: Call<BackupInfoResponse>, t: Throwable) {
                OLog.d(TAG, t.toString())
                // postValue is used because the value is set from the doAsync background thread,
                // not the main thread.
                doAsync {
                    data.postValue(BackupMetadata())
                }
            }

            override fun onResponse(
                call: Call<BackupInfoResponse>,
                response: Response<BackupInfoResponse>
            ) {
                OLog.d(TAG, "Response: $response")
                doAsync {
                    if(response.isSuccessful) {
                        data.postValue(getBackupMetadata(response.body(), hasContent))
                    } else {
                        val errorBody = response.errorBody()?.toErrorBody()
                        OLog.e(TAG, "Error: $errorBody")

                        // let is called without a safe call, so a null code reaches the when,
                        // matches no branch, and nothing extra is logged.
                        errorBody?.code.let {
                            when (it) {
                                ErrorCodes.Backup.UNAUTHORIZED.code -> {
                                    OLog.e(TAG, "Unauthorized user is trying to get backup info!")
                                }
                                ErrorCodes.Backup.BAD_REQUEST.code -> {
                                    OLog.e(TAG, "Bad request while requesting backup info!")
                                }
                                ErrorCodes.Backup.INTERNAL_SERVER_ERROR.code -> {
                                    OLog.e(TAG, "Internal server error!")
                                }
                            }
                        }
                        // Every failed response posts empty metadata, whatever the error code was.
                        data.postValue(BackupMetadata())
                    }
                }
            }
        })

        return data
    }

    companion object {
        private const val TAG = "BackupRepository"
        const val CONTENT_INFO_TAG = "Content-Info"
        private const val BACKUP_BASE_PATH = "/backup"
        const val BUFFER = 4096
        const val EMPTY_STRING = ""
        const val JSON_EXTENSION = "json"

        /**
         * The paths are built once, when the companion object is first used, from the app's
         * internal files directory.
         */
        val BACKUP_DIR = "${MainApp.getInstance()?.filesDir?.absolutePath}$BACKUP_BASE_PATH"
        val BACKUP_CONTENT_FILE = "$BACKUP_DIR/content.zip"
        val BACKUP_DATABASE_FILE = "$BACKUP_DIR/database.json"
        val EXTERNAL_DIR = "${MainApp.getInstance().getExternalFilesDir("")}"

        /**
         * Pairs each table name with its content URI, in a fixed list order.
         */
        val TABLE_NAME_URI_PAIRS = listOf(
            Pair("crowd", NdmContract.CROWDS_URI),
            Pair("crowd_member", NdmContract.CROWDS_MEMBER_URI),
            Pair("conversation", NdmContract.CONVERSATION_URI),
            Pair("live_location", NdmContract.LIVE_LOCATION_URI),
            Pair("location", NdmContract.LOCATION_URI),
            Pair("media", NdmContract.MEDIA_URI),
            Pair("conversation_events", NdmContract.CONVERSATION_EVENTS_URI),
            Pair("status", NdmContract.EVENT_STATUS_URI)
        )
    }
}
