package com.motorola.ptt.monitoring

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.report.openFromDrawer
import com.motorola.ptt.start.ShadowFirebaseCrashlytics
import com.motorola.ptt.ui.NavigationDrawerManager
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.monitoring.view.MonitoringDetailsActivity
import com.motorola.ptt.monitoring.view.MonitoringFragment
import com.motorola.ptt.monitoring.view.MonitoringTaskDetailsActivity
import com.motorola.ptt.report.clickLater
import com.motorola.ptt.report.signIn
import com.motorola.ptt.report.waitFor
import com.motorola.ptt.schedule.task.view.TaskActivitiesFragment
import com.motorola.ptt.servers.StandInServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The monitoring list, one employee's tasks of the day, and one task's details. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class, ShadowFirebaseCrashlytics::class])
class MonitoringTest {
    @get:Rule
    val stand = StandInServerRule()
    /**
     * Read on each access, so it returns the application instance current at that moment.
     */
    private val app get() = MainApp.getInstance()

    private fun RecyclerView.row(i: Int): View {
        // Measuring unspecified and laying out at 1000×2000 makes the RecyclerView create its
        // child views. Index i counts laid-out children from the top.
        measure(0, 0); layout(0, 0, 1000, 2000)
        return getChildAt(i)
    }

    /** The monitoring list, opened from the main screen's drawer. */
    private fun monitoring(username: String): MonitoringFragment {
        signIn(stand.server(), username)
        // The crowd server as a Retrofit base (ContactRepository, which the view model makes) needs its '/'.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("preference_monitoring_status", 1)
            .putString("preference_crowd_management_server", stand.server().baseUrl() + "crowd/").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // generateSequence pulls nextStartedActivity until it returns null, and count() forces it.
        // Later nextStartedActivity calls then see only activities started by the test's taps.
        return openFromDrawer<MonitoringFragment>(main, NavigationDrawerManager.DrawerAction.MONITORING)
            .also { generateSequence { shadowOf(main).nextStartedActivity }.count() }
    }

    @Test
    fun job54MonitorsEmployeesAndOpensOneTask() {
        // Ana manages the company's employees; Bruno has two tasks today.
        val fragment = monitoring("5511990000001")
        val employees = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_monitoring)
        waitFor("the employees") { employees.adapter!!.itemCount == 3 }
        val bruno = employees.row(0)
        assertEquals("Bruno Lima", bruno.findViewById<TextView>(R.id.text_view_employee_name).text.toString())
        clickLater(bruno)

        // This intent comes from the tap, because the earlier ones were drained in monitoring().
        val toDetails = shadowOf(fragment.requireActivity()).nextStartedActivity
        // The employee's id travels as the extra_task_ufmi extra, and the details screen then
        // requests that employee's tasks.
        assertEquals("55*100*2", toDetails.getStringExtra("extra_task_ufmi"))
        val details = Robolectric.buildActivity(MonitoringDetailsActivity::class.java, toDetails).setup().get()
        val tasks = details.findViewById<RecyclerView>(R.id.recycler_view_monitoring_details)
        waitFor("Bruno's tasks") { tasks.adapter!!.itemCount == 2 }
        // Confirms the tasks came from the server, with the id from the extra in the path.
        assertTrue(stand.server().requests().contains("GET /portal/task/55*100*2"))
        val task = tasks.row(0)
        assertEquals("Restock Central Market", task.findViewById<TextView>(R.id.text_view_task_name).text.toString())
        clickLater(task)

        val toTask = shadowOf(details).nextStartedActivity
        assertEquals(MonitoringTaskDetailsActivity::class.java.name, toTask.component?.className)
        val taskScreen = Robolectric.buildActivity(MonitoringTaskDetailsActivity::class.java, toTask).setup()
        val taskDetails = taskScreen.get()
        // Runs the work posted during setup so the titles are filled in before being read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Bruno Lima", taskDetails.findViewById<TextView>(R.id.text_view_toolbar_title).text.toString())
        assertEquals("Restock Central Market", taskDetails.findViewById<TextView>(R.id.text_view_task).text.toString())

        // Ana opens the activities tab and turns the device: the tab and the task's activities stay.
        taskDetails.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        // recreate destroys the activity and builds a new instance from its saved state, as a
        // rotation does. get() then returns the new instance.
        taskScreen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val turned = taskScreen.get()
        assertFalse(turned.isFinishing)
        assertEquals(1, turned.findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition)
        assertTrue(turned.supportFragmentManager.findFragmentById(R.id.task_details_frame) is TaskActivitiesFragment)
        // The progress text reads done out of total activities; "0/3" expects three activities,
        // none done.
        assertEquals("0/3", turned.findViewById<TextView>(R.id.text_view_progress).text.toString())
    }

    @Test
    fun aRefusalShowsTheErrorInsteadOfTheList() {
        // Bruno is no manager: the server refuses him the list.
        val fragment = monitoring("5511990000002")
        // The error group is shown instead of the list after the server refuses the request.
        waitFor("the error") { fragment.requireView().findViewById<Group>(R.id.group_error).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.monitoring_generic_error_description),
            fragment.requireView().findViewById<TextView>(R.id.text_view_error).text.toString())
    }
}
