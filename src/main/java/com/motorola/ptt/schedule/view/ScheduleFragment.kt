/*
 * Drives the schedule screen from one ScheduleViewModel shared through the activity: its
 * schedulesResult list fills the horizontal day strip, and its selectedSchedule drives the month
 * label, the absence banner, the clock warning and the tasks tab. The local broadcast receiver is
 * live only between onResume and onPause; it reloads the schedules or, on a feature change,
 * rebuilds the pager first. Each clock check is handed back to the view model as a ClockState.
 */
package com.motorola.ptt.schedule.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Schedule
import com.motorola.ptt.schedule.task.view.TaskAdapter
import com.motorola.ptt.schedule.trade.form.view.FormListFragment
import com.motorola.ptt.schedule.trade.form.view.FormListFragmentNew
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import com.motorola.ptt.schedule.trade.goal.view.MyGoalActivity
import com.motorola.ptt.schedule.workday.view.WorkdayFragment

/**
 * The schedule screen of the main drawer: the seven days from today (ScheduleAdapter), and for the
 * selected day its workday and its tasks in two tabs (SchedulePagerAdapter), a banner for an
 * absence, a warning when the device clock or zone differs from the schedule's, and the day's
 * surveys (the form list) and the way to the employee's goals. The intent that opened the main screen may name the day
 * ("extra_schedule_date", yyyy-MM-dd) and the tab ("extra_is_workday"). Push messages refresh it
 * through local broadcasts.
 */
class ScheduleFragment(private val intent: Intent? = null) : Fragment() {

    /**
     * Stored by ordinal under "preference_clock_status".
     */
    enum class ClockState { SYNCHRONIZED, NOT_SYNCHRONIZED, ADJUSTING }

    /**
     * lateinit: set in onCreate, before any view callback or the receiver, which is registered in
     * onResume, can read it.
     */
    private lateinit var scheduleViewModel: ScheduleViewModel
    private var scheduleAdapter: ScheduleAdapter? = null
    private var pagerAdapter: SchedulePagerAdapter? = null
    /**
     * Makes the intent's date apply only to the first schedules list delivered, so later reloads
     * from onResume or broadcasts keep the user's own choice of day. It lives on the fragment, not
     * the view, so a new view on the same instance won't apply the date again.
     */
    private var dateSelectedFromIntent = false

