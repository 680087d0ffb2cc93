/*
 * Lists the forms for either one task or one schedule day. On resume it shows a list passed to the
 * constructor, or it asks the view model for the forms of the day named in its arguments. Lists
 * arrive through the view model's formsResult LiveData, observed for the view's lifetime, and
 * handleFormList fills the adapter, stops the loading indicators and switches between the list and
 * the empty view. Swipe-to-refresh asks again, by task or by day, and logs the refresh. When
 * hosted by MainActivity it puts in its own toolbar and restores the activity's toolbar on
 * onDestroyView.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.motorola.ptt.MainActivity
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.view.ScheduleFragment
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import java.util.ArrayList
import java.util.Date

/**
 * All constructor values may be null. A null formList means the forms are fetched by date, and a
 * null task means refresh works in daily mode and the adapter gets no task.
 */
class FormListFragment (
    private val scheduleViewModel: ScheduleViewModel? = null,
    private val formList: List<Form>? = null,
    val task: Task? = null
) : Fragment() {

    companion object {
        const val TAG = "FormListFragment"
    }

    private var formSummaryAdapter: FormSummaryAdapter? =  null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_form_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setUpToolBar()
        context?.let { context ->
            formSummaryAdapter = FormSummaryAdapter(
                context,
                ArrayList(),
                task
            )
            // The adapter starts with an empty list, and handleFormList fills it once data
            // arrives.
            this.view?.findViewById<RecyclerView>(R.id.recycler_view_forms)?.let { recyclerView ->
                recyclerView.adapter = formSummaryAdapter
                recyclerView.layoutManager = LinearLayoutManager(
                    recyclerView.context,
                    LinearLayoutManager.VERTICAL,
                    false
                )
            }
        }
        // Binding the observer to viewLifecycleOwner stops deliveries after the view is destroyed,
        // so handleFormList's requireView calls run only while a view exists.
        scheduleViewModel?.formsResult?.observe(viewLifecycleOwner, { formList ->
            activity?.runOnUiThread {
                handleFormList(formList)
            }
        })
        setUpRefresh()
    }

    override fun onResume() {
        super.onResume()
        // A preloaded list takes precedence; otherwise every resume asks again for the day's
        // forms, so returning to the screen reloads them.
        formList?.let {
            handleFormList(it)
        } ?: getDaySurveys()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (activity as? MainActivity)?.let {
            // Undoes setUpToolBar: hides this fragment's toolbar, makes the activity's tool_bar
            // the action bar again and shows it.
            requireView().findViewById<View>(R.id.tool_bar).visibility = View.GONE
            val toolbar = it.findViewById<Toolbar>(R.id.tool_bar)
            it.setSupportActionBar(toolbar)
            it.supportActionBar?.show()
        }
    }

    /**
     * Every view lookup goes through requireView, so this must only run while the fragment's view
     * exists.
     */
    private fun handleFormList(formList : List<Form>) {
        (requireView().findViewById<RecyclerView>(R.id.recycler_view_forms).adapter as
        FormSummaryAdapter).setItems(formList)
        requireView().findViewById<ProgressBar>(R.id.progress_bar_forms)?.apply {
            // The bar is set to full just before it is hidden, and the swipe spinner is also
            // stopped, whether the load was a first load or a refresh.
            progress = 100
        }
        requireView().findViewById<ProgressBar>(R.id.progress_bar_forms)?.apply {
            visibility = View.GONE
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.form_list_fragment).isRefreshing =
            false
        // For example, an empty result hides recycler_view_forms and shows empty_forms, while
        // three forms do the reverse.
        if (formList.isNotEmpty()) {
            formSummaryAdapter?.setItems(formList)
            requireView().findViewById<RecyclerView>(R.id.recycler_view_forms).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.empty_forms).visibility = View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.recycler_view_forms).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.empty_forms).visibility = View.VISIBLE
        }
    }

    private fun setUpToolBar() {
        (activity as? MainActivity)?.let {

            it.supportActionBar?.hide()

            val toolbar = requireView().findViewById<Toolbar>(R.id.tool_bar)
            it.setSupportActionBar(toolbar)
            it.setTitle(R.string.surveys_title)
            requireView().findViewById<View>(R.id.tool_bar).visibility = View.VISIBLE
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)
            // The Intent is never started; it only carries extra_is_workday=false into
            // ScheduleFragment's constructor.
            val intent = Intent().putExtra(
                "extra_is_workday",
                false
            )
            // The navigation arrow replaces content_frame with ScheduleFragment under the tag
            // "ScheduleFragment" without adding a back-stack entry.
            toolbar.setNavigationOnClickListener {
                activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(
                        R.id.content_frame,
                        ScheduleFragment(intent),
                        "ScheduleFragment"
                    )
                    ?.commit()
            }
        }
    }
    private fun setUpRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.form_list_fragment)
            .apply {
                setOnRefreshListener {
                    this@FormListFragment.view?.findViewById<ProgressBar>(R.id.progress_bar_forms)
                        ?.apply {
                            visibility = View.VISIBLE
                        }
                    // In task mode a request needs the task's date. A date with no remotePosId
                    // empties the list, and with no date nothing is requested, but the refresh is
                    // still logged.
                    task?.let {
                        it.date?.let { day ->
                            if (it.remotePosId != null) {
                                scheduleViewModel?.getFormsNames(day, it.remotePosId)
                            } else {
                                scheduleViewModel?.setEmptyForms()
                            }
                        }
                        AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.TASK_FORM_LIST)
                    } ?: run {
                        AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.DAILY_FORM_LIST)
                        getDaySurveys()
                    }
                }
            }

    }

    /**
     * If arguments exist, the date comes from them, with the current time as fallback. If there
     * are no arguments, success stays false and the view model is told to give empty forms.
     */
    private fun getDaySurveys() {
        var success = false
        arguments?.let { bundle ->
            val date = bundle.getLong(
                "extra_schedule_date",
                Date().time
            )
            scheduleViewModel?.getFormsNames(date)
            success = true
        }
        if (!success)
            scheduleViewModel?.setEmptyForms()
    }

}
