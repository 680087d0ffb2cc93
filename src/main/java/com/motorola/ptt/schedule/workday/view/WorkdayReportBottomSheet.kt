/*
 * Shows a bottom sheet of report actions for one workday and sends the user to the matching
 * screen. onCreateView inflates the sheet layout. onViewCreated then expands the dialog when it is
 * shown, builds the delay, end-earlier and skip items, and chooses which of them the adapter lists
 * from the categories of the workday's existing events. Choosing an item starts its activity with
 * the workday as JSON under extra_workday_value and dismisses the sheet. Without a workday, it
 * shows an error toast and dismisses itself.
 */
package com.motorola.ptt.schedule.workday.view

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.ReportBottomSheetItem
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory

/**
 * workday defaults to null, and that case goes to the error branch in onViewCreated.
 */
class WorkdayReportBottomSheet(val workday: Workday? = null) : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "WorkdayReportBottomSheet"
    }

    override fun getTheme(): Int = R.style.BottomSheetDialogTheme
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        BottomSheetDialog(requireContext(), theme)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Setting the state to expanded and the peek height to the sheet's full height shows the
        // whole sheet as soon as the dialog appears.
        dialog?.setOnShowListener {
            //To provide a nice expanded sheet look
            val bottomSheetLayout =
                (it as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            val behavior = BottomSheetBehavior.from(bottomSheetLayout)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.peekHeight = bottomSheetLayout.height
        }
        // Each item pairs a title and icon with a click action that opens one report screen
        // through showScreen.
        val workdayDelayItem = ReportBottomSheetItem(
            getString(R.string.workday_delay_title),
            R.drawable.ic_schedule
        ) { showDelayScreen() }

        val workdayEndEarlierItem = ReportBottomSheetItem(
            getString(R.string.workday_end_earlier_title),
            R.drawable.ic_end_earlier
        ) { showEndEarlierScreen() }
        val skipWorkdayItem = ReportBottomSheetItem(
            getString(R.string.workday_skip_title),
            R.drawable.ic_assignment_late
        ) { showSkipScreen() }
        val bottomSheetAdapter = WorkdayReportBottomSheetAdapter(requireContext())
        // requireView returns the layout inflated in onCreateView, which must contain
        // recycler_view.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            adapter = bottomSheetAdapter
            layoutManager = LinearLayoutManager(context)
        }
        workday?.also {
            // Through the ?: false fallbacks, a null events list counts as no events, so all three
            // items are shown.
            var hasStartEvent =
                it.events?.any { workdayEvent -> workdayEvent.category == WorkdayEventCategory.Start.ordinal || workdayEvent.category == WorkdayEventCategory.StartOutOfTolerance.ordinal }
                    ?: false
            var hasEarlyEndEvent =
                it.events?.any { workdayEvent -> workdayEvent.category == WorkdayEventCategory.EarlyEnd.ordinal }
                    ?: false
            var hasDelayedStartEvent =
                it.events?.any { workdayEvent -> workdayEvent.category == WorkdayEventCategory.DelayedStart.ordinal }
                    ?: false

            // The first matching branch wins, so a start event hides every option except ending
            // earlier, even if early-end or delayed-start events exist. For example, EarlyEnd
            // events alone give delay and skip, DelayedStart alone gives end earlier and skip, and
            // both together give skip only.
            if (hasStartEvent)
                bottomSheetAdapter.setItems(arrayListOf(workdayEndEarlierItem))
            else if (hasEarlyEndEvent && hasDelayedStartEvent)
                bottomSheetAdapter.setItems(arrayListOf(skipWorkdayItem))
            else if (hasEarlyEndEvent)
                bottomSheetAdapter.setItems(arrayListOf(workdayDelayItem, skipWorkdayItem))
            else if (hasDelayedStartEvent)
                bottomSheetAdapter.setItems(arrayListOf(workdayEndEarlierItem, skipWorkdayItem))
            else
                bottomSheetAdapter.setItems(
                    arrayListOf(
                        workdayDelayItem,
                        workdayEndEarlierItem,
                        skipWorkdayItem
                    )
                )
        } ?: run {
            context?.let {
                Toast.makeText(
                    it,
                    R.string.show_workday_report_error,
                    Toast.LENGTH_SHORT
                ).show()
            }
            // With no workday to report on, the sheet closes before any item is set.
            dismiss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sheet_workday_report, container, false)
    }

    private fun showDelayScreen() {
        showScreen(Intent(context, WorkdayDelayActivity::class.java))
    }

    private fun showEndEarlierScreen() {
        showScreen(Intent(context, WorkdayEndEarlierActivity::class.java))
    }

    private fun showSkipScreen() {
        showScreen(Intent(context, SkipWorkdayActivity::class.java))
    }

    /**
     * All three show methods use this: Gson serializes the whole workday into the extra, and the
     * sheet is dismissed even when context is null and no activity starts.
     */
    private fun showScreen(intent: Intent) {
        intent.putExtra("extra_workday_value", Gson().toJson(workday))
        context?.startActivity(intent)
        dismiss()
    }

}
