/*
 * Zips titles with values by position; a null list counts as empty, and extra entries on the
 * longer list are dropped.
 */
package com.motorola.ptt.report.view

internal object ReportDetailsActivityBindReportItemsClosure: (Pair<List<String>?, List<Double>?>) -> List<Pair<String, Double>> {
    override fun invoke(titlesAndValues: Pair<List<String>?, List<Double>?>): List<Pair<String, Double>> =
        titlesAndValues.first.orEmpty().zip(titlesAndValues.second.orEmpty())
}
