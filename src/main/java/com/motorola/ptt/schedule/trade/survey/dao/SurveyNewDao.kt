/*
 * Handles survey_new rows, each tied to a form and carrying a SurveyStatus. Plain queries return
 * the rows. The SurveyView queries run inside a transaction, so a survey is returned with its
 * questions and options read together. Drafts are removed through a status match that defaults to
 * DRAFT, and latestId reports the highest id stored.
 */
package com.motorola.ptt.schedule.trade.survey.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus
import com.motorola.ptt.schedule.trade.survey.model.SurveyView

@Dao
interface SurveyNewDao : BaseDao<SurveyNew> {
    @Query("SELECT * FROM survey_new WHERE status = :surveyStatus")
    fun selectByStatus(surveyStatus: SurveyStatus): List<SurveyNew>?

    @Query("SELECT * FROM survey_new WHERE form_id = :formId")
    fun selectByFormId(formId: Long): List<SurveyNew>?

    @Query(
            "SELECT * FROM survey_new WHERE " +
                    "form_id IN (:formIds) AND status IN (:status)"
    )
    /**
     * Unlike selectByStatus, this takes the statuses as strings. They must match the stored status
     * text exactly.
     */
    fun selectNewByFormIdList(
        formIds: List<Long>,
        status: List<String>
    ): List<SurveyNew>

    @Query("SELECT * FROM survey_new WHERE form_id IN (:formIds)")
    fun selectByFormIdList(formIds: List<Long>): List<SurveyNew>?

    /**
     * Returns the survey with its questions and their options.
     */
    @Transaction
    @Query("SELECT * FROM survey_new WHERE id = :surveyId")
    fun selectViewById(surveyId: Long): SurveyView

    /**
     * This is the list form of selectViewById: each survey with the given status comes back with
     * its questions and options.
     */
    @Transaction
    @Query("SELECT * FROM survey_new WHERE status = :surveyStatus")
    fun selectViewByStatus(surveyStatus: SurveyStatus): List<SurveyView>

    @Query("DELETE FROM survey_new WHERE form_id = :formId")
    fun deleteByFormId(formId: Long): Int

    @Query("DELETE FROM survey_new")
    fun clearTable(): Int

    /**
     * This is the highest id stored now; deleting rows can lower it.
     */
    @Query("SELECT MAX(id) FROM survey_new")
    fun latestId(): Long

    /**
     * With the default status, only DRAFT rows of the listed forms are deleted. Passing another
     * status removes that status instead.
     */
    @Query("DELETE FROM survey_new WHERE status = :status AND form_id in (:formIds)")
    fun deleteDraftsByFormId(formIds: List<Long>, status: SurveyStatus = SurveyStatus.DRAFT): Int
}
