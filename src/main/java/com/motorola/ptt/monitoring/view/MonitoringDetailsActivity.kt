/*
 * Shows one employee's tasks for a chosen day, and lets the user reach that employee through
 * message, PTT, full-duplex and alert actions. onCreate reads the employee extras, then wires the
 * view model, the adapter, a tasks observer for successful loads and an RxBus listener that shows
 * the error state by status code. Every reload goes through getTasks with employeeUfmi and the
 * shared date Calendar. Reloads come from the swipe gesture, the date picker and two local
 * broadcast actions. The receiver and the subscription are registered in onCreate and released in
 * onDestroy.
 */
package com.motorola.ptt.monitoring.view

import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.MonitoringDetailsRxEvent
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.contacts.model.WhitelistStatus
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.monitoring.viewmodel.MonitoringDetailsViewModel
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.schedule.task.management.view.TaskCreationActivity
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.util.PttUtils
import com.motorola.ptt.util.SplitScreenUtils

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.disposables.Disposable

import java.util.Calendar

/**
 * Screen state lives in the fields below. The list, empty and error views are toggled so that
 * after each load result exactly one of them is visible.
 */
class MonitoringDetailsActivity : BaseActivity() {

    /**
     * Null until onCreate assigns it, so callbacks reach it through safe calls.
     */
    private var monitoringDetailsViewModel: MonitoringDetailsViewModel? = null
    private var monitoringDetailsAdapter: MonitoringDetailsAdapter? = null
    /**
     * Holds the RxBus error subscription so that onDestroy can dispose it.
     */
    private var disposable: Disposable? = null

    /**
     * Falls back to an empty string when the extra is missing. It is the key for loading tasks,
     * the whitelist check, the toolbar profile and all four communication actions.
     */
    private var employeeUfmi = ""
    private var employeeName = ""
    /**
     * Starts at the current time and is changed in place by setDate. The same instance is passed
     * to every getTasks call and formatted into text_view_date.
     */
    private var date = Calendar.getInstance()
    /**
     * Stays UPDATING_WHITELIST unless the whitelist check in onCreate runs and emits.
     * onOptionsItemSelected reads it to decide whether communication actions are blocked.
     */
    private var isWhitelisted = WhitelistStatus.UPDATING_WHITELIST

    /**
     * Registered through LocalBroadcastManager, so it receives only broadcasts sent inside this
     * app's process.
     */
    private val monitoringDetailsUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let { action ->
                when (action) {
                    "android.intent.action.ACTION_MONITORING_DETAILS_UPDATE" -> {
                        // Reloads for the currently selected date and shows the progress bar
                        // again.
                        updateMonitoringDetails()
                    }
                    "android.intent.action.ACTION_MONITORING_FEATURES_UPDATE" -> {
                        OLog.d(TAG, "Monitoring features update")
                        // Acts only when the feature has been switched off, showing a dialog that
                        // cannot be dismissed without leaving the screen.
                        if (!MainApp.isMonitoringFeatureOn()) {
                            showDisabledFeatureDialog()
                        }
                    }
                    else -> {
                        OLog.d(TAG, "Invalid case: $action")
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_monitoring_details)

        employeeUfmi = intent.getStringExtra("extra_task_ufmi") ?: ""
        employeeName = intent.getStringExtra("name") ?: ""

        val toolbar = findViewById<Toolbar>(R.id.tool_bar_image)
        // Must run after the two extras are read, because showToolbar builds the profile from
        // employeeUfmi and employeeName.
        showToolbar(toolbar)

        val viewModel = ViewModelProvider(this).get(MonitoringDetailsViewModel::class.java)
        monitoringDetailsViewModel = viewModel

        monitoringDetailsAdapter = MonitoringDetailsAdapter(
            this,
            viewModel,
            employeeUfmi,
            employeeName
        )

        findViewById<RecyclerView>(R.id.recycler_view_monitoring_details).apply {
            adapter = monitoringDetailsAdapter

            val layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.VERTICAL,
                false
            )

            this.layoutManager = layoutManager
        }

        // The whitelist lookup runs only when company communication is restricted and the address
        // is a valid PTT address. In every other case isWhitelisted keeps its initial value.
        if (MainApp.isCompanyCommunicationRestricted() && PttUtils.isValidPttAddress(employeeUfmi)) {
            viewModel.checkIsWhitelisted(employeeUfmi).observe(
                this,
                androidx.lifecycle.Observer {
                    isWhitelisted = it
                }
            )
        }

        // Handles a successful load. An empty list shows group_empty and hides the recycler. Any
        // emission hides the error group that an earlier failure may have shown.
        viewModel.tasks.observe(
            this,
            androidx.lifecycle.Observer { list ->
                findViewById<Group>(R.id.group_empty).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                findViewById<RecyclerView>(R.id.recycler_view_monitoring_details).visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
                findViewById<Group>(R.id.group_error).visibility = View.GONE

                // With an empty list the adapter keeps its previous items and only the recycler is
                // hidden.
                if (list.isNotEmpty()) {
                    monitoringDetailsAdapter?.setItems(list)
                }

                // Ends the loading state, stopping the swipe spinner and filling then hiding the
                // bar. Visibilities have changed, so the split-screen image rule is applied again.
                findViewById<SwipeRefreshLayout>(R.id.activity_monitoring_details).isRefreshing = false
                findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                updateImagesVisibility()
            }
        )

        // Each event is a failed load, and its statusCode picks the icon and text. For example, -4
        // matches DIFFERENT_COMPANY and shows the permission icon, -3 matches NOT_RELATED and
        // shows the time-out text, and -1 shows no connection. Any other code, such as 500, shows
        // the generic error.
        disposable = RxBus.listen(MonitoringDetailsRxEvent.EventTasksDetails::class.java)
            .subscribe {
                when (it.statusCode) {
                    -1 -> {
                        findViewById<ImageView>(R.id.image_view_error).setImageResource(R.drawable.ic_no_connection_monitoring)
                        findViewById<TextView>(R.id.text_view_error).text = getString(R.string.monitoring_no_connection_description)
                    }
                    NOT_RELATED -> {
                        findViewById<ImageView>(R.id.image_view_error).setImageResource(R.drawable.ic_no_connection_monitoring)
                        findViewById<TextView>(R.id.text_view_error).text = getString(R.string.monitoring_time_out_error_description)
                    }
                    DIFFERENT_COMPANY -> {
                        findViewById<ImageView>(R.id.image_view_error).setImageResource(R.drawable.ic_permission_monitoring)
                        findViewById<TextView>(R.id.text_view_error).text = getString(R.string.monitoring_different_company_description)
                    }
                    else -> {
                        findViewById<ImageView>(R.id.image_view_error).setImageResource(R.drawable.ic_generic_error_monitoring)
                        findViewById<TextView>(R.id.text_view_error).text = getString(R.string.monitoring_generic_error_description)
                    }
                }
                // The error state replaces both the list and the empty views.
                findViewById<Group>(R.id.group_error).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recycler_view_monitoring_details).visibility = View.GONE
                findViewById<Group>(R.id.group_empty).visibility = View.GONE
                findViewById<SwipeRefreshLayout>(R.id.activity_monitoring_details).isRefreshing = false
                findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                updateImagesVisibility()
            }

