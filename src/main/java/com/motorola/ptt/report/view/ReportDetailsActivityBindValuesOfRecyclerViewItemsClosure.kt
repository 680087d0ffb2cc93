/*
 * Computes one reduced value per item for the selected axis. With MAIN, the matrix is regrouped by
 * column; with CROSS, its rows are used as they are. Each group is narrowed to the chosen indexes
 * and reduced by the activity, and null results are dropped.
 */
package com.motorola.ptt.report.view

import com.motorola.ptt.report.model.ReportAxisSelected
import com.motorola.ptt.report.model.ReportOperation
import com.motorola.ptt.report.viewmodel.ReportViewModel
import com.motorola.ptt.util.KotlinUtilsTransposeClosure
import com.motorola.ptt.util.argMax

internal class ReportDetailsActivityBindValuesOfRecyclerViewItemsClosure(
    private val viewModel: ReportViewModel,
    private val activity: ReportDetailsActivity
) : (Pair<Pair<List<Int>, ReportOperation>, ReportAxisSelected>) -> List<Double>? {
    override fun invoke(
        operations: Pair<Pair<List<Int>, ReportOperation>, ReportAxisSelected>
    ): List<Double>? {
        val (indexes, operation) = operations.first
        val selectedAxis = operations.second
        // A missing report, values object or matrix yields null rather than an empty list.
        val report = viewModel.report ?: return null
        val values = report.values ?: return null
        val matrix = values.values ?: return null
        val transposedMatrix = when (selectedAxis) {
            ReportAxisSelected.MAIN -> {
                // If argMax yields null, the length is 0, so no columns are built.
                val firstColumnLength = matrix.argMax(KotlinUtilsTransposeClosure) ?: 0
                (0 until firstColumnLength).map { colIndex ->
                    matrix.map { row -> row.getOrNull(colIndex) }
                }
            }
            ReportAxisSelected.CROSS -> matrix
            else -> null
        }
        return transposedMatrix
            ?.map { row ->
                val filteredRow = indexes.mapNotNull { row.getOrNull(it) }
                activity.reduce(filteredRow, operation)
            }?.mapNotNull { it }
    }
}
