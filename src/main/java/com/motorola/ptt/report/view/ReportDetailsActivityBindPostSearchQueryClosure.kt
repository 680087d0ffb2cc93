/*
 * Passes each search text unchanged, an empty string included, to ReportViewModel.searchQuery with
 * no filtering or trimming.
 */
package com.motorola.ptt.report.view

import com.motorola.ptt.report.viewmodel.ReportViewModel

internal class ReportDetailsActivityBindPostSearchQueryClosure(private val viewModel: ReportViewModel): (String) -> Unit {
    override fun invoke(query: String) {
        // The query is posted asynchronously, so only the last of rapid edits may reach observers.
        viewModel.searchQuery.postValue(query)
    }
}
