package com.motorola.ptt.schedule.trade.form.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.form.model.Form

@Dao
interface FormDao : BaseDao<Form> {

    @Query(
        """
        SELECT * FROM Form 
        WHERE remoteId IN(:formRemoteIdList)
        """
    )
    /**
     * An empty list matches no rows.
     */
    fun selectByRemoteId(formRemoteIdList: List<Long>): List<Form>

    @Query("""SELECT * FROM Form WHERE id = :formId""")
    fun selectById(formId: Long): Form

    @Query(
        """
        UPDATE Form
        SET isSent = 1
        WHERE id = :formId
        """
    )
    /**
     * Returns the number of rows updated, so 0 means no form has that id.
     */
    fun markAsSent(formId: Long): Int

    @Query("SELECT * FROM Form WHERE id in (:formIds)")
    fun selectByIds(formIds: List<Long>): List<Form>

    @Query(
        """
        SELECT * FROM Form
        WHERE date LIKE :date || '%'
        """
    )
    fun select(date: String): List<Form>

    @Query(
        """
        SELECT * FROM Form
        WHERE date LIKE :date || '%'
        AND posId = :posId
        """
    )
    fun select(
        date: String,
        posId: Long
    ): List<Form>

    @Query(
        """
        DELETE FROM Form
        WHERE date LIKE :date || '%'
        """
    )
    fun delete(date: String): Int

    @Query(
        """
        DELETE FROM Form
        WHERE date LIKE :date || '%'
        AND posId = :posId
        """
    )
    fun delete(
        date: String,
        posId: Long
    ): Int

    @Query(
        """
            DELETE FROM Form
        """
    )
    fun clearTable(): Int
}
