/*
 * Exercises the task flow end to end through Robolectric, with a RequestRecorder standing in for
 * the portal's answers. portalHasTask serves task 601 with three activities and an optional event
 * status. openTaskFromSchedule hosts ScheduleFragment, switches to the tasks page and opens the
 * row's TaskDetailsActivity. progressFrom builds whatever progress screen the last tap started.
 * Status, activity and location changes are then checked both in the recorded request bodies and
 * in the Room tables read through background.
 */
package com.motorola.ptt.schedule

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.schedule.ScheduleTestSupport.app
import com.motorola.ptt.schedule.ScheduleTestSupport.background
import com.motorola.ptt.schedule.ScheduleTestSupport.db
import com.motorola.ptt.schedule.ScheduleTestSupport.laidOut
import com.motorola.ptt.schedule.ScheduleTestSupport.tap
import com.motorola.ptt.schedule.ScheduleTestSupport.waitUntil
import com.google.android.gms.location.Geofence
import com.motorola.ptt.schedule.geofence.broadcast.GeofenceBroadcastReceiver
import com.motorola.ptt.schedule.geofence.service.GeofenceJobIntentService
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.repository.TaskRepository
import com.motorola.ptt.schedule.task.view.EndTaskReportActivity
import com.motorola.ptt.schedule.task.view.TaskDetailsActivity
import com.motorola.ptt.schedule.task.view.TaskProgressActivity
import com.motorola.ptt.schedule.view.ScheduleFragment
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A task of the day, as the portal hands it to the schedule screen, opened from its
 * row; started and finished (or reported) through the progress screen; its activities completed
 * with their evidence; leaving and entering its area, as the geofence reports it. Also what happens when the portal refuses a status (the task is gone).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class TaskJobsTest {
    private val recorder = RequestRecorder()
    /**
     * Today in the default locale, used both for the task's dates served by portalHasTask and for
     * the task stored in the geofence test.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    @Before
    fun setUp() = ScheduleTestSupport.configure(recorder)

    @After
    fun tearDown() {
        recorder.close()
        ScheduleTestSupport.closeDatabase()
    }

    /** The portal's task 601 of today, with a plain, a text and a photo activity, in [status]. */
    private fun portalHasTask(status: String? = null) {
        // An ISO UTC timestamp one hour back (3 600 000 ms), so the served event lies in the past
        // of today's task.
        val anHourAgo = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() - 3_600_000))
        // With no status there are no events, so the task arrives as not started.
        val events = if (status == null) "[]"
        else """[{"id":3,"startTime":"$anHourAgo","status":"$status"}]"""
        // The task runs from 08:00 to 23:00 UTC today; its three activities take no evidence, a
        // text and a photo.
        recorder.answer("GET", "/task/", 200, """[{"id":601,"title":"Restock Central Market",
            "description":"Check the shelves","startDate":"$today","startTime":"08:00:00","endDate":"$today",
            "endTime":"23:00:00","timezone":"UTC","activities":[
            {"id":701,"taskId":601,"description":"Talk to the manager","evidenceType":"NONE","activityEvents":[]},
            {"id":702,"taskId":601,"description":"Note missing products","evidenceType":"TEXT","activityEvents":[]},
            {"id":703,"taskId":601,"description":"Photograph the shelf","evidenceType":"PHOTO","activityEvents":[]}],
            "taskEvents":$events}]""")
    }

    /** The connectivity probe gets its answer: the device is online. */
    private fun online() = recorder.answer("GET", "/ping", 200, "")

    /** Opens the schedule, and from today's task row the task's details, as the user does. */
    private fun openTaskFromSchedule(): TaskDetailsActivity {
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        screen.setContentView(FrameLayout(screen).apply { id = R.id.content_frame })
        screen.supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, ScheduleFragment(Intent())).commitNow()
        // The pager is given two pages; page 1 holds the tasks, so it is selected before the list
        // is looked up.
        assertTrue(waitUntil { screen.findViewById<ViewPager>(R.id.view_pager)?.adapter?.count == 2 })
        screen.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        val tasks = screen.findViewById<RecyclerView>(R.id.recycler_view_tasks)
        // Both the row and the stored task are awaited, because the details screen reads the task
        // from Room.
        assertTrue(waitUntil { tasks?.adapter?.itemCount == 1 && background { db.taskDao().selectAll() }.isNotEmpty() })
        tasks.laidOut().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.background_rectangle).tap()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(TaskDetailsActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(TaskDetailsActivity::class.java, intent).setup().get()
    }

    /**
     * Every status change goes through TaskProgressActivity; this takes the intent the given
     * screen last started and builds it.
     */
    private fun progressFrom(screen: android.app.Activity): TaskProgressActivity {
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(TaskProgressActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(TaskProgressActivity::class.java, intent).setup().get()
    }

    /**
     * Collects the events of every stored task, ordered by timestamp, so the last entry is the
     * newest status.
     */
    private fun storedStatuses() = background {
        db.taskDao().selectAll().flatMap { db.taskEventDao().selectByTask(it.id) }.sortedBy { it.timestamp }.map { it.status }
    }

    @Test
    fun job46TaskRowOpensItsDetailsAndActivities() {
        portalHasTask()
        val details = openTaskFromSchedule()
        // The outcome of this wait is not asserted; it only lets the title load before the exact
        // checks below.
        waitUntil { details.findViewById<TextView>(R.id.text_view_task)?.text?.isNotEmpty() == true }
        assertEquals("Restock Central Market", details.findViewById<TextView>(R.id.text_view_task).text.toString())
        assertEquals("Check the shelves", details.findViewById<TextView>(R.id.text_view_task_description).text.toString())
        assertEquals(app.getString(R.string.task_start_label), details.findViewById<Button>(R.id.btn_send).text.toString())
        assertEquals(View.GONE, details.findViewById<View>(R.id.btn_report).visibility)

        details.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        val activities = details.findViewById<RecyclerView>(R.id.recycler_view_activities)
        assertTrue(waitUntil { activities?.adapter?.itemCount == 3 })
        val rows = activities.laidOut()
        assertEquals("Talk to the manager", rows.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.text_view_description).text.toString())
        // 0 of 3 activities done before the task starts.
        assertEquals("0/3", details.findViewById<TextView>(R.id.text_view_progress).text.toString())
        // A task not started yet keeps its checklist locked.
        assertEquals(0.4f, activities.alpha)
    }

    @Test
    fun job47TaskIsStartedAndFinishedThroughTheProgressScreen() {
        portalHasTask()
        recorder.answer("PUT", "/task/601/status", 200, "{}")
        val opened = openTaskFromSchedule()
        opened.findViewById<Button>(R.id.btn_send).tap()
        val starting = progressFrom(opened)
        assertTrue(waitUntil { starting.findViewById<TextView>(R.id.text_view_event).text.toString() == app.getString(R.string.task_started) })
        assertTrue(recorder.find("PUT", "/task/601/status")!!.body.contains("\"status\":\"WORKING\""))
        // NEW comes from the portal's data and WORKING from the start just sent.
        assertTrue(waitUntil { storedStatuses() == listOf(TaskStatus.NEW, TaskStatus.WORKING) })

        // Back on the details (resumed, it reads the task again) the task is being worked on: it can
        // be finished or reported.
        val details = Robolectric.buildActivity(TaskDetailsActivity::class.java, opened.intent).setup().get()
        assertTrue(waitUntil { details.findViewById<Button>(R.id.btn_send).text.toString() == app.getString(R.string.task_finish_label) })
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.btn_report).visibility)
        // Cleared so that find returns the finish request rather than the earlier start.
        recorder.requests.clear()
        details.findViewById<Button>(R.id.btn_send).tap()
        val finishing = progressFrom(details)
        assertTrue(waitUntil { finishing.findViewById<TextView>(R.id.text_view_event).text.toString() == app.getString(R.string.task_finished) })
        assertTrue(recorder.find("PUT", "/task/601/status")!!.body.contains("\"status\":\"DONE\""))
        assertTrue(waitUntil { storedStatuses().last() == TaskStatus.DONE })
    }

    @Test
    fun theEndOfTaskReportSendsItsTextAndLeavesTheTaskPending() {
        // The task is already WORKING, so the report button shows without a start.
        portalHasTask("WORKING")
        recorder.answer("PUT", "/task/601/status", 200, "{}")
        val details = openTaskFromSchedule()
        assertTrue(waitUntil { details.findViewById<View>(R.id.btn_report).visibility == View.VISIBLE })
        details.findViewById<View>(R.id.btn_report).tap()
        val toReport = shadowOf(details).nextStartedActivity
        assertEquals(EndTaskReportActivity::class.java.name, toReport.component?.className)
        val report = Robolectric.buildActivity(EndTaskReportActivity::class.java, toReport).setup().get()
        val send = report.findViewById<Button>(R.id.btn_send)
        // The report cannot be sent until a description is entered.
        assertEquals(false, send.isEnabled)
        report.findViewById<EditText>(R.id.edit_text_description).setText("Shelf was empty, manager away")
        send.tap()
        val progress = progressFrom(report)
        assertTrue(waitUntil { progress.findViewById<TextView>(R.id.text_view_event).text.toString() == app.getString(R.string.task_reported) })
        val body = recorder.find("PUT", "/task/601/status")!!.body
        // A report sends PENDING with the text as observation; the body is the failure message.
        assertTrue(body, body.contains("\"status\":\"PENDING\"") && body.contains("\"observation\":\"Shelf was empty, manager away\""))
        assertTrue(storedStatuses().toString(), waitUntil { storedStatuses().last() == TaskStatus.PENDING })
    }

    @Test
    fun aTaskThePortalNoLongerKnowsIsDeleted() {
        portalHasTask()
        online()
        // 404 with taskNotFound is expected to make the app drop the task.
        recorder.answer("PUT", "/task/601/status", 404, """{"code":404,"description":"taskNotFound"}""")
        val details = openTaskFromSchedule()
        details.findViewById<Button>(R.id.btn_send).tap()
        val progress = progressFrom(details)
        val error = progress.findViewById<TextView>(R.id.text_view_error_description)
        assertTrue(waitUntil { error.visibility == View.VISIBLE })
        assertEquals(app.getString(R.string.task_deleted_error_description), error.text.toString())
        // The refused task is gone from Room as well as reported on screen.
        assertTrue(waitUntil { background { db.taskDao().selectAll() }.isEmpty() })
    }

    @Test
    fun job48ActivitiesAreCompletedWithTheirEvidence() {
        portalHasTask("WORKING")
        online()
        recorder.answer("PUT", "/task/601/activity", 200, "{}")
        val details = openTaskFromSchedule()
        details.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        val activities = details.findViewById<RecyclerView>(R.id.recycler_view_activities)
        assertTrue(waitUntil { activities?.adapter?.itemCount == 3 })
        // Alpha 1 shows the checklist unlocked for a WORKING task.
        assertEquals(1f, activities.alpha)

        // The plain activity is checked by a tap.
        activities.laidOut().findViewHolderForAdapterPosition(0)!!.itemView.tap()
        // Each activity completion is a PUT naming the activity id; the recorded paths help
        // diagnose a missing request.
        assertTrue(recorder.paths().toString(), waitUntil { recorder.find("PUT", "/task/601/activity") != null })
        assertTrue(recorder.find("PUT", "/task/601/activity")!!.body.contains("\"activityId\":701"))
        assertTrue(waitUntil { details.findViewById<TextView>(R.id.text_view_progress).text.toString() == "1/3" })

        // The text activity takes its report in the bottom sheet.
        recorder.requests.clear()
        activities.laidOut().findViewHolderForAdapterPosition(1)!!.itemView.tap()
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.edit_text_description).setText("Brand B missing")
        sheet.findViewById<View>(R.id.btn_send).tap()
        assertTrue(waitUntil { recorder.find("PUT", "/task/601/activity") != null })
        val body = recorder.find("PUT", "/task/601/activity")!!.body
        assertTrue(body, body.contains("\"activityId\":702") && body.contains("Brand B missing"))
        assertTrue(waitUntil { details.findViewById<TextView>(R.id.text_view_progress).text.toString() == "2/3" })

        // The photo activity takes its picture with the camera app.
        ScheduleTestSupport.installCameraApp()
        recorder.requests.clear()
        activities.laidOut().findViewHolderForAdapterPosition(2)!!.itemView.tap()
        val capture = shadowOf(details).nextStartedActivity
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        ScheduleTestSupport.takePicture(ScheduleTestSupport.newestPictureFile())
        shadowOf(details).receiveResult(capture, android.app.Activity.RESULT_OK, Intent())
        assertTrue(waitUntil { recorder.find("PUT", "/task/601/activity") != null })
        val photo = recorder.find("PUT", "/task/601/activity")!!.body
        // The photo event must carry PHOTO as its type and non-empty data.
        assertTrue(photo, photo.contains("\"activityId\":703") && photo.contains("\"type\":\"PHOTO\"") &&
            !photo.contains("\"data\":\"\""))
        assertTrue(waitUntil { details.findViewById<TextView>(R.id.text_view_progress).text.toString() == "3/3" })
        // Every activity event reached the portal, so none is left pending in Room.
        val stored = background { db.taskActivityEventDao().selectPendingTaskActivityEvents() }
        assertEquals(emptyList<Any>(), stored)
    }

    /** What Play services hand the receiver when the device crosses the task's area. */
    private fun geofenceIntent(transition: Int, requestId: String): Intent {
        // Builds a real Geofence with this request id so the receiver can read it back from the
        // intent. The coordinates and radius do not matter to the assertions.
        val geofence = Geofence.Builder().setRequestId(requestId).setCircularRegion(-23.55, -46.66, 150f)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).build()
        // The geofence is written to a parcel and marshalled to bytes, the form the extras below
        // hold; the parcel is recycled once copied.
        val parcel = Parcel.obtain()
        (geofence as Parcelable).writeToParcel(parcel, 0)
        val bytes = parcel.marshall().also { parcel.recycle() }
        // The extras use the keys under which the location library reads a geofencing event from
        // an intent.
        return Intent(app, GeofenceBroadcastReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes))
    }

    /** The receiver queues the work; the system then runs it in the service. */
    private fun crossArea(intent: Intent) {
        // onReceive is called directly; it must queue a job for GeofenceJobIntentService rather
        // than do the work itself.
        GeofenceBroadcastReceiver().onReceive(app, intent)
        assertTrue(app.getSystemService(JobScheduler::class.java).allPendingJobs.any {
            it.service.className == GeofenceJobIntentService::class.java.name
        })
        val service = Robolectric.setupService(GeofenceJobIntentService::class.java)
        // onHandleWork is not public, so it is reached by reflection on a service set up by
        // Robolectric, standing for the system running the queued job.
        GeofenceJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, intent)
    }

    @Test
    fun job49LeavingAndReenteringTheTaskAreaIsReported() {
        online()
        recorder.answer("POST", "/task/601/location-event", 200, "{}")
        // The task is stored locally first. The geofence request id "601;<local id>" pairs the
        // remote id with the local one.
        val task = background { TaskRepository(app).add(Task(remoteId = 601, title = "Restock", date = today)) }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // Leaving the area must post OUT_OF_RANGE and raise a single warning notification.
        crossArea(geofenceIntent(Geofence.GEOFENCE_TRANSITION_EXIT, "601;${task.id}"))
        assertTrue(waitUntil { recorder.find("POST", "/task/601/location-event") != null })
        assertTrue(recorder.find("POST", "/task/601/location-event")!!.body.contains("\"event\":\"OUT_OF_RANGE\""))
        assertEquals(app.getString(R.string.notification_area_warnig_geofence),
            notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        // One location event is stored for the task after the exit.
        assertTrue(waitUntil { background { db.taskLocationEventDao().selectByTaskId(task.id!!) }.size == 1 })

        recorder.requests.clear()
        crossArea(geofenceIntent(Geofence.GEOFENCE_TRANSITION_ENTER, "601;${task.id}"))
        assertTrue(waitUntil { recorder.find("POST", "/task/601/location-event") != null })
        assertTrue(recorder.find("POST", "/task/601/location-event")!!.body.contains("\"event\":\"WITHIN_RANGE\""))
        // Entering again must post WITHIN_RANGE and clear the warning.
        assertEquals(0, notifications.allNotifications.size)
        val stored = background { db.taskLocationEventDao().selectByTaskId(task.id!!) }
        // Both events stay stored, and neither is pending because both were posted.
        assertEquals(listOf(false, false), stored.map { it.isPending })
    }
}
