/*
 * Robolectric tests that drive the schedule screen, the workday progress screen and the report
 * screens against a local database and a request recorder, checking which workday events reach the
 * portal and when. Each test stores a workday row, and sometimes earlier events or tasks, through
 * ScheduleTestSupport's db on a background thread. It then builds the screens, taps views and
 * polls with waitUntil. Finally it inspects started intents, view text, pending events or the
 * recorded PUT requests. setUp hands the recorder to ScheduleTestSupport.configure, and tearDown
 * closes the recorder before closing the database.
 */
package com.motorola.ptt.schedule

import android.Manifest
import android.app.Activity
import android.provider.MediaStore
import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.schedule.ScheduleTestSupport.app
import com.motorola.ptt.schedule.ScheduleTestSupport.background
import com.motorola.ptt.schedule.ScheduleTestSupport.db
import com.motorola.ptt.schedule.ScheduleTestSupport.laidOut
import com.motorola.ptt.schedule.ScheduleTestSupport.tap
import com.motorola.ptt.schedule.ScheduleTestSupport.waitUntil
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.view.ScheduleFragment
import com.motorola.ptt.schedule.workday.model.Evidence
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.model.WorkdayStatus
import com.motorola.ptt.schedule.workday.repository.WorkdayEventRepository
import com.motorola.ptt.schedule.workday.repository.WorkdayEventRepositoryAddWorkdayEventClosure
import com.motorola.ptt.schedule.workday.view.OutOfToleranceWorkdayActivity
import com.motorola.ptt.schedule.workday.view.SkipWorkdayActivity
import com.motorola.ptt.schedule.workday.view.WorkdayDelayActivity
import com.motorola.ptt.schedule.workday.view.WorkdayLocationCallback
import com.motorola.ptt.schedule.workday.view.WorkdayProgressActivity
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationResult
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel.WorkdayEventTiming
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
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
import retrofit2.Call
import retrofit2.Response

