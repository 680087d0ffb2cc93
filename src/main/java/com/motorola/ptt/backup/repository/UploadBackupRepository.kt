/*
 * Uploads a backup to a content server in two stages: first a JSON dump of tables read through the
 * content resolver, then a zip of app folders on external storage. Each stage starts with a
 * handshake on the inherited `api`, which returns an id in the "Content-Info" response header.
 * That id goes into the info JSON of a multipart upload sent through `apiUpload`. uploadDatabase
 * and uploadContent each run one stage asynchronously and report through LiveData, passing the
 * rest of the work to closure classes that call back into uploadCall and handleUploadFailure.
 * uploadBackup runs both stages synchronously, one after the other, and returns the outcome.
 */
package com.motorola.ptt.backup.repository

import android.app.Application
import android.database.Cursor
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.backup.api.BackupApi
import com.motorola.ptt.backup.remote.BackupProgressRequestBody
import com.motorola.ptt.backup.remote.ContentInfoResponse
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.error.ErrorCodes.Backup.FILE_NOT_FOUND
import com.motorola.ptt.error.ErrorCodes.Backup.HANDSHAKE_FAILED
import com.motorola.ptt.error.ErrorCodes.Backup.NO_CONNECTION
import com.motorola.ptt.error.ErrorCodes.Backup.NO_ERROR
import com.motorola.ptt.error.ErrorCodes.Backup.UNKNOWN
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.backup.BackupNotificationManager
import com.motorola.ptt.repository.TokenInterceptor
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.UrlUtils
import com.motorola.ptt.util.ZipUtils
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Builds on BackupRepository for `api`, `gson`, `application`, timeoutInSeconds,
 * createContentInfoJson, TABLE_NAME_URI_PAIRS and the backup file paths used below.
 */
class UploadBackupRepository(application: Application) : BackupRepository(application) {

    companion object {
        private const val TAG = "UploadBackupRepository"
    }

    /**
     * A separate client used only for upload calls. It adds the token interceptor and applies the
     * same timeout, in seconds, to both reads and connects.
     */
    private val clientUpload: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(TokenInterceptor(application))
        .readTimeout(timeoutInSeconds, TimeUnit.SECONDS)
        .connectTimeout(timeoutInSeconds, TimeUnit.SECONDS)
        .build()

