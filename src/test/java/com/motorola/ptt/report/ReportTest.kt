/*
 * Checks the report feature against the server held by the `stand` rule. setUp signs in, stores a
 * report preference and posts three unit counts for today from two other users. job53 walks the
 * whole path: the drawer opens the report list, then NewReportActivity builds a template,
 * ReportProgressActivity fetches the report, and ReportDetailsActivity shows the table and its
 * total. The other tests call narrower pieces directly: the date-range clamping in
 * ReportTemplateViewModel, the reduce operations and axis closure on the details screen,
 * DoubleMatrix totals, and the error text shown when the server refuses a template.
 */
package com.motorola.ptt.report

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.report.view.ReportListFragment
import com.motorola.ptt.start.ShadowFirebaseCrashlytics
import com.motorola.ptt.ui.NavigationDrawerManager
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.custom.DoubleMatrix
import com.motorola.ptt.report.model.AggregationType
import com.motorola.ptt.report.model.AxisType
import com.motorola.ptt.report.model.Report
import com.motorola.ptt.report.model.ReportOperation
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.report.view.NewReportActivity
import com.motorola.ptt.report.view.ReportDetailsActivity
import com.motorola.ptt.report.view.ReportProgressActivity
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import com.motorola.ptt.servers.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Building and running a report, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class, ShadowFirebaseCrashlytics::class])
class ReportTest {
    /**
     * Each test reaches the server through stand.server(). setUp signs in and posts answers to it,
     * and job53 reads its request log to know when the forms were fetched.
     */
    @get:Rule
    val stand = StandInServerRule()
    /**
     * A getter, so MainApp.getInstance() is called again on every use rather than captured once
     * when the test object is built.
     */
    private val app get() = MainApp.getInstance()
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The date tests add and subtract
     * multiples of it.
     */
    private val day = 86_400_000L

    // The stand-in's "Shelf units" form (a product form) and its question.
    private val question = FormQuestion(remoteId = 9041, title = "Units", type = FormQuestionType.INTEGER)
    /**
     * The form and question ids (904, 9041) are the ones setUp posts its answers under, so a
     * template built from these fields reports on those answers.
     */
    private val form = Form(remoteId = 904, title = "Shelf units", theme = FormTheme.PRODUCT, formQuestions = listOf(question))

    /** Ana, a manager; Bruno (North Pharmacy, Central Market) and Carla (South Mall Store) counted units today. */
    @Before
    fun setUp() {
        // Signs in as the first number; the answers below are sent as the two other numbers, so
        // the signed-in account has no answers of its own.
        signIn(stand.server(), "5511990000001")
        // commit() writes synchronously, so the value is already stored when the activities below
        // read preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("preference_survey_report_status", 1).commit()
        // Today's date is formatted in UTC, and each answer is stamped one second after midnight.
        // This places every answer inside today, and so inside the LAST_WEEK and week intervals
        // the report uses.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .format(System.currentTimeMillis())
        // Each Triple is (user, point of sale, units). The second user posts twice (12 at 302, 8
        // at 301) and the third once (5 at 303). Every post must return 201, or setUp fails before
        // any test runs.
        listOf(Triple("5511990000002", 302, "12"), Triple("5511990000002", 301, "8"), Triple("5511990000003", 303, "5")).forEach { (user, pos, units) ->
            assertEquals(201, sendAs(stand.server(), user, "POST", "portal/mobile-trade/survey",
                """{"formId":904,"formVersion":1,"pointOfSaleId":$pos,"answerTimestamp":"$today 00:00:01","surveyData":[{"formQuestionId":9041,"answer":"$units"}]}"""))
        }
    }

    /**
     * Serialises a SUM-by-REGION template over the form above to JSON, the form NewReportActivity
     * takes as its template intent extra. The interval defaults to LAST_WEEK; the date test passes
     * CUSTOM.
     */
    private fun template(interval: AnalyticsWrapper.IntervalOption = AnalyticsWrapper.IntervalOption.LAST_WEEK) = Gson().toJson(
        ReportTemplate(form = form, question = question, aggregationType = AggregationType.SUM, mainAxis = AxisType.REGION, intervalOption = interval)
    )

