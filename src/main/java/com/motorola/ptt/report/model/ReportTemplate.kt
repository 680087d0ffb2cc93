/*
 * Holds an editable report definition: date range, chosen form and question, aggregation, main
 * axis and interval option. Fields start null or UNDEFINED, and isComplete reports when all
 * required choices are set.
 */
package com.motorola.ptt.report.model

import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion

data class ReportTemplate(
    var id : Long?= null,
    var creationTimestamp: Long?= null,
    var creationDate: String? = null,
    var name: String? = null,
    var startDate: Long? = null,
    var endDate: Long? = null,
    var form : Form? = null,
    var formId : Long? = null,
    var formRemoteId : Long? = null,
    var question: FormQuestion? = null,
    var questionId: Long? = null,
    var aggregationType : AggregationType = AggregationType.UNDEFINED,
    var mainAxis : AxisType = AxisType.UNDEFINED,
    var intervalOption: AnalyticsWrapper.IntervalOption = AnalyticsWrapper.IntervalOption.CUSTOM
) {
    /**
     * True only when both dates are set, form and question objects carry remote ids, neither enum
     * is UNDEFINED and name has non-blank text; a template with formId set but form null stays
     * incomplete.
     */
    fun isComplete() : Boolean {
        return startDate != null &&
                endDate != null &&
                form?.remoteId != null &&
                question?.remoteId != null &&
                aggregationType != AggregationType.UNDEFINED &&
                mainAxis != AxisType.UNDEFINED &&
                !name.isNullOrBlank()
    }
}
