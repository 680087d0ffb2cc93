/*
 * Drives daily surveys through the old and new screens against canned HTTP answers from a
 * RequestRecorder, and checks the Room rows. Before each test, ScheduleTestSupport is configured
 * with the recorder and the form list and form are answered; after each test the recorder and the
 * database are closed. openSurvey follows the screens in order (form list, then form screen, then
 * survey screen). answerAll then fills every row, and send taps send and builds the progress
 * screen the survey starts. Results are read from the recorded request bodies and from the DAOs,
 * queried through background, for drafts, pending and sent surveys.
 */
package com.motorola.ptt.schedule

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.schedule.ScheduleTestSupport.app
import com.motorola.ptt.schedule.ScheduleTestSupport.background
import com.motorola.ptt.schedule.ScheduleTestSupport.db
import com.motorola.ptt.schedule.ScheduleTestSupport.laidOut
import com.motorola.ptt.schedule.ScheduleTestSupport.tap
import com.motorola.ptt.schedule.ScheduleTestSupport.waitUntil
import androidx.preference.PreferenceManager
import com.motorola.ptt.schedule.trade.form.view.FormActivity
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.ThemeItem
import com.motorola.ptt.schedule.trade.form.view.BarcodeItemViewNew
import com.motorola.ptt.schedule.trade.form.view.HeaderItemView
import com.motorola.ptt.schedule.trade.form.view.HeaderItemViewNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.schedule.trade.form.view.FormActivityNew
import com.motorola.ptt.schedule.trade.form.view.SurveyProgressActivityNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.form.view.FormListActivity
import com.motorola.ptt.schedule.trade.form.view.ScanBarcodeActivity
import com.motorola.ptt.schedule.trade.form.view.SurveyProgressActivity
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Surveys, on the old and on the new survey screens: the day's surveys, a survey filled in question by question (text, number, single and
 * multiple choice, date, barcode from the scanner, photo from the camera app) and sent to the trade server; a survey that
 * cannot be sent (no network) stays in Room and goes out later.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class, com.motorola.ptt.view.profile.ShadowFileImageDecoder::class])
class SurveyJobsTest {
    /**
     * Holds the canned answers, keyed by method and a path fragment, and records every request
     * made. Tests add answers for the survey POST and ping only where a send is meant to succeed.
     */
    private val recorder = RequestRecorder()

    @Before
    fun setUp() {
        ScheduleTestSupport.configure(recorder)
        // The form list answer holds one form, id 901, so the day's list shows exactly one row.
        recorder.answer("GET", "/mobile-trade/form?", 200, """[{"id":901,"title":"Shelf check","description":"State of the shelves",
            "theme":"OTHER","isMandatory":true,"allowsMultipleAnswers":true,"version":1}]""")
        recorder.answer("GET", "/mobile-trade/form/901", 200, shelfCheck)
    }

    /**
     * Seven questions of distinct types (ids 1–7, in order 1–7). Shown between a header and a
     * footer, they give the nine items openSurvey waits for, with question n at row n. Option ids
     * 31/32 and 41/42 are what the sent body carries for the choices.
     */
    private val shelfCheck = """{"id":901,"title":"Shelf check","description":"State of the shelves",
            "theme":"OTHER","isMandatory":true,"allowsMultipleAnswers":true,"version":1,"themeItems":[],"formQuestions":[
            {"id":1,"title":"Notes","description":"","isRequired":true,"isActive":true,"type":"ALPHANUMERIC","order":1,"formQuestionOptions":[]},
            {"id":2,"title":"Facings","description":"","isRequired":true,"isActive":true,"type":"INTEGER","order":2,"formQuestionOptions":[],"minValue":0,"maxValue":500},
            {"id":3,"title":"Shelf state","description":"","isRequired":true,"isActive":true,"type":"MULTIPLE_CHOICE","order":3,"formQuestionOptions":[
              {"id":31,"description":"Full","isActive":true,"order":1},{"id":32,"description":"Empty","isActive":true,"order":2}]},
            {"id":4,"title":"Brands seen","description":"","isRequired":true,"isActive":true,"type":"CHECKBOX","order":4,"formQuestionOptions":[
              {"id":41,"description":"Brand A","isActive":true,"order":1},{"id":42,"description":"Brand B","isActive":true,"order":2}]},
            {"id":5,"title":"Last delivery","description":"","isRequired":true,"isActive":true,"type":"DATE","order":5,"formQuestionOptions":[]},
            {"id":6,"title":"Product code","description":"","isRequired":true,"isActive":true,"type":"BARCODE","order":6,"formQuestionOptions":[]},
            {"id":7,"title":"Shelf photo","description":"","isRequired":true,"isActive":true,"type":"PHOTO","order":7,"formQuestionOptions":[]}]}"""

