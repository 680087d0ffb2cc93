/*
 * Shows one workday from the schedule screen and lets the user start it, end it, or start and stop
 * its break, with each action recorded as a timed event. Data flows from the shared schedule view
 * model's selected schedule into selectedWorkday, and updateView() redraws the info card, the
 * timeline and the two floating buttons from that workday's status. Starting a workday goes
 * through a chain: location checks, then tolerance checks, then an optional out-of-tolerance
 * screen that returns notes, then the camera permission and a photo. Only after that chain is a
 * progress activity launched. The fields notes, evidencePath, evidenceUri and
 * shouldSendOutOfTolerance carry state between the separate activity and permission callbacks, so
 * the steps must happen in that order.
 */
package com.motorola.ptt.schedule.workday.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.permission.PermissionDisclaimer
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.permission.PermissionType
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.model.WorkdayStatus
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel.WorkdayEventTiming
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * The schedule view model may be passed in directly; when it is absent, onCreate fetches the
 * activity-scoped one, so both construction paths end up with a shared instance.
 */
class WorkdayFragment(private var scheduleViewModel: ScheduleViewModel? = null) :
    Fragment() {

    /**
     * The workday currently shown. It is set only by the selected-schedule observer, and every
     * button handler reads it at click time.
     */
    private var selectedWorkday: Workday? = null
    /**
     * Uri of the processed start photo. It is set by prepareEvidence() and read only after the
     * camera result, guarded by an isInitialized check.
     */
    private lateinit var evidenceUri: Uri
    /**
     * Absolute path of the file the camera app writes the full-size photo into. prepareEvidence()
     * later reads it.
     */
    private var evidencePath = ""
    /**
     * Notes typed on the out-of-tolerance screen. They are kept until the photo is taken so they
     * can go into the StartOutOfTolerance event.
     */
    private var notes = ""
    /**
     * Set when the camera is opened after the out-of-tolerance screen, and cleared when the photo
     * result is handled. It decides whether the photo belongs to a StartOutOfTolerance event or a
     * plain Start event.
     */
    private var shouldSendOutOfTolerance = false

    private var workdayViewModel: WorkdayViewModel? = null
    private var workdayTimelineAdapter: WorkdayTimelineAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        workdayViewModel = ViewModelProvider(this).get(WorkdayViewModel::class.java)
        // Recreated by the system (e.g. after a rotation) through the no-arg constructor, the
        // fragment takes the schedule screen's view model, which is activity scoped.
        scheduleViewModel = scheduleViewModel ?: ViewModelProvider(requireActivity()).get(ScheduleViewModel::class.java)
    }

    /**
     * Redraws from selectedWorkday each time the fragment resumes, such as after returning from
     * the progress, camera or settings screens started here.
     */
    override fun onResume() {
        super.onResume()
        updateView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_workday, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The observer is bound to viewLifecycleOwner, so it has to be registered here, after the
        // view exists, and not in onCreate.
        showWorkdayEvents()
    }


    /**
     * Handles two results: notes from the out-of-tolerance screen, which lead on to the camera,
     * and the photo from the camera, which leads to the progress screen. A cancelled or failed
     * result, or a missing view model, ends the flow silently.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (workdayViewModel == null || resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            RC_OUT_OF_TOLERANCE -> {
                // Without extras nothing happens, so the camera is never opened for this start.
                data?.extras?.let { extras ->
                    notes = extras.getString("extra_workday_notes") ?: ""
                    getCameraPermission()
                    // The flag is set after the permission request, but it is still in place
                    // before the camera result can arrive, because that result is delivered later
                    // in a separate callback.
                    shouldSendOutOfTolerance = true
                }
            }
            RC_PROFILE_FROM_CAMERA -> {
                // The photo is tied to selectedWorkday as it is now, so the event carries that
                // workday's id and date.
                selectedWorkday?.let {
                    prepareEvidence()
                    // If no Uri was ever produced from a photo, the out-of-tolerance flag is reset
                    // and no progress screen is opened.
                    if (!::evidenceUri.isInitialized) {
                        shouldSendOutOfTolerance = false
                        return@let
                    }
                    // Both branches build the event and produce the progress intent from the view
                    // model. The out-of-tolerance branch also adds the notes and uses the current
                    // time from Date(). The epoch millis from Date() and from a UTC Calendar are
                    // the same instant.
                    val intent = if (shouldSendOutOfTolerance) {
                        shouldSendOutOfTolerance = false
                        val event = WorkdayEvent(
                            category = WorkdayEventCategory.StartOutOfTolerance.ordinal,
                            timestamp = Date().time,
                            workdayId = it.id,
                            notes = notes,
                            workdayDate = it.date,
                            evidencePath = evidenceUri.toString()
                        )
                        workdayViewModel?.intentToProgressActivity(event, it)
                    } else {
                        val gmtDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                        val event = WorkdayEvent(
                            category = WorkdayEventCategory.Start.ordinal,
                            timestamp = gmtDate.time.time,
                            workdayId = it.id,
                            workdayDate = it.date,
                            evidencePath = evidenceUri.toString()
                        )
                        workdayViewModel?.intentToProgressActivity(event, it)
                    }
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * An empty grantResults means the request was interrupted before the user answered, so nothing
     * is done.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.isEmpty()) {
            return
        }
        // A single denied entry counts as a denial of the whole request.
        if (!grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            when (requestCode) {
                RC_LOCATION_PERMISSION -> {
                    // The settings dialog is shown only when the system will no longer prompt.
                    // Otherwise a plain denial is left as it is, and the start is not retried.
                    val neverAskAgain =
                        PermissionManager.isLocationNeverAskAgainChecked(activity)
                    if (neverAskAgain) {
                        val dialog = PermissionManager.getPermissionDeniedDialog(
                            activity,
                            R.string.permission_denied_message_location
                        )
                        dialog.setPositiveButton(R.string.permission_denied_go_to_settings) { _, _ ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            // Builds a "package:" Uri so the settings intent opens this app's own
                            // details page.
                            val uri: Uri = Uri.parse(
                                "package:" + activity
                                    ?.application
                                    ?.packageName
                            )
                            intent.data = uri
                            startActivity(intent)
                        }
                        dialog.setNegativeButton(R.string.cancel_label) { _, _ -> }
                        dialog.create().show()
                    }
                }
                RC_CAMERA_MANDATORY_PERMISSIONS -> {
                    val neverAskAgain =
                        PermissionManager.isCameraNeverAskAgainCheck(activity)
                    if (neverAskAgain) {
                        // As with location, the camera warning appears only when the system will
                        // no longer ask. A plain denial just leaves the start unfinished.
                        PermissionManager.showCameraWarning(context)
                    }
                }
            }
        } else {
            when (requestCode) {
                RC_LOCATION_PERMISSION -> {
                    OLog.v(TAG, "Location permission has now been granted.")
                    // The button's label tells which action was pending. The start is retried only
                    // if the button still reads as the start action, so a grant can't trigger an
                    // end or a break.
                    val fab: Button? = view?.findViewById(R.id.fab_start_stop)
                    if (fab?.text == getString(R.string.workday_start)) {
                        selectedWorkday?.let {
                            handleStartWorkday(it)
                        }
                    }
                }
                RC_CAMERA_MANDATORY_PERMISSIONS -> {
                    OLog.v(TAG, "All permissions to access camera has now been granted.")
                    // Camera granted means the start flow was waiting on the photo, so it carries
                    // on straight to capture.
                    startCamera()
                }
            }
        }
    }

    private fun showWorkdayEvents() {
        // Until the selected schedule arrives, selectedWorkday stays null and updateView() shows
        // the empty-workday layout.
        scheduleViewModel?.selectedSchedule?.let { selectedSchedule ->
            observe(selectedSchedule) {
                selectedWorkday = it?.workday
                updateView()
            }
        }
    }

    /**
     * Ties the observer to the view's lifecycle so callbacks stop when the view is destroyed. It
     * must only be called once the view exists.
     */
    private fun <T> observe(liveData: LiveData<T>, func: (t: T?) -> Unit) {
        liveData.observe(viewLifecycleOwner) {
            func(it)
        }
    }

    /**
     * A workday with no events hides the list. Otherwise a new adapter is made on each redraw and
     * filled with the items the view model derives from the workday, including its preview items.
     */
    private fun setupTimeline(recyclerView: RecyclerView, workday: Workday) {
        val visibility: Int = if (workday.events.isNullOrEmpty()) {
            View.GONE
        } else {
            workdayTimelineAdapter = WorkdayTimelineAdapter()
            recyclerView.adapter = workdayTimelineAdapter
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

            workdayTimelineAdapter?.let {
                workdayViewModel?.let { vm ->
                    it.setItems(vm.addPreviewItems(workday))
                }
            }
            View.VISIBLE
        }

        recyclerView.visibility = visibility
    }

    /**
     * The info card appears only before any event exists. The time range is written only when both
     * startTime and endTime are non-null, formatted with the same DateUtils call for each, giving
     * text such as "start - end".
     */
    private fun setupInfoContainer(workday: Workday) {
        val containerInfo: NestedScrollView? = view?.findViewById(R.id.view_info_container)
        val visibility: Int = if (workday.events.isNullOrEmpty()) {
            workday.startTime?.let { startTime ->
                val startTimeStr = DateUtils.formatDateTime(
                    context,
                    startTime,
                    1
                )
                workday.endTime?.let { endTime ->
                    val endTimeStr = DateUtils.formatDateTime(
                        context,
                        endTime,
                        1
                    )
                    val timeContainer = "$startTimeStr - $endTimeStr"
                    view?.findViewById<TextView>(R.id.text_view_time_container)?.text = timeContainer
                }
            }

            setContainerInformation(workday)

            View.VISIBLE
        } else {
            View.GONE
        }

        containerInfo?.visibility = visibility
    }

    /**
     * Starting a break goes straight to the progress screen with a StartInterval event. It has no
     * location, tolerance or photo checks.
     */
    private fun handleStartBreakWorkday(workday: Workday) {
        workdayViewModel?.let {
            // The calendar's time zone does not change the epoch millis it returns, so the
            // timestamp is the current instant.
            val gmtDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val event = WorkdayEvent(
                category = WorkdayEventCategory.StartInterval.ordinal,
                timestamp = gmtDate.time.time,
                workdayId = workday.id,
                workdayDate = workday.date
            )

            val intent = it.intentToProgressActivity(event, workday)
            startActivity(intent)
        }
    }

    /**
     * The mirror of starting a break: it records an EndInterval event with the current instant and
     * opens the progress screen.
     */
    private fun handleStopBreakWorkday(workday: Workday) {
        workdayViewModel?.let {
            val gmtDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val event = WorkdayEvent(
                category = WorkdayEventCategory.EndInterval.ordinal,
                timestamp = gmtDate.time.time,
                workdayId = workday.id,
                workdayDate = workday.date
            )

            val intent = it.intentToProgressActivity(event, workday)
            startActivity(intent)
        }
        OLog.d(TAG, "Handling stop break")
    }

    /**
     * Redraws the whole screen from selectedWorkday. It is a no-op on views while view is null,
     * because every lookup is null-safe.
     */
    private fun updateView() {
        val workday = selectedWorkday
        // With no workday, every control is hidden and the footer says the workday is not set. The
        // let block below is then skipped.
        if (workday == null) {
            view?.findViewById<View>(R.id.layout_empty_workday)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.view_info_container)?.visibility = View.GONE
            view?.findViewById<View>(R.id.fab_start_stop)?.visibility = View.GONE
            setReportFabVisibility(View.GONE)
            val timelineRecyclerView =
                view?.findViewById<RecyclerView>(R.id.recycler_view_workday_events_timeline)
            timelineRecyclerView?.visibility = View.GONE
            view?.findViewById<Group>(R.id.group_workday_footer)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.text_view_footer)?.text =
                resources.getString(R.string.workday_not_set)
        }

        workday?.let {
            val workdayStatus = it.getStatus()
            // This when sets only the empty-state layout, the footer and the report button. The
            // start/stop button is handled afterwards by setupFabStartStopVisibility and
            // setupFabStartStopButton, which cover the same statuses.
            when (workdayStatus) {
                WorkdayStatus.Empty -> {
                    view?.findViewById<View>(R.id.layout_empty_workday)?.visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.text_view_footer)?.text =
                        resources.getString(R.string.workday_not_set)
                    setReportFabVisibility(View.GONE)
                }
                WorkdayStatus.NotStarted -> {
                    view?.findViewById<View>(R.id.layout_empty_workday)?.visibility = View.GONE
                    setReportFabVisibility(View.VISIBLE)
                    workdayEnableInDays(it)
                }
                // In Started and the three break states, the report button depends on whether an
                // EarlyEnd event was already recorded.
                WorkdayStatus.Started -> {
                    view?.findViewById<View>(R.id.layout_empty_workday)?.visibility = View.GONE
                    setFabForEarlyEnd(it)
                }
                WorkdayStatus.Delayed -> {
                    view?.findViewById<View>(R.id.layout_empty_workday)?.visibility = View.GONE
                    setReportFabVisibility(View.VISIBLE)
                }
                // Skipped and Ended hide the footer and the report button. The start/stop button
                // is hidden later because these statuses fall to the GONE branch.
                WorkdayStatus.Skipped,
                WorkdayStatus.Ended -> {
                    view?.findViewById<Group>(R.id.group_workday_footer)?.visibility = View.GONE
                    view?.findViewById<View>(R.id.layout_empty_workday)?.visibility = View.GONE
                    setReportFabVisibility(View.GONE)
                }
                // ImpossibleToStart is treated like NotStarted for the footer, which shows how
                // many days remain.
                WorkdayStatus.ImpossibleToStart -> {
                    view?.findViewById<View>(R.id.layout_empty_workday)?.visibility = View.GONE
                    setReportFabVisibility(View.VISIBLE)
                    workdayEnableInDays(it)
                }
                WorkdayStatus.BeforeBreak,
                WorkdayStatus.InBreak,
                WorkdayStatus.AfterBreak -> {
                    view?.findViewById<View>(R.id.layout_empty_workday)?.visibility = View.GONE
                    setFabForEarlyEnd(it)
                }
            }

            setupInfoContainer(it)

            val timelineRecyclerView =
                view?.findViewById<RecyclerView>(R.id.recycler_view_workday_events_timeline)
            timelineRecyclerView?.let { rv ->
                setupTimeline(rv, it)
            }

            setupFabStartStopVisibility(workdayStatus)

            setupFabStartStopButton(it, workdayStatus)

            setupReportButton()
        }
    }

    /**
     * Hides the report button once any EarlyEnd event exists. A null events list counts as no
     * EarlyEnd, so the button stays visible.
     */
    private fun setFabForEarlyEnd(workday: Workday) {
        val earlyEnd =
            workday.events?.any {
                it.category == WorkdayEventCategory.EarlyEnd.ordinal
            } ?: false

        if (earlyEnd) {
            setReportFabVisibility(View.GONE)
        } else {
            setReportFabVisibility(View.VISIBLE)
        }
    }

    /**
     * Gives the single start/stop button its label and click action for the current status. The
     * six statuses handled here are exactly the ones for which setupFabStartStopVisibility shows
     * the button. Every other status only logs, and the button is then hidden.
     */
    private fun setupFabStartStopButton(workday: Workday, workdayStatus: WorkdayStatus) {
        when (workdayStatus) {
            WorkdayStatus.NotStarted,
            WorkdayStatus.Delayed -> {
                view?.findViewById<Button>(R.id.fab_start_stop)?.text =
                    getString(R.string.workday_start)
                setupStartClickListener(workday)
            }
            WorkdayStatus.Started,
            WorkdayStatus.AfterBreak -> {
                view?.findViewById<Button>(R.id.fab_start_stop)?.text =
                    getString(R.string.workday_end)
                view?.findViewById<View>(R.id.fab_start_stop)?.setSafeOnClickListener {
                    handleEndWorkday()
                }
            }
            WorkdayStatus.BeforeBreak -> {
                view?.findViewById<Button>(R.id.fab_start_stop)?.text =
                    getString(R.string.workday_start_break)
                view?.findViewById<View>(R.id.fab_start_stop)?.setSafeOnClickListener {
                    handleStartBreakWorkday(workday)
                }
            }
            WorkdayStatus.InBreak -> {
                view?.findViewById<Button>(R.id.fab_start_stop)?.text =
                    getString(R.string.workday_end_break)
                view?.findViewById<View>(R.id.fab_start_stop)?.setSafeOnClickListener {
                    handleStopBreakWorkday(workday)
                }
            }
            else -> OLog.d(TAG, "Status not handled")
        }
    }

    /**
     * Visible for the six in-progress or startable statuses, and brought to the front so it draws
     * above the scrollable content. All other statuses hide it.
     */
    private fun setupFabStartStopVisibility(workdayStatus: WorkdayStatus) {
        val visibility: Int = when (workdayStatus) {
            WorkdayStatus.NotStarted,
            WorkdayStatus.Delayed,
            WorkdayStatus.Started,
            WorkdayStatus.BeforeBreak,
            WorkdayStatus.InBreak,
            WorkdayStatus.AfterBreak -> {
                view?.findViewById<Button>(R.id.fab_start_stop)?.bringToFront()
                View.VISIBLE
            }
            else -> {
                View.GONE
            }
        }
        view?.findViewById<Button>(R.id.fab_start_stop)?.visibility = visibility
    }

    /**
     * The end-time check runs at click time against selectedWorkday, but the start itself uses the
     * workday captured when the listener was set.
     */
    private fun setupStartClickListener(workday: Workday) {
        view?.findViewById<View>(R.id.fab_start_stop)?.setSafeOnClickListener {
            selectedWorkday?.let { selected ->
                selected.endTime?.let { endTime ->
                    val currentDateInMillis = Calendar.getInstance().time.time
                    if (currentDateInMillis < endTime) {
                        handleStartWorkday(workday)
                    } else {
                        context?.let { context ->
                            val start_after_end_time_message =
                                getString(R.string.workday_start_after_end_time)
                            val toast = Toast.makeText(
                                context, start_after_end_time_message, Toast.LENGTH_SHORT
                            )
                            toast.show()
                            toast.setGravity(Gravity.CENTER, 0, 0)
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the footer from the whole-day count returned by the schedule view model. 0 hides the
     * footer, 1 shows the tomorrow message, and -1 shows the not-set message. Any other value,
     * such as 3, is put into the days format string.
     */
    private fun workdayEnableInDays(workday: Workday) {
        scheduleViewModel?.let {
            val infoContainer =
                view?.findViewById<Group>(R.id.group_workday_footer)
            // The footer is made visible first, so only the 0 case ends up hidden.
            infoContainer?.visibility = View.VISIBLE

            when (val daysToStart = it.daysToStart(workday.startTime)) {
                0L -> {
                    infoContainer?.visibility = View.GONE
                }
                1L -> {
                    val message = resources.getString(R.string.workday_enabled_tomorrow)
                    view?.findViewById<TextView>(R.id.text_view_footer)?.text =
                        message
                }
                -1L -> {
                    val message = resources.getString(R.string.workday_not_set)
                    view?.findViewById<TextView>(R.id.text_view_footer)?.text =
                         message
                }
                else -> {
                    val message =
                        resources.getString(R.string.workday_enabled_in_days)
                    view?.findViewById<TextView>(R.id.text_view_footer)?.text =
                        String.format(message, daysToStart)
                }
            }
        }
    }

    private fun setReportFabVisibility(visibility: Int) {
        view?.findViewById<Button>(R.id.fab_report)?.visibility = visibility
    }

    /**
     * Fills the info card's tolerance, photo, break and location rows. Each row is shown or hidden
     * depending on whether the workday has that data.
     */
    private fun setContainerInformation(workday: Workday) {

        // Tolerance
        workday.startTimeTolerance?.let {
            val layoutVisibility =
                view?.findViewById<ImageView>(R.id.image_view_tolerance)
            layoutVisibility?.visibility = View.VISIBLE

            val textVisibility = view?.findViewById<TextView>(R.id.text_view_tolerance)
            textVisibility?.visibility = View.VISIBLE

            val titleVisibility = view?.findViewById<TextView>(R.id.text_view_tolerance_title)
            titleVisibility?.visibility = View.VISIBLE

            val messageText = view?.findViewById<TextView>(R.id.text_view_tolerance)
            val message = getString(R.string.workday_tolerance, it)
            messageText?.text = message

            it
        } ?: run {
            view?.findViewById<ImageView>(R.id.image_view_tolerance)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.text_view_tolerance_title)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.text_view_tolerance)?.visibility = View.GONE
        }

        // The photo rows only state that a start photo is required. They carry no photo.
        if (workday.evidenceSupport) {
            view?.findViewById<TextView>(R.id.text_view_photo)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.text_view_photo_title)?.visibility = View.VISIBLE
            view?.findViewById<ImageView>(R.id.image_view_photo)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<TextView>(R.id.text_view_photo_title)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.text_view_photo)?.visibility = View.GONE
            view?.findViewById<ImageView>(R.id.image_view_photo)?.visibility = View.GONE
        }

        // Break time
        showIntervalInfo(workday)

        val location = workday.parseLocation()
        // The lambda ends in an assignment, so it yields Unit, which is non-null. locationSetup is
        // therefore null only when parseLocation() returned null, and only then are the rows
        // hidden.
        val locationSetup = location?.let { loc ->
            view?.findViewById<TextView>(R.id.text_view_location)?.visibility = View.VISIBLE
            view?.findViewById<ImageView>(R.id.image_view_location)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.text_view_directions)?.visibility = View.VISIBLE
            view?.findViewById<ImageView>(R.id.image_view_directions)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.text_view_location_title)?.visibility = View.VISIBLE

            // The rows are made visible before parsing. If the coordinates fail to parse, the map
            // listeners are never attached and the text shows loc.toString() instead.
            val workdayAddress = try {
                val workdayLocation = LocationUtils.parseStringToLatLng(loc.coordinates)

                view?.findViewById<View>(R.id.image_view_location)?.setSafeOnClickListener {
                    launchMapIntent(workdayLocation)
                }
                view?.findViewById<View>(R.id.text_view_location)?.setSafeOnClickListener {
                    launchMapIntent(workdayLocation)
                }
                view?.findViewById<View>(R.id.text_view_directions)?.setSafeOnClickListener {
                    launchMapIntent(workdayLocation)
                }
                view?.findViewById<View>(R.id.image_view_directions)?.setSafeOnClickListener {
                    launchMapIntent(workdayLocation)
                }
                // An empty address falls back to the location's name.
                if (loc.address != "") {
                    loc.address
                } else {
                    loc.name
                }
            } catch (exception: Exception) {
                OLog.e(TAG, exception.toString())
                loc.toString()
            }

            view?.findViewById<TextView>(R.id.text_view_location)?.text = workdayAddress
        }

        locationSetup ?: run {
            view?.findViewById<ImageView>(R.id.image_view_location)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.text_view_location)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.text_view_directions)?.visibility = View.GONE
            view?.findViewById<ImageView>(R.id.image_view_directions)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.text_view_location_title)?.visibility = View.GONE
        }
    }

    /**
     * Chooses one of three break displays. Both start and end times give a fixed break. Otherwise
     * a duration gives a flexible break. Otherwise both break rows are hidden.
     */
    private fun showIntervalInfo(workday: Workday) {
        // A local helper that sets one visibility on every view in the array. Null entries are
        // skipped.
        fun <T> Array<T>.setVisibility(status: Int)
                where T : View? {
            this.forEach {
                it?.visibility = status
            }
        }

        if (workday.startInterval != null && workday.endInterval != null) {
            val textIntervalTypeField = view?.findViewById<TextView>(R.id.text_view_break_time_title)
            textIntervalTypeField?.text = getString(R.string.workday_fixed_interval_title)
            textIntervalTypeField?.visibility = View.VISIBLE

            val textIntervalField = view?.findViewById<TextView>(R.id.text_view_break_time)
            // Both values were checked non-null above, so the list has two entries. Each is turned
            // into text by the given transform and joined as "start - end".
            var intervalTimes = listOfNotNull(workday.startInterval, workday.endInterval)
            textIntervalField?.let {
                it.text = intervalTimes.joinToString(
                    separator = " - ",
                    transform = WorkdayFragmentShowIntervalInfoClosure(it)
                )
            }
            textIntervalField?.visibility =
                View.VISIBLE
        } else if (workday.interval != null) {
            val textIntervalTypeField = view?.findViewById<TextView>(R.id.text_view_break_time_title)
            textIntervalTypeField?.text = getString(R.string.workday_flexible_interval_title)
            textIntervalTypeField?.visibility = View.VISIBLE

            val textIntervalField = view?.findViewById<TextView>(R.id.text_view_break_time)
            textIntervalField?.text = getString(R.string.workday_flexible_interval, workday.interval)
            textIntervalField?.visibility = View.VISIBLE
        } else {
            arrayOf(
                view?.findViewById<TextView>(R.id.text_view_break_time),
                view?.findViewById<TextView>(R.id.text_view_break_time_title)
            ).setVisibility(View.GONE)
        }
    }

    /**
     * Checks run in a fixed order, and each one can stop the start. First, if location is not
     * mandatory, the conditions are checked straight away. Otherwise the fine location permission
     * is requested. Then a dialog asks for a location provider to be turned on. Then a dialog
     * covers mock locations. Only after all of these does checkStartWorkdayConditions run.
     */
    private fun handleStartWorkday(workday: Workday) {
        activity?.let {
            val locationPerm = ActivityCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

            if (!workday.isLocationMandatory)
                checkStartWorkdayConditions(workday)
            else if (!locationPerm)
                // The permission result comes back to this fragment's onRequestPermissionsResult
                // with RC_LOCATION_PERMISSION, and that callback retries the start.
                PermissionDisclaimer.requestPermission(
                    it,
                    listOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    RC_LOCATION_PERMISSION,
                    PermissionType.WORKDAY,
                    this
                )
            else if (!isGpsEnabled())
                showEnableGpsDialog()
            else if (MainApp.isUsingMockLocation())
                (activity as MainActivity).showMockLocationDialog()
            else
                checkStartWorkdayConditions(workday)
        }
    }

    /**
     * Decides between the out-of-tolerance screen and the normal progress screen for ending a
     * workday.
     */
    private fun checkEndWorkdayConditions(workday: Workday) {
        workdayViewModel?.let { viewModel ->
            val gmtDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val event = WorkdayEvent(
                category = WorkdayEventCategory.End.ordinal,
                timestamp = gmtDate.time.time,
                workdayId = workday.id,
                workdayDate = workday.date
            )

            // The view model compares now with the end time, and the result is matched against the
            // BEFORE and AFTER timing values. The comparison applies only when endTimeTolerance is
            // set.
            val onTolerance =
                viewModel.workdayTolerance(workday, WorkdayEventCategory.End)
            workday.endTimeTolerance?.let {
                // Ending early is sent to the out-of-tolerance screen only if no EarlyEnd event
                // was recorded yet. Ending late is always sent there.
                if (// Ends on tolerance, but before time.
                    (
                        onTolerance == WorkdayEventTiming.BEFORE.value &&
                            !viewModel.hasEvent(
                                workday,
                                WorkdayEventCategory.EarlyEnd
                            )
                        ) ||
                    // Ends on tolerance, but after time.
                    onTolerance == WorkdayEventTiming.AFTER.value
                ) {
                    val intent = Intent(
                        activity,
                        OutOfToleranceWorkdayActivity::class.java
                    ).apply {
                        putExtra(
                            "extra_workday_value",
                            Gson().toJson(workday)
                        )
                        putExtra(
                            "extra_workday_event",
                            WorkdayEventCategory.EndOutOfTolerance.ordinal
                        )
                    }
                    startActivity(intent)
                    // let is inline, so this return leaves checkEndWorkdayConditions and skips the
                    // normal progress screen below.
                    return
                }
            }
            val intent = viewModel.intentToProgressActivity(event, workday)
            startActivity(intent)
        }
    }

    private fun handleEndWorkday() {
        selectedWorkday?.let {
            checkEndWorkdayConditions(it)
        }
    }

    /**
     * Counts location as on when either the GPS or the network provider is enabled.
     */
    private fun isGpsEnabled(): Boolean {
        val locationManager =
            activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * The positive button opens the system location settings. Nothing re-runs the start when the
     * user comes back, so the user must tap start again.
     */
    private fun showEnableGpsDialog() {
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.gps_error_title)
            .setMessage(R.string.gps_error_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.permission_denied_go_to_settings) { _, _ ->
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            }
            .show()
    }

    /**
     * The start counterpart of checkEndWorkdayConditions. It also decides whether a photo has to
     * come first.
     */
    private fun checkStartWorkdayConditions(workday: Workday) {
        workdayViewModel?.let { viewModel ->
            MainApp.setWorkdayProgress(true)
            val evidence = workday.evidenceSupport
            val gmtDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val event = WorkdayEvent(
                category = WorkdayEventCategory.Start.ordinal,
                timestamp = gmtDate.time.time,
                workdayId = workday.id,
                workdayDate = workday.date
            )

            val onTolerance =
                viewModel.workdayTolerance(workday, WorkdayEventCategory.Start)
            workday.startTimeTolerance?.let {
                // Starting late is flagged only if no DelayedStart event exists yet. Starting
                // early is always flagged.
                if (
                    (
                        onTolerance == WorkdayEventTiming.AFTER.value &&
                            !viewModel.hasEvent(
                                workday,
                                WorkdayEventCategory.DelayedStart
                            )
                        ) ||
                    onTolerance == WorkdayEventTiming.BEFORE.value
                ) {
                    val intent = Intent(
                        activity,
                        OutOfToleranceWorkdayActivity::class.java
                    ).apply {
                        putExtra(
                            "extra_workday_value",
                            Gson().toJson(workday)
                        )
                        putExtra(
                            "extra_workday_event",
                            WorkdayEventCategory.StartOutOfTolerance.ordinal
                        )
                    }
                    // With evidence required, the out-of-tolerance screen is opened for a result,
                    // so its notes can come back through onActivityResult before the photo is
                    // taken. Without evidence, it is simply launched.
                    if (evidence) {
                        startActivityForResult(intent, RC_OUT_OF_TOLERANCE)
                    } else {
                        startActivity(intent)
                    }
                    return
                }
            }
            // Within tolerance, or with no tolerance set, a required photo comes first. Its result
            // builds a plain Start event, because shouldSendOutOfTolerance is false on this path.
            if (evidence) {
                getCameraPermission()
            } else {
                startActivity(viewModel.intentToProgressActivity(event, workday))
            }
        }
    }

    /**
     * Keeps only permissions not yet granted. An empty list means the camera can open at once. The
     * request uses the fragment's own requestPermissions, so the answer reaches this fragment's
     * callback.
     */
    private fun getCameraPermission() {
        context?.let {
            val permissions = listOf(Manifest.permission.CAMERA)
                .filter {
                    ActivityCompat.checkSelfPermission(
                        requireContext(),
                        it
                    ) != PackageManager.PERMISSION_GRANTED
                }

            if (permissions.isEmpty()) {
                startCamera()
            } else {
                requestPermissions(
                    permissions.toTypedArray(),
                    RC_CAMERA_MANDATORY_PERMISSIONS
                )
            }
        }
    }

    /**
     * The capture is launched only if some app can handle it. If no temp file could be created,
     * nothing is launched and the start flow stops here.
     */
    private fun startCamera() {
        context?.let { context ->
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (intent.resolveActivity(context.packageManager) != null) {
                // This directory path is replaced by the temp file's path as soon as the file
                // exists.
                evidencePath = context.filesDir.absolutePath + "/workday/evidence/"
                val photoFile: File? =
                    ImageUtils.createImageTempFile(
                        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    )

                if (photoFile != null) {
                    evidencePath = photoFile.absolutePath
                    val photoURI: Uri? = ImageUtils.getUriFromFile(context, photoFile)
                    // The camera app writes the full image to this Uri. The grant flags let it
                    // write to, and read from, a file owned by this app.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    intent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    startActivityForResult(
                        intent, RC_PROFILE_FROM_CAMERA
                    )
                }
            } else {
                Toast.makeText(
                    context, getString(R.string.no_camera_app_available_error),
                    Toast.LENGTH_SHORT
                ).show()
                OLog.e(TAG, "Camera app is not available")
            }
        }
    }

    /**
     * The report button opens a bottom sheet for the workday selected at click time, so it stays
     * correct after the observer changes selectedWorkday.
     */
    private fun setupReportButton() {
        view?.findViewById<Button>(R.id.fab_report)?.bringToFront()
        view?.findViewById<View>(R.id.fab_report)?.setSafeOnClickListener {
            selectedWorkday?.let {
                WorkdayReportBottomSheet(it).show(childFragmentManager, "")
            }
        }
    }

    /**
     * Any exception from building or starting the map intent is only logged. For example, when no
     * app can handle the intent, startActivity throws and the screen stays as it is.
     */
    private fun launchMapIntent(workdayLocation: LatLng) {
        try {
            startActivity(workdayViewModel?.launchMapIntent(workdayLocation))
        } catch (exception: Exception) {
            OLog.e(TAG, exception.toString())
        }
    }

    /**
     * Processes the photo at evidencePath into a new file under the app's internal
     * workday/evidence directory, with a name such as startWorkday-1700000000000.jpg. It keeps the
     * first element of the returned pair as evidenceUri.
     */
    private fun prepareEvidence() {
        val path = context?.filesDir?.absolutePath + "/workday/evidence/"
        val timeStamp = System.currentTimeMillis()
        val name = "startWorkday-$timeStamp.$PHOTO_EXTENSION"
        val bitmap = ImageUtils.fileToBitmap(evidencePath, path, name, context, true, true)

        // When processing returns null, evidenceUri keeps whatever value it already had.
        bitmap?.first?.let {
            evidenceUri = it
        }
    }

    /**
     * Request codes for startActivityForResult and requestPermissions. The two small codes are
     * routed through different callbacks, and the two larger ones tell the camera result apart
     * from the camera permission result.
     */
    companion object {
        const val TAG = "WorkdayFragment"
        private const val RC_LOCATION_PERMISSION = 0
        private const val RC_OUT_OF_TOLERANCE = 1
        private const val RC_PROFILE_FROM_CAMERA = 1001
        private const val RC_CAMERA_MANDATORY_PERMISSIONS = 1002
        private const val PHOTO_EXTENSION = "jpg"
    }
}
