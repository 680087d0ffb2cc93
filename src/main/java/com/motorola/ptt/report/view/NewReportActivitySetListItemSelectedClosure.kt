/*
 * Turns a spinner selection into a call of setItem with the matching entry of options. The options
 * must be in the spinner's order for the lookup to pick the right entry. None of the four listener
 * arguments is used.
 */
package com.motorola.ptt.report.view

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

internal class NewReportActivitySetListItemSelectedClosure(
    private val options: List<Any?>,
    private val spinner: Spinner,
    private val setItem: (Any) -> Unit)
    : (AdapterView<*>?, View?, Int, Long) -> Unit {
    override fun invoke(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long) {
        var value: Any? = null
        try {
            // Reads the spinner's position, not the position argument; an out-of-range position is
            // swallowed and leaves value null.
            value = options[spinner.selectedItemPosition]
        } catch (ignore: Exception) {
        }
        // Null options or failed lookups never reach setItem.
        if (value != null) {
            setItem(value)
        }
    }
}
