package com.motorola.ptt.monitoring

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.monitoring.view.MonitoringDetailsActivity
import com.motorola.ptt.monitoring.view.MonitoringFragment
import com.motorola.ptt.monitoring.view.MonitoringTaskDetailsActivity
import com.motorola.ptt.report.LocalServer
import com.motorola.ptt.report.LocalServer.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import org.robolectric.Shadows.shadowOf

/** Job 54: the monitoring list, one employee's tasks of the day, and one task's details. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class MonitoringTest {
    private val app: MainApp = RuntimeEnvironment.getApplication() as MainApp
    private val server = LocalServer.fresh()

    @Before
    fun setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("preference_workday_server_address", server.url)
            .putString("preference_crowd_management_server", server.url)
            .putString("preference_trade_server_address", server.url)
            .putInt("preference_monitoring_status", 1)
            .commit()
    }


    private fun RecyclerView.row(i: Int): View {
        measure(0, 0); layout(0, 0, 1000, 2000)
        return getChildAt(i)
    }

    @Test
    fun job54MonitorsEmployeesAndOpensOneTask() {
        server.on("GET", "/employee/task-status") {
            LocalServer.Reply(200, """[{"employee":{"name":"Ann Lee","ufmi":"12*34*5"},"task":{"status":"Late","name":"Store visit"}}]""")
        }
        server.on("GET", "/task/12*34*5") {
            LocalServer.Reply(200, """[{"id":91,"member":"12*34*5","title":"Store visit","startDate":"2030-01-02","startTime":"08:00","endDate":"2030-01-02","endTime":"09:00","timezone":"UTC"}]""")
        }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = MonitoringFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitFor { fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_monitoring).adapter!!.itemCount == 1 }

        val row = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_monitoring).row(0)
        assertEquals("Ann Lee", row.findViewById<TextView>(R.id.text_view_employee_name).text.toString())
        assertEquals(app.getString(R.string.task_late_status), row.findViewById<TextView>(R.id.text_view_task_status).text.toString())
        LocalServer.clickLater(row)

        val toDetails = shadowOf(host).nextStartedActivity
        assertEquals("12*34*5", toDetails.getStringExtra("extra_task_ufmi"))
        val details = Robolectric.buildActivity(MonitoringDetailsActivity::class.java, toDetails).setup().get()
        val tasks = details.findViewById<RecyclerView>(R.id.recycler_view_monitoring_details)
        waitFor { tasks.adapter!!.itemCount == 1 }
        assertTrue(server.requestsTo("/task/12*34*5").single().query!!.contains("startDate="))
        val task = tasks.row(0)
        assertEquals("Store visit", task.findViewById<TextView>(R.id.text_view_task_name).text.toString())
        LocalServer.clickLater(task)

        val toTask = shadowOf(details).nextStartedActivity
        assertEquals(MonitoringTaskDetailsActivity::class.java.name, toTask.component?.className)
        val taskDetails = Robolectric.buildActivity(MonitoringTaskDetailsActivity::class.java, toTask).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Ann Lee", taskDetails.findViewById<TextView>(R.id.text_view_toolbar_title).text.toString())
        assertEquals("Store visit", taskDetails.findViewById<TextView>(R.id.text_view_task).text.toString())
    }

    @Test
    fun aServerFailureShowsTheErrorInsteadOfTheList() {
        server.on("GET", "/employee/task-status") { LocalServer.Reply(500, "{}") }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = MonitoringFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitFor { fragment.requireView().findViewById<Group>(R.id.group_error).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.monitoring_generic_error_description),
            fragment.requireView().findViewById<TextView>(R.id.text_view_error).text.toString())
    }
}
