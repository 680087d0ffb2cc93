/*
 * Room queries that list or delete the FormQuestionOption rows belonging to one form question id,
 * plus a full-table delete. Each delete returns how many rows it removed.
 */
package com.motorola.ptt.schedule.trade.form.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption

@Dao
interface FormQuestionOptionDao : BaseDao<FormQuestionOption> {

    /**
     * An id with no options yields an empty list, not null.
     */
    @Query("""SELECT * FROM ${FormQuestionOption.TABLE_NAME} WHERE ${FormQuestionOption.COLUMN_FORMQUESTION_ID} = :formQuestionId""")
    fun selectByFormQuestionId(formQuestionId: Long): List<FormQuestionOption>

    @Query("""DELETE FROM ${FormQuestionOption.TABLE_NAME} WHERE ${FormQuestionOption.COLUMN_FORMQUESTION_ID} = :formQuestionId""")
    fun deleteByFormQuestionId(formQuestionId: Long): Int

    @Query(
        """
            DELETE FROM ${FormQuestionOption.TABLE_NAME}
        """
    )
    fun clearTable(): Int

}
