package com.motorola.ptt.report.view

import com.motorola.ptt.schedule.trade.form.model.FormQuestion

internal object NewReportActivityBindClosure14x2 : (FormQuestion) -> String? {

    /**
     * Supplies the display label for each question entry.
     */
    override fun invoke(p1: FormQuestion) = p1.title
}
