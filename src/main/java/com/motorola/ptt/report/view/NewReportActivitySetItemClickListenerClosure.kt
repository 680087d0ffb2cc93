/*
 * Adapts a four-argument lambda to AdapterView.OnItemSelectedListener, forwarding each selection's
 * parent, view, position and id unchanged.
 */
package com.motorola.ptt.report.view

import android.view.View
import android.widget.AdapterView

class NewReportActivitySetItemClickListenerClosure internal constructor(
    private val click: (
        AdapterView<*>?, View?, Int, Long
    ) -> Unit)
    : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        click(parent, view, position, id)
    }

    /**
     * When the selection is cleared, the lambda is not called.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) { }
}
