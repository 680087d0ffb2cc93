package com.motorola.ptt.report.view

import android.widget.Button
import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.form.model.FormQuestion

internal class NewReportActivityBindClosure14x3(private val activity: NewReportActivity)
    : (FormQuestion?) -> Unit {
    override fun invoke(p1: FormQuestion?) {
        // Assigns the question before checking completeness, so the send button reflects it.
        activity.reportTemplate.question = p1
        activity.findViewById<Button>(R.id.send_btn)?.isEnabled = activity.reportTemplate.isComplete()
    }
}
