package com.motorola.ptt.notification.internal.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id null lets Room assign the key on insert, and the type and status fields start as
 * UNDEFINED.
 */
@Entity(tableName = "internal_notification")
data class InternalNotification(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long? = null,
    @ColumnInfo(name = "remote_id")
    var remoteId: Long? = null,
    @ColumnInfo(name = "type")
    var type: NotificationType? = NotificationType.UNDEFINED,
    @ColumnInfo(name = "timestamp")
    var timestamp: Long? = null,
    @ColumnInfo(name = "description")
    var description: String = "",
    @ColumnInfo(name = "ufmi")
    var ufmi: String = "",
    @ColumnInfo(name = "name")
    var name: String? = "",
    @ColumnInfo(name = "status")
    var status: NotificationStatus? = NotificationStatus.UNDEFINED
)
