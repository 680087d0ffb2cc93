package com.motorola.ptt.backup.model

/**
 * Backup Metadata received from server
 */
data class BackupMetadata(
    /*
    The response may include any of the following keys:

        timestamp → The timestamp string of the most recent backup
        mediaSize → Total size (in bytes) of all media backups
        size → Total size (in bytes) of all backups
     */
    var timestamp: String? = null,
    var mediaSize: Long? = null,
    var size: Long? = null
)
