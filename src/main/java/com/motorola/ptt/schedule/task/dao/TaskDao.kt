/*
 * Room access to the task table: lookup by id, date-window selects ordered by start_timestamp and
 * optionally narrowed by remote_pos_id or remote_id, and deletes by remote id, date, range or the
 * whole table; deletes returning Int report the number of rows removed.
 */
package com.motorola.ptt.schedule.task.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.task.model.Task

@Dao
interface TaskDao : BaseDao<Task> {

    @Query("select * from task where id = :id")
    fun select(id: Long): Task?

    @Query("select * from task")
    fun selectAll(): List<Task>

    /**
     * Both bounds are inclusive and passed through SQLite date(), so strings must be in a
     * format it accepts or nothing matches.
     */
    @Query("select * from task where date >= date(:startDate) and date <= date(:endDate) order by start_timestamp asc")
    fun selectBetween(startDate: String, endDate: String): List<Task>

    @Query("select * from task where date >= date(:startDate) and date <= date(:endDate) and (remote_pos_id = :posId) order by start_timestamp asc")
    fun selectBetweenDateByPosId(startDate: String, endDate: String, posId: Long): List<Task>

    /**
     * If several rows match, Room returns the first, the one with the earliest start_timestamp; no
     * match gives null.
     */
    @Query("select * from task where date >= date(:startDate) and date <= date(:endDate) and remote_id = :remoteId order by start_timestamp asc")
    fun selectBetweenDateByRemoteId(startDate: String, endDate: String, remoteId: Long): Task?

    @Query("delete from task where remote_id = :remoteId")
    fun deleteTaskByRemoteId(remoteId: Long): Int

    /**
     * Matches only an exact date after date() normalisation.
     */
    @Query("delete from task where date = date(:date)")
    fun deleteTaskByDate(date: String): Int

    /**
     * Unlike the selects, both bounds are exclusive, so the start and end days are kept and two
     * adjacent days delete nothing.
     */
    @Query("delete from task where date > date(:startDate) and date < date(:endDate)")
    fun deleteTaskByDateRange(startDate: String, endDate: String): Int

    @Query("delete from task")
    fun clearTable()
}
