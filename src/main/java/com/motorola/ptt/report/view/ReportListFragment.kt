/*
 * Shows the report templates as a searchable list and lets the user start a new report from the
 * forms loaded by ReportTemplateViewModel. The view model's two LiveData streams drive the screen:
 * forms set the create button's opacity and feed the launch intent, and templates fill the adapter
 * and toggle the empty and search states. Each resume re-registers a local broadcast receiver and
 * reloads both streams, and each pause unregisters the receiver. Tapping the create button before
 * any forms arrive shows a progress bar, which the next forms emission hides again.
 */
package com.motorola.ptt.report.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.report.viewmodel.ReportTemplateViewModel
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.util.setSafeOnClickListener

class ReportListFragment : Fragment() {

    /**
     * Serializes the chosen form list into the "extra_forms_value" extra of the new-report intent.
     */
    private val gson = Gson()

    private var reportTemplateViewModel: ReportTemplateViewModel? = null
    private var reportTemplateAdapter: ReportTemplateAdapter? = null
    /**
     * Set only in onCreateOptionsMenu, so if templates arrive before the menu exists, the search
     * item's visibility is not changed then.
     */
    private var menuOption: Menu? = null
    private var searchView: SearchView? = null
    /**
     * Stays null until the first forms emission, and the create button's click handler reads null
     * as still loading.
     */
    private var latestForms: List<Form>? = null

