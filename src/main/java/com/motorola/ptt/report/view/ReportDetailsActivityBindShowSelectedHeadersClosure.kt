/*
 * Shows the chosen headers of a report axis as one spinner entry. It maps each selected index to
 * its text in headers, joins them with ", " and installs a new adapter on every call. headers is
 * fixed at construction, so all indexes are read against that one list.
 */
package com.motorola.ptt.report.view

import android.widget.ArrayAdapter
import android.widget.Spinner
import com.motorola.ptt.R

internal class ReportDetailsActivityBindShowSelectedHeadersClosure(
    private val activity: ReportDetailsActivity,
    private val headers: List<String>
): (List<Int>?) -> Unit {
    override fun invoke(indexes: List<Int>?) {
        // Sorting keeps the label order independent of selection order; out-of-range indexes are
        // dropped, e.g. [2,0,9] with three headers gives headers 0 and 2.
        val options = indexes?.sorted()?.mapNotNull { headers.getOrNull(it) }
        // A null, empty or all-invalid selection shows the default prompt instead.
        val entryValues = if (options.isNullOrEmpty()) {
            listOf(activity.getString(R.string.question_option_spinner_default))
        } else {
            listOf(options.joinToString(", "))
        }
        // When the layout has no spinner_axis, the text is still worked out but nothing is shown.
        val spinner = activity.findViewById<Spinner>(R.id.spinner_axis)
        // The spinner always holds exactly one entry summarising the selection.
        spinner?.adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            entryValues
        )
    }
}
