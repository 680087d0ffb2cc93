/*
 * Groups optional details for a content backup and a database backup.
 */
package com.motorola.ptt.backup.remote

data class BackupInfoResponse(
    var contentBackup: BackupDetailsResponse? = null,
    var databaseBackup: BackupDetailsResponse? = null
)
