/*
 * Drives task creation from a duplicated task through Robolectric. creationScreen builds
 * TaskCreationActivity from a Gson-serialised Task in its extra. choosePointOfSale walks from the
 * selector through the details screen and feeds each result back up the chain. send follows the
 * send button to the progress screen. The first test runs against the server held by
 * StandInServerRule and reads the created task back from it. The second routes requests to a
 * RequestRecorder that answers 409, and tearDown restores the default time zone that the first
 * test changes.
 */
package com.motorola.ptt.schedule

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.report.signIn
import com.motorola.ptt.schedule.ScheduleTestSupport.app
import com.motorola.ptt.schedule.ScheduleTestSupport.laidOut
import com.motorola.ptt.schedule.ScheduleTestSupport.tap
import com.motorola.ptt.schedule.ScheduleTestSupport.waitUntil
import com.motorola.ptt.schedule.task.management.view.PointOfSaleDetailsActivity
import com.motorola.ptt.schedule.task.management.view.PointOfSaleSelectorActivity
import com.motorola.ptt.schedule.task.management.view.TaskCreationActivity
import com.motorola.ptt.schedule.task.management.view.TaskCreationProgressActivity
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.servers.StandInServerRule
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A manager duplicates a task from the monitoring details into a new one, picks its point
 * of sale from the portal's list, and sends it (to the back-end stand-in); the portal may refuse it
 * for a clash with another task of the employee.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class TaskCreationTest {
    /**
     * The rule's server keeps the tasks that are posted, so the first test can read the created
     * task back from it.
     */
    @get:Rule
    val stand = StandInServerRule()
    private val recorder = RequestRecorder()
    /**
     * Saved when the instance is built, before any test changes the default, so tearDown can put
     * it back.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
        recorder.close()
        ScheduleTestSupport.closeDatabase()
    }

    /** The creation screen as the monitoring details' duplicate action opens it. */
    private fun creationScreen(): TaskCreationActivity {
        // A task as it comes from monitoring: remote id, title, description and one PHOTO
        // activity. The creation screen should carry these over.
        val task = Task(remoteId = 603, title = "Visit South Mall Store", description = "Monthly visit",
            activities = listOf(TaskActivity(remoteId = 9, description = "Photograph the shelf", evidenceType = TaskActivityEvidenceType.PHOTO)))
        val intent = Intent(app, TaskCreationActivity::class.java).putExtra("extra_task_value", Gson().toJson(task))
        return Robolectric.buildActivity(TaskCreationActivity::class.java, intent).setup().get()
    }

    /** Chooses the portal's first point of sale, through the list and its details. */
    private fun choosePointOfSale(creation: TaskCreationActivity) {
        creation.findViewById<android.view.View>(R.id.btn_choose_location).tap()
        val toSelector = shadowOf(creation).nextStartedActivity
        assertEquals(PointOfSaleSelectorActivity::class.java.name, toSelector.component?.className)
        val selector = Robolectric.buildActivity(PointOfSaleSelectorActivity::class.java, toSelector).setup().get()
        val list = selector.findViewById<RecyclerView>(R.id.recycler_view_point_of_sales)
        // The portal's list is expected to hold three points of sale; the first row is chosen.
        assertTrue(waitUntil { list.adapter?.itemCount == 3 })
        list.laidOut().findViewHolderForAdapterPosition(0)!!.itemView.tap()

        val toDetails = shadowOf(selector).nextStartedActivity
        val details = Robolectric.buildActivity(PointOfSaleDetailsActivity::class.java, toDetails).setup().get()
        details.findViewById<Button>(R.id.btn_choose_location).tap()
        // The details screen ends with a result; passing it to the selector is expected to finish
        // the selector, which then hands its own result to the creation screen.
        val chosen = shadowOf(details).resultIntent
        shadowOf(selector).receiveResult(toDetails, shadowOf(details).resultCode, chosen)
        assertTrue(selector.isFinishing)
        shadowOf(creation).receiveResult(toSelector, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
    }

    private fun send(creation: TaskCreationActivity): TaskCreationProgressActivity {
        val send = creation.findViewById<Button>(R.id.btn_send)
        // Sending needs a title and a point of sale; the button is checked before the tap so a
        // disabled button fails here rather than later.
        assertTrue(send.isEnabled)
        send.tap()
        val toProgress = shadowOf(creation).nextStartedActivity
        assertEquals(TaskCreationProgressActivity::class.java.name, toProgress.component?.className)
        return Robolectric.buildActivity(TaskCreationProgressActivity::class.java, toProgress).setup().get()
    }

    @Test
    fun job50DuplicatedTaskGetsItsPointOfSaleAndIsCreated() {
        // Ana, a manager (employee 101); the screen proposes the next half hour of today: the
        // device's time zone is one where it is about noon, so that start is ahead on the same day.
        signIn(stand.server(), "5511990000001")
        // Committed at once, so the creation screen reads employee 101 when it builds the task.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("preference_employee_id", 101L).commit()
        // The offset is 12 minus the current UTC hour. For example, at 15:00 UTC it gives "GMT-3",
        // where it is 12:00, so the next half hour still falls today. %+d keeps the sign for
        // positive offsets.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))))
        val creation = creationScreen()
        assertEquals("Visit South Mall Store", creation.findViewById<EditText>(R.id.edit_text_title).text.toString())
        choosePointOfSale(creation)
        assertEquals("Central Market", creation.findViewById<TextView>(R.id.text_view_location).text.toString())

        val progress = send(creation)
        // The progress screen reports the task list as updated once the server has accepted the
        // task.
        assertTrue(waitUntil { progress.findViewById<TextView>(R.id.text_view_event).text.toString() == app.getString(R.string.tasks_list_updated) })
        assertEquals(Activity.RESULT_OK, shadowOf(progress).resultCode)
        // single() fails unless exactly one stored task belongs to employee 101.
        val task = stand.server().list("tasks").map { it.asJsonObject }.single { it["employeeId"].asLong == 101L }
        assertEquals("Visit South Mall Store", task["title"].asString)
        assertEquals(301L, task["pointOfSaleId"].asLong)
        // The activity from the duplicated task must reach the server with the new task.
        assertEquals("Photograph the shelf", task["activities"].asJsonArray[0].asJsonObject["description"].asString)
    }

    @Test
    fun aClashWithAnotherTaskIsShownWithThatTask() {
        // Only this test routes requests to the recorder; the first test uses the rule's server.
        ScheduleTestSupport.configure(recorder)
        // 409 carries the clashing task's id and details; the screen is expected to show its title
        // and end time.
        recorder.answer("POST", "/task", 409, """{"code":409,"tasks":[604],"tasksDetails":[{"title":"Price check","endTime":"16:00"}]}""")
        val creation = creationScreen()
        // Without a title the task cannot be sent.
        creation.findViewById<EditText>(R.id.edit_text_title).setText(" ")
        assertEquals(false, creation.findViewById<Button>(R.id.btn_send).isEnabled)
        creation.findViewById<EditText>(R.id.edit_text_title).setText("Second visit")

        val progress = send(creation)
        val error = progress.findViewById<TextView>(R.id.text_view_error_description)
        assertTrue(waitUntil { error.text.contains("Price check") })
        assertTrue(error.text.contains("16:00"))
        // A refused task ends the progress screen with RESULT_CANCELED, and RESULT_OK in the first
        // test.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(progress).resultCode)
    }
}
