package com.motorola.ptt.report.view

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

internal class NewReportActivitySetListClosure3(
    private val options: List<Any?>,
    private val spinner: Spinner,
    private val setItem: (Any) -> Unit)
    : (AdapterView<*>?, View?, Int, Long) -> Unit {
    override fun invoke(
        p1: AdapterView<*>?,
        p2: View?,
        p3: Int,
        p4: Long) {
        var value: Any? = null
        try {
            // Reads the spinner's position, not p3; an out-of-range position is swallowed and
            // leaves value null.
            value = options[spinner.selectedItemPosition]
        } catch (ignore: Exception) {
        }
        // Null options or failed lookups never reach setItem.
        if (value != null) {
            setItem(value)
        }
    }
}
