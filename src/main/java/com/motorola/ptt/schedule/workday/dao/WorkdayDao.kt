/*
 * Room queries for stored workdays, found by date string or numeric id, with date-range reads and
 * deletion by date.
 */
package com.motorola.ptt.schedule.workday.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.workday.model.Workday

@Dao
interface WorkdayDao : BaseDao<Workday> {

    @Query(value = "SELECT * FROM workday ORDER BY date DESC")
    fun selectAll(): List<Workday>?

    @Query(value = "DELETE FROM workday")
    fun clearTable()

    /**
     * Returns null when no row matches; if several rows share a date, only one is returned.
     */
    @Query("SELECT * FROM workday WHERE date = :date")
    fun select(date: String?): Workday?

    @Query("SELECT * FROM workday WHERE id = :id")
    fun select(id: Long): Workday?

    @Query("DELETE FROM workday WHERE date = :date")
    fun deleteWorkdayByDate(date: String?): Int

    /**
     * BETWEEN includes both ends, and the bounds are bound as strings, so they must match the
     * stored date format.
     */
    @Query("SELECT * FROM workday where date between :from and :to")
    fun selectBetweenDate(from: String?, to: String?): MutableList<Workday>
}
