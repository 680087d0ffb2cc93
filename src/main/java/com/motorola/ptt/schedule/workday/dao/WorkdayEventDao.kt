/*
 * Room queries for workday events, which link to a workday through workday_id and carry a pending
 * flag; events are read as one list, observed per workday, or fetched newest first.
 */
package com.motorola.ptt.schedule.workday.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.workday.model.WorkdayEvent

@Dao
interface WorkdayEventDao: BaseDao<WorkdayEvent> {

    /**
     * Orders by workday_id only; events within one workday have no defined order here.
     */
    @Query(value = "SELECT * FROM workday_event ORDER BY workday_id DESC")
    fun selectAll(): List<WorkdayEvent>?

    @Query(value = "DELETE FROM workday_event")
    fun clearTable()

    /**
     * The LiveData re-runs the query whenever the workday_event table changes, while
     * selectByWorkday reads once, ordered by timestamp.
     */
    @Query("SELECT * FROM workday_event WHERE workday_id = :workdayId")
    fun select(workdayId: Long?): LiveData<List<WorkdayEvent>?>?

    @Query("SELECT * FROM workday_event WHERE workday_id = :workdayId ORDER BY timestamp DESC")
    fun selectByWorkday(workdayId: Long?): List<WorkdayEvent>

    /**
     * Defaults to true, so a bare call returns events still flagged pending.
     */
    @Query("SELECT * FROM workday_event WHERE is_pending = :pending")
    fun selectPendingWorkdayEvents(pending: Boolean = true): List<WorkdayEvent>
}