    /** Picks the entry holding [text] in a searchable list: its dialog, the search, the entry. */
    private fun Spinner.pick(text: String) {
        // The click opens the searchable dialog, and ShadowDialog.getLatestDialog() then returns
        // it.
        performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Depth-first search that returns the view itself when it is of the type, else the first
        // match among its children in order, else null. The EditText and ListView lookups below
        // assert non-null with !!.
        fun <V : View> View.find(type: Class<V>): V? = if (type.isInstance(this)) type.cast(this)
            else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }
        val content = dialog.window!!.decorView
        content.find(EditText::class.java)!!.setText(text)
        // Clicks position 0, the first entry left after the search text has filtered the list.
        content.find(android.widget.ListView::class.java)!!.performItemClick(null, 0, 0)
        // Runs the main looper forward 500 ms so that posted filtering and selection callbacks
        // finish before the caller reads the chosen value.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
    }

    @Test
    fun job53BuildsSendsAndShowsAReport() {
        // The report list from the main screen's drawer; its button opens a new report over the product forms.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // openFromDrawer returns the fragment the REPORTS drawer action shows.
        val reports = openFromDrawer<ReportListFragment>(main, NavigationDrawerManager.DrawerAction.REPORTS)
        // Drains every activity start queued so far, so the nextStartedActivity read after the
        // button click is the one that click started.
        generateSequence { shadowOf(main).nextStartedActivity }.count()
        // The button is clicked only after the form list request has reached the server.
        waitFor("the forms") { stand.server().requests().contains("GET /portal/mobile-trade/company/form") }
        clickLater(reports.requireView().findViewById(R.id.fab_create_template))
        val toNew = shadowOf(main).nextStartedActivity
        assertEquals(NewReportActivity::class.java.name, toNew.component?.className)

        // Form, question, aggregation, axis, dates and name chosen on the form.
        val newReport = Robolectric.buildActivity(NewReportActivity::class.java, toNew).setup().get()
        // Searching "Shelf" leaves only the "Shelf units" form, which pick then chooses.
        newReport.findViewById<Spinner>(R.id.spinner_form).pick("Shelf")
        // Question loading is asynchronous; the template holds question 9041 only once the form's
        // questions have arrived.
        waitFor("the form's questions") { newReport.reportTemplate.question?.remoteId == 9041L }
        newReport.findViewById<Spinner>(R.id.spinner_aggregation).setSelection(0)
        // Index 1 of the axis spinner is asserted below to map to EMPLOYEE, and index 0 of the
        // aggregation spinner to SUM.
        newReport.findViewById<Spinner>(R.id.spinner_axis).setSelection(1)
        newReport.findViewById<View>(R.id.radio_button_report_week).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertEquals(AxisType.EMPLOYEE, newReport.reportTemplate.mainAxis)
        assertEquals(AggregationType.SUM, newReport.reportTemplate.aggregationType)
        newReport.findViewById<EditText>(R.id.edit_text_report_name).setText("Units")
        val send = newReport.findViewById<Button>(R.id.send_btn)
        // The send button must be enabled once form, question, aggregation, axis, dates and name
        // are all set.
        assertTrue(send.isEnabled)
        send.performClick()

        val toProgress = shadowOf(newReport).nextStartedActivity
        assertEquals(ReportProgressActivity::class.java.name, toProgress.component?.className)
        val progress = Robolectric.buildActivity(ReportProgressActivity::class.java, toProgress).setup().get()
        // btn_understand becomes visible only when the report has arrived, which is why the test
        // waits for it before reading the event text.
        waitFor("the report") { progress.findViewById<Button>(R.id.btn_understand).visibility == View.VISIBLE }
        assertEquals("Report ready", progress.findViewById<TextView>(R.id.text_view_event).text.toString())
        clickLater(progress.findViewById<Button>(R.id.btn_understand))

        val toDetails = shadowOf(progress).nextStartedActivity
        val details = Robolectric.buildActivity(ReportDetailsActivity::class.java, toDetails).setup().get()
        // Idles the looper so the details screen has bound its report before the header spinner is
        // touched.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The header dialog selects every employee; the table then sums the units over them.
        details.findViewById<Spinner>(R.id.spinner_axis).dispatchTouchEvent(
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        )
        // Clicking btn_negative closes the header dialog; idling the looper then lets the table
        // rebind.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_negative).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val table = details.findViewById<RecyclerView>(R.id.recycler_view_report_table)
        // Without a measure and layout pass the RecyclerView creates no child rows, and childCount
        // would be 0.
        table.measure(0, 0); table.layout(0, 0, 1000, 2000)
        val rows = (0 until table.childCount).map { i ->
            table.getChildAt(i).findViewById<TextView>(R.id.text_view_report_item_title).text.toString()
        }
        // One column (the units), summed over Bruno (12 + 8) and Carla (5).
        assertEquals(listOf("Units"), rows)
        // The total is cut at the first "." or "," so the check holds whether the value is
        // formatted as 25.0 or 25,0.
        assertEquals("25", details.findViewById<TextView>(R.id.text_view_total_value).text.toString().substringBefore(".").substringBefore(","))
    }

    @Test
    fun dateRangeKeepsStartBeforeEndAndWithinThirtyDays() {
        // The CUSTOM interval is passed so the screen takes its start and end dates from the view
        // model.
        val activity = Robolectric.buildActivity(
            NewReportActivity::class.java,
            Intent(app, NewReportActivity::class.java).putExtra("extra_report_template_value", template(AnalyticsWrapper.IntervalOption.CUSTOM))
        ).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val model = androidx.lifecycle.ViewModelProvider(activity)
            .get(com.motorola.ptt.report.viewmodel.ReportTemplateViewModel::class.java)
        val end = System.currentTimeMillis()
        // A start 40 days before the end is clamped to the 30-day limit: end − 40·day becomes end
        // − 30·day.
        model.startDate.value = end - 40 * day
        model.endDate.value = end
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(end - 30 * day, activity.reportTemplate.startDate)
        // Moving the end to end − 35·day puts it before the current start (end − 30·day). The
        // start is then pulled back to equal the new end.
        model.endDate.value = end - 35 * day
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(end - 35 * day, activity.reportTemplate.startDate)
    }

    @Test
    fun aggregationReducesTheSelectedHeadersOfTheChosenAxis() {
        // The report is built locally and passed as JSON, so the details screen needs no server
        // call for it.
        val report = Report(
            numberOfAnswers = 4,
            values = DoubleMatrix(listOf("N", "S"), listOf("A", "B", "C"), listOf(listOf(2.0, 4.0, 4.0), listOf(1.0, 1.0, 7.0))),
            template = ReportTemplate(name = "r", mainAxis = AxisType.REGION)
        )
        val details = Robolectric.buildActivity(
            ReportDetailsActivity::class.java,
            Intent(app, ReportDetailsActivity::class.java).putExtra("extra_report_value", Gson().toJson(report))
        ).setup().get()
        // Worked values on [2, 4, 4]: SUM is 10; AVERAGE is 10/3; MODE is 4, the value that occurs
        // twice.
        assertEquals(10.0, details.reduce(listOf(2.0, 4.0, 4.0), ReportOperation.SUM)!!, 0.0)
        assertEquals(10.0 / 3, details.reduce(listOf(2.0, 4.0, 4.0), ReportOperation.AVERAGE)!!, 1e-9)
        assertEquals(4.0, details.reduce(listOf(2.0, 4.0, 4.0), ReportOperation.MODE)!!, 0.0)
        // AVERAGE of an empty list yields 0.0, not NaN, and the !! shows reduce does not return
        // null for it.
        assertEquals(0.0, details.reduce(emptyList(), ReportOperation.AVERAGE)!!, 0.0)

        val model = androidx.lifecycle.ViewModelProvider(details)
            .get(com.motorola.ptt.report.viewmodel.ReportViewModel::class.java)
        // The closure takes ((selected indices, operation), axis) and returns the values the table
        // rows show.
        val values = com.motorola.ptt.report.view.ReportDetailsActivityBindValuesOfRecyclerViewItemsClosure(model, details)
        // MAIN lists the cross-axis columns, reduced over the selected main-axis rows; CROSS the rows.
        assertEquals(listOf(1.0, 1.0, 7.0), values(Pair(Pair(listOf(1), ReportOperation.SUM), com.motorola.ptt.report.model.ReportAxisSelected.MAIN)))
        // Rows 0 and 1 summed column by column: A 2+1=3, B 4+1=5, C 4+7=11.
        assertEquals(listOf(3.0, 5.0, 11.0), values(Pair(Pair(listOf(0, 1), ReportOperation.SUM), com.motorola.ptt.report.model.ReportAxisSelected.MAIN)))
        // Columns 0 (A) and 2 (C) summed within each row: N is 2+4=6 and S is 1+7=8.
        assertEquals(listOf(6.0, 8.0), values(Pair(Pair(listOf(0, 2), ReportOperation.SUM), com.motorola.ptt.report.model.ReportAxisSelected.CROSS)))
    }

    @Test
    fun matrixTotalsOfAMainHeaderTakeItsRowAndOfACrossHeaderItsColumn() {
        // Rows are the main axis (regions N, S), columns the cross axis (A, B, C), as the server sends them.
        val matrix = DoubleMatrix(listOf("N", "S"), listOf("A", "B", "C"), listOf(listOf(2.0, 4.0, 4.0), listOf(1.0, 1.0, 7.0)))
        // Rows are summed across: N 2+4+4=10, S 1+1+7=9. Columns are summed down: A 2+1=3, C
        // 4+7=11. The header name alone decides whether a row or a column is taken.
        assertEquals(listOf(10.0, 9.0, 3.0, 11.0), listOf("N", "S", "A", "C").map { matrix.getSum(it) })
        // N averages its three cells to 10/3; A averages its two cells to (2+1)/2 = 1.5.
        assertEquals(listOf(10.0 / 3, 1.5), listOf("N", "A").map { matrix.getAverage(it) })
        // N's mode is 4 (4 occurs twice) and S's mode is 1 (1 occurs twice).
        assertEquals(listOf(4.0, 1.0), listOf("N", "S").map { matrix.getMode(it) })
    }

    @Test
    fun refusedReportsShowTheServersReason() {
        // Opens the progress screen on the template, waits for the error text to become visible,
        // and returns that text.
        fun run(template: ReportTemplate): String {
            val progress = Robolectric.buildActivity(ReportProgressActivity::class.java,
                Intent(app, ReportProgressActivity::class.java).putExtra("extra_report_template_value", Gson().toJson(template))).setup().get()
            waitFor("the error") { progress.findViewById<TextView>(R.id.text_view_error).visibility == View.VISIBLE }
            return progress.findViewById<TextView>(R.id.text_view_error).text.toString()
        }
        val now = System.currentTimeMillis()
        val text = FormQuestion(remoteId = 9013, title = "Notes", type = FormQuestionType.ALPHANUMERIC)
        // An ALPHANUMERIC question under SUM must yield the unsupported-question-type message.
        assertEquals(app.getString(R.string.report_error_question_type_unsupported), run(ReportTemplate(name = "n", startDate = now - day,
            endDate = now, form = form, question = text, aggregationType = AggregationType.SUM, mainAxis = AxisType.EMPLOYEE)))
        // A start two days after the end must yield the invalid-date-range message, even though
        // the question is a valid INTEGER.
        assertEquals(app.getString(R.string.report_error_date_range_invalid), run(ReportTemplate(name = "n", startDate = now,
            endDate = now - 2 * day, form = form, question = question, aggregationType = AggregationType.SUM, mainAxis = AxisType.EMPLOYEE)))
    }
}
