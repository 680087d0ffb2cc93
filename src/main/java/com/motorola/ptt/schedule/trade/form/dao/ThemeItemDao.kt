/*
 * Room queries that list or delete the ThemeItem rows attached to one form id and empty the whole
 * table. Deletes return the removed row count.
 */
package com.motorola.ptt.schedule.trade.form.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.form.model.ThemeItem

@Dao
interface ThemeItemDao : BaseDao<ThemeItem> {

    /**
     * An unknown form id gives an empty list.
     */
    @Query("""SELECT * FROM ${ThemeItem.TABLE_NAME} WHERE ${ThemeItem.COLUMN_FORM_ID} = :formId""")
    fun selectByFormId(formId: Long): List<ThemeItem>

    @Query(
        """
            DELETE FROM ${ThemeItem.TABLE_NAME} WHERE ${ThemeItem.COLUMN_FORM_ID} = :formId
        """
    )
    fun deleteByFormId(formId: Long): Int

    @Query(
        """
            DELETE FROM ${ThemeItem.TABLE_NAME}
        """
    )
    fun clearTable(): Int

}
