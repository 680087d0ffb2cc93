/*
 * Shows the employee list and keeps it current through two separate routes: a fresh list arrives
 * on the view model's taskEmployees LiveData, and a failure arrives as an RxBus event.
 * onViewCreated wires the adapter, both listeners, pull-to-refresh and a local broadcast receiver,
 * and onDestroyView tears down the bus subscription and the receiver. onResume shows the progress
 * bar and asks for data, and whichever answer comes next hides it. The cached allEmployees in the
 * view model and the current search query together decide which rows the adapter shows.
 */
package com.motorola.ptt.monitoring.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.MonitoringRxEvent
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.monitoring.repository.MonitoringRepository
import com.motorola.ptt.monitoring.viewmodel.MonitoringViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Drawer screen of the manager: every employee with the status of their current task. A row opens
 * MonitoringDetailsActivity for that employee; the search menu filters by name.
 */
class MonitoringFragment : Fragment() {

    /**
     * Kept so the LiveData observer can show or hide the search item after the menu exists; it is
     * null until onCreateOptionsMenu runs.
     */
    private var monitoringViewModel: MonitoringViewModel? = null
    private var monitoringAdapter: MonitoringAdapter? = null
    private var disposable: Disposable? = null
    private var menuOption: Menu? = null
    /**
     * Set only when the search item is expanded, so before that the observer filters with a null
     * query.
     */
    private var searchView: SearchView? = null

