/*
 * Shows a list of forms in a RecyclerView with swipe-to-refresh and an empty state. onViewCreated
 * builds the adapter, observes the view model's formsResultNew and wires up refresh. onResume then
 * shows the list passed to the constructor, or else asks the view model for the day's surveys, and
 * those results reach handleFormListNew through the observer. Inside MainActivity the fragment
 * makes its own toolbar the support action bar, and onDestroyView hides it and sets the toolbar
 * the activity finds by that id.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.view.ScheduleFragment
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import java.util.Date

/**
 * All three arguments are optional. A non-null formNewList is shown on every resume instead of
 * loading. A non-null task makes refresh reload that task's forms instead of the day's surveys.
 */
class FormListFragmentNew(private val scheduleViewModel: ScheduleViewModel? = null,
                          private val formNewList: List<FormNew>? = null,
                          val task: Task? = null) :
    Fragment() {
    /**
     * Stays null if context is null in onViewCreated. It is the same object set as the
     * RecyclerView's adapter, so handleFormListNew reaches it both ways.
     */
    private var formSummaryAdapter: FormSummaryAdapterNew? = null

    companion object {
        const val TAG = "FormListFragmentNew"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_form_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setUpToolBar()

        context?.let {
            formSummaryAdapter = FormSummaryAdapterNew(it, task)

            view?.findViewById<RecyclerView>(R.id.recycler_view_forms)?.apply {
                adapter = formSummaryAdapter

                layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            }
        }

        // Tied to viewLifecycleOwner, so updates stop after onDestroyView. Each emission is posted
        // to the UI thread before it touches views.
        scheduleViewModel?.formsResultNew?.observe(viewLifecycleOwner) { formList ->
            activity?.runOnUiThread {
                handleFormListNew(formList)
            }
        }

        setUpRefresh()
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onViewCreated and again on each later resume, so the same work is
        // redone every time.
        formNewList?.let {
            handleFormListNew(it)
        } ?: run {
            getDaySurveys()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if(activity is com.motorola.ptt.MainActivity) {
            view?.findViewById<View>(R.id.tool_bar)!!.visibility = View.GONE
            // Give the activity's own toolbar back as the support action bar
            val toolbar: Toolbar = (activity as AppCompatActivity).findViewById(R.id.tool_bar)
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar?.show()
        }
    }

    /**
     * Every result, empty or not, ends loading: it fills the progress bar, hides it and stops the
     * refresh spinner. An empty list hides the RecyclerView and shows empty_forms; a non-empty
     * list does the reverse.
     */
    private fun handleFormListNew(formNewList: List<FormNew>) {
        val taskAdapter = view?.findViewById<RecyclerView>(R.id.recycler_view_forms)!!.adapter

        (taskAdapter as? FormSummaryAdapterNew)?.setItems(formNewList)
        view?.findViewById<ProgressBar>(R.id.progress_bar_forms)?.progress = 100
        view?.findViewById<ProgressBar>(R.id.progress_bar_forms)?.visibility = View.GONE
        view?.findViewById<SwipeRefreshLayout>(R.id.form_list_fragment)!!.isRefreshing = false

        if (formNewList.isNotEmpty()) {
            formSummaryAdapter?.setItems(formNewList)
            view?.findViewById<RecyclerView>(R.id.recycler_view_forms)!!.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.empty_forms)!!.visibility = View.GONE
        } else {
            view?.findViewById<RecyclerView>(R.id.recycler_view_forms)!!.visibility = View.GONE
            view?.findViewById<View>(R.id.empty_forms)!!.visibility = View.VISIBLE
        }
    }

    private fun setUpToolBar() {
        if(activity is com.motorola.ptt.MainActivity) {
            (activity as AppCompatActivity).supportActionBar?.hide()

            val toolbar: Toolbar = view?.findViewById(R.id.tool_bar)!!
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).setTitle(R.string.surveys_title)
            view?.findViewById<View>(R.id.tool_bar)!!.visibility = View.VISIBLE
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(
                true
            )
            // ScheduleFragment receives this intent with extra_is_workday set to false when the
            // user navigates up.
            val intent = Intent().putExtra("extra_is_workday", false)

            // Navigating up swaps in a new ScheduleFragment in content_frame instead of popping
            // the back stack.
            toolbar.setNavigationOnClickListener {
                activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(
                        R.id.content_frame, ScheduleFragment(intent), "ScheduleFragment"
                    )?.commit()
            }
        }
    }

    private fun setUpRefresh() {
        // The progress bar shown here is hidden again only when the view model emits and
        // handleFormListNew runs.
        view?.findViewById<SwipeRefreshLayout>(R.id.form_list_fragment)!!.setOnRefreshListener {
            view?.findViewById<ProgressBar>(R.id.progress_bar_forms)?.visibility = View.VISIBLE

            // A task-bound list reloads the task's forms; otherwise the day's surveys are reloaded
            task?.also { currentTask ->
                currentTask.date?.also { date ->
                    currentTask.remotePosId?.also {
                        // A task with a date and a remotePosId asks for that task's forms, and a
                        // missing remotePosId sets empty forms. A missing date requests nothing,
                        // so the progress bar stays visible until some later emission.
                        scheduleViewModel?.getFormsNames(date, it)
                    } ?: scheduleViewModel?.setEmptyForms()
                }
                AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.TASK_FORM_LIST)
            } ?: run {
                AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.DAILY_FORM_LIST)
                getDaySurveys()
            }
        }
    }

    private fun getDaySurveys () {
        // getLong returns a non-null value whenever arguments exist, falling back to the current
        // time if the key is absent. setEmptyForms therefore runs only when arguments are null.
        arguments?.getLong(
            "extra_schedule_date", Date().time
        )?.also {
            scheduleViewModel?.getFormsNames(it)
        } ?: scheduleViewModel?.setEmptyForms()
    }


    }
