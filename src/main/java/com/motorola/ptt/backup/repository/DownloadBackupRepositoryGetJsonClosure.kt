/*
 * Replaces the shared map with the parsed result only when the string is wrapped in braces; other
 * input is ignored.
 */
package com.motorola.ptt.backup.repository

import com.motorola.ptt.frameworks.logger.OLog
import java.util.concurrent.atomic.AtomicReference

/** Parses database json into the shared database reference. */
internal class DownloadBackupRepositoryGetJsonClosure(private val database: AtomicReference<HashMap<String, List<Map<String, String>>>?>,
                                  private val repository: DownloadBackupRepository) : (String) -> Unit {

    override fun invoke(json: String) {
        if (json.startsWith("{") && json.endsWith("}")) {
            try {
                // The target class is taken from the current value, so the reference must already
                // hold a map; a null value throws here and leaves the reference unchanged.
                database.set(repository.gson.fromJson(json, database.get()!!.javaClass))
            } catch (e: Exception) {
                OLog.e("DownloadBackupRepository", "Error parsing database json: $e")
            }
        }
    }

}
