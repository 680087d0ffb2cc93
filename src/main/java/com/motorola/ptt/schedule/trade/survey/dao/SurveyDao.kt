/*
 * Reads and deletes survey rows by form id, by pending state, or all at once. It also reports the
 * highest id in use. The draft delete removes only rows marked as being worked on, which leaves
 * finished surveys for the same forms in place.
 */
package com.motorola.ptt.schedule.trade.survey.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.survey.model.Survey

@Dao
interface SurveyDao : BaseDao<Survey> {
    /**
     * With no argument, this returns pending surveys. Passing false returns those that are not
     * pending.
     */
    @Query("SELECT * FROM survey WHERE is_pending = :pending")
    fun selectPending(pending: Boolean = true): List<Survey>

    @Query("SELECT * FROM survey WHERE form_id = :formId")
    fun selectByFormId(formId: Long) : List<Survey>

    @Query("SELECT * FROM survey WHERE form_id IN (:formIds)")
    fun selectByFormIdList(formIds: List<Long>): List<Survey>

    /**
     * This returns the number of surveys removed for the form.
     */
    @Query("DELETE FROM survey WHERE form_id = :formId")
    fun deleteByFormId(formId: Long): Int

    @Query("DELETE FROM survey")
    fun clearTable()

    /**
     * This gives the largest id now stored, not a reserved next id. Deleting rows can make it
     * smaller.
     */
    @Query("SELECT MAX(id) FROM survey")
    fun latestId(): Long

    /**
     * Only drafts (surveys still being worked on) are removed, and only for the listed forms.
     */
    @Query("DELETE FROM survey WHERE is_working = 1 AND form_id in (:formIds)")
    fun deleteDraftsByFormId(formIds: List<Long>): Int
}
