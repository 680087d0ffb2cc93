/*
 * Click handler that selects the main axis by posting ReportAxisSelected.MAIN to reportAxis. The
 * clicked view is ignored, and the value is posted even if MAIN is already selected.
 */
package com.motorola.ptt.report.view

import android.view.View
import com.motorola.ptt.report.model.ReportAxisSelected
import com.motorola.ptt.report.viewmodel.ReportViewModel

internal class ReportDetailsActivityBindSelectMainAxisClosure(private val viewModel: ReportViewModel): (View) -> Unit {
    override fun invoke(view: View) {
        // postValue hands the axis to the main thread asynchronously, so observers see MAIN later,
        // not during this click.
        viewModel.reportAxis.postValue(ReportAxisSelected.MAIN)
    }
}