    /**
     * When a feature-update broadcast finds the report feature off, a non-cancelable dialog leads
     * the user off this screen.
     */
    private val reportUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let { action ->
                when (action) {
                    "android.intent.action.REPORT_FEATURES_UPDATE" -> {
                        OLog.d(TAG, "Reports feature update")
                        if (!MainApp.isReportFeatureOn()) {
                            showDisabledFeatureDialog()
                        }
                    }

                    else -> OLog.d(TAG, "Invalid case")
                }
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_report_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.setTitle(R.string.reports_label)
        val activity = this.activity as MainActivity?

        reportTemplateViewModel = ViewModelProvider(this).get(ReportTemplateViewModel::class.java)

        // Starts dimmed at 0.2 until a non-empty forms list arrives.
        this.requireView().findViewById<FloatingActionButton>(R.id.fab_create_template).alpha =
            INACTIVE_ALPHA

        // Hides the activity's own floating button so only this screen's create button is shown.
        activity?.floatingActionButton?.hide()
        setHasOptionsMenu(true)
        registerForContextMenu(view)

        this.requireView().findViewById<RecyclerView>(R.id.recycler_view_template).apply {
            reportTemplateAdapter = ReportTemplateAdapter(this.context)
            adapter = reportTemplateAdapter

            layoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
        }

        reportTemplateViewModel?.apply {
            // Every forms emission stops the swipe spinner, sets the button opacity and caches the
            // list for the click handler. It also hides any progress bar a tap showed while forms
            // were still loading. For example, an empty list leaves opacity at 0.2, and a tap then
            // opens the empty-form dialog.
            observe(formsMediator) { forms ->
                this@ReportListFragment.requireView().findViewById<SwipeRefreshLayout>(
                    R.id.swipe_report_list
                ).isRefreshing = false

                this@ReportListFragment.requireView().findViewById<FloatingActionButton>(
                    R.id.fab_create_template
                ).alpha = if (forms.isNotEmpty()) ACTIVE_ALPHA else INACTIVE_ALPHA

                latestForms = forms
                this@ReportListFragment.requireView()
                    .findViewById<ProgressBar>(R.id.progress_bar_report_list).visibility =
                    View.GONE
                reportTemplateAdapter?.setFormList(forms)
            }

            // An empty template list shows the empty group, hides the list and hides the search
            // menu item, and a non-empty list does the reverse.
            observe(reportTemplatesMediator) {
                this@ReportListFragment.requireView().findViewById<Group>(R.id.group_empty)
                    .apply { visibility = if (it.isEmpty()) View.VISIBLE else View.GONE }
                this@ReportListFragment.requireView()
                    .findViewById<RecyclerView>(R.id.recycler_view_template)
                    .apply { visibility = if (it.isEmpty()) View.GONE else View.VISIBLE }

                menuOption?.findItem(R.id.search)?.apply { isVisible = it.isNotEmpty() }

                reportTemplateAdapter?.apply {
                    setItems(it)
                    setCache(it)
                }
            }
        }

        val fabNewReport = this.requireView().findViewById<View>(R.id.fab_create_template)
        fabNewReport.setSafeOnClickListener {
            // The result is Unit only when forms are loaded and either a dialog or the activity
            // was started. It is null when forms are not yet loaded or the context is gone.
            val handled = latestForms?.let {
                this.requireView()
                    .findViewById<ProgressBar>(R.id.progress_bar_report_list).visibility =
                    View.GONE
                if (it.isEmpty()) {
                    showEmptyFormListDialog()
                } else {
                    val context = context
                    if (context != null) {
                        Intent(context, NewReportActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            // The placeholder goes into the list before serialization, so the new
                            // activity receives it as the first form.
                            addDefault(it)
                            putExtra("extra_forms_value", gson.toJson(it))
                            context.startActivity(this)
                        }
                        Unit
                    } else null
                }
            }
            // When the tap comes before forms arrive, the progress bar is shown at 50 until the
            // forms observer hides it.
            if (handled == null) {
                this.requireView()
                    .findViewById<ProgressBar>(R.id.progress_bar_report_list).progress = 50
                this.requireView()
                    .findViewById<ProgressBar>(R.id.progress_bar_report_list).visibility =
                    View.VISIBLE
            }
        }

        // Shown until the first template emission decides between the empty group and the list.
        this.requireView().findViewById<Group>(R.id.group_empty).visibility = View.VISIBLE

        this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_report_list).apply {
            this.setColorSchemeResources(R.color.theme_color)
            // Runs the same two loads as onResume, and only the forms observer clears the
            // refreshing spinner.
            this.setOnRefreshListener {
                AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.REPORT)
                val viewModel = reportTemplateViewModel
                viewModel?.apply {
                    getReportTemplates()
                    getForms(FormTheme.PRODUCT, false)
                }
            }
        }
    }

    /**
     * The receiver is registered here and unregistered in onPause, so broadcasts are handled only
     * while the fragment is resumed. Both data sets reload on each resume, and calling
     * onDestroyOptionsMenu collapses an open search item.
     */
    override fun onResume() {
        super.onResume()
        context?.let { context ->
            LocalBroadcastManager.getInstance(context)?.let {
                val filter = IntentFilter()
                filter.addAction("android.intent.action.REPORT_FEATURES_UPDATE")
                it.registerReceiver(reportUpdateReceiver, filter)
            }
        }

        reportTemplateViewModel?.apply {
            getReportTemplates()
            getForms(FormTheme.PRODUCT, false)
        }
        onDestroyOptionsMenu()
    }

    override fun onPause() {

        context?.let { context ->
            LocalBroadcastManager.getInstance(context)?.let {
                it.unregisterReceiver(reportUpdateReceiver)
            }
        }
        super.onPause()
    }

    /**
     * Collapsing the search item triggers its collapse listener, which clears the query and
     * detaches the text listener.
     */
    override fun onDestroyOptionsMenu() {
        menuOption?.let {
            it.findItem(R.id.search)?.collapseActionView()
        }
        super.onDestroyOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.search_menu, menu)
        this.menuOption = menu
        val item = menu.findItem(R.id.search)
        item?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // setQuery with an empty string fires onQueryTextChange once before the listener is
            // removed, so the adapter is filtered with an empty query.
            override fun onMenuItemActionCollapse(p0: MenuItem): Boolean {
                searchView?.apply {
                    this.setQuery("", false)
                    this.clearFocus()
                    this.setOnQueryTextListener(null)
                }
                return true
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // The SearchView is fetched and given a fresh listener on every expand, because
                // collapse detaches it.
                searchView = menu.findItem(R.id.search).actionView as SearchView
                searchView?.apply {
                    queryHint = getString(R.string.share_search_hint)
                    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        override fun onQueryTextChange(newText: String?): Boolean {
                            if (newText != null && newText.length % 1 == 0) {
                                reportTemplateAdapter?.filter(newText)
                                // When the filter leaves no items, the empty-search group replaces
                                // the list, and otherwise the list is shown again.
                                val notFount = reportTemplateAdapter?.itemCount == 0
                                if (notFount) {
                                    this@ReportListFragment.requireView()
                                        .findViewById<Group>(R.id.group_empty_search).visibility =
                                        View.VISIBLE
                                    this@ReportListFragment.requireView()
                                        .findViewById<RecyclerView>(R.id.recycler_view_template).visibility =
                                        View.GONE
                                } else {
                                    this@ReportListFragment.requireView()
                                        .findViewById<Group>(R.id.group_empty_search).visibility =
                                        View.GONE
                                    this@ReportListFragment.requireView()
                                        .findViewById<RecyclerView>(R.id.recycler_view_template).visibility =
                                        View.VISIBLE
                                }
                            }
                            // Returning false from both callbacks leaves SearchView free to run
                            // its default handling.
                            return false
                        }

                        override fun onQueryTextSubmit(newText: String?): Boolean {
                            return false
                        }
                    })
                }

                return true
            }

        })
    }

    /**
     * Returns null when the fragment is detached. Otherwise it returns the dialog, since apply
     * yields its receiver. The OK button calls the activity's back handling, and because the
     * dialog cannot be cancelled, OK is the only way to dismiss it.
     */
    fun showDisabledFeatureDialog(): BaseDialog? {
        val context = context
        return if (context == null) null else {
            val dialog = BaseDialog(context)
            dialog.apply {
                setTitle(R.string.report_disabled_dialog_title)
                setDescription(R.string.report_disabled_dialog_description)
                setPositiveButton(R.string.ok_label) { _: DialogInterface, _: Int ->
                    activity?.onBackPressed()
                }
                setCancelable(false)
                showDialog()
            }
        }
    }

    /**
     * Shown when the user taps create while the loaded forms list is empty; it returns null if the
     * fragment has no context.
     */
    private fun showEmptyFormListDialog(): BaseDialog?
    {
        val context = context
        if (context == null) {
            return null
        }
        val dialog = BaseDialog(context)
        dialog.apply {
            setDescription(R.string.report_empty_form_list)
            setPositiveButton(R.string.ok_label)
            setCancelable(false)
            showDialog()
        }
        return dialog
    }

    companion object {

        private const val TAG = "ReportListFragment"
        /**
         * Opacity of the create button while no forms are available.
         */
        private const val INACTIVE_ALPHA = 0.2F
        private const val ACTIVE_ALPHA = 1F
    }

    /**
     * Observes with viewLifecycleOwner so callbacks stop when the view is destroyed, which the
     * requireView calls inside each body depend on.
     */
    private fun <A> observe(liveData: LiveData<A>, body: (A) -> Unit) {
        liveData.observe(viewLifecycleOwner, { body(it) })
    }

    // Prepends a placeholder form asking the user to choose an option.
    private fun addDefault(forms: List<Form>) {
        // The placeholder form and its single question both use id -1 and carry the same localized
        // title, which is null if the fragment has no context. The insert mutates the caller's
        // list in place, so the list must be an ArrayList at runtime or the cast throws
        // ClassCastException.
        val primaryQuestion = FormQuestion(
            id = -1L,
            title = context?.getString(R.string.choose_an_option)
        )
        (forms as ArrayList<Form>).add(
            0,
            Form(
                id = -1L,
                title = context?.getString(R.string.choose_an_option),
                formQuestions = listOf(primaryQuestion)
            )
        )
    }
}
