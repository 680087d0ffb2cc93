/*
 * Room queries over the form table: lookups by local or remote id, marking a row as sent, and
 * date-based reads and deletes, optionally narrowed to one point of sale. The update and delete
 * methods return the number of rows they changed.
 */
package com.motorola.ptt.schedule.trade.form.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.form.model.Form

@Dao
interface FormDao : BaseDao<Form> {

    @Query(
        """
        SELECT * FROM form
        WHERE remote_id IN(:formRemoteIdList)
        """
    )
    fun selectByRemoteId(formRemoteIdList: List<Long>): List<Form>

    @Query("""SELECT * FROM form WHERE id = :formId""")
    fun selectById(formId: Long): Form

    @Query(
        """
        UPDATE form
        SET is_sent = 1
        WHERE id = :formId
        """
    )
    fun markAsSent(formId: Long): Int

    @Query("SELECT * FROM form WHERE id in (:formIds)")
    fun selectByIds(formIds: List<Long>): List<Form>

    /**
     * The date argument is a prefix: LIKE with a trailing '%' matches every stored date that
     * starts with it, and any '%' or '_' inside the argument also acts as a wildcard.
     */
    @Query(
        """
        SELECT * FROM form
        WHERE date LIKE :date || '%'
        """
    )
    fun select(date: String): List<Form>

    @Query(
        """
        SELECT * FROM form
        WHERE date LIKE :date || '%'
        AND pos_id = :posId
        """
    )
    fun select(
        date: String,
        posId: Long
    ): List<Form>

    @Query(
        """
        DELETE FROM form
        WHERE date LIKE :date || '%'
        """
    )
    fun delete(date: String): Int

    @Query(
        """
        DELETE FROM form
        WHERE date LIKE :date || '%'
        AND pos_id = :posId
        """
    )
    fun delete(
        date: String,
        posId: Long
    ): Int

    @Query(
        """
            DELETE FROM form
        """
    )
    fun clearTable(): Int
}
