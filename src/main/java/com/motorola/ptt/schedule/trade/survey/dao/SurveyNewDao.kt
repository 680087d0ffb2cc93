package com.motorola.ptt.schedule.trade.survey.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus
import com.motorola.ptt.schedule.trade.survey.model.SurveyView

@Dao
interface SurveyNewDao : BaseDao<SurveyNew> {
    @Query("SELECT * FROM formresponsescache WHERE status = :surveyStatus")
    fun selectByStatus(surveyStatus: SurveyStatus): List<SurveyNew>?

    @Query("SELECT * FROM formresponsescache WHERE formId = :formId")
    fun selectByFormId(formId: Long): List<SurveyNew>?

    @Query(
            "SELECT * FROM formresponsescache WHERE " +
                    "formId IN (:formIds) AND serverStatus IN (:status) AND labelId NOT IN (:formIds)"
    )
    fun selectNewByFormIdList(
        formIds: List<Long>,
        status: List<String>
    ): List<SurveyNew>

    @Query("SELECT * FROM formresponsescache WHERE formId IN (:formIds)")
    fun selectByFormIdList(formIds: List<Long>): List<SurveyNew>?

    @Query(
            "SELECT surveyId, status, serverStatus, timestamp, synchronized, description, creatorId, " +
                    "labelId, labelDescription, color, assigneeId, assigneeName FROM formresponsescache " +
                    "WHERE surveyId = :surveyId"
    )
    /**
     * Returns the view columns only, without the full row.
     */
    fun selectViewById(surveyId: Long): SurveyView

    @Query(
            "SELECT surveyId, status, serverStatus, timestamp, synchronized, description, creatorId, " +
                    "labelId, labelDescription, color, assigneeId, assigneeName FROM formresponsescache " +
                    "WHERE status = :surveyStatus"
    )
    fun selectViewByStatus(surveyStatus: SurveyStatus): List<SurveyView>

    @Query("DELETE FROM formresponsescache WHERE formId = :formId")
    fun deleteByFormId(formId: Long): Int

    @Query("DELETE FROM formresponsescache")
    fun clearTable(): Int

    /**
     * On an empty table MAX gives NULL, which this non-null Long return cannot hold.
     */
    @Query("SELECT MAX(surveyId) FROM formresponsescache")
    fun latestId(): Long

    /**
     * Defaults to removing DRAFT rows of the listed forms; returns the number deleted.
     */
    @Query("DELETE FROM formresponsescache WHERE status = :status AND formId in (:formIds)")
    fun deleteDraftsByFormId(formIds: List<Long>, status: SurveyStatus = SurveyStatus.DRAFT): Int
}