    private val scheduleReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            OLog.d(TAG, "Received ${intent?.action}")
            when (intent?.action) {
                ACTION_SCHEDULE_UPDATE -> scheduleViewModel.getSchedules()
                ACTION_SCHEDULE_FEATURES_UPDATE -> {
                    // A feature change can add or remove the workday or tasks tab, so the pages
                    // are rebuilt before the schedules reload.
                    setupPages()
                    scheduleViewModel.getSchedules()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called, which adds the sync item.
        setHasOptionsMenu(true)
        // Activity scoped, so the form list opened from here shares the selected day.
        scheduleViewModel = ViewModelProvider(requireActivity()).get(ScheduleViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_schedule, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts empty; the schedulesResult observer below fills it.
        scheduleAdapter = ScheduleAdapter(requireContext(), mutableListOf(), scheduleViewModel)
        view.findViewById<RecyclerView>(R.id.recycler_view_schedule).apply {
            adapter = scheduleAdapter
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        view.findViewById<View>(R.id.image_view_clock_warning)
            .setOnClickListener { ScheduleFragmentOnViewCreatedClockWarningIconClosure(sharedPrefs, this)(it) }
        view.findViewById<View>(R.id.text_view_clock_warning)
            .setOnClickListener { ScheduleFragmentOnViewCreatedClockWarningTextClosure(sharedPrefs, this)(it) }

        view.findViewById<View>(R.id.btn_surveys).setOnClickListener { openFormList() }
        // The employee's goals of the month, when the company's portal has them.
        view.findViewById<View>(R.id.btn_goals).apply {
            visibility = if (MainApp.isGoalFeatureOn()) View.VISIBLE else View.GONE
            setOnClickListener { startActivity(Intent(requireContext(), MyGoalActivity::class.java)) }
        }

        setupPages()
        // With no intent or no extra, the workday tab is wanted.
        val showWorkday = intent?.getBooleanExtra("extra_is_workday", true) ?: true
        // Page 1 only when tasks are asked for and the pager doesn't hold exactly one page. For
        // example, extra_is_workday=false with both features on gives 1; with only the tasks
        // feature on, count is 1, so 0.
        view.findViewById<ViewPager>(R.id.view_pager).currentItem =
            if (showWorkday || pagerAdapter?.count == 1) 0 else 1

        // Observed with viewLifecycleOwner, so delivery stops when the view is destroyed and the
        // observers never touch a dead view.
        scheduleViewModel.schedulesResult.observe(viewLifecycleOwner) { schedules ->
            scheduleAdapter?.setItems(schedules)
            if (!dateSelectedFromIntent) {
                dateSelectedFromIntent = true
                // The yyyy-MM-dd string moves the selection; notifyDataSetChanged rebinds the
                // strip's rows after the selection changes.
                intent?.getStringExtra("extra_schedule_date")?.let {
                    scheduleViewModel.updateSelectedScheduleByDate(it)
                    scheduleAdapter?.notifyDataSetChanged()
                }
            }
        }
        // A null selection is ignored, leaving the previous day's month and banner on screen.
        scheduleViewModel.selectedSchedule.observe(viewLifecycleOwner) { schedule ->
            schedule?.let { showSchedule(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so broadcasts sent while the screen isn't
        // resumed are missed; the getSchedules call below catches up on each return.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            scheduleReceiver,
            IntentFilter().apply {
                addAction(ACTION_SCHEDULE_UPDATE)
                addAction(ACTION_SCHEDULE_FEATURES_UPDATE)
            }
        )
        scheduleViewModel.getSchedules()
        // Checked again on return, since the user may come back from the date settings with a
        // changed clock; the selected day may still be null here.
        updateClockWarning(scheduleViewModel.selectedSchedule.value)
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(scheduleReceiver)
        super.onPause()
    }

    /**
     * One tab per enabled feature: the workday and the tasks of the selected day.
     */
    private fun setupPages() {
        // No view means nothing to rebuild.
        val view = view ?: return
        // A new adapter each time, so a rebuild starts from an empty page list;
        // childFragmentManager ties the pages to this fragment.
        val adapter = SchedulePagerAdapter(childFragmentManager)
        if (MainApp.isWorkDayFeatureOn()) {
            adapter.addFragment(WorkdayFragment(scheduleViewModel), getString(R.string.schedule_workday_tab))
        }
        if (MainApp.isTaskFeatureOn()) {
            adapter.addFragment(TaskListFragment(scheduleViewModel), getString(R.string.schedule_tasks_tab))
        }
        pagerAdapter = adapter
        val pager = view.findViewById<ViewPager>(R.id.view_pager)
        pager.adapter = adapter
        view.findViewById<TabLayout>(R.id.tab_layout).apply {
            setupWithViewPager(pager)
            // The tab strip shows only with two pages; with none, the empty text below shows
            // instead.
            visibility = if (adapter.count > 1) View.VISIBLE else View.GONE
        }
        view.findViewById<View>(R.id.text_view_empty).visibility =
            if (adapter.count == 0) View.VISIBLE else View.GONE
    }

    private fun showSchedule(schedule: Schedule) {
        val view = view ?: return
        view.findViewById<TextView>(R.id.text_view_month).text = scheduleViewModel.getMonth(schedule.date)
        view.findViewById<TextView>(R.id.text_view_absence).apply {
            visibility = if (schedule.absence != null) View.VISIBLE else View.GONE
            // Uses the absence's description, falling back to its type's name; with no absence the
            // text is null.
            text = schedule.absence?.let { getString(R.string.schedule_absence, it.description ?: it.type.name) }
        }
        updateClockWarning(schedule)
    }

    /**
     * Workday and task times are only right when the device clock is on time and in the zone the
     * schedule was set in.
     */
    private fun updateClockWarning(schedule: Schedule?) {
        val view = view ?: return
        val timezone = schedule?.workday?.timezone
        // Synchronized needs the clock check and, for a workday zone other than "UTC", the zone
        // check too; with no workday or no zone the clock check alone decides.
        val synchronized = scheduleViewModel.isClockSynchronized() &&
                (timezone == null || timezone == "UTC" || scheduleViewModel.isTimeZoneSynchronized(timezone))
        // Only SYNCHRONIZED or NOT_SYNCHRONIZED is chosen here; ADJUSTING comes only from
        // adjustClockTimezone.
        scheduleViewModel.setScheduleTimePreference(if (synchronized) ClockState.SYNCHRONIZED else ClockState.NOT_SYNCHRONIZED)
        val visibility = if (synchronized) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.image_view_clock_warning).visibility = visibility
        view.findViewById<View>(R.id.text_view_clock_warning).visibility = visibility
    }

    /**
     * The day's surveys replace the schedule in the main screen; their up arrow comes back here.
     */
    private fun openFormList() {
        // With no selected day, the form list gets the current time.
        val date = scheduleViewModel.selectedSchedule.value?.date ?: System.currentTimeMillis()
        val fragment: Fragment =
            if (MainApp.isEnabledSurveyNew()) FormListFragmentNew(scheduleViewModel) else FormListFragment(scheduleViewModel)
        // The day goes as epoch milliseconds under the key that the main screen's intent uses for
        // a yyyy-MM-dd string.
        fragment.arguments = Bundle().apply { putLong("extra_schedule_date", date) }
        // The form list takes this fragment's place in the main screen's content_frame; no back
        // stack entry is added.
        parentFragmentManager.beginTransaction()
            .replace(R.id.content_frame, fragment, "FormListFragment")
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The sync item exists only while the option is on, so onOptionsItemSelected can't see
        // menu_sync otherwise.
        if (MainApp.showSurveySyncOption()) {
            inflater.inflate(R.menu.sync_menu, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_sync) {
            showSyncDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showSyncDialog() {
        val dialog = BaseDialog(requireContext())
        dialog.setTitle(R.string.dialog_sync_title)
        dialog.setDescription(R.string.dialog_sync_description)
        dialog.setPositiveButton(R.string.sync_now_label, ScheduleFragmentShowSyncDialogClosure(dialog))
        dialog.setNegativeButton(R.string.cancel_label)
        dialog.showDialog()
    }

    /**
     * The tasks of the selected day.
     */
    class TaskListFragment(private val scheduleViewModel: ScheduleViewModel? = null) : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_schedule_tasks, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            // Starts empty; the observer below fills it.
            val taskAdapter = TaskAdapter(requireContext(), emptyList())
            view.findViewById<RecyclerView>(R.id.recycler_view_tasks).apply {
                adapter = taskAdapter
                layoutManager = LinearLayoutManager(context)
            }
            // Recreated by the system (e.g. after a rotation) through the no-arg constructor, the
            // fragment takes the schedule screen's view model, which is activity scoped.
            (scheduleViewModel ?: ViewModelProvider(requireActivity()).get(ScheduleViewModel::class.java))
                .selectedSchedule.observe(viewLifecycleOwner) { schedule ->
                val tasks = schedule?.tasks.orEmpty().sortedBy { it.startTimestamp }
                // Sorted by start time; a null schedule or task list gives an empty list, which
                // shows the empty text.
                taskAdapter.tasks = tasks
                taskAdapter.notifyDataSetChanged()
                view.findViewById<View>(R.id.text_view_empty).visibility =
                    if (tasks.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    companion object {
        const val TAG = "ScheduleFragment"
        /**
         * These go through LocalBroadcastManager, which only reaches receivers in this process
         * despite the android.intent.action prefix.
         */
        const val ACTION_SCHEDULE_UPDATE = "android.intent.action.SCHEDULE_UPDATE"
        const val ACTION_SCHEDULE_FEATURES_UPDATE = "android.intent.action.SCHEDULE_FEATURES_UPDATE"

        /**
         * Sends the user to the system date and time settings, remembering that the clock is
         * being adjusted.
         */
        fun adjustClockTimezone(sharedPrefs: SharedPreferences, fragment: ScheduleFragment) {
            // Stored by ordinal before the settings open, so ADJUSTING is kept even when no
            // settings screen starts; reordering ClockState would change what stored values mean.
            sharedPrefs.edit().putInt("preference_clock_status", ClockState.ADJUSTING.ordinal).apply()
            try {
                // If no activity handles the action, startActivity throws; the exception is caught
                // and only logged.
                fragment.startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
            } catch (e: Exception) {
                OLog.e(TAG, "Could not open the date settings: ${e.message}")
            }
        }
    }
}