        findViewById<SwipeRefreshLayout>(R.id.activity_monitoring_details).apply {
            setColorSchemeResources(R.color.theme_color)
            setOnRefreshListener {
                AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.MONITORING_DETAILS)
                // A swipe refresh calls getTasks directly, so unlike updateMonitoringDetails it
                // neither resets the progress bar nor rewrites the date label.
                findViewById<SwipeRefreshLayout>(R.id.activity_monitoring_details).isRefreshing = true
                monitoringDetailsViewModel?.getTasks(employeeUfmi, date)
            }
        }

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                monitoringDetailsUpdateReceiver,
                IntentFilter().apply {
                    addAction("android.intent.action.ACTION_MONITORING_DETAILS_UPDATE")
                    addAction("android.intent.action.ACTION_MONITORING_FEATURES_UPDATE")
                }
            )

        // The first load is requested only after the observer, the RxBus listener and the receiver
        // are in place, so its result is handled.
        updateMonitoringDetails()
    }

    /**
     * Finishes without calling setResult, whereas the home item path goes through onBackPressed,
     * which sets RESULT_CANCELED.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()

        return true
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.monitoring_details_menu, menu)

        // The message and full-duplex items appear only when this device reports the matching
        // capability. PTT, alert and calendar are left as the menu file defines them.
        menu?.findItem(R.id.menu_message)?.isVisible =
            CapabilityManager.getInstance(applicationContext).isSelfMessageCapable

        menu?.findItem(R.id.menu_full_duplex)?.isVisible =
            CapabilityManager.getInstance(applicationContext).isSelfFullDuplexCapable

        return true
    }

    /**
     * The four communication items map to function references and every other item maps to null,
     * so the also block below runs only for those four.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_message -> {
                ::sendMessage
            }
            R.id.menu_ptt -> {
                ::sendPtt
            }
            R.id.menu_full_duplex -> {
                ::callFullDuplex
            }
            R.id.menu_alert -> {
                ::alert
            }
            else -> {
                null
            }
        }?.also {
            // While communication is restricted for this contact, a dialog is shown instead of the
            // action, and only if the status has a string resource. The item counts as handled
            // either way.
            if (PttUtils.isOutsideCommunicationRestricted(isWhitelisted)) {
                isWhitelisted.stringResource?.let { text ->
                    PttUtils.showCommunicationRestrictedDialog(this, text)
                }
            } else {
                it.invoke()
            }
            return@onOptionsItemSelected true
        }

        // Handles items that are not communication actions.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.menu_calendar -> {
                setDate()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Unregistering and disposing stop broadcasts and bus events from touching the views of a
     * destroyed activity.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(monitoringDetailsUpdateReceiver)

        disposable?.dispose()
        super.onDestroy()
    }

    /**
     * These four are called only through the function references in onOptionsItemSelected.
     */
    @Suppress("UNUSED")
    fun sendMessage() = PttUtils.openConversation(this, employeeUfmi, PttUtils.SHOW_MESSAGE_BAR, false)

    @Suppress("UNUSED")
    fun sendPtt() = PttUtils.openConversation(this, employeeUfmi, PttUtils.DEFAULT, false)

    /**
     * Places a private full-duplex call to the employee through the main service binder held by
     * MainApp.
     */
    @Suppress("UNUSED")
    fun callFullDuplex() = MainApp.getInstance().mainServiceBinder.dialPrivate(employeeUfmi, true)

    @Suppress("UNUSED")
    fun alert() = PttUtils.showCallAlertDialog(this, employeeUfmi)

    /**
     * The picker opens on the currently selected day.
     */
    private fun setDate() {
        DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener {
                    view, year, monthOfYear, dayOfMonth ->

                if (view.isShown) {
                    // monthOfYear uses the same zero-based numbering as Calendar.MONTH, so it is
                    // stored unchanged. Changing the shared date makes later swipe refreshes use
                    // the new day.
                    date.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    date.set(Calendar.MONTH, monthOfYear)
                    date.set(Calendar.YEAR, year)
                    updateMonitoringDetails()
                }
            },
            date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * Not cancelable, so OK is the only way out. OK opens MainActivity with
     * FLAG_ACTIVITY_SINGLE_TOP, which reuses it if it is already on top of the task. The returned
     * dialog is not used by the receiver.
     */
    private fun showDisabledFeatureDialog(): BaseDialog {
        val dialog = BaseDialog(this)

        dialog.setTitle(R.string.monitoring_disabled_dialog_title)
        dialog.setDescription(R.string.monitoring_disabled_dialog_description)
        dialog.setPositiveButton(R.string.ok_label) { _: DialogInterface, _: Int ->
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

            this.startActivity(intent)
        }
        dialog.setCancelable(false)
        dialog.showDialog()

        return dialog
    }

    /**
     * The built-in title is hidden because the custom text view shows the employee name next to
     * the profile image.
     */
    private fun showToolbar(toolbar: Toolbar) {
        val view = toolbar.rootView
        val imageView = view.findViewById<CircleImageView>(R.id.image_view_toolbar_photo)
        val textView = view.findViewById<TextView>(R.id.text_view_toolbar_title)
        val profile = Profile(employeeUfmi, employeeName)
        ProfileUtils.loadImage(profile, imageView)
        textView.text = employeeName

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Starts a visible load for the current date, shown in the locale's medium date format. The
     * result arrives later, either through the tasks observer or through the RxBus listener.
     */
    private fun updateMonitoringDetails() {
        findViewById<ProgressBar>(R.id.progress_bar).progress = 0
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text_view_date).text = DateFormat.getMediumDateFormat(this).format(date.time)
        monitoringDetailsViewModel?.getTasks(employeeUfmi, date)
    }

    private fun updateImagesVisibility() {
        // Applies only on API 24 and above, where isInMultiWindowMode exists, only in split screen
        // and only while the adapter holds no items. It then lets SplitScreenUtils hide whichever
        // placeholder image is visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            isInMultiWindowMode &&
            monitoringDetailsAdapter?.itemCount == 0
        ) {
            if (findViewById<Group>(R.id.group_empty).visibility == View.VISIBLE) {
                val imageView = findViewById<ImageView>(R.id.image_view_empty)
                val configuration = resources.configuration

                SplitScreenUtils.hideImageOnSmallScreen(imageView, configuration)
            }

            if (findViewById<Group>(R.id.group_error).visibility == View.VISIBLE) {
                val imageView = findViewById<ImageView>(R.id.image_view_error)
                val configuration = resources.configuration

                SplitScreenUtils.hideImageOnSmallScreen(imageView, configuration)
            }
        }
    }

    /**
     * Sends a copy of the task to TaskCreationActivity as Gson JSON in the extra_task_value extra.
     */
    fun duplicateTask(task: Task) {
        val intent = Intent(this@MonitoringDetailsActivity, TaskCreationActivity::class.java).apply {
            putExtra("extra_task_value", Gson().toJson(task))
        }

        startActivity(intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Size or orientation may change in split screen, so the image rule is checked again.
        updateImagesVisibility()
    }

    companion object {
        private const val TAG = "MonitoringDetailsActivity"

        /**
         * Status codes from the RxBus error event that get their own error text.
         */
        const val NOT_RELATED = -3
        const val DIFFERENT_COMPANY = -4
    }
}
