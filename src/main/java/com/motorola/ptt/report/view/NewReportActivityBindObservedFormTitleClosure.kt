/*
 * A stateless singleton from a Form to its nullable title, holding no reference to any activity.
 */
package com.motorola.ptt.report.view

import com.motorola.ptt.schedule.trade.form.model.Form

internal object NewReportActivityBindObservedFormTitleClosure : (Form) -> String? {

    /**
     * Label function for forms; the same mapping as the other form label closure.
     */
    override fun invoke(form: Form) = form.title

}
