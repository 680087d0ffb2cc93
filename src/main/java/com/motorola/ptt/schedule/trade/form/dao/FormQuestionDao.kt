/*
 * Room queries that read, find by id and delete FormQuestion rows, either those linked to one form
 * id or the whole table. Deletes return the number of removed rows.
 */
package com.motorola.ptt.schedule.trade.form.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.form.model.FormQuestion

@Dao
interface FormQuestionDao : BaseDao<FormQuestion> {

    @Query("""SELECT * FROM ${FormQuestion.TABLE_NAME} WHERE ${FormQuestion.COLUMN_FORM_ID} = :formId""")
    fun selectByFormId(formId: Long): List<FormQuestion>

    @Query(
        """
            DELETE FROM ${FormQuestion.TABLE_NAME} WHERE ${FormQuestion.COLUMN_FORM_ID} = :formId
        """
    )
    fun deleteByFormId(formId: Long): Int

    @Query(
        """
            DELETE FROM ${FormQuestion.TABLE_NAME}
        """
    )
    fun clearTable(): Int

    /**
     * Gives null when no question has this id.
     */
    @Query(
        """
            SELECT * FROM ${FormQuestion.TABLE_NAME}
            WHERE ${FormQuestion.COLUMN_ID} = :id
        """
    )
    fun selectById(id: Long): FormQuestion?

}
