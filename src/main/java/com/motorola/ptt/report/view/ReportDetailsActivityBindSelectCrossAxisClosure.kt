/*
 * Click handler that selects the cross axis by posting ReportAxisSelected.CROSS to the view
 * model's reportAxis, whichever view is clicked; a repeat click posts the same value again.
 */
package com.motorola.ptt.report.view

import android.view.View
import com.motorola.ptt.report.model.ReportAxisSelected
import com.motorola.ptt.report.viewmodel.ReportViewModel

internal class ReportDetailsActivityBindSelectCrossAxisClosure(private val viewModel: ReportViewModel): (View) -> Unit {
    override fun invoke(view: View) {
        // postValue delivers asynchronously; several quick posts before dispatch keep only the
        // last value.
        viewModel.reportAxis.postValue(ReportAxisSelected.CROSS)
    }
}
