/*
 * Backup schedule choices that scheduleBackup maps to a period; NEVER schedules nothing.
 */
package com.motorola.ptt.backup.model

enum class BackupFrequency {
    NEVER,
    DAILY,
    WEEKLY,
    MONTHLY,
    DEBUG
}
