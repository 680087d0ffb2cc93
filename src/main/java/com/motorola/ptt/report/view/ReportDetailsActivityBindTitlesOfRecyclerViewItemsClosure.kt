/*
 * Picks the header list used as item titles: for the selected axis it returns the other axis's
 * header. It returns null when no axis is selected or any part of the report is missing.
 */
package com.motorola.ptt.report.view

import com.motorola.ptt.report.model.ReportAxisSelected
import com.motorola.ptt.report.viewmodel.ReportViewModel

internal class ReportDetailsActivityBindTitlesOfRecyclerViewItemsClosure(
    private val viewModel: ReportViewModel
): (ReportAxisSelected?) -> List<String>? {
    override fun invoke(axis: ReportAxisSelected?): List<String>? =
        when (axis) {
            ReportAxisSelected.MAIN -> viewModel.report?.values?.crossAxisHeader
            ReportAxisSelected.CROSS -> viewModel.report?.values?.mainAxisHeader
            else -> null
        }
}
