/*
 * Room queries over the internal_notification table, which hold local copies of server
 * notifications keyed by remote_id.
 */
package com.motorola.ptt.notification.internal.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.model.NotificationStatus

@Dao
interface InternalNotificationDao : BaseDao<InternalNotification> {

    /**
     * Both selects return the newest rows first.
     */
    @Query("SELECT * FROM internal_notification ORDER BY timestamp DESC")
    fun selectAll(): List<InternalNotification>

    @Query("SELECT * FROM internal_notification WHERE status == :status ORDER BY timestamp DESC")
    fun selectByStatus(status: NotificationStatus): List<InternalNotification>

    /**
     * COUNT(remote_id) skips rows whose remote_id is null, and status is passed here as a String
     * rather than the enum.
     */
    @Query("SELECT COUNT(remote_id) FROM internal_notification WHERE status == :status")
    fun getCountNotificationsByStatus(status: String): Int

    /**
     * Rows with a null remote_id never match, so they cannot change status through this call.
     */
    @Query("UPDATE internal_notification SET status = :status WHERE remote_id == :remoteId")
    fun changeNotificationStatus(remoteId: Long, status: String)

    /**
     * An empty list matches no rows and deletes nothing.
     */
    @Query("DELETE FROM internal_notification WHERE remote_id IN(:remoteIds)")
    fun removeNotificationsByRemoteId(remoteIds: List<Long>)

    @Query("DELETE FROM internal_notification")
    fun clearTable()
}
