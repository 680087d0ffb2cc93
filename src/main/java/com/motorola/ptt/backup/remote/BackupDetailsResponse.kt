/*
 * Holds a backup's date and size and maps them onto BackupMetadata, with the date as its
 * timestamp.
 */
package com.motorola.ptt.backup.remote

import com.motorola.ptt.backup.model.BackupMetadata

data class BackupDetailsResponse(
    var date: String? = null,
    var size: Long? = null,
) {
    fun toBackupMetadata() = BackupMetadata(
        timestamp = date,
        size = size,
    )
}
