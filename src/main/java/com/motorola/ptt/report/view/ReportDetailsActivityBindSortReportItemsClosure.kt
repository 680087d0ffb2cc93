/*
 * Sorts report rows, each a title and a value, by the chosen ReportOrder and OrderType and returns
 * a new list, leaving the input list as it was; the object keeps no state between calls.
 */
package com.motorola.ptt.report.view

import com.motorola.ptt.report.model.OrderType
import com.motorola.ptt.report.model.ReportOrder

internal object ReportDetailsActivityBindSortReportItemsClosure: (Pair<List<Pair<String, Double>>, Pair<ReportOrder, OrderType>>) -> List<Pair<String, Double>> {
    override fun invoke(pair: Pair<List<Pair<String, Double>>, Pair<ReportOrder, OrderType>>): List<Pair<String, Double>> {
        val(items, orderInformation) = pair
        val (reportOrder, orderType) = orderInformation
        return when {
            // Alphabetical order compares titles; any other order compares values, descending
            // unless ASCENDANT.
            reportOrder == ReportOrder.ALPHABETICALLY &&
            orderType == OrderType.DESCENDANT ->
                items.sortedByDescending { it.first }
            // Any orderType other than DESCENDANT sorts titles ascending with String.compareTo, so
            // capitals come first, e.g. "Zeta" before "apple".
            reportOrder == ReportOrder.ALPHABETICALLY -> items.sortedBy { it.first }
            // Sorts are stable, so equal keys keep their incoming order.
            orderType == OrderType.ASCENDANT -> items.sortedBy { it.second }
            else -> items.sortedByDescending { it.second }
        }
    }
}
