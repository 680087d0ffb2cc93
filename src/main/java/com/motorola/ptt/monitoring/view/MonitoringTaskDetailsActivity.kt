/*
 * Shows one task of a monitored employee. onCreate decodes the task from the launching intent with
 * Gson, puts the employee's photo and name in the toolbar, and builds two tabs whose selection
 * swaps the fragment in one frame. showTab always builds a new fragment from the same decoded
 * Task, which is null when the JSON is missing or unreadable.
 */
package com.motorola.ptt.monitoring.view

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.view.TaskActivitiesFragment
import com.motorola.ptt.schedule.task.view.TaskDetailsFragment
import de.hdodenhof.circleimageview.CircleImageView

/**
 * One task of a monitored employee, read only: the task details and its activities, in two tabs.
 * The task comes as JSON in "extra_task_value", the employee in "extra_task_ufmi" and "name".
 */
class MonitoringTaskDetailsActivity : BaseActivity() {

    private var task: Task? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monitoring_task_details)

        // Missing extras become empty strings, so Profile and the title get "" rather than null.
        val employeeUfmi = intent.getStringExtra("extra_task_ufmi") ?: ""
        val employeeName = intent.getStringExtra("name") ?: ""
        // A parse failure is only logged; the screen stays open and both tabs are built with a
        // null task.
        task = try {
            Gson().fromJson(intent.getStringExtra("extra_task_value"), Task::class.java)
        } catch (e: Exception) {
            OLog.e(TAG, "Could not read the task: $e")
            null
        }

        val toolbar = findViewById<Toolbar>(R.id.tool_bar_image)
        ProfileUtils.loadImage(
            Profile(employeeUfmi, employeeName),
            toolbar.findViewById<CircleImageView>(R.id.image_view_toolbar_photo)
        )
        toolbar.findViewById<TextView>(R.id.text_view_toolbar_title).text = employeeName
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After a recreation the tab of the restored fragment is selected again, and its fragment
        // is replaced by one built with the task (a restored one has none).
        val shownTab = if (supportFragmentManager.findFragmentById(R.id.task_details_frame) is TaskActivitiesFragment) ACTIVITIES_TAB else DETAILS_TAB
        findViewById<TabLayout>(R.id.tab_layout).apply {
            addTab(newTab().setText(R.string.monitoring_task_details_tab))
            addTab(newTab().setText(R.string.monitoring_task_activities_tab))
            // The tab is selected before the listener is added, so this selection never calls
            // showTab; the explicit call below shows the fragment once.
            getTabAt(shownTab)?.select()
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
                override fun onTabUnselected(tab: TabLayout.Tab) = Unit
                override fun onTabReselected(tab: TabLayout.Tab) = Unit
            })
        }

        showTab(shownTab)
    }

    private fun showTab(position: Int) {
        val fragment = if (position == DETAILS_TAB) {
            TaskDetailsFragment(task)
        } else {
            TaskActivitiesFragment(task, isViewOnly = true)
        }
        // replace drops whatever fragment held the frame, so each tab switch rebuilds the other
        // tab's fragment from scratch.
        supportFragmentManager.beginTransaction()
            .replace(R.id.task_details_frame, fragment)
            .commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up just finishes, going back to the screen beneath this one.
        finish()
        return true
    }

    companion object {
        private const val TAG = "MonitoringTaskDetailsActivity"
        /**
         * Tab positions follow the order of the addTab calls in onCreate.
         */
        private const val DETAILS_TAB = 0
        private const val ACTIVITIES_TAB = 1
    }
}
