package com.motorola.ptt.report.view

import android.view.MenuItem
import android.widget.RadioGroup
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.report.model.ReportExhibition
import com.motorola.ptt.report.model.ReportOperation
import com.motorola.ptt.report.model.ReportOrder
import com.motorola.ptt.report.viewmodel.ReportViewModel

class ReportOptionsDrawerManager(
    val activity: ReportDetailsActivity,
    val viewModel: ReportViewModel
) : NavigationView.OnNavigationItemSelectedListener{

    companion object {
        private const val TAG = "ReportOptionsDrawerManager"
    }

    /**
     * Any of these views may be missing from the activity layout. Every use is therefore null-safe
     * and becomes a no-op.
     */
    private val reportDrawer = activity.findViewById<DrawerLayout?>(R.id.report_filter)
    private val recyclerViewOrder = activity.findViewById<RecyclerView?>(R.id.recycler_view_order)
    private val radioGroupOperation = activity.findViewById<RadioGroup?>(R.id.radio_group_operation)
    private val radioGroupExhibition = activity.findViewById<RadioGroup?>(R.id.radio_group_exhibition)

    /**
     * Opens the drawer (filter options) with the radio buttons to select the operation.
     */
    fun openDrawer() {
        OLog.d(TAG, "Opening right drawer in report details.")

        reportDrawer?.openDrawer(GravityCompat.END, true)
        // Listeners and the order adapter are installed each time the drawer opens, replacing the
        // previous ones. A fresh ReportOrderAdapter is built on every open.
        radioGroupOperation?.setOnCheckedChangeListener { _, checkedId ->
            viewModel.reportOperation.postValue(
                with(ReportOperation) { checkedId.toReportOperation() }
            )
        }
        recyclerViewOrder?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = ReportOrderAdapter(activity, viewModel).apply {
                // Every ReportOrder constant is listed in its declaration order.
                setItems(ReportOrder.values().toList())
            }
        }
        radioGroupExhibition?.setOnCheckedChangeListener { _, checkedId ->
            viewModel.reportExhibition.postValue(
                with(ReportExhibition) { checkedId.toReportExhibition() }
            )
        }
    }

    /**
     * Closes the drawer (filter options) with the radio buttons to select the operation.
     */
    fun closeDrawer() {
        OLog.d(TAG, "Closing right drawer in report details.")
        reportDrawer?.closeDrawer(GravityCompat.END, true)
    }

    /**
     * Checks if the right drawer (with the operation filter options) is open.
     *
     * @return **true** if the drawer is open or **false** otherwise.
     */
    fun isOpenDrawer() = reportDrawer?.isDrawerOpen(GravityCompat.END) == true

    /**
     * Called when the current [MenuItem] is clicked.
     *
     *
     * @param item The selected [MenuItem] which was clicked.
     * @return **true** if the event should be consumed, and **false** otherwise.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Every selection is consumed without any action taken.
        return true
    }
}