    @After
    fun tearDown() {
        // Closing the recorder and the database here keeps one test's requests and rows from
        // reaching the next.
        recorder.close()
        ScheduleTestSupport.closeDatabase()
    }

    /**
     * Joins the old DAO's pending and not-pending rows into one list, read off the main thread
     * through background.
     */
    private fun surveys() = background { db.surveyDao().selectPending(true) + db.surveyDao().selectPending(false) }

    /**
     * orEmpty() turns a null result into an empty list, so callers can count and filter it
     * directly.
     */
    private fun newSurveys(status: SurveyStatus) = background { db.surveyNewDao().selectByStatus(status).orEmpty() }

    /**
     * Lays the list out first so the holder exists; the !! fails the test when the position has no
     * bound row.
     */
    private fun RecyclerView.row(position: Int): View = laidOut().findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * commit() stores the flag synchronously, before FormListActivity is built, so openSurvey
     * reaches the new screens.
     */
    private fun useNewScreens() =
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_enable_survey_new", true).commit()

    /**
     * From the day's list to the survey screen, as the user goes; the old or the new screens, as
     * the setting picks them. Header, the seven questions, footer.
     */
    private fun openSurvey(form: Class<out Activity>, survey: Class<out Activity>): Activity {
        // The schedule date extra is the current time, which makes the list show today's surveys.
        val list = Robolectric.buildActivity(FormListActivity::class.java,
            Intent(app, FormListActivity::class.java).putExtra("extra_schedule_date", System.currentTimeMillis())).setup().get()
        val forms = list.findViewById<RecyclerView>(R.id.recycler_view_forms)
        // The failure message lists the recorded request paths, showing which calls were made when
        // the row never appears.
        assertTrue(recorder.paths().toString(), waitUntil { forms?.adapter?.itemCount == 1 })
        forms.row(0).tap()
        val toForm = shadowOf(list).nextStartedActivity
        assertEquals(form.name, toForm.component?.className)
        val formScreen = Robolectric.buildActivity(form, toForm).setup().get()
        val open = formScreen.findViewById<Button>(R.id.btn_open_survey)
        // The button is tapped only once it reads as "answer survey" and is enabled, that is, once
        // the form has loaded.
        assertTrue(waitUntil { open.text.toString() == app.getString(R.string.answer_survey) && open.isEnabled })
        open.tap()
        val toSurvey = shadowOf(formScreen).nextStartedActivity
        assertEquals(survey.name, toSurvey.component?.className)
        val surveyScreen = Robolectric.buildActivity(survey, toSurvey).setup().get()
        val questions = surveyScreen.findViewById<RecyclerView>(R.id.recycler_view_form_question)
        // Nine items: header, the seven questions of shelfCheck, footer.
        assertTrue(waitUntil { questions.adapter?.itemCount == 9 })
        return surveyScreen
    }

    private fun openOldSurvey() = openSurvey(FormActivity::class.java, SurveyActivity::class.java)

