/*
 * Exercises two sets of form and survey tables against a fresh in-memory AppDatabase per test. The
 * first test works on the older tables: forms, their questions, question options and theme items,
 * surveys and survey answers. It checks the date-prefix queries, sent flags, draft deletion and
 * the cascades when questions or forms are removed. The second test fills the newer tables and
 * reads them back through relation views that nest a form's theme items and surveys, each survey's
 * questions and each question's options. It also reads them through a PagingSource, then checks
 * status changes and a cascade from the form down to the options.
 */
package com.motorola.ptt.database

import androidx.paging.PagingSource
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.form.model.ThemeItem
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus
import com.motorola.ptt.schedule.trade.survey.model.ThemeItemNew
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Forms and surveys, old (form, survey) and new (form_new, survey_new) tables. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FormSurveyDaoTest {
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        db = RoomTestDb.build()
    }

    @After
    fun close() = RoomTestDb.release(db)

    @Test
    fun formWithQuestionsOptionsThemesSurveysAndAnswers() {
        // Form 11 is on 2024-03-05 and form 12 on 2024-03-06; both are at pos 4.
        val formId = db.formDao().insert(Form(remoteId = 11L, date = "2024-03-05T10:00", title = "Shelf", posId = 4L,
            theme = FormTheme.BRAND, isSent = false))
        db.formDao().insert(Form(remoteId = 12L, date = "2024-03-06T10:00", posId = 4L))
        // The date argument is expected to match by prefix: the day "2024-03-05" with pos 4 finds
        // only form 11, and the month "2024-03" finds both forms.
        assertEquals(listOf(11L), db.formDao().select("2024-03-05", 4L).map { it.remoteId })
        assertEquals(2, db.formDao().select("2024-03").size)
        // markAsSent returns the number of rows changed: one form here.
        assertEquals(1, db.formDao().markAsSent(formId))
        val form = db.formDao().selectById(formId)
        assertEquals(true, form.isSent)
        assertEquals(FormTheme.BRAND, form.theme)
        // Remote ids with no row (99) are simply absent from the result.
        assertEquals(listOf(12L), db.formDao().selectByRemoteId(listOf(12L, 99L)).map { it.remoteId })

        // A DECIMAL question with a minimum of 1.5, owned by the form just inserted.
        val questionId = db.formQuestionDao().insert(FormQuestion(title = "Price", type = FormQuestionType.DECIMAL,
            formId = formId, remoteId = 21L, isRequired = true, minAnswerValue = 1.5))
        // The option is tied to the question by questionId, and the theme item below to the form
        // by formId; both are read back through those keys.
        db.formQuestionOptionDao().insert(FormQuestionOption(null, "Yes", 31L, 1, questionId))
        db.themeItemDao().insert(ThemeItem(null, "Brand A", formId, 41L))
        val question = db.formQuestionDao().selectById(questionId)!!
        assertEquals(FormQuestionType.DECIMAL, question.type)
        // A delta of 0.0 demands that the stored double comes back exactly.
        assertEquals(1.5, question.minAnswerValue!!, 0.0)
        // isActive is mutable on the loaded object, and update writes the change back.
        question.isActive = false
        db.formQuestionDao().update(question)
        assertFalse(db.formQuestionDao().selectByFormId(formId).single().isActive)
        assertEquals("Yes", db.formQuestionOptionDao().selectByFormQuestionId(questionId).single().description)
        assertEquals("Brand A", db.themeItemDao().selectByFormId(formId).single().name)

        // One working survey and one pending, non-working survey are inserted for the same form.
        val surveyId = db.surveyDao().insert(Survey(formId = formId, isWorking = true))
        db.surveyDao().insert(Survey(formId = formId, isWorking = false, isPending = true))
        db.surveyItemDao().insert(SurveyAnswer(formId = formId, questionId = questionId, surveyId = surveyId, answer = "2.5"))
        // The second insert gets the next generated id, so latestId is surveyId + 1.
        assertEquals(surveyId + 1, db.surveyDao().latestId())
        assertEquals(1, db.surveyDao().selectPending().size)
        // One survey is deleted as a draft, and the only survey left is the non-working one, so
        // the working survey counts as the draft.
        assertEquals(1, db.surveyDao().deleteDraftsByFormId(listOf(formId)))
        assertFalse(db.surveyDao().selectByFormIdList(listOf(formId)).single().isWorking)
        // The answers stored under the deleted survey are gone with it.
        assertTrue(db.surveyItemDao().selectBySurveyId(surveyId).isEmpty())

        // Deleting the form's questions takes their options; deleting the form its theme items.
        assertEquals(1, db.formQuestionDao().deleteByFormId(formId))
        assertTrue(db.formQuestionOptionDao().selectByFormQuestionId(questionId).isEmpty())
        db.formDao().delete(form)
        assertTrue(db.themeItemDao().selectByFormId(formId).isEmpty())
        // Form 11 was deleted above, so the month delete removes only form 12 and returns 1.
        assertEquals(1, db.formDao().delete("2024-03"))
    }

    @Test
    fun formViewLoadsSurveysQuestionsOptionsAndThemes() {
        // The new form is looked up by its remote pos id 8, not by its row id.
        val formId = db.formNewDao().insert(FormNew(remoteId = 5L, date = "2024-03-05", remotePosId = 8L, title = "Audit"))
        db.themeItemNewDao().insert(ThemeItemNew(null, "Brand A", formId, 1L))
        val surveyId = db.surveyNewDao().insert(SurveyNew(formId = formId, status = SurveyStatus.DRAFT, timestamp = 9L))
        // The list insert returns generated ids in list order, so ids[0] is "Colour" and ids[1] is
        // "Count".
        val ids = db.questionNewDao().insert(listOf(
            QuestionNew(remoteId = 1L, surveyId = surveyId, order = 2, title = "Colour", type = FormQuestionType.CHECKBOX,
                themeName = "Brand A", answer = "[]"),
            QuestionNew(remoteId = 2L, surveyId = surveyId, order = 1, title = "Count", type = FormQuestionType.INTEGER,
                remoteParentOptionId = 3L)))
        // Both options belong to "Colour", the first question.
        db.questionOptionNewDao().insert(listOf(QuestionOptionNew(null, 3L, "Red", 1, ids[0]),
            QuestionOptionNew(null, 4L, "Blue", 2, ids[0])))

        // The view is selected by remote pos id 8 and the month prefix "2024-03".
        val view = db.formNewDao().selectViewTask(8L, "2024-03").single()
        assertEquals("Audit", view.formNew.title)
        assertEquals("Brand A", view.themeItems.single().name)
        val survey = view.surveyViews.single()
        assertEquals(SurveyStatus.DRAFT, survey.surveyNew.status)
        val colour = survey.questions.first { it.questionNew.remoteId == 1L }
        // The options come back in insertion order, matching their order values 1 and 2.
        assertEquals(listOf("Red", "Blue"), colour.formQuestionOptions.map { it.description })
        // Selecting by form id yields the same form as the pos-and-date query.
        assertEquals(view.form, db.formNewDao().selectViewById(formId)!!.form)
        // The excluded types are given as enum name strings; dropping CHECKBOX leaves only
        // "Count".
        assertEquals(listOf("Count"), db.questionNewDao().selectBySurveyIdExcludingType(surveyId, listOf("CHECKBOX")).map { it.title })
        // The options are reached through their question's survey; remote ids 3 and 4 belong to
        // "Colour".
        assertEquals(listOf(3L, 4L), db.questionOptionNewDao().selectBySurveyId(surveyId).map { it.remoteId })
        // Only "Colour" has themeName "Brand A", so it is the only match.
        assertEquals(listOf(ids[0]), db.questionNewDao().selectBySurveyIdAndThemes(listOf("Brand A"), surveyId).map { it.id })
        // Only "Colour" is expected; "Count", which has a remoteParentOptionId set, is left out.
        assertEquals(listOf("Colour"), db.questionNewDao().getVisibleActiveQuestionsByFormId(formId).map { it.title })

        // The paged view of the survey's questions, in question order.
        val source = db.questionNewPagedDao().selectBySurveyIdView(surveyId)
        // load is a suspend function, so runBlocking drives it; Refresh(null, 10, false) asks for
        // the first page of up to 10 rows without placeholders.
        val page = runBlocking { source.load(PagingSource.LoadParams.Refresh(null, 10, false)) }
        // An Error or Invalid result here would make the cast throw and fail the test.
        val rows = (page as PagingSource.LoadResult.Page<Int, QuestionPagedView>).data
        // Paged rows follow the question's order field: "Count" (order 1) before "Colour" (order
        // 2).
        assertEquals(listOf("Count", "Colour"), rows.map { it.questionNew.title })
        // rows[1] is "Colour", which carries both options.
        assertEquals(2, rows[1].formQuestionOptions.size)

        val surveyNew = db.surveyNewDao().selectViewById(surveyId).surveyNew
        // status is mutable on the loaded entity, and update persists the change.
        surveyNew.status = SurveyStatus.SENT
        db.surveyNewDao().update(surveyNew)
        assertEquals(1, db.surveyNewDao().selectByStatus(SurveyStatus.SENT)!!.size)
        // The only survey is now SENT, not DRAFT, so no draft is deleted and the result is 0.
        assertEquals(0, db.surveyNewDao().deleteDraftsByFormId(listOf(formId)))
        assertEquals(1, db.formNewDao().markAsSent(formId))
        // markAsSent changed one row, and reading the form back shows isSent set.
        assertTrue(db.formNewDao().select(formId).isSent)

        // Deleting the form cascades down to the surveys, questions and options.
        assertEquals(1, db.formNewDao().deleteByRemoteId(listOf(5L)))
        // The survey's questions are gone, so the cascade reached down through the survey.
        assertTrue(db.questionNewDao().selectBySurveyId(surveyId).isEmpty())
        assertTrue(db.questionOptionNewDao().selectByQuestionIds(ids).isEmpty())
    }
}
