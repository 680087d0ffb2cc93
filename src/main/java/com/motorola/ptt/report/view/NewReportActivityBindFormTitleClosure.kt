/*
 * A stateless singleton mapping a Form to its title, passing a null title through unchanged.
 */
package com.motorola.ptt.report.view

import com.motorola.ptt.schedule.trade.form.model.Form

internal object NewReportActivityBindFormTitleClosure : (Form) -> String? {

    override fun invoke(form: Form): String? {
        // Supplies the display label for each form in the template list.
        return form.title
    }
}
