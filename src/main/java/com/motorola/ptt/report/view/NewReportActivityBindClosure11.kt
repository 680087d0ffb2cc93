package com.motorola.ptt.report.view

import com.motorola.ptt.schedule.trade.form.model.Form

internal object NewReportActivityBindClosure11 : (Form) -> String? {

    override fun invoke(p1: Form): String? {
        // Supplies the display label for each form in the template list.
        return p1.title
    }
}
