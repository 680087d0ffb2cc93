/*
 * Drives the schedule screen end to end under Robolectric. Before each test
 * ScheduleTestSupport.configure routes portal requests into a RequestRecorder, and after it the
 * recorder and the database are closed. Each test seeds the database or scripts a recorder answer,
 * then hosts ScheduleFragment in a bare AppCompatActivity. It then polls with waitUntil until the
 * week list, the day pager or the stored rows reach the expected state. Requests are checked by
 * method and path through recorder.paths(), recorder.requests or recorder.answer.
 */
package com.motorola.ptt.schedule

import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.motorola.ptt.firebase.PushNotificationService
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.schedule.ScheduleTestSupport.background
import com.motorola.ptt.schedule.ScheduleTestSupport.db
import com.motorola.ptt.schedule.ScheduleTestSupport.laidOut
import com.motorola.ptt.schedule.ScheduleTestSupport.tap
import com.motorola.ptt.schedule.ScheduleTestSupport.waitUntil
import com.motorola.ptt.schedule.absence.model.Absence
import com.motorola.ptt.schedule.absence.model.AbsenceType
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.view.ScheduleFragment
import com.motorola.ptt.schedule.workday.model.Workday
import java.text.SimpleDateFormat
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
import org.robolectric.annotation.Config

