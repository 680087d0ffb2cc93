/*
 * A stateless singleton mapping a FormQuestion to its title, which may be null and is returned as
 * is.
 */
package com.motorola.ptt.report.view

import com.motorola.ptt.schedule.trade.form.model.FormQuestion

internal object NewReportActivityBindQuestionTitleClosure : (FormQuestion) -> String? {

    /**
     * Supplies the display label for each question entry.
     */
    override fun invoke(question: FormQuestion) = question.title
}