/**
 * Recording workday events from the workday screen, the tolerance rules that send an early
 * or late start to the out-of-tolerance report, the events the day allows after each step, and
 * what becomes of an event the portal cannot take (offline) or refuses.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class WorkdayEventTest {
    /**
     * Collects the HTTP requests the code under test makes; tests look one up by method and path
     * with find, count them, or clear the list to watch only later requests.
     */
    private val recorder = RequestRecorder()
    /**
     * One minute in milliseconds, so offsets read as minutes: 5 * minute is 300,000 ms.
     */
    private val minute = 60_000L
    /**
     * Today's date as yyyy-MM-dd in the default locale, used as the date of every workday the
     * tests create.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    @Before
    fun setUp() = ScheduleTestSupport.configure(recorder)

    @After
    fun tearDown() {
        recorder.close()
        ScheduleTestSupport.closeDatabase()
    }

    /**
     * Inserts a workday that starts at now + startOffset and ends at now + 8 * 60 * minute
     * (28,800,000 ms later), with remoteId 5, which is why the expected requests go to
     * /workday/5/workday-event. A negative startOffset gives a start already past. Each category
     * in events is stored by its ordinal as an event timestamped one minute before now. tolerance
     * defaults to null.
     */
    private fun storeWorkday(startOffset: Long, tolerance: Int? = null, events: List<WorkdayEventCategory> = emptyList()): Workday {
        val now = System.currentTimeMillis()
        val workday = Workday(date = today, startTime = now + startOffset, startTimeTolerance = tolerance,
            endTime = now + 8 * 60 * minute, remoteId = 5)
        return background {
            // The id returned by the insert is written back so the events below and the caller
            // refer to the stored row.
            workday.id = db.workdayDao().insert(workday)
            events.forEach { db.workdayEventDao().insert(WorkdayEvent(category = it.ordinal, timestamp = now - minute, workdayId = workday.id)) }
            workday
        }
    }

    /**
     * Builds a bare activity, gives it a FrameLayout with the content_frame id and commits a
     * ScheduleFragment with commitNow, so the fragment is attached before the activity is
     * returned.
     */
    private fun scheduleScreen(): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity).apply { id = R.id.content_frame })
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, ScheduleFragment(Intent())).commitNow()
        return activity
    }

    /** Hosts the schedule screen as the main screen does: its frame is laid out in onCreate, so a recreated screen comes back into it. */
    class ScheduleHost : AppCompatActivity() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = R.id.content_frame })
            // Only on a first creation: after recreate, the fragment manager restores the fragment
            // into the frame, and committing again would replace the restored one with a new
            // fragment.
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction().replace(R.id.content_frame, ScheduleFragment(Intent())).commitNow()
            }
        }
    }

    @Test
    fun theWorkdayAndTasksAreStillShownWhenTheScreenIsRecreated() {
        // A workday starting in five minutes plus one task stored with a NEW event, so both the
        // workday tab and the tasks tab have content to restore.
        storeWorkday(startOffset = 5 * minute)
        background {
            val taskId = db.taskDao().insert(Task(remoteId = 9, title = "Visit shop", date = today, startTimestamp = System.currentTimeMillis()))
            db.taskEventDao().insert(TaskEvent(timestamp = System.currentTimeMillis(), status = TaskStatus.NEW, taskId = taskId, remoteTaskId = 9))
        }
        val controller = Robolectric.buildActivity(ScheduleHost::class.java).setup()
        assertTrue(waitUntil { controller.get().findViewById<View>(R.id.fab_start_stop)?.visibility == View.VISIBLE })
        // A rotation: the system makes the screen and its tabs again from their saved state.
        controller.recreate()
        val screen = controller.get()
        assertTrue(waitUntil { screen.findViewById<View>(R.id.fab_start_stop)?.visibility == View.VISIBLE })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layout_empty_workday).visibility)
        // Index 1 is the tasks tab; switching to it makes its RecyclerView bind the single stored
        // task.
        screen.findViewById<androidx.viewpager.widget.ViewPager>(R.id.view_pager).currentItem = 1
        assertTrue(waitUntil { screen.findViewById<RecyclerView>(R.id.recycler_view_tasks)?.adapter?.itemCount == 1 })
    }

    @Test
    fun startGoesThroughTheProgressScreenAndIsKeptWhileOffline() {
        // No tolerance is passed, so the start goes straight to the progress screen instead of the
        // out-of-tolerance report.
        storeWorkday(startOffset = 5 * minute)
        val screen = scheduleScreen()
        assertTrue(waitUntil { screen.findViewById<View>(R.id.fab_start_stop)?.visibility == View.VISIBLE })
        val fab = screen.findViewById<Button>(R.id.fab_start_stop)
        assertEquals(app.getString(R.string.workday_start), fab.text.toString())
        // Robolectric records the started intent instead of launching it, so the progress screen
        // is built below from that intent.
        fab.tap()

        val progressIntent = shadowOf(screen).nextStartedActivity
        assertEquals(WorkdayProgressActivity::class.java.name, progressIntent.component?.className)
        val progress = Robolectric.buildActivity(WorkdayProgressActivity::class.java, progressIntent).setup().get()

        // The failure message lists every recorded path, so a request to the wrong URL shows up.
        assertTrue(recorder.paths().toString(), waitUntil { recorder.find("PUT", "/workday/5/workday-event") != null })
        assertTrue(recorder.find("PUT", "/workday/5/workday-event")!!.body.contains("\"operation\":\"startJourney\""))
        // No answer and no connection: the screen says so and the event waits to be sent.
        val error = progress.findViewById<TextView>(R.id.text_view_error)
        assertTrue(waitUntil { error.visibility == View.VISIBLE })
        assertEquals(app.getString(R.string.schedule_no_connection_title), error.text.toString())
        // The flag that asks for a later send to the server is left set after the failed attempt.
        assertEquals(true, ScheduleTestSupport.pref("should_send_workday_to_server"))
        val pending = background { db.workdayEventDao().selectPendingWorkdayEvents() }
        assertEquals(listOf(WorkdayEventCategory.Start.ordinal), pending.map { it.category })

        // Later, the pending event goes out again.
        recorder.requests.clear()
        WorkdayEventRepository(app).sendPendingWorkdayEvents()
        assertTrue(waitUntil { recorder.find("PUT", "/workday/5/workday-event") != null })
    }

    @Test
    fun toleranceDecidesWhetherAStartNeedsAReport() {
        val viewModel = WorkdayViewModel(app)
        // Builds a workday with a 10-minute tolerance. Starting 30 minutes ahead is outside it on
        // the early side (BEFORE), 30 minutes late is AFTER, and 5 minutes ahead is inside it
        // (NOTHING). A startTime of 0 with no tolerance argument also gives NOTHING.
        fun timing(offset: Long) = viewModel.workdayTolerance(
            Workday(id = 1, date = today, startTime = System.currentTimeMillis() + offset, startTimeTolerance = 10),
            WorkdayEventCategory.Start)
        assertEquals(WorkdayEventTiming.BEFORE.value, timing(30 * minute))
        assertEquals(WorkdayEventTiming.AFTER.value, timing(-30 * minute))
        assertEquals(WorkdayEventTiming.NOTHING.value, timing(5 * minute))
        assertEquals(WorkdayEventTiming.NOTHING.value,
            viewModel.workdayTolerance(Workday(id = 1, date = today, startTime = 0L), WorkdayEventCategory.Start))

        // Starting half an hour early asks for the out-of-tolerance report first.
        storeWorkday(startOffset = 30 * minute, tolerance = 10)
        val screen = scheduleScreen()
        assertTrue(waitUntil { screen.findViewById<View>(R.id.fab_start_stop)?.visibility == View.VISIBLE })
        val fab = screen.findViewById<Button>(R.id.fab_start_stop)
        fab.tap()
        // The -1 default means a missing extra fails the check instead of matching by chance.
        val report = shadowOf(screen).nextStartedActivity
        assertEquals(OutOfToleranceWorkdayActivity::class.java.name, report.component?.className)
        assertEquals(WorkdayEventCategory.StartOutOfTolerance.ordinal, report.getIntExtra("extra_workday_event", -1))
    }

    @Test
    fun eachStepAllowsOnlyTheNextEvents() {
        // A workday that started a minute ago with a Start event already stored.
        storeWorkday(startOffset = -minute, events = listOf(WorkdayEventCategory.Start))
        val screen = scheduleScreen()
        // Once started the workday can be ended (or ended earlier), no longer delayed or skipped.
        assertTrue(waitUntil { screen.findViewById<Button>(R.id.fab_start_stop)?.text?.toString() == app.getString(R.string.workday_end) })
        // The report button opens a sheet whose options waitForReportOptions reads from the latest
        // dialog.
        screen.findViewById<View>(R.id.fab_report).tap()
        val options = waitForReportOptions()
        assertEquals(listOf(app.getString(R.string.workday_end_earlier_title)), options)
    }

    @Test
    fun beforeStartingTheDayCanBeSkipped() {
        // An hour before the start, with no events, the sheet offers delay, end earlier and skip,
        // in that order.
        val workday = storeWorkday(startOffset = 60 * minute)
        val screen = scheduleScreen()
        assertTrue(waitUntil { screen.findViewById<View>(R.id.fab_report)?.visibility == View.VISIBLE })
        screen.findViewById<View>(R.id.fab_report).tap()
        assertEquals(listOf(R.string.workday_delay_title, R.string.workday_end_earlier_title, R.string.workday_skip_title).map { app.getString(it) },
            waitForReportOptions())

        // The skip screen is built directly, with the workday serialized by Gson into
        // extra_workday_value.
        val skip = Robolectric.buildActivity(SkipWorkdayActivity::class.java,
            Intent(app, SkipWorkdayActivity::class.java).putExtra("extra_workday_value", com.google.gson.Gson().toJson(workday))).setup().get()
        val send = skip.findViewById<Button>(R.id.button_send)
        // Send stays disabled until a report text is entered.
        assertEquals(false, send.isEnabled)
        skip.findViewById<TextView>(R.id.edit_text_report).text = "Sick"
        send.tap()
        val progress = shadowOf(skip).nextStartedActivity
        assertEquals(WorkdayProgressActivity::class.java.name, progress.component?.className)
        assertEquals(WorkdayEventCategory.Skip.ordinal, progress.getIntExtra("extra_workday_category", -1))
        // The progress intent carries the Skip ordinal and the event as a string that includes the
        // typed report.
        assertTrue(progress.getStringExtra("extra_workday_event")!!.contains("Sick"))
    }

    @Test
    fun aRefusedEventIsKeptToBeSentAgain() {
        val workday = storeWorkday(startOffset = 5 * minute)
        val event = WorkdayEvent(category = WorkdayEventCategory.Skip.ordinal, timestamp = System.currentTimeMillis(), workdayId = workday.id)
        // A dynamic proxy implementing Call whose every method returns null, so the callback is
        // driven without any real request.
        val call = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Call::class.java)) { _, _, _ -> null }
        // The closure's onResponse gets a 409 error with a JSON body, and the event must then be
        // among the pending ones.
        @Suppress("UNCHECKED_CAST")
        WorkdayEventRepositoryAddWorkdayEventClosure(WorkdayEventRepository(app), event)
            .onResponse(call as Call<ResponseBody>, Response.error(409, "{}".toResponseBody("application/json".toMediaType())))
        assertTrue(waitUntil { background { db.workdayEventDao().selectPendingWorkdayEvents() }.isNotEmpty() })
    }

    @Test
    fun theFirstEventStartsAWorkdayWithNoEventsYet() {
        // No start time and no stored events, so Start is the first event this workday gets.
        val workday = Workday(id = 1, date = today, remoteId = 5)
        WorkdayViewModel(app).addWorkdayEvent(WorkdayEvent(category = WorkdayEventCategory.Start.ordinal,
            timestamp = System.currentTimeMillis(), workdayId = 1), workday)
        assertEquals(WorkdayStatus.Started, workday.getStatus())
    }

    @Test
    fun eventsFromThePortalAreStoredWhenTheirEvidenceCannotBeFetched() {
        val workday = storeWorkday(startOffset = -minute)
        // The evidence's address cannot be reached.
        val start = WorkdayEvent(category = WorkdayEventCategory.Start.ordinal, timestamp = System.currentTimeMillis(),
            workdayId = workday.id, remoteEvidence = Evidence("", "jpg", "http://127.0.0.1:1/evidence.jpg"))
        // Runs on a background thread; the event row must be stored even though its evidence
        // download failed.
        background { WorkdayEventRepository(app).insertWorkdayEvents(workday.id!!, 5, listOf(start), null) }
        assertEquals(listOf(start.category), background { db.workdayEventDao().selectByWorkday(workday.id!!) }.map { it.category })
    }

    @Test
    fun aMandatoryStartLocationIsCheckedAgainstTheWorkplace() {
        // The workplace as JSON; its coordinates are what each fix below is compared with.
        val office = """{"name":"Acme office","address":"Rua Augusta, 1000","coordinates":"-23.5541,-46.6586","photoReference":""}"""
        val now = System.currentTimeMillis()
        val workday = background {
            Workday(date = today, startTime = now + 5 * minute, endTime = now + 8 * 60 * minute, remoteId = 5,
                location = office, locationTolerance = 200.0, isLocationMandatory = true).apply { id = db.workdayDao().insert(this) }
        }
        // Location permission is granted here, so the screen waits for a fix instead of failing
        // for lack of permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Each call builds a new progress screen for a new Start event from the view model's
        // intent; it first shows the getting-location text.
        fun progress(): WorkdayProgressActivity {
            val start = WorkdayEvent(category = WorkdayEventCategory.Start.ordinal, timestamp = System.currentTimeMillis(), workdayId = workday.id)
            val screen = Robolectric.buildActivity(WorkdayProgressActivity::class.java,
                WorkdayViewModel(app).intentToProgressActivity(start, workday)).setup().get()
            assertEquals(app.getString(R.string.workday_getting_location), screen.findViewById<TextView>(R.id.text_view_event).text.toString())
            return screen
        }
        // The fused location provider's first fix, as it reaches the screen's callback.
        fun fix(screen: WorkdayProgressActivity, latitude: Double, longitude: Double) = WorkdayLocationCallback(screen)
            .onLocationResult(LocationResult.create(listOf(Location("fused").apply { this.latitude = latitude; this.longitude = longitude })))

        // Far from the workplace the start is not sent; the screen offers the way there.
        val away = progress()
        // About 0.046° of latitude and 0.041° of longitude from the workplace, that is kilometres
        // away.
        fix(away, -23.60, -46.70)
        assertEquals(app.getString(R.string.go_there_label), away.findViewById<Button>(R.id.btn_understand).text.toString())
        // At the workplace the start goes out with it.
        val there = progress()
        // About 0.0001° from the workplace in each direction, a few metres away.
        fix(there, -23.5542, -46.6587)
        assertTrue(waitUntil { recorder.find("PUT", "/workday/5/workday-event") != null })
        // Exactly one PUT: the far screen sent nothing, only the near one did.
        assertEquals(1, recorder.requests.count { it.method == "PUT" })
        assertTrue(recorder.find("PUT", "/workday/5/workday-event")!!.body.contains("Acme office"))
        // With no fix in time the start cannot be made.
        val none = progress()
        // Moves the main looper's clock forward 19 seconds without delivering any fix.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(19))
        assertEquals(app.getString(R.string.workday_location_failed_title), none.findViewById<TextView>(R.id.text_view_error).text.toString())
    }

    @Test
    fun aWorkdayThatAsksForEvidenceStartsWithAPhoto() {
        val now = System.currentTimeMillis()
        background {
            Workday(date = today, startTime = now + 5 * minute, endTime = now + 8 * 60 * minute, remoteId = 5,
                evidenceSupport = true).apply { id = db.workdayDao().insert(this) }
        }
        // Installs an app that answers the image-capture intent, so the screen can start it.
        ScheduleTestSupport.installCameraApp()
        val screen = scheduleScreen()
        assertTrue(waitUntil { screen.findViewById<View>(R.id.fab_start_stop)?.visibility == View.VISIBLE })
        screen.findViewById<View>(R.id.fab_start_stop).tap()
        val capture = shadowOf(screen).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)

        // Writes a picture into the newest picture file before the camera result is delivered.
        ScheduleTestSupport.takePicture(ScheduleTestSupport.newestPictureFile())
        // Delivers RESULT_OK to the schedule screen, which then starts the progress screen.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, Intent())

        val toProgress = shadowOf(screen).nextStartedActivity
        assertEquals(WorkdayProgressActivity::class.java.name, toProgress.component?.className)
        Robolectric.buildActivity(WorkdayProgressActivity::class.java, toProgress).setup()
        assertTrue(waitUntil { recorder.find("PUT", "/workday/5/workday-event") != null })
        val body = recorder.find("PUT", "/workday/5/workday-event")!!.body
        // The body must carry both the startJourney operation and an evidence object with data.
        assertTrue(body, body.contains("\"operation\":\"startJourney\"") && body.contains("\"evidence\":{\"data\":\""))
    }

    @Test
    fun aDelayOpensWhenTheWeekHasNoWorkday() {
        // The delay screen is built with no extras, so there is no workday for it to act on.
        val delay = Robolectric.buildActivity(WorkdayDelayActivity::class.java).setup().get()
        delay.findViewById<View>(R.id.button_send).tap()
        // Tapping send starts no other activity.
        assertEquals(null, shadowOf(delay).nextStartedActivity)
    }

    @Test
    fun withoutALocationAStartThatNeedsNoneIsSentOnce() {
        // A workday without isLocationMandatory, so the start does not depend on a fix.
        val workday = storeWorkday(startOffset = 5 * minute)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val start = WorkdayEvent(category = WorkdayEventCategory.Start.ordinal, timestamp = System.currentTimeMillis(), workdayId = workday.id)
        val screen = Robolectric.buildActivity(WorkdayProgressActivity::class.java,
            WorkdayViewModel(app).intentToProgressActivity(start, workday)).setup().get()
        // The provider says twice that it has no location (zzb is its "unavailable" value).
        repeat(2) { WorkdayLocationCallback(screen).onLocationAvailability(LocationAvailability.zzb) }
        assertTrue(waitUntil { recorder.find("PUT", "/workday/5/workday-event") != null })
        // waitUntil(1000) returns false when no second PUT appears during that wait, so the start
        // was sent only once.
        assertFalse(waitUntil(1000) { recorder.requests.count { it.method == "PUT" } > 1 })
    }

    @Test
    fun aMandatoryStartWithoutLocationPermissionKeepsItsResult() {
        // Mandatory location and no permission granted in this test.
        val workday = background {
            Workday(date = today, startTime = System.currentTimeMillis() + 5 * minute, remoteId = 5,
                isLocationMandatory = true).apply { id = db.workdayDao().insert(this) }
        }
        val start = WorkdayEvent(category = WorkdayEventCategory.Start.ordinal, timestamp = System.currentTimeMillis(), workdayId = workday.id)
        val screen = Robolectric.buildActivity(WorkdayProgressActivity::class.java,
            WorkdayViewModel(app).intentToProgressActivity(start, workday)).setup().get()
        val error = screen.findViewById<TextView>(R.id.text_view_error)
        assertTrue(waitUntil { error.text.toString() == app.getString(R.string.schedule_no_connection_title) })
        // Nineteen seconds of looper time later, the same error text is still shown.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(19))
        assertEquals(app.getString(R.string.schedule_no_connection_title), error.text.toString())
    }

    /**
     * Waits until the latest dialog's list has rows, then lays it out so every position has a view
     * holder, and returns each row's description text in adapter order.
     */
    private fun waitForReportOptions(): List<String> {
        var list: RecyclerView? = null
        waitUntil {
            list = findSheetList()
            // Elvis binds tighter than the comparison, so a missing list or adapter counts as 0
            // rows and the wait goes on.
            list?.adapter?.itemCount ?: 0 > 0
        }
        val rows = list!!.laidOut()
        // findViewHolderForAdapterPosition is non-null here only because laidOut has laid out
        // every row.
        return (0 until rows.adapter!!.itemCount).map {
            rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.text_view_description).text.toString()
        }
    }

    /**
     * Null while no dialog has been shown.
     */
    private fun findSheetList(): RecyclerView? =
        org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById(R.id.recycler_view)
}