    /** Answers every question the way its row offers. */
    private fun answerAll(survey: Activity) {
        val questions = survey.findViewById<RecyclerView>(R.id.recycler_view_form_question)
        // The photo comes from the camera app (first: the list is made anew after it).
        ScheduleTestSupport.installCameraApp()
        // Row 7 is the photo question; its add button must start an image-capture intent.
        questions.row(7).findViewById<View>(R.id.btn_add).tap()
        val capture = shadowOf(survey).nextStartedActivity
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // Writes a picture into the newest picture file before the result is delivered, so the
        // screen finds an image when RESULT_OK arrives.
        ScheduleTestSupport.takePicture(ScheduleTestSupport.newestPictureFile())
        shadowOf(survey).receiveResult(capture, Activity.RESULT_OK, Intent())
        // The barcode comes back from the scanner screen (first: the list is drawn again then).
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        questions.row(6).findViewById<View>(R.id.btn_scan).performClick()
        val toScanner = shadowOf(survey).nextStartedActivity
        assertEquals(ScanBarcodeActivity::class.java.name, toScanner.component?.className)
        // No camera here: the scanner reads the code it is shown.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(ScanBarcodeActivity::class.java, toScanner).setup().get()
        // onReadSuccess is private, so it is reached by reflection; it sets the scanner's result
        // to the given code.
        ScanBarcodeActivity::class.java.getDeclaredMethod("onReadSuccess", String::class.java)
            .apply { isAccessible = true }.invoke(scanner, "7891000100103")
        // Passes the scanner's own result code and intent back to the survey, as the system would
        // when the scanner finishes.
        shadowOf(survey).receiveResult(toScanner, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        // Waits for the code to appear in row 6 before the text rows are typed.
        assertTrue(waitUntil { questions.row(6).findViewById<EditText>(R.id.edit_text_answer).text.toString() == "7891000100103" })
        // Text is typed into a field that has the focus; leaving the field keeps the answer.
        fun EditText.type(text: String) {
            requestFocus()
            setText(text)
            clearFocus()
        }
        questions.row(1).findViewById<EditText>(R.id.edit_text_answer).type("Front aisle restocked")
        // Facings accepts 0 to 500, so 42 is in range.
        questions.row(2).findViewById<EditText>(R.id.edit_text_answer).type("42")
        (questions.row(3).findViewById<RadioGroup>(R.id.radio_group_answer).getChildAt(1) as RadioButton).performClick()
        // The new screens take one choice at a time: the next waits until the last is through.
        // (Rows may be drawn anew meanwhile: the box is looked up each time.)
        fun brandA() = questions.row(4).findViewById<android.view.ViewGroup>(R.id.checkbox_list_answer)
            .let { boxes -> (0 until boxes.childCount).map { boxes.getChildAt(it) }.filterIsInstance<CheckBox>()[0] }
        assertTrue(waitUntil { brandA().isEnabled })
        brandA().performClick()
        // Waiting again lets the click's save finish before the date row is touched.
        assertTrue(waitUntil { brandA().isEnabled })
        questions.row(5).findViewById<EditText>(R.id.edit_text_answer).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months are zero-based, so month 2 is the one assertAllAnswersSent finds
            // as "03" in the date text.
            updateDate(2024, 2, 5)
            getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        }

    }

    private fun send(survey: Activity, progress: Class<out Activity> = SurveyProgressActivity::class.java): Activity {
        // Intents started before this point are skipped by the loop below.
        survey.findViewById<View>(R.id.btn_send).tap()
        var toProgress: Intent? = null
        // (The scanner's camera permission request went out before.)
        assertTrue(waitUntil { shadowOf(survey).nextStartedActivity?.also { toProgress = it }?.component != null })
        // The captured intent is printed as the failure message when it names the wrong screen.
        assertEquals(toProgress.toString(), progress.name, toProgress!!.component?.className)
        return Robolectric.buildActivity(progress, toProgress).setup().get()
    }

    private fun assertAllAnswersSent() {
        // find returns the recorded survey POST; the !! fails the test when none was sent.
        val body = recorder.find("POST", "/mobile-trade/survey")!!.body
        // Choices go by their option ids: "Empty" and "Brand A".
        listOf("Front aisle restocked", "\"42\"", "[32]", "[41]", "2024-03-05", "7891000100103").forEach {
            assertTrue("$it in $body", body.contains(it))
        }
    }

    @Test
    fun job51SurveyIsFilledInAndSent() {
        // This answer lets the survey POST succeed; without it the send would take the failure
        // path tested below.
        recorder.answer("POST", "/mobile-trade/survey", 200, "{}")
        val survey = openOldSurvey()
        answerAll(survey)
        val progress = send(survey)
        // The check image appearing means the send succeeded; the error text must then stay
        // hidden.
        assertTrue(waitUntil { progress.findViewById<View>(R.id.image_view_check).visibility == View.VISIBLE })
        assertEquals(View.GONE, progress.findViewById<View>(R.id.text_view_error).visibility)
        assertAllAnswersSent()
        // A row that is neither working nor pending is the survey, now sent.
        assertTrue(waitUntil { surveys().any { !it.isWorking && !it.isPending } })
    }

    @Test
    fun aRequiredQuestionLeftEmptyKeepsTheSurveyFromGoing() {
        val survey = openOldSurvey()
        survey.findViewById<RecyclerView>(R.id.recycler_view_form_question).row(1)
            .findViewById<EditText>(R.id.edit_text_answer).setText("Only a note")
        survey.findViewById<View>(R.id.btn_send).tap()
        // No progress screen is started, a dialog is shown instead, and no survey POST reaches the
        // recorder.
        assertEquals(null, shadowOf(survey).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, recorder.find("POST", "/mobile-trade/survey"))
        // What was typed is kept as a draft.
        assertTrue(waitUntil { surveys().any { it.isWorking } })
    }

