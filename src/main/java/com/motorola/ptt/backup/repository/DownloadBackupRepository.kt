/*
 * Downloads a backup, either the database dump or the content, over an authenticated Retrofit
 * call, and restores the database dump into the app's content provider tables. downloadCall builds
 * a fresh OkHttp/Retrofit client for each call and passes the resulting error code to the callers
 * downloadDatabase or downloadContent. Those callers continue on a background thread on success.
 * setDatabaseFromJson parses the downloaded file into table name → rows of column → string and
 * walks the tables in TABLE_NAME_URI_PAIRS order, inserting each row as its own
 * ContentProviderOperation. While walking, it shares id-remapping maps between the crowd,
 * crowd_member and other tables, so that rows referring to crowds and crowd members point at ids
 * that do not collide with rows already on the device.
 */
package com.motorola.ptt.backup.repository

import android.app.Application
import android.content.ContentProviderOperation
import android.database.Cursor
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.backup.api.BackupApi
import com.motorola.ptt.backup.remote.BackupProgressResponseBody
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.backup.repository.DownloadBackupRepository.Companion.ColumnType
import com.motorola.ptt.notification.backup.BackupNotificationManager
import com.motorola.ptt.util.UrlUtils
import com.motorola.ptt.util.let
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import org.jetbrains.anko.doAsync
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class DownloadBackupRepository(application: Application) : BackupRepository(application) {

    companion object {
        private const val TAG = "DownloadBackupRepository"

        /**
         * Chooses how a backup string is typed before insertion, based only on its column name.
         */
        enum class ColumnType {
            TEXT,
            REAL,
            INTEGERS;

            companion object {
                /**
                 * Any column not listed in TEXT_COLUMNS or REAL_COLUMNS is treated as INTEGERS, so
                 * a newly added text column must be listed here or convertTo will turn
                 * numeric-looking text such as "007" into the number 7.
                 */
                operator fun invoke(columnName: String) = when (columnName) {
                    in TEXT_COLUMNS -> TEXT
                    in REAL_COLUMNS -> REAL
                    else -> INTEGERS
                }
            }
        }

        /**
         * Columns whose values are kept as strings even when they look numeric.
         */
        private val TEXT_COLUMNS = setOf(
                "address",
                "originator_address",
                "control_message_data",
                "remote_id",
                "text",
                "path",
                "name",
                "thumbnail_path",
                "alias",
                "alias_normalized",
                "owner_address",
                "type_bitmask",
                "campaign_id",
                "session_number")
        private val REAL_COLUMNS = setOf("latitude", "longitude")
    }

    /**
     * Rebuilds the database tables from the downloaded JSON file and then deletes that file.
     * Returns NO_ERROR unless a table listed in TABLE_NAME_URI_PAIRS is absent from the JSON. Rows
     * that fail to insert are only logged and do not change the result.
     */
    internal fun setDatabaseFromJson(): ErrorCodes.Backup {
        var error = ErrorCodes.Backup.NO_ERROR

        // Contains new crowd ids that already exist on phone and have just been downloaded
        val newCrowdIdsFromOldCrowdId = mutableMapOf<Long, Long>()
        // Contains crowd ids that have been deleted or overwritten by downloaded crowds
        // at the crowd table
        val deletedCrowdIds = mutableMapOf<Long, Long>()
        // Used to avoid collision when  overwriting existing crowd members
        val crowdMemberIds = mutableMapOf<Long, Long>()

        // Retrieve new crowd ids values from existing crowd addresses
        val addressCrowdId = getNewCrowdIdsFromAddress()
        // Track current biggest crowd member ids id to avoid primary key collision
        val maxCrowdMemberId = getMaxCrowdMemberId()

        val jsonDatabaseFile = File(BACKUP_DATABASE_FILE)

        // A file that exists but has no lines yields an empty map here, so every table lookup
        // below misses and the result becomes TABLE_NOT_FOUND.
        val dbJson = getJson(jsonDatabaseFile)
        if (dbJson != null) {
            // The remapping maps are filled only in the "crowd" branch, so any table iterated
            // before "crowd" is inserted with empty maps and its crowd ids go in unchanged.
            for ((name, uri) in TABLE_NAME_URI_PAIRS) {
                val tableEntries = dbJson[name]
                if (tableEntries == null) {
                    OLog.e(TAG, "Could not find entries for table $name")
                    // Only one error value is kept: each missing table overwrites it with the same
                    // code, and processing continues with the next table.
                    error = ErrorCodes.Backup.TABLE_NOT_FOUND
                    continue
                }

                OLog.d(TAG, "Table name: $name")

                when (name) {
                    "crowd" -> {
                        setCrowdTable(tableEntries, addressCrowdId, newCrowdIdsFromOldCrowdId, deletedCrowdIds, uri)
                    }
                    "crowd_member" -> {
                        setCrowdMembersTable(tableEntries, deletedCrowdIds, crowdMemberIds, maxCrowdMemberId, uri)
                    }
                    else -> {
                        insertTable(tableEntries, uri, name, newCrowdIdsFromOldCrowdId, deletedCrowdIds)
                    }
                }
                OLog.d(TAG, "---------------------------------------------------")
            }
        }

        try {
            jsonDatabaseFile.delete()
        } catch (e: Exception) {
            OLog.e(TAG, "Could not delete database downloaded database file")
        }

        return error
    }

    private fun setCrowdMembersTable(crowdMembers: List<Map<String, String>>,
                                     deletedCrowdIds: Map<Long, Long>,
                                     crowdMemberIds: MutableMap<Long, Long>,
                                     maxCrowdMemberId: Long,
                                     tableUri: Uri) {

        // Only members of crowds recorded in deletedCrowdIds are inserted; rows whose crowd_id is
        // missing or non-numeric are skipped along with members of untouched crowds.
        for (crowdMemberRow in crowdMembers) {
            val crowdId = crowdMemberRow["crowd_id"]?.toLongOrNull()
            if (crowdId !in deletedCrowdIds.keys) {
                OLog.d(TAG, "No need to handle crowd member table since it's already updated")
                continue
            }

            // We're either overwriting an existing crowd and can't reuse crowd member ids on what is
            // meant to be a new crowd or the current logged user isn't part of a crowd member yet
            // and we need to insert all crowd members downloaded from the backup
            val oldCrowdMemberId = crowdMemberRow["_id"]?.toLongOrNull() ?: 0
            // New ids count upward from the device's current maximum. For example, with
            // maxCrowdMemberId 40, the first handled row gets 41 and the next gets 42, because
            // after the first row the largest value already in the map (41) is used.
            val newCrowdMemberId = if (crowdMemberIds.isEmpty()) maxCrowdMemberId + 1 else {
                (crowdMemberIds.entries.maxByOrNull { it.value }?.value ?: 0) + 1
            }
            // A duplicate old _id overwrites the earlier mapping. insertTableRow then looks up
            // this row's _id here to write the new id.
            crowdMemberIds[oldCrowdMemberId] = newCrowdMemberId

            OLog.d(TAG, "Inserting crowd member from deleted or crowd.")
            // No old-to-new crowd map is passed, so crowd_id is remapped through deletedCrowdIds
            // alone.
            insertTableRow(tableUri, crowdMemberRow, "crowd_member", deletedCrowdIds, crowdMemberIds = crowdMemberIds)
        }
    }

    private fun setCrowdTable(crowds: List<Map<String, String>>,
                              addressCrowdId: Map<String, Long>,
                              newCrowdIdFromOldCrowdId: MutableMap<Long, Long>,
                              deletedCrowdIds: MutableMap<Long, Long>,
                              tableUri: Uri) {

        // For each crowd row, the (address, old _id) pair is handed to the closure together with
        // the maps. Within this class, only that closure receives newCrowdIdFromOldCrowdId and
        // deletedCrowdIds as mutable maps, so any entries they hold are added there.
        crowds.forEach { crowdRow ->
            val crowdAddress = crowdRow["address"]
            val crowdTableOldId = crowdRow["_id"]?.toLongOrNull()

            Pair(crowdAddress, crowdTableOldId).let(
                DownloadBackupRepositorySetCrowdTableClosure(addressCrowdId, this,
                        newCrowdIdFromOldCrowdId, deletedCrowdIds, tableUri, crowdRow)
            )
        }
    }

    /**
     * Reads every crowd on the device and passes each (address, _id) pair to the closure that
     * fills the returned map. A failed query yields a null cursor and therefore an empty map.
     */
    private fun getNewCrowdIdsFromAddress(): MutableMap<String, Long> {
        // Key: crowd address; value: crowd id
        val newCrowdIdsFromAddress = mutableMapOf<String, Long>()

        val crowdsCursor: Cursor? = try {
            application.contentResolver.query(NdmContract.CROWDS_URI, null, null, null, null)
        } catch (e: Exception) {
            null
        }

        crowdsCursor?.moveToFirst()
        // isAfterLast is only false for a non-null cursor, so a null cursor skips the loop. An
        // unreadable column name or value is logged and left null, and that row's pair is then
        // passed on with the null.
        while (crowdsCursor?.isAfterLast == false) {
            var crowdAddress: String? = null
            var crowdId: Long? = null
            for (i in 0 until (crowdsCursor.columnCount)) {
                var columnName: String?
                try {
                    columnName = crowdsCursor.getColumnName(i)
                } catch (e: Exception) {
                    columnName = null
                    OLog.e(TAG, "Error reading  ${i + 1}'th column of crowd table:\n${e.message}")
                }

                when (columnName) {
                    "_id" -> {
                        crowdId = try {
                            crowdsCursor.getLong(i)
                        } catch (e: Exception) {
                            OLog.e(TAG, "Error saving $columnName column of crowd table:\n${e.message}")
                            null
                        }
                    }
                    "address" -> {
                        crowdAddress = try {
                            crowdsCursor.getString(i)
                        } catch (e: Exception) {
                            OLog.e(TAG, "Error saving $columnName column of crowd table:\n${e.message}")
                            null
                        }
                    }
                }
            }

            Pair(crowdAddress, crowdId).let(
                DownloadBackupRepositoryGetNewCrowdIdsFromAddressNewCrowdIdsFromAddressClosure(newCrowdIdsFromAddress)
            )

            crowdsCursor.moveToNext()
        }
        // The cursor is closed only on this path; an exception thrown inside the loop would leave
        // it open.
        crowdsCursor?.close()

        return newCrowdIdsFromAddress
    }

    /**
     * Scans every crowd_member row and returns the largest _id. For example, ids 3, 17 and 9 give
     * 17. An empty table, a failed query or unreadable ids give 0, so the first new member id is
     * then 1.
     */
    private fun getMaxCrowdMemberId(): Long {
        var maxCrowdMemberId: Long = 0

        val maxCrowdMemberCursor: Cursor? = try {
            application.contentResolver.query(NdmContract.CROWDS_MEMBER_URI, null, null, null, null)
        } catch (e: Exception) {
            null
        }

        maxCrowdMemberCursor?.moveToFirst()
        while (maxCrowdMemberCursor?.isAfterLast == false) {
            var crowdMemberId: Long? = null
            for (i in 0 until (maxCrowdMemberCursor.columnCount)) {
                var columnName: String?
                try {
                    columnName = maxCrowdMemberCursor.getColumnName(i)
                } catch (e: Exception) {
                    columnName = null
                    OLog.e(TAG, "Error reading  ${i + 1}'th column of crowd member table:\n${e.message}")
                }

                when (columnName) {
                    "_id" -> {
                        crowdMemberId = try {
                            maxCrowdMemberCursor.getLong(i)
                        } catch (e: Exception) {
                            OLog.e(TAG, "Error saving $columnName column of crowd member table:\n${e.message}")
                            null
                        }
                    }
                }
            }

            crowdMemberId?.let {
                if (it > maxCrowdMemberId) {
                    maxCrowdMemberId = it
                }
            }

            maxCrowdMemberCursor?.moveToNext()
        }
        maxCrowdMemberCursor?.close()

        return maxCrowdMemberId
    }

    /**
     * Parses the text according to the column type and falls back to the original string when
     * parsing fails. For example, "45.2" in latitude becomes 45.2, "12" in crowd_id becomes 12L,
     * and "1.5" in an INTEGERS column stays the string "1.5".
     */
    private fun convertTo(text: String, columnType: ColumnType) =
            when (columnType) {
                ColumnType.TEXT -> text
                ColumnType.REAL -> text.toDoubleOrNull() ?: text
                ColumnType.INTEGERS -> text.toLongOrNull() ?: text
            }

    /**
     * Returns null when the file does not exist. Otherwise it returns whatever the per-line
     * closure leaves in the reference, which starts as an empty map.
     */
    private fun getJson(file: File): Map<String, List<Map<String, String>>>? {
        val json = AtomicReference<HashMap<String, List<Map<String, String>>>?>(HashMap())

        if (!file.exists()) {
            OLog.e(TAG, "No file database backup downloaded at ${file.absolutePath}")
            return null
        }

        file.forEachLine(action = DownloadBackupRepositoryGetJsonClosure(json, this))

        return json.get()
    }

    /**
     * Inserts every row of a table that needs no special handling. Both crowd maps are passed so
     * that conversation.crowd_id values can be remapped.
     */
    private fun insertTable(tableEntries: List<Map<String, String>>,
                            tableUri: Uri,
                            tableName: String,
                            newCrowdIdFromOldCrowdId: MutableMap<Long, Long>,
                            deletedCrowdIds: MutableMap<Long, Long>) {

        tableEntries.forEachIndexed { entryIndex, tableRow ->
            OLog.d(TAG, "\tRow number $entryIndex")
            insertTableRow(tableUri, tableRow, tableName, deletedCrowdIds, newCrowdIdFromOldCrowdId)
        }
    }

    /**
     * Builds one insert for a row, converting each value by column type and remapping crowd and
     * crowd member ids, then applies it as a one-operation batch.
     */
    internal fun insertTableRow(
        tableUri: Uri,
        tableRow: Map<String, String>,
        tableName: String,
        deletedCrowdIds: Map<Long, Long>,
        newCrowdIdFromOldCrowdId: Map<Long, Long>? = null,
        crowdMemberIds: MutableMap<Long, Long>? = null
    ) {
        val rowInsertions = arrayListOf<ContentProviderOperation>()
        val insert = ContentProviderOperation.newInsert(tableUri)

        tableRow.forEach { (columnName, content) ->
            val columnType = ColumnType(columnName)

            // Columns referencing crowd ids that may have to be remapped
            val isConversationCrowdColumn = (
                    tableName == "conversation" && columnName == "crowd_id"
                    )
            val isCrowdMemberCrowdColumn = (
                    tableName == "crowd_member" && columnName == "crowd_id"
                    )
            val isCrowdIdColumn = (
                    tableName == "crowd" && columnName == "_id"
                    )
            // Only values that parsed to Long are remapped; a non-numeric id is inserted as its
            // string unchanged.
            var parsedContent = convertTo(content, columnType)
            if ((isConversationCrowdColumn || isCrowdMemberCrowdColumn || isCrowdIdColumn)
                && parsedContent is Long) {

                // If we are inserting a crowd from phone, this assures references to that crowd
                // will reference the id of that crowd when using this device
                newCrowdIdFromOldCrowdId?.get(parsedContent)?.let {
                    parsedContent = it
                }

                // If we deleted a crowd, references to it must be changed to the
                // newly added, overwritten crowd
                deletedCrowdIds[parsedContent]?.let { crowdTableNewId ->
                    parsedContent = crowdTableNewId
                }
            } else if (tableName == "crowd_member" && columnName == "_id" && parsedContent is Long) {
                // The crowd_member _id is replaced by the id chosen in setCrowdMembersTable. This
                // map is null for every other table.
                crowdMemberIds?.get(parsedContent)?.let {
                    parsedContent = it
                }
            }

            // Blank or whitespace-only values are left out of the insert, so that column gets
            // whatever the provider does when the column is not supplied.
            val isInserting = content.isNotBlank()
            OLog.d(TAG, listOf(tableName, columnName, parsedContent, columnType, isInserting)
                    .joinToString(prefix = "\t\t", separator = "\t"))
            if (isInserting) {
                insert.withValue(columnName, parsedContent)
            }
        }

        rowInsertions.add(insert.build())

        // A failure is logged and swallowed, so the row is lost without affecting
        // setDatabaseFromJson's return value.
        try {
            application.contentResolver.applyBatch("com.motorola.ptt.data.v2.com.motorola.ptt", rowInsertions)
        } catch (e: Exception) {
            OLog.e(TAG, "Error inserting on $tableName: $e")
        }
    }

    /**
     * Sends one download request for either the content (isContent true) or the database dump. The
     * outcome reaches doAfter through the enqueued callback closure, which also receives
     * isContent.
     */
    private fun downloadCall(isContent: Boolean,
                             downloadCallback: (Int, Long, Long) -> Unit,
                             doAfter: (ErrorCodes.Backup) -> Unit) {

        // The interceptor fetches the auth token on every request rather than capturing it once,
        // and hands each non-null response body, together with downloadCallback, to
        // BackupProgressResponseBody. A null body stays null.
        val httpClient = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val request = chain.request()

                    val newRequest = request.newBuilder()
                            .addHeader("Authorization", "Bearer ${AccountHelper.getAuthToken(application)}")
                            .build()

                    val response = chain.proceed(newRequest)
                    response.newBuilder()
                            .body(response.body?.let {
                                BackupProgressResponseBody(it, downloadCallback)
                            })
                            .build()
                }
                .readTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                .connectTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                .build()

        // Retrofit uses the first converter that accepts a type, so with scalars registered before
        // Gson, String request bodies such as the one below are sent as-is rather than as a
        // JSON-quoted string.
        val retrofit = Retrofit.Builder()
                .baseUrl(UrlUtils.getContentUrl(application))
                .client(httpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        val backupApi = retrofit.create(BackupApi::class.java)
        val body = createContentInfoJson(isContent).toString()
        // The HTTP Range value "bytes=0-" asks for the whole resource starting at the first byte.
        backupApi.download(body, "bytes=0-")
                .enqueue(DownloadBackupRepositoryDownloadCallClosure(doAfter, this, isContent))
    }

    /**
     * Returns LiveData for the result. A download failure is posted directly, while a successful
     * download hands the LiveData to a background task that continues the restore.
     */
    fun downloadDatabase(downloadCallback: (Int, Long, Long) -> Unit): LiveData<ErrorCodes.Backup> {
        val databaseDownloadError = MutableLiveData<ErrorCodes.Backup>()
        downloadCall(false, downloadCallback) {
            if (it == ErrorCodes.Backup.NO_ERROR) {
                doAsync(task = DownloadBackupRepositoryDownloadDatabaseClosure(this, databaseDownloadError))
            } else {
                // postValue is used because the network callback is not guaranteed to run on the
                // main thread.
                databaseDownloadError.postValue(it)
            }
        }
        return databaseDownloadError
    }

    /**
     * Returns nothing; a download failure is reported only through
     * BackupNotificationManager.downloadErrorContent.
     */
    fun downloadContent(downloadCallback: (Int, Long, Long) -> Unit) {
        downloadCall(true, downloadCallback) {
            if (it == ErrorCodes.Backup.NO_ERROR) {
                doAsync(task = DownloadBackupRepositoryDownloadContentClosure)
            } else {
                // On failure, the during-download flag is cleared and the notifications are reset
                // before the error is posted.
                MainApp.setDuringBackupDownload(false)
                BackupNotificationManager.clear()
                BackupNotificationManager.update(true)
                BackupNotificationManager.downloadErrorContent.postValue(it)
            }
        }
    }
}
