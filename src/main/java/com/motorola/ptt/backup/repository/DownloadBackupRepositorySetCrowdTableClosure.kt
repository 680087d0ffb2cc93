/*
 * Reconciles one backed-up crowd per call against the crowds now present, using the
 * address-to-new-id map. Results go into two caller-owned maps: one for ids that changed and one
 * for crowds that had to be re-created. Both maps persist across calls, so each call sees the ids
 * handed out before it.
 */
package com.motorola.ptt.backup.repository

import android.net.Uri
import com.motorola.ptt.frameworks.logger.OLog

internal class DownloadBackupRepositorySetCrowdTableClosure(private val newCrowdIdsFromAddress: Map<String, Long>,
                                private val repository: DownloadBackupRepository,
                                private val newCrowdIdFromOldCrowdId: MutableMap<Long, Long>,
                                private val deletedCrowdIds: MutableMap<Long, Long>,
                                private val tableUri: Uri,
                                private val crowd: Map<String, String>): (String, Long) -> Unit {

    /**
     * Maps a backed-up crowd to its new row id, or inserts it with a fresh id when its address no
     * longer exists.
     */
    override fun invoke(address: String, oldCrowdId: Long) {
        // When the address still exists under the same id, nothing is recorded and no row is
        // inserted.
        newCrowdIdsFromAddress[address]?.let { newId ->
            if (oldCrowdId != newId) {
                OLog.d("DownloadBackupRepository", "Crowd id remap $oldCrowdId -> $newId")
                newCrowdIdFromOldCrowdId[oldCrowdId] = newId
            }
        } ?: run {
            OLog.d("DownloadBackupRepository", "Inserting deleted or left crowd.")

            // Next id after the highest one already used
            val id = if (deletedCrowdIds.isEmpty()) newCrowdIdsFromAddress.maxByOrNull { it.value }?.value ?: 0 else deletedCrowdIds.maxByOrNull { it.value }?.value ?: 0

            // Example: with address ids {a=3, b=7} and no deleted entries yet, id is 7, so the
            // first re-created crowd gets 8. The next one reads that 8 back from deletedCrowdIds
            // and gets 9. The same crowd values captured at construction are passed on every
            // insert.
            deletedCrowdIds[oldCrowdId] = id + 1
            // deletedCrowdIds is passed along with the new entry already recorded.
            repository.insertTableRow(tableUri, crowd, "crowd", deletedCrowdIds)
        }
    }

}
