/*
 * Room queries over the FormNew table, built from its name and column constants. The @Transaction
 * methods return FormView objects, while the rest read, mark or delete FormNew rows by id, remote
 * id, date prefix or point of sale. Writes return the number of affected rows.
 */
package com.motorola.ptt.schedule.trade.form.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.form.model.FormView

@Dao
interface FormNewDao : BaseDao<FormNew> {

    @Transaction
    @Query("SELECT * FROM ${FormNew.TABLE_NAME}")
    fun selectViewDaily(): List<FormView>

    /**
     * Rows whose theme is NULL are left out too, because NOT applied to a comparison with NULL
     * yields NULL rather than true.
     */
    @Transaction
    @Query("SELECT * FROM ${FormNew.TABLE_NAME} WHERE NOT ${FormNew.COLUMN_THEME} = 'TASK'")
    fun selectViewTasks(): List<FormView>

    @Transaction
    @Query("SELECT * FROM ${FormNew.TABLE_NAME} WHERE ${FormNew.COLUMN_POS_ID} = :posId AND ${FormNew.COLUMN_DATE} LIKE :date || '%'")
    fun selectViewTask(posId: Long, date: String): List<FormView>

    /**
     * Returns null when no row has this id.
     */
    @Transaction
    @Query("SELECT * FROM ${FormNew.TABLE_NAME} WHERE ${FormNew.COLUMN_ID} = :id")
    fun selectViewById(id: Long): FormView?

    @Query("SELECT * FROM ${FormNew.TABLE_NAME} WHERE ${FormNew.COLUMN_ID} = :id")
    fun select(id: Long): FormNew

    @Query(
        """
        SELECT * FROM ${FormNew.TABLE_NAME}
        WHERE ${FormNew.COLUMN_DATE} LIKE :date || '%'
        """
    )
    fun select(date: String): List<FormNew>

    @Query(
        """
        SELECT * FROM ${FormNew.TABLE_NAME}
        WHERE ${FormNew.COLUMN_DATE} LIKE :date || '%'
        AND ${FormNew.COLUMN_POS_ID} = :posId
        """
    )
    fun select(
        date: String,
        posId: Long
    ): List<FormNew>

    @Query("SELECT * FROM ${FormNew.TABLE_NAME} WHERE ${FormNew.COLUMN_ID} = :formId")
    fun selectById(formId: Long): FormNew?

    @Query(
        """
        UPDATE ${FormNew.TABLE_NAME}
        SET ${FormNew.COLUMN_IS_SENT} = 1
        WHERE ${FormNew.COLUMN_ID} = :formId
        """
    )
    fun markAsSent(formId: Long): Int

    @Query(
        """
        SELECT * FROM ${FormNew.TABLE_NAME} 
        WHERE ${FormNew.COLUMN_REMOTE_ID} IN(:formRemoteIdList)
        """
    )
    fun selectByRemoteId(formRemoteIdList: List<Long>): List<FormNew>

    /**
     * A null posId compares equal to nothing in SQL, so the result is then empty. Otherwise it
     * returns that point of sale's rows whose remote id is not in the list.
     */
    @Query(
        """
        SELECT * FROM ${FormNew.TABLE_NAME}
        WHERE NOT ${FormNew.COLUMN_REMOTE_ID} IN(:formRemoteIdList)
        AND ${FormNew.COLUMN_POS_ID} = :posId
        """
    )
    fun selectByPos(formRemoteIdList: List<Long>, posId: Long?): List<FormNew>

    @Query(
        """
        DELETE FROM ${FormNew.TABLE_NAME}
        WHERE ${FormNew.COLUMN_DATE} LIKE :date || '%'
        """
    )
    fun delete(date: String): Int

    @Query(
        """
        DELETE FROM ${FormNew.TABLE_NAME}
        WHERE ${FormNew.COLUMN_DATE} LIKE :date || '%'
        AND ${FormNew.COLUMN_POS_ID} = :posId
        """
    )
    fun delete(
        date: String,
        posId: Long
    ): Int

    @Query(
        """
            DELETE FROM ${FormNew.TABLE_NAME}
        """
    )
    fun clearTable(): Int

    @Query(
        """
        DELETE FROM ${FormNew.TABLE_NAME}
        WHERE ${FormNew.COLUMN_REMOTE_ID} IN (:remoteId)
    """
    )
    fun deleteByRemoteId(remoteId: List<Long>): Int
}
