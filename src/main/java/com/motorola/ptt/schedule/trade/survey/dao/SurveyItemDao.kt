/*
 * Handles the answer rows in form_questions_answers. It reads them by survey_id or form_id and
 * deletes them by question, answer text, form, or all at once.
 */
package com.motorola.ptt.schedule.trade.survey.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer

@Dao
interface SurveyItemDao : BaseDao<SurveyAnswer> {
    @Query("SELECT * FROM  form_questions_answers WHERE survey_id = :surveyId")
    fun selectBySurveyId(surveyId: Long) : List<SurveyAnswer>

    @Query("SELECT * FROM  form_questions_answers WHERE form_id = :formId")
    fun findByFormId(formId: Long) : List<SurveyAnswer>

    /**
     * Both lists are applied on their own. For example, questions [1,2] and forms [10,20] remove
     * the answers for all four pairs, including question 2 in form 10.
     */
    @Query("DELETE FROM  form_questions_answers WHERE question_id IN (:questionRemoteId) AND form_id IN (:surveyList)")
    fun deleteByQuestionId(questionRemoteId: List<Long>, surveyList: List<Long>)

    @Query("DELETE FROM  form_questions_answers WHERE answer = :answer")
    fun deleteByAnswer(answer: String)

    /**
     * Despite the parameter's name, this matches on form_id, unlike selectBySurveyId, which
     * filters survey_id.
     */
    @Query("DELETE FROM  form_questions_answers WHERE form_id = :surveyId")
    fun deleteBySurveyId(surveyId: Long)

    @Query("DELETE FROM form_questions_answers")
    fun clearTable(): Int
}
