package com.motorola.ptt.report.view

import com.motorola.ptt.schedule.trade.form.model.Form

internal object NewReportActivityBindClosure13x1 : (Form) -> String? {

    /**
     * Label function for forms; the same mapping as the other form label closure.
     */
    override fun invoke(p1: Form) = p1.title

}
