/*
 * Stores a picked form in NewReportActivity's report template and asks ReportTemplateViewModel for
 * that form's questions.
 */
package com.motorola.ptt.report.view

import com.motorola.ptt.R
import com.motorola.ptt.report.viewmodel.ReportTemplateViewModel
import com.motorola.ptt.schedule.trade.form.model.Form

internal class NewReportActivityBindSelectFormClosure (
    private val activity: NewReportActivity,
    private val model: ReportTemplateViewModel
)
    : (Form?) -> Unit {

    override fun invoke(selectedForm: Form?) {
        // Stores the selection first, so a null pick clears the form.
        activity.reportTemplate.form = selectedForm
        activity.reportTemplate.form?.let { form ->
            // The placeholder entry has no questions to load
            if (form.title?.contains(activity.getString(R.string.choose_an_option)) == false) {
                model.getQuestions(form)
            }
        }
    }
}
