package com.motorola.ptt.schedule.task.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.task.model.Task

@Dao
interface TaskDao : BaseDao<Task> {

    @Query("select * from tasks where id = :id")
    fun select(id: Long): Task

    @Query("select * from tasks")
    fun selectAll(): List<Task>

    /**
     * Both bounds are inclusive and passed through SQLite datetime(), so strings must be in a
     * format it accepts or nothing matches.
     */
    @Query("select * from tasks where startDate >= datetime(:from) and startDate <= datetime(:to) order by startDate asc")
    fun selectBetween(from: String, to: String): List<Task>

    @Query("select * from tasks where startDate >= datetime(:from) and startDate <= datetime(:to) and (posId = :posId) order by startDate asc")
    fun selectBetweenDateByPosId(from: String, to: String, posId: Long): List<Task>

    /**
     * Returns null when no task matches; more than one match in the window returns only one row.
     */
    @Query("select * from tasks where startDate >= datetime(:from) and startDate <= datetime(:to) and remoteId = :remoteId order by startDate asc")
    fun selectBetweenDateByRemoteId(from: String, to: String, remoteId: Long): Task?

    @Query("delete from tasks where remoteId = :remoteId")
    fun deleteTaskByRemoteId(remoteId: Long): Int

    /**
     * Matches only an exact startDate after datetime() normalisation.
     */
    @Query("delete from tasks where startDate = datetime(:date)")
    fun deleteTaskByDate(date: String): Int

    /**
     * Unlike the select queries, both bounds here are exclusive, so tasks exactly at from or to
     * survive.
     */
    @Query("delete from tasks where startDate > datetime(:from) and startDate < datetime(:to)")
    fun deleteTaskByDateRange(from: String, to: String): Int

    @Query("delete from tasks")
    fun clearTable()
}