    /**
     * Lives only between onViewCreated and onDestroyView, because it is registered and
     * unregistered there.
     */
    private val monitoringUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent is ignored. An update refetches the list, and a feature change opens
            // the dialog only when the feature is now off.
            when (intent?.action ?: return) {
                "android.intent.action.ACTION_MONITORING_UPDATE" -> updateTaskEmployees()
                "android.intent.action.ACTION_MONITORING_FEATURES_UPDATE" -> {
                    OLog.d(TAG, "Monitoring features update")
                    if (!MainApp.isMonitoringFeatureOn()) {
                        showDisabledFeatureDialog()
                    }
                }
                else -> OLog.d(TAG, "Invalid case")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_monitoring, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.setTitle(R.string.monitoring_label)
        (activity as? MainActivity)?.floatingActionButton?.hide()
        // This makes the framework call onCreateOptionsMenu, which fills menuOption and sets up
        // search.
        setHasOptionsMenu(true)

        // The provider is scoped to this fragment, so the view model and its cached list outlive a
        // rebuilt view.
        val viewModel = ViewModelProvider(this).get(MonitoringViewModel::class.java)
        monitoringViewModel = viewModel
        monitoringAdapter = MonitoringAdapter(this, viewModel)

        view.findViewById<RecyclerView>(R.id.recycler_view_monitoring).apply {
            adapter = monitoringAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        // Tied to the view's lifecycle, so it stops delivering once the view is destroyed. The
        // list is stored before the adapter filter reruns with the current query.
        viewModel.taskEmployees.observe(viewLifecycleOwner) { employees ->
            viewModel.allEmployees = employees
            monitoringAdapter?.filter(searchView?.query?.toString())
            // An empty list shows the empty group instead of the list. The error group is hidden
            // either way, so a success clears an earlier failure.
            requireView().findViewById<Group>(R.id.group_empty).visibility =
                if (employees.isEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_view_monitoring).visibility =
                if (employees.isEmpty()) View.GONE else View.VISIBLE
            requireView().findViewById<Group>(R.id.group_error).visibility = View.GONE
            // If the menu is not created yet this does nothing, and onCreateOptionsMenu reads
            // allEmployees itself.
            menuOption?.findItem(R.id.search)?.isVisible = employees.isNotEmpty()
            stopLoading()
        }

        // Failures come on the RxBus; the error group replaces the list and the empty state.
        disposable = RxBus.listen(MonitoringRxEvent.EventTaskEmployee::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event ->
                val view = this.view ?: return@subscribe
                // Events that arrive while there is no view are dropped above. Both -1 and -3 use
                // the no-connection image but different texts, and -2 or any other code gets the
                // generic image and text.
                val (image, text) = when (event.statusCode) {
                    MonitoringRepository.NO_CONNECTION ->
                        R.drawable.ic_no_connection_monitoring to R.string.monitoring_no_connection_description
                    MonitoringRepository.TIME_OUT ->
                        R.drawable.ic_no_connection_monitoring to R.string.monitoring_time_out_error_description
                    else ->
                        R.drawable.ic_generic_error_monitoring to R.string.monitoring_generic_error_description
                }
                view.findViewById<ImageView>(R.id.image_view_error).setImageResource(image)
                view.findViewById<TextView>(R.id.text_view_error).text = getString(text)
                view.findViewById<Group>(R.id.group_error).visibility = View.VISIBLE
                view.findViewById<Group>(R.id.group_empty).visibility = View.GONE
                view.findViewById<RecyclerView>(R.id.recycler_view_monitoring).visibility = View.GONE
                stopLoading()
            }

        // A pull asks for fresh data, and stopLoading clears the spinner on either outcome.
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_monitoring).apply {
            setColorSchemeResources(R.color.theme_color)
            setOnRefreshListener { updateTaskEmployees() }
        }

        LocalBroadcastManager.getInstance(view.context).registerReceiver(
            monitoringUpdateReceiver,
            IntentFilter().apply {
                addAction("android.intent.action.ACTION_MONITORING_UPDATE")
                addAction("android.intent.action.ACTION_MONITORING_FEATURES_UPDATE")
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // The progress bar is shown on every resume and hidden only by stopLoading, when the list
        // or an error arrives.
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        updateTaskEmployees()
    }

    override fun onDestroyView() {
        // Disposing here stops bus events from touching views that are gone.
        disposable?.dispose()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(monitoringUpdateReceiver)
        }
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.search_menu, menu)
        menuOption = menu
        val item = menu.findItem(R.id.search) ?: return
        // The item starts hidden when no list has been loaded yet.
        item.isVisible = monitoringViewModel?.allEmployees?.isNotEmpty() == true
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                // Each text change filters the adapter; returning false leaves the SearchView's
                // own handling in place.
                searchView = (menuItem.actionView as? SearchView)?.apply {
                    queryHint = getString(R.string.share_search_hint)
                    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        override fun onQueryTextChange(newText: String?): Boolean {
                            monitoringAdapter?.filter(newText)
                            return false
                        }

                        // Submitting adds nothing, since filtering already happens on every
                        // change.
                        override fun onQueryTextSubmit(query: String?): Boolean = false
                    })
                }
                return true
            }

            // The query is emptied and the listener detached, then a null filter brings back the
            // full list.
            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                searchView?.apply {
                    setQuery("", false)
                    clearFocus()
                    setOnQueryTextListener(null)
                }
                monitoringAdapter?.filter(null)
                return true
            }
        })
    }

    override fun onDestroyOptionsMenu() {
        // Collapsing before the menu goes away resets the search, so the collapse listener
        // restores the full list.
        menuOption?.findItem(R.id.search)?.collapseActionView()
        super.onDestroyOptionsMenu()
    }

    /**
     * No result is returned here; the answer comes back through the LiveData observer or the RxBus
     * subscription.
     */
    private fun updateTaskEmployees() {
        monitoringViewModel?.getTaskEmployees()
    }

    private fun stopLoading() {
        val view = this.view ?: return
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_monitoring).isRefreshing = false
        view.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
    }

    /**
     * Returns null without a context. The dialog cannot be cancelled, so the user must press OK,
     * which leaves the screen through the activity's back handling.
     */
    private fun showDisabledFeatureDialog(): BaseDialog? {
        val context = context ?: return null
        return BaseDialog(context).apply {
            setTitle(R.string.monitoring_disabled_dialog_title)
            setDescription(R.string.monitoring_disabled_dialog_description)
            setPositiveButton(R.string.ok_label) { _, _ ->
                activity?.onBackPressed()
            }
            setCancelable(false)
            showDialog()
        }
    }

    companion object {
        private const val TAG = "MonitoringFragment"
    }
}
