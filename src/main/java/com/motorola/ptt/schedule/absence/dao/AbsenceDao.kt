/*
 * Declares the Room data-access interface for absence rows, adding range, remote-id and table-wide
 * operations to the inherited BaseDao methods that the repository uses for insert and delete.
 */
package com.motorola.ptt.schedule.absence.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.absence.model.Absence

@Dao
interface AbsenceDao : BaseDao<Absence> {
    @Transaction
    @Query(AbsenceQueries.CLEAR_TABLE)
    fun clearTable()

    @Query(AbsenceQueries.DELETE_ABSENCE_BEFORE_TODAY)
    fun deleteBefore(date: String): List<Absence>

    @Query(AbsenceQueries.DELETE_ABSENCE_BY_REMOTE_ID)
    fun deleteByRemoteId(remoteId: Long)

    /**
     * The repository reads this range when the network fails, and also to find stored rows that
     * the fresh server list no longer contains.
     */
    @Query(AbsenceQueries.SELECT_ABSENCE_BY_DATE)
    fun selectByRange(startDate: String, endDate: String): List<Absence>
}
