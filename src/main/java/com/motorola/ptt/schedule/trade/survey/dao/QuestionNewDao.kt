/*
 * Reads and deletes question_new rows in Room. Most lookups filter by survey_id, and some add
 * theme, type or visibility conditions. The pair of methods keyed on an option's remote_id finds
 * or removes the questions that own a given question_option_new row. Each delete returns the
 * number of question rows it removed.
 */
package com.motorola.ptt.schedule.trade.survey.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew

@Dao
interface QuestionNewDao : BaseDao<QuestionNew> {
    @Query("SELECT * FROM question_new WHERE survey_id = :surveyId")
    @Transaction
    fun selectBySurveyId(surveyId: Long): List<QuestionNew>

    /**
     * LIKE adds no wildcards here, so the caller must put them into searchQuery. For example,
     * "%Sales%" matches any theme name containing that text, while "Sales" matches only the exact
     * name. SQLite's LIKE ignores ASCII case.
     */
    @Query("SELECT * FROM question_new WHERE survey_id = :surveyId AND theme_name LIKE :searchQuery")
    fun selectByThemeAndSurveyId(searchQuery: String, surveyId: Long): List<QuestionNew>

    @Transaction
    @Query("SELECT * FROM question_new WHERE survey_id = :surveyId AND is_active = 1 AND is_visible = 1")
    fun getVisibleActiveQuestionsBySurveyId(surveyId: Long): List<QuestionNew>

    @Query(
        QuestionSql.VISIBLE_ACTIVE_QUESTIONS_BY_FORM_ID_SQL
    )
    @Transaction
    fun getVisibleActiveQuestionsByFormId(formId: Long): List<QuestionNew>

    /**
     * This returns every question of the survey whose type is not listed in notIncludedType. For
     * example, passing ["TEXT"] drops text questions and keeps all others.
     */
    @Query("SELECT * FROM question_new WHERE survey_id = :surveyId AND type NOT IN (:notIncludedType)")
    @Transaction
    fun selectBySurveyIdExcludingType(surveyId: Long, notIncludedType: List<String>): List<QuestionNew>

    @Query(
        QuestionSql.QUESTIONS_BY_THEMES_SQL
    )
    fun selectBySurveyIdAndThemes(themeNames: List<String>, surveyId: Long): List<QuestionNew>

    /**
     * This returns null when no row has the given id.
     */
    @Query("SELECT * FROM question_new WHERE id = :id")
    fun selectById(id: Long): QuestionNew?

    @Query("DELETE FROM question_new WHERE answer = :answer")
    fun deleteByAnswer(answer: String): Int

    /**
     * This removes every question of the survey in one statement and returns how many rows went.
     */
    @Query("DELETE FROM question_new WHERE survey_id = :surveyId")
    fun deleteBySurveyId(surveyId: Long): Int

    @Query("SELECT question_new.*\n" +
        "FROM question_new\n" +
        "INNER JOIN question_option_new\n" +
        "ON question_new.id = question_option_new.question_id\n" +
        "WHERE question_option_new.remote_id = :parentOptionId")
    /**
     * Joins on question_new.id here, as does the delete below; the two
     * match the same rows.
     */
    fun selectByRemoteParentOptionId(
        parentOptionId: Long
    ): List<QuestionNew>

    /**
     * The subquery gathers the ids first, so a question linked to several options that share the
     * same remote_id is deleted only once. The returned count is the number of question rows
     * deleted.
     */
    @Query("DELETE FROM question_new WHERE id IN (" +
        "SELECT question_new.id \n"+
        "FROM question_new\n" +
        "INNER JOIN question_option_new\n" +
        "ON question_new.id = question_option_new.question_id\n" +
        "WHERE question_option_new.remote_id = :parentOptionId)")
    fun deleteByRemoteParentOptionId(parentOptionId: Long): Int

    @Query("DELETE FROM question_new")
    fun clearTable(): Int
}
