/*
 * Drives the goal screens through Robolectric against canned server answers. setUp hands a
 * RequestRecorder to ScheduleTestSupport and turns the goals preference on. goalsFromSchedule then
 * hosts ScheduleFragment in a bare activity and follows the goals button's intent into
 * MyGoalActivity, which each test builds by hand. The first test serves one goal, checks the query
 * that was sent, and follows the row's intent into GoalDetailsActivity. The second serves nothing
 * and expects the empty group. tearDown closes the recorder and the database so no state carries
 * into the next test.
 */
package com.motorola.ptt.schedule

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.schedule.ScheduleTestSupport.app
import com.motorola.ptt.schedule.ScheduleTestSupport.laidOut
import com.motorola.ptt.schedule.ScheduleTestSupport.tap
import com.motorola.ptt.schedule.ScheduleTestSupport.waitUntil
import com.motorola.ptt.schedule.trade.goal.view.GoalDetailsActivity
import com.motorola.ptt.schedule.trade.goal.view.MyGoalActivity
import com.motorola.ptt.schedule.view.ScheduleFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * With the portal's goal feature on, the schedule leads to the employee's goals of the
 * month (from the trade server) and one goal's details; with no goals the list says so.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class GoalTest {
    private val recorder = RequestRecorder()
    /**
     * Milliseconds in one day, so date(-10 * day) and date(20 * day) put the goal's start ten days
     * back and its deadline twenty days ahead.
     */
    private val day = 24 * 60 * 60 * 1000L
    /**
     * Formats now plus an offset as a yyyy-MM-dd string; the details assertions below (20 days
     * left, 10 days elapsed) rest on the offsets passed in.
     */
    private fun date(offset: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis() + offset))

    @Before
    fun setUp() {
        ScheduleTestSupport.configure(recorder)
        // Written with commit rather than apply, so the flag is stored before any screen reads it;
        // goalsFromSchedule asserts that the goals button is then visible.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_has_goals_portal", true).commit()
    }

    @After
    fun tearDown() {
        recorder.close()
        ScheduleTestSupport.closeDatabase()
    }

    private fun goalsFromSchedule(): MyGoalActivity {
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // replace() needs a container with the content_frame id inside the activity, so a
        // FrameLayout with that id becomes the whole content.
        screen.setContentView(FrameLayout(screen).apply { id = R.id.content_frame })
        // commitNow runs the transaction at once, so the fragment's views exist for the
        // findViewById that follows.
        screen.supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, ScheduleFragment(Intent())).commitNow()
        val goals = screen.findViewById<View>(R.id.btn_goals)
        assertEquals(View.VISIBLE, goals.visibility)
        goals.tap()
        // Robolectric records started activities instead of launching them; the intent is taken
        // from the shadow and its target is built by hand.
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(MyGoalActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(MyGoalActivity::class.java, intent).setup().get()
    }

    @Test
    fun job52GoalsOfTheMonthAndOneGoalsDetails() {
        recorder.answer("GET", "/mobile-trade/goal", 200, """[{"title":"Facings this month","description":"Count 100 facings",
            "formId":901,"formName":"Shelf check","questionTitle":"Facings counted","currentPoints":40,"objectivePoints":100,
            "startDate":"${date(-10 * day)}","deadline":"${date(20 * day)}"}]""")
        val goals = goalsFromSchedule()
        val list = goals.findViewById<RecyclerView>(R.id.recycler_view_goals)
        // The list fills asynchronously; waitUntil polls until the adapter holds the one goal
        // served above.
        assertTrue(waitUntil { list.adapter?.itemCount == 1 })
        val now = Calendar.getInstance()
        // Calendar months count from zero, hence the + 1: a January request must carry month=1,
        // not 0.
        assertTrue(recorder.find("GET", "/mobile-trade/goal")!!.path.endsWith(
            "employeeId=77&year=${now.get(Calendar.YEAR)}&month=${now.get(Calendar.MONTH) + 1}"))
        // laidOut comes before the lookup because findViewHolderForAdapterPosition only finds
        // holders for rows that have been laid out.
        val row = list.laidOut().findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Facings this month", row.findViewById<TextView>(R.id.text_view_goal_title).text.toString())
        assertEquals(app.getString(R.string.form_progress, 40, 100), row.findViewById<TextView>(R.id.text_view_progress).text.toString())
        row.tap()

        val details = Robolectric.buildActivity(GoalDetailsActivity::class.java, shadowOf(goals).nextStartedActivity).setup().get()
        assertEquals("Shelf check", details.findViewById<TextView>(R.id.text_view_survey_related_value).text.toString())
        assertEquals("Facings counted", details.findViewById<TextView>(R.id.text_view_question_related_value).text.toString())
        // 20 is passed twice: once to choose the plural form and once as the number formatted into
        // it.
        assertEquals(app.resources.getQuantityString(R.plurals.goals_days_left, 20, 20),
            details.findViewById<TextView>(R.id.text_view_deadline).text.toString())
        // 40 points in 10 days: 4 a day; 60 to go in 20 days: 3 a day, 120 points projected.
        assertEquals(app.resources.getQuantityString(R.plurals.goals_information_details, 4, 4, 3, 120),
            details.findViewById<TextView>(R.id.text_view_goal_information).text.toString())
    }

    @Test
    fun noGoalsOrNoAnswerShowsTheEmptyList() {
        // No answer is registered for the goal request in this test, so whatever the screen
        // receives must leave it on its empty group.
        val goals = goalsFromSchedule()
        assertTrue(waitUntil { goals.findViewById<View>(R.id.group_empty).visibility == View.VISIBLE })
        assertEquals(View.GONE, goals.findViewById<View>(R.id.group_not_empty).visibility)
    }
}