    @Test
    fun withNoNetworkTheSurveyIsKeptAndSentLater() {
        // No POST answer is registered in this test, and the progress screen then shows the
        // no-connection message.
        val survey = openOldSurvey()
        answerAll(survey)
        val progress = send(survey)
        val error = progress.findViewById<TextView>(R.id.text_view_error)
        assertTrue(waitUntil { error.visibility == View.VISIBLE })
        assertEquals(app.getString(R.string.schedule_no_connection_title), error.text.toString())
        // The survey stays stored as pending, no longer a working draft, so it can go out later.
        assertTrue(surveys().toString(), surveys().any { it.isPending && !it.isWorking })

        recorder.answer("GET", "/ping", 200, "")
        recorder.answer("POST", "/mobile-trade/survey", 200, "{}")
        // Clearing the log means the find below sees only requests made by the resend.
        recorder.requests.clear()
        // sendPendingDailySurveys is called directly, with ping and POST now answered, and must
        // send the stored answers, barcode included.
        com.motorola.ptt.schedule.trade.survey.repository.SurveyRepository(app).sendPendingDailySurveys()
        assertTrue(waitUntil { recorder.find("POST", "/mobile-trade/survey")?.body?.contains("7891000100103") == true })
    }

    @Test
    fun aDropdownWhoseOptionsAreAllSwitchedOffStillOpens() {
        // Turns question 3 into a dropdown and switches off both of its options. The test expects
        // this later answer for the form path to be the one served.
        recorder.answer("GET", "/mobile-trade/form/901", 200, shelfCheck.replace("\"type\":\"MULTIPLE_CHOICE\"", "\"type\":\"DROPDOWN\"").replace(
            """{"id":31,"description":"Full","isActive":true,"order":1},{"id":32,"description":"Empty","isActive":true,"order":2}""",
            """{"id":31,"description":"Full","isActive":false,"order":1},{"id":32,"description":"Empty","isActive":false,"order":2}"""))
        val survey = openOldSurvey()
        val shelfState = survey.findViewById<RecyclerView>(R.id.recycler_view_form_question).row(3)
        // Only the "pick one" line is left.
        assertTrue(waitUntil { shelfState.findViewById<Spinner>(R.id.spinner_answer).count == 1 })
    }

    @Test
    fun job51NewSurveyScreensFillInAndSend() {
        // The flag must be set before openSurvey builds FormListActivity.
        useNewScreens()
        recorder.answer("POST", "/mobile-trade/survey", 200, "{}")
        val survey = openSurvey(FormActivityNew::class.java, SurveyActivityNew::class.java)
        answerAll(survey)
        val progress = send(survey, SurveyProgressActivityNew::class.java)
        assertTrue(waitUntil { progress.findViewById<View>(R.id.image_view_check).visibility == View.VISIBLE })
        assertEquals(View.GONE, progress.findViewById<View>(R.id.text_view_error).visibility)
        assertAllAnswersSent()
        // The photo goes out with the answers.
        assertTrue(recorder.find("POST", "/mobile-trade/survey")!!.body.contains("\"formQuestionId\":7"))
        // On the new screens a sent survey is counted by status SENT in the new DAO.
        assertTrue(waitUntil { newSurveys(SurveyStatus.SENT).size == 1 })
    }

    @Test
    fun aNewSurveyLeftHalfDoneIsKeptAsADraft() {
        useNewScreens()
        val survey = openSurvey(FormActivityNew::class.java, SurveyActivityNew::class.java)
        survey.findViewById<RecyclerView>(R.id.recycler_view_form_question).row(1)
            .findViewById<EditText>(R.id.edit_text_answer).setText("Only a note")
        survey.findViewById<View>(R.id.btn_send).tap()
        // A required question is still empty, so no screen is started and nothing is posted.
        assertEquals(null, shadowOf(survey).nextStartedActivity)
        assertEquals(null, recorder.find("POST", "/mobile-trade/survey"))
        // The draft must have been stored, which gives it an id.
        assertTrue(waitUntil { newSurveys(SurveyStatus.DRAFT).any { it.id != null } })
    }