    /**
     * Retrofit tries converters in the order they are added, so String parameters such as the info
     * JSON and Content-Range are sent as plain scalars, and Gson handles any other types.
     */
    private val apiUpload: BackupApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getContentUrl(application))
        .client(clientUpload)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(BackupApi::class.java)

    /**
     * Returns at once. UploadBackupRepositoryDoHandshakeClosure later fills the LiveData, and
     * callers treat a null or blank value as a failed handshake. The flag picks the database
     * (false) or content (true) info JSON.
     */
    private fun doHandshake(isContent: Boolean = false): LiveData<String?> {
        val data = MutableLiveData<String?>()
        val infoJson = createContentInfoJson(isContent).toString()
        api.doHandshake(infoJson)
            .enqueue(UploadBackupRepositoryDoHandshakeClosure(data, this))
        return data
    }

    /**
     * The mediator only forwards the handshake result while it has an active observer. The
     * connection check comes before the id check, so losing the network reports NO_CONNECTION even
     * when the id is also blank.
     */
    fun uploadDatabase(): LiveData<ErrorCodes.Backup> {
        val data = MediatorLiveData<ErrorCodes.Backup>()
        data.addSource(doHandshake(false)) { databaseId ->
            if (!NetworkUtils.isNetworkConnected(MainApp.getInstance())) {
                MainApp.setDuringUploadBackup(false)
                data.postValue(NO_CONNECTION)
            } else if (databaseId.isNullOrBlank()) {
                MainApp.setDuringUploadBackup(false)
                data.postValue(HANDSHAKE_FAILED)
            } else {
                // On a valid id, the database dump and upload move to a background thread. The
                // closure then reports into the same `data`.
                doAsync(task = UploadBackupRepositoryUploadDatabaseClosure(this, databaseId, data))
            }
        }
        return data
    }

    /**
     * Works like uploadDatabase, but uses the content handshake and also refreshes the backup
     * notification on each early failure.
     */
    fun uploadContent(): LiveData<ErrorCodes.Backup> {
        val data = MediatorLiveData<ErrorCodes.Backup>()
        data.addSource(doHandshake(true)) { contentId ->
            if (!NetworkUtils.isNetworkConnected(MainApp.getInstance())) {
                BackupNotificationManager.update()
                MainApp.setDuringUploadBackup(false)
                data.postValue(NO_CONNECTION)
            } else if (contentId.isNullOrBlank()) {
                BackupNotificationManager.update()
                MainApp.setDuringUploadBackup(false)
                data.postValue(HANDSHAKE_FAILED)
            } else {
                doAsync(task = UploadBackupRepositoryUploadContentClosure(this, contentId, data))
            }
        }
        return data
    }

    /**
     * Blocks while both calls run through execute(), so it must not be called on the main thread.
     * The labelled `go` lambda lets every step return early, while the posting and flag reset
     * after it run once for every outcome.
     */
    fun uploadBackup(): ErrorCodes.Backup {
        val go = go@{
            val infoJson = createContentInfoJson(false).toString()
            // A thrown exception becomes null here, and a null handshake is then handled the same
            // way as a blank id.
            val databaseHandshake = try {
                api.doHandshake(infoJson).execute()
            } catch (e: Exception) {
                OLog.d(TAG, e.toString())
                null
            }
            val databaseId = if (databaseHandshake != null) {
                getIdFromHandshakeResponse(databaseHandshake)
            } else {
                null
            }
            // Reset before the uploads so that a value left true by an earlier failure does not
            // carry over into this run.
            BackupProgressRequestBody.stopUpload = false
            OLog.d(TAG, "Background database handshake response: $databaseHandshake")
            if (!NetworkUtils.isNetworkConnected(MainApp.getInstance())) {
                OLog.e(TAG, "Background database handshake failed because user turned off internet")
                BackupNotificationManager.update()
                return@go NO_CONNECTION
            } else if (databaseId.isNullOrBlank()) {
                OLog.e(TAG, "Background database handshake failed")
                BackupNotificationManager.update()
                return@go HANDSHAKE_FAILED
            }

            // Null here means the JSON dump file did not exist after writing, or building the call
            // threw.
            val databaseUploadCall = getDatabaseCall(databaseId)
            if (databaseUploadCall == null) {
                BackupNotificationManager.update()
                return@go FILE_NOT_FOUND
            }
            val databaseUploadResponse = try {
                databaseUploadCall.execute()
            } catch (e: Exception) {
                OLog.e(
                    TAG,
                    "Background upload database call failed with error: $e"
                )
                null
            }
            OLog.d(TAG, "Background database upload response: $databaseUploadResponse")
            // A null response, caused by an exception during execute(), is mapped to NO_CONNECTION
            // or UNKNOWN by getBackupFeedbackFromResponse.
            val databaseUploadState =
                getBackupFeedbackFromResponse(databaseUploadResponse, false)
            if (databaseUploadState != NO_ERROR) {
                OLog.e(TAG, "Background database upload returned $databaseUploadState")
                BackupNotificationManager.update()
                return@go databaseUploadState
            }
            OLog.i(
                TAG,
                "Background database upload finished successfully, starting content upload"
            )

            // The content stage needs its own handshake with isContent = true. Unlike the database
            // stage, a failure here is reported as HANDSHAKE_FAILED without a separate connection
            // check.
            val contentHandshakeJson = createContentInfoJson(true).toString()
            val contentHandshake = try {
                api.doHandshake(contentHandshakeJson).execute()
            } catch (e: Exception) {
                OLog.e(
                    TAG,
                    "Background upload content failed with error: $e"
                )
                null
            }
            val contentId = if (contentHandshake != null) {
                getIdFromHandshakeResponse(contentHandshake)
            } else {
                null
            }
            OLog.d(TAG, "Background content handshake response: $contentHandshake")
            if (contentId.isNullOrBlank()) {
                OLog.e(TAG, "Handshake failed trying to get content id in background")
                BackupNotificationManager.update()
                return@go HANDSHAKE_FAILED
            }

            val contentUploadCall = getContentCall(contentId)
            if (contentUploadCall == null) {
                // Content-stage failures also set stopUpload and clear the notification before
                // refreshing it. Database-stage failures above only refresh it.
                BackupProgressRequestBody.stopUpload = true
                BackupNotificationManager.clear()
                BackupNotificationManager.update()
                return@go FILE_NOT_FOUND
            }
            val contentUploadResponse = try {
                OLog.d(TAG, "Tying to execute call $contentUploadCall")
                contentUploadCall.execute()
            } catch (e: Exception) {
                OLog.e(
                    TAG,
                    "Background content upload failed with error: $e"
                )
                null
            }

            val contentUploadState =
                getBackupFeedbackFromResponse(contentUploadResponse, true)
            if (contentUploadState == NO_ERROR) {
                OLog.i(TAG, "Background backup upload successfully finished")
            } else {
                BackupProgressRequestBody.stopUpload = true
                BackupNotificationManager.clear()
                BackupNotificationManager.update()
            }
            return@go contentUploadState
        }

        val result = go()
        // Posted for every outcome, NO_ERROR included, so observers of uploadContentError also see
        // successful runs.
        BackupNotificationManager.uploadContentError.postValue(result)
        MainApp.setDuringUploadBackup(false)
        return result
    }

    /**
     * Writes one JSON object keyed by table name. When a query throws or returns null, the value
     * is null, and JSONObject.put with null removes the key, so that table is left out of the
     * dump.
     */
    internal fun getJsonFromDatabase() {
        val rootJson = JSONObject()
        TABLE_NAME_URI_PAIRS.forEach { (table, uri) ->
            val cursor = try {
                application.contentResolver.query(uri, null, null, null, null)
            } catch (e: Exception) {
                OLog.e(TAG, "Could not query $table with uri ${uri.encodedPath}: ${e.message}")
                null
            }
            val tableJson = cursor?.toJson(table)
            rootJson.put(table, tableJson)
            cursor?.close()
        }
        try {
            File(BACKUP_DIR).mkdirs()
            val file = File(BACKUP_DATABASE_FILE)
            if (!file.exists()) {
                file.createNewFile()
            }
            // FileWriter without append replaces any earlier content, so the file holds only this
            // run's dump.
            val writer = BufferedWriter(FileWriter(file))
            writer.write(rootJson.toString())
            writer.close()
        } catch (e: Exception) {
            OLog.e(
                TAG,
                "Error saving message backup json file: \n" +
                        e.message
            )
        }
    }

    /**
     * Called by the closure classes once a file part and range are ready. The response is handled
     * by UploadBackupRepositoryUploadCallClosure, which reports into `data`.
     */
    internal fun uploadCall(
        isContent: Boolean,
        contentRange: String,
        contentId: String,
        data: MediatorLiveData<ErrorCodes.Backup>,
        file: MultipartBody.Part
    ) {
        val infoJson = createContentInfoJson(isContent, contentId).toString()
        apiUpload.upload(infoJson, contentRange, file)
            .enqueue(UploadBackupRepositoryUploadCallClosure(this, isContent, data))
    }

    /**
     * Each row becomes an object that maps column names to string values. On an empty cursor,
     * moveToFirst leaves isAfterLast true, so the result is an empty array.
     */
    private fun Cursor.toJson(tableName: String): JSONArray {
        val array = JSONArray()
        moveToFirst()
        while (!isAfterLast) {
            val count = columnCount
            var index = 0
            val obj = JSONObject()
            while (index < count) {
                // A column whose name cannot be read is skipped for that row rather than failing
                // the table.
                val columnName = try {
                    getColumnName(index)
                } catch (e: Exception) {
                    OLog.e(
                        TAG,
                        "Error reading  ${index + 1}'th column of $tableName table:\n${e.message}"
                    )
                    null
                }
                columnName?.let {
                    val value = try {
                        getString(index)
                    } catch (e: Exception) {
                        OLog.e(
                            TAG,
                            "Error saving $columnName column of $tableName table:\n${e.message}"
                        )
                        null
                    }.orEmpty()
                    obj.put(it, value)
                }
                index++
            }
            array.put(obj)
            moveToNext()
        }
        return array
    }

    /**
     * Only content failures touch stopUpload and the notification. Both kinds clear the upload
     * flag and post the code.
     */
    internal fun handleUploadFailure(
        isContent: Boolean,
        data: MediatorLiveData<ErrorCodes.Backup>,
        errorCodes: ErrorCodes.Backup
    ) {
        if (isContent) {
            BackupProgressRequestBody.stopUpload = true
            BackupNotificationManager.clear()
            BackupNotificationManager.update()
        }
        MainApp.setDuringUploadBackup(false)
        data.postValue(errorCodes)
    }

    /**
     * Parses the "Content-Info" header as ContentInfoResponse and returns its contentId. A missing
     * or unparsable header, a null id, or an HTTP error all end in "", which callers treat as a
     * failed handshake.
     */
    private fun getIdFromHandshakeResponse(response: Response<Any>): String {
        if (response.isSuccessful) {
            val headers = response.headers()
            val contentInfo = headers["Content-Info"]
            try {
                val id = gson.fromJson(
                    contentInfo,
                    ContentInfoResponse::class.java
                ).contentId
                if (id != null) {
                    return id
                }
            } catch (e: Exception) {
                OLog.d(TAG, "Could not parse content id from headers: $headers")
            }
        } else {
            val error = response.errorBody()?.toErrorBody()
            OLog.e(TAG, "Error: $error")
        }
        return ""
    }

    /**
     * A successful response gives NO_ERROR. An HTTP error is mapped from the code in its error
     * body through fromCode. When no feedback was derived, as for a null response, the result is
     * NO_CONNECTION without internet and UNKNOWN otherwise.
     */
    @Suppress("ElvisOperatorCanReturnZero")
    private fun getBackupFeedbackFromResponse(
        response: Response<Void>?,
        isContent: Boolean
    ): ErrorCodes.Backup {
        val backupFeedback = if (response != null) {
            if (response.isSuccessful) {
                NO_ERROR
            } else {

                val error = response.errorBody()?.toErrorBody()
                OLog.e(
                    TAG,
                    "Background ${if (isContent) "content" else "database"} upload response " +
                        "$response with error: $error"
                )
                ErrorCodes.Backup.fromCode(error?.code)
            }
        } else {
            null
        }

        @Suppress("IfNullToElvis")
        return if (backupFeedback != null) {
            backupFeedback
        } else if (!NetworkUtils.hasInternetConnection()) {
            NO_CONNECTION
        } else {
            UNKNOWN
        }
    }

    /**
     * Regenerates the JSON dump before each upload so it reflects the current tables. For a
     * 500-byte file, the range is "bytes 0-499/500", sent as a "body" part with a JSON media type.
     */
    private fun getDatabaseCall(databaseId: String): Call<Void>? =
        try {
            getJsonFromDatabase()
            val databaseFile = File(BACKUP_DATABASE_FILE)
            if (databaseFile.exists()) {
                val databaseLength = databaseFile.length()
                val databaseContentRange = "bytes 0-${databaseLength - 1}/${databaseLength}"
                val databaseBody =
                    databaseFile.asRequestBody("application/json".toMediaTypeOrNull())
                val databaseFilePart =
                    MultipartBody.Part.createFormData("body", databaseFile.name, databaseBody)
                val databaseJson = createContentInfoJson(false, databaseId).toString()
                apiUpload.upload(
                    databaseJson, databaseContentRange, databaseFilePart
                )
            } else {
                OLog.e(TAG, "Error creating json database file in background")
                null
            }
        } catch (e: Exception) {
            OLog.e(
                TAG,
                "Error creating database upload call in background: $e"
            )
            null
        }

    /**
     * Zips two folders under EXTERNAL_DIR, one named after the app's name string and
     * "shared_contacts", into BACKUP_CONTENT_FILE. Missing folders are only logged, so the upload
     * still goes ahead.
     */
    private fun getContentCall(contentId: String): Call<Void>? {
        return try {
            File(BACKUP_DIR).mkdirs()
            val contentFile = File(BACKUP_CONTENT_FILE)
            if (!contentFile.exists()) {
                contentFile.createNewFile()
            }
            val appName = MainApp.getInstance().getString(R.string.app_name)
            val filesDirs = listOf(
                "$EXTERNAL_DIR/$appName",
                "$EXTERNAL_DIR/shared_contacts"
            )
            if (filesDirs.none { File(it).exists() }) {
                OLog.w(TAG, "No content files to send")
            }
            ZipUtils.zipFolders(BACKUP_CONTENT_FILE, filesDirs)
            val contentLength = contentFile.length()
            // A 1024-byte zip gives "bytes 0-1023/1024". An empty file gets the fixed "bytes
            // 0-0/0" instead of a negative end.
            val contentContentRange = if (contentLength > 0) {
                "bytes 0-${contentLength - 1}/${contentLength}"
            } else {
                "bytes 0-0/0"
            }
            // Unlike the database stage, the content part is wrapped in BackupProgressRequestBody
            // rather than a plain file body.
            val contentBody = BackupProgressRequestBody(contentFile)
            val contentFilePart =
                MultipartBody.Part.createFormData("body", contentFile.name, contentBody)
            val contentJson = createContentInfoJson(true, contentId).toString()
            OLog.d(
                TAG,
                "Upload call with infoJson: $contentJson, contentRange: $contentContentRange, " +
                    "$contentLength B of file"
            )
            apiUpload.upload(
                contentJson, contentContentRange, contentFilePart
            )
        } catch (e: Exception) {
            OLog.d(
                TAG,
                "Error trying to get content files and directories: $e"
            )
            null
        }
    }
}
