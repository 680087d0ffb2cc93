/*
 * Serves question lists for a form in paged or plain form. The paged queries join question with
 * form_questions_answers on question_id, keep rows whose form_id equals the given id, and sort
 * them by surveyPosition. They return Room PagingSource objects that Room invalidates when the
 * queried tables change. The other methods read active or visible questions, partly update
 * question rows, or clear the table.
 */
package com.motorola.ptt.schedule.trade.survey.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.model.UpdateQuestion

@Dao
interface QuestionNewPagedDao : BaseDao<QuestionNew> {

    /**
     * Every paged row combines a question with one of its form_questions_answers rows. A question
     * that has two answer rows for the form therefore appears twice.
     */
    @Query(
        "SELECT * FROM question\n" +
            "INNER JOIN form_questions_answers ON question.question_id = form_questions_answers.question_id " +
            "WHERE form_questions_answers.form_id = :surveyId " +
            "ORDER BY question.surveyPosition"
    )
    @Transaction
    fun selectBySurveyIdView(surveyId: Long): PagingSource<Int, QuestionPagedView>

    @Query("SELECT * FROM question WHERE surveyId = :surveyId AND type NOT IN (:notIncludedType)")
    @Transaction
    fun selectBySurveyIdExcludingType(surveyId: Long, notIncludedType: List<String>): List<QuestionNew>

    /**
     * The one query value is tested against four columns with LIKE, and a row matches if any one
     * of them does. The caller must supply the wildcards; for example, "%pump%" finds the text
     * anywhere in the name, question name, question or answers.
     */
    @Query("SELECT * FROM question INNER JOIN form_questions_answers ON question.question_id = form_questions_answers.question_id WHERE form_questions_answers.form_id = :surveyId " +
        "AND (name LIKE :query " +
        "OR question_name LIKE :query " +
        "OR question LIKE :query " +
        "OR question_answers LIKE :query) " +
        "ORDER BY question.surveyPosition"
    )
    @Transaction
    fun selectByQueryView(surveyId: Long, query: String): PagingSource<Int, QuestionPagedView>

    /**
     * A question is kept only when it is linked to a theme item whose own name and whose parent
     * theme's name are both in themes. For example, with ["A","B"], item "B" under theme "A"
     * matches, but item "C" under theme "A" does not. DISTINCT stops a question that has several
     * matching items from being listed more than once.
     */
    @Query(
        "SELECT * FROM question\n" +
            "INNER JOIN form_questions_answers ON question.question_id = form_questions_answers.question_id " +
            "WHERE form_questions_answers.form_id = :surveyId " +
            " AND remote_question_id IN (" +
            "SELECT DISTINCT remote_question_id FROM theme_question " +
            "INNER JOIN theme_item ON theme_question.themeItemId = theme_item.themeItemId " +
            "INNER JOIN theme ON theme_item.themeId = theme.themeId " +
            "WHERE (theme.name IN (:themes) AND theme_item.name IN (:themes))) " +
            "ORDER BY question.surveyPosition"
    )
    fun selectByThemesView(
        surveyId: Long,
        themes: List<String>
    ): PagingSource<Int, QuestionPagedView>

    /**
     * Unlike getVisibleActiveQuestionsBySurveyId, this ignores isVisible, so hidden active
     * questions are returned too.
     */
    @Query("SELECT * FROM question WHERE surveyId = :formId and active = 1")
    @Transaction
    fun getActiveQuestionsByFormId(formId: Long): List<QuestionNew>

    @Transaction
    @Query("SELECT * FROM question WHERE surveyId = :surveyId and active = 1 and isVisible = 1")
    fun getVisibleActiveQuestionsBySurveyId(surveyId: Long): List<QuestionNew>

    // Partial update of the question rows described by each UpdateQuestion
    @Update(entity = QuestionNew::class)
    fun updateQuestions(updateQuestion: List<UpdateQuestion>)

    @Query("DELETE FROM question")
    fun clearTable(): Int
}