    @Test
    fun aSearchAloneFeedsTheListWhenTheQuestionsChange() {
        useNewScreens()
        val survey = openSurvey(FormActivityNew::class.java, SurveyActivityNew::class.java) as SurveyActivityNew
        val questions = survey.findViewById<RecyclerView>(R.id.recycler_view_form_question)
        // No question of this form has a theme named so: the search shows none.
        survey.searchByThemePaged("Brand")
        // The search yields no questions, so the list is empty.
        assertTrue(waitUntil { questions.adapter?.itemCount == 0 })
        val lists = mutableListOf<Any>()
        // observeForever hands over the current value at once, so the first entry in lists is the
        // search result already shown.
        survey.surveyViewModel!!.pagedQuestions.observeForever { lists.add(it) }
        // An answer is saved meanwhile: the search's list comes anew, and not the whole list too.
        background { db.questionNewDao().run { update(selectBySurveyId(survey.surveyViewModel!!.currentSurveyNew!!.id!!)
            .first().apply { answer = "Restocked" }) } }
        // Exactly two emissions are expected: the current search result and its refresh. A third
        // within three seconds would mean the full list was also sent to the screen.
        assertFalse(waitUntil(3_000) { lists.size > 2 })
        assertEquals(2, lists.size)
        assertEquals(0, questions.adapter?.itemCount)
    }

    @Test
    fun aRecycledRowIsSetUpForItsNextQuestion() {
        // get() without setup() only creates the activity object, enough to serve as the context
        // for the row views below.
        val screen = Robolectric.buildActivity(SurveyActivityNew::class.java).get()
        val model = SurveyViewModel(app)
        // A header without a theme, bound again to a themed one: its strip is not left at one pixel.
        val header = HeaderItemView(app, model)
        val headers = listOf(FormQuestion(type = FormQuestionType.HEADER), FormQuestion(type = FormQuestionType.HEADER, theme = ThemeItem(1L, "Brand A")))
        // Binding the unthemed header first, then the themed one on the same view, is the
        // recycling case under test.
        header.bind(headers, 0)
        header.bind(headers, 1)
        assertTrue(header.findViewById<View>(R.id.item_background).layoutParams.height > 1)
        // The same case is repeated for the new header view, bound twice at position 0.
        val headerNew = HeaderItemViewNew(screen, model)
        headerNew.bind(QuestionPagedView(QuestionNew(type = FormQuestionType.HEADER)), 0)
        headerNew.bind(QuestionPagedView(QuestionNew(type = FormQuestionType.HEADER, themeName = "Brand A", remoteThemeId = 1L)), 0)
        assertTrue(headerNew.findViewById<View>(R.id.item_background).layoutParams.height > 1)
        // A barcode row bound twice caches a typed answer once, not once for each bind.
        val barcode = BarcodeItemViewNew(screen, model)
        val code = QuestionPagedView(QuestionNew(id = 6L, type = FormQuestionType.BARCODE))
        barcode.bind(code, 0)
        // A second bind of the same question must not leave two text listeners on the field; one
        // typed answer must give one cached entry.
        barcode.bind(code, 0)
        barcode.findViewById<EditText>(R.id.edit_text_answer).setText("789")
        assertEquals(1, model.cachedQuestions.size)
    }

    @Test
    fun aQuestionAddedToTheFormLaterComesWithItsOptions() {
        useNewScreens()
        // The first opening stores the survey under the original seven questions before the form
        // changes.
        openSurvey(FormActivityNew::class.java, SurveyActivityNew::class.java)
        // The form changes meanwhile: the photo question goes, a checkbox question comes.
        recorder.answer("GET", "/mobile-trade/form/901", 200, shelfCheck.replace(
            """{"id":7,"title":"Shelf photo","description":"","isRequired":true,"isActive":true,"type":"PHOTO","order":7,"formQuestionOptions":[]}""",
            """{"id":8,"title":"Displays","description":"","isRequired":true,"isActive":true,"type":"CHECKBOX","order":7,"formQuestionOptions":[
              {"id":81,"description":"Stand","isActive":true,"order":1},{"id":82,"description":"Banner","isActive":true,"order":2}]}"""))
        // Still header, seven questions, footer: the photo question is gone.
        val survey = openSurvey(FormActivityNew::class.java, SurveyActivityNew::class.java)
        val displays = survey.findViewById<RecyclerView>(R.id.recycler_view_form_question).row(7)
        // The new checkbox question takes order 7, so it sits at row 7, where the photo question
        // was.
        assertEquals("Displays", displays.findViewById<TextView>(R.id.question_title).text.toString())
        // Both of its options, Stand and Banner, are shown as boxes.
        assertEquals(2, displays.findViewById<android.view.ViewGroup>(R.id.checkbox_list_answer).childCount)
    }
}