/**
 * The week on the schedule screen. The screen asks the portal for the week's workdays,
 * tasks and absences; with the portal out of reach it shows what the app stored, and a push message
 * (absences updated) makes it ask again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class WeeklyScheduleTest {
    /**
     * Holds every request the screen sends to the portal. JUnit builds a new test instance per
     * test method, so each test gets its own recorder, and tearDown closes it.
     */
    private val recorder = RequestRecorder()
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It shifts the current time to
     * tomorrow for date(day).
     */
    private val day = 24 * 60 * 60 * 1000L
    /**
     * Formats now plus offset as yyyy-MM-dd in the default time zone, the form the DAOs store
     * dates in. date() is today and date(day) is tomorrow.
     */
    private fun date(offset: Long = 0) =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis() + offset))

    @Before
    fun setUp() = ScheduleTestSupport.configure(recorder)

    @After
    fun tearDown() {
        // The recorder is closed before the database, the reverse of the order in which configure
        // hands it out and the test fills the store.
        recorder.close()
        ScheduleTestSupport.closeDatabase()
    }

    @Test
    fun weekShowsStoredWorkdayTasksAndAbsenceAndRefreshesOnPush() {
        // One shared timestamp for every seeded row. The workday starts one hour (3,600,000 ms)
        // and ends two hours (7,200,000 ms) after it, so it is still upcoming today.
        val now = System.currentTimeMillis()
        // Room work runs inside background. The task's generated local id is what the event row
        // points to, alongside remote id 9.
        background {
            db.workdayDao().insert(Workday(date = date(), startTime = now + 3_600_000, endTime = now + 7_200_000, remoteId = 5))
            val taskId = db.taskDao().insert(Task(remoteId = 9, title = "Visit shop", date = date(), startTimestamp = now))
            db.taskEventDao().insert(TaskEvent(timestamp = now, status = TaskStatus.NEW, taskId = taskId, remoteTaskId = 9))
            // The absence lies on tomorrow's date, so it is only visible after selecting the
            // second day of the week.
            db.absenceDao().insert(Absence(remoteId = 3, description = "Vacation", type = AbsenceType.VACATION, date = date(day)))
        }

        // A plain AppCompatActivity hosts the fragment. Its content is a FrameLayout carrying the
        // content_frame id that the transaction replaces into, and commitNow attaches the fragment
        // before the views are looked up.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity).apply { id = R.id.content_frame })
        // The main screen's drawer opens the schedule with its own intent.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, ScheduleFragment(Intent()))
            .commitNow()

        val week = activity.findViewById<RecyclerView>(R.id.recycler_view_schedule)
        // Seven rows, one per day of the week, appear once the fragment has loaded the week.
        assertTrue(waitUntil { week.adapter?.itemCount == 7 })
        waitUntil { recorder.paths().contains("GET /absence") }
        assertTrue(recorder.paths().toString(), recorder.paths().any { it.startsWith("GET /portal-info/") })
        assertTrue(recorder.paths().toString(), recorder.paths().any { it.startsWith("GET /task/") })
        assertTrue(recorder.paths().toString(), recorder.paths().contains("GET /absence"))

        // Today is selected: its workday and its task are shown.
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // The day pager has two pages. The page at index 1 holds the task list, so the test
        // switches to it before reading tasks.
        assertEquals(2, pager.adapter?.count)
        // The start/stop button appears only after today's stored workday has been loaded.
        assertTrue(waitUntil { activity.findViewById<View>(R.id.fab_start_stop)?.visibility == View.VISIBLE })
        pager.currentItem = 1
        val tasks = activity.findViewById<RecyclerView>(R.id.recycler_view_tasks)
        assertTrue(waitUntil { tasks?.adapter?.itemCount == 1 })
        // laidOut forces a layout pass so that findViewHolderForAdapterPosition finds a bound
        // holder for row 0.
        assertEquals("Visit shop", tasks.laidOut().findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.text_view_task_title).text.toString())

        // Tomorrow holds the absence.
        week.laidOut().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.view_holder_schedule).tap()
        // The absence text stays hidden until a day with an absence is selected.
        val absence = activity.findViewById<TextView>(R.id.text_view_absence)
        assertTrue(waitUntil { absence.visibility == View.VISIBLE })
        assertTrue(absence.text.contains("Vacation"))

        // A push message that the absences changed makes the screen ask the portal again.
        val before = recorder.requests.count { it.path.startsWith("/portal-info/") }
        // Turns on the service_enabled flag in the default preferences before the push is
        // delivered, so the handler runs with the service switched on.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("service_enabled", true).commit()
        // setupService creates the push service through its normal lifecycle, as the system would.
        val push = Robolectric.setupService(PushNotificationService::class.java)
        // The message's data payload carries operation update-absence, the operation that leads to
        // the refresh asserted below.
        val message = RemoteMessage(Bundle().apply {
            putString("from", "YOUR_FCM_SENDER_ID")
            putString("data", """{"operation":"update-absence"}""")
        })
        // Firebase hands messages over on a worker thread.
        Thread { push.onMessageReceived(message) }.apply { start(); join() }
        // Compares against the count taken before the push, since the first load already sent
        // portal-info requests.
        assertTrue(waitUntil { recorder.requests.count { it.path.startsWith("/portal-info/") } > before })
    }

    /** The schedule screen as the main screen's drawer opens it. */
    private fun openSchedule(): AppCompatActivity {
        // Hosts the fragment exactly as the first test does, so each test below starts from a
        // freshly loaded week.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity).apply { id = R.id.content_frame })
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, ScheduleFragment(Intent()))
            .commitNow()
        return activity
    }

    @Test
    fun aTaskFromThePortalWithoutTimeZoneIsShown() {
        // The portal leaves out the task's time zone.
        recorder.answer("GET", "/task/", 200, """[{"id":77,"title":"Price check","startDate":"${date()}","startTime":"10:00",
            "endDate":"${date()}","endTime":"11:00"}]""")
        // The scripted task answer is in place before the screen opens, so the first task request
        // already receives it.
        val activity = openSchedule()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // Waits for both pager pages before switching, because setting currentItem on an empty
        // adapter would not select the task page.
        assertTrue(waitUntil { pager.adapter?.count == 2 })
        pager.currentItem = 1
        val tasks = activity.findViewById<RecyclerView>(R.id.recycler_view_tasks)
        assertTrue(waitUntil { tasks?.adapter?.itemCount == 1 })
        assertEquals("Price check", tasks.laidOut().findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.text_view_task_title).text.toString())
    }

    @Test
    fun anAbsenceOverAClockChangeKeepsEveryDay() {
        // Three days in New York, over the night the clocks go forward.
        recorder.answer("GET", "/absence", 200, """[{"id":4,"type":"VACATION","description":"Vacation",
            "startDate":"2030-03-09","endDate":"2030-03-11","timezone":"America/New_York"}]""")
        // The recorder already holds the scripted absence answer when the fragment makes its first
        // absence request.
        openSchedule()
        assertTrue(waitUntil { recorder.paths().contains("GET /absence") })
        // A lambda that queries the store again on every call, so waitUntil and the assertion each
        // see the current rows for March 2030.
        val stored = { background { db.absenceDao().selectByRange("2030-03-01", "2030-03-31") }.map { it.date } }
        assertTrue(waitUntil { stored().isNotEmpty() })
        // The range runs from the 9th to the 11th, so one row per date, three in all. Each date
        // must appear exactly once even though one of those days is shorter than 24 hours.
        assertEquals(listOf("2030-03-09", "2030-03-10", "2030-03-11"), stored())
    }
}
