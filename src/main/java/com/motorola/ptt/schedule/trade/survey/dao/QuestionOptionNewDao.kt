/*
 * Reads and deletes the answer options of questions in question_option_new. Options are looked up
 * by one question id, by a list of question ids, or by survey. The survey lookup returns
 * QuestionOptionUnique rows built by the shared query in QuestionOptionSql.
 */
package com.motorola.ptt.schedule.trade.survey.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionUnique

@Dao
interface QuestionOptionNewDao : BaseDao<QuestionOptionNew> {
    @Transaction
    @Query("SELECT * FROM question_option_new WHERE question_id = :questionId")
    fun selectByQuestionId(questionId: Long): List<QuestionOptionNew>

    /**
     * The parameter is named surveyId, but its meaning comes from OPTION_UNIQUE_SQL. The result
     * type is QuestionOptionUnique, not the option entity.
     */
    @Transaction
    @Query(QuestionOptionSql.OPTION_UNIQUE_SQL)
    fun selectBySurveyId(surveyId: Long): List<QuestionOptionUnique>

    @Transaction
    @Query("SELECT * FROM question_option_new WHERE question_id IN (:questionIds)")
    fun selectByQuestionIds(questionIds: List<Long>): List<QuestionOptionNew>

    /**
     * This removes every option of one question and returns how many were removed.
     */
    @Query("DELETE FROM question_option_new WHERE question_id = :questionId")
    fun deleteByQuestionId(questionId: Long): Int

    @Query("DELETE FROM question_option_new")
    fun clearTable(): Int
}
