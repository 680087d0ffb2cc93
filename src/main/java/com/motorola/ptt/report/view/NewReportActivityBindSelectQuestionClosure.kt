/*
 * Stores a picked question, null included, in NewReportActivity's report template and sets the
 * send button from isComplete. When the layout has no send_btn, the safe call skips the button.
 */
package com.motorola.ptt.report.view

import android.widget.Button
import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.form.model.FormQuestion

internal class NewReportActivityBindSelectQuestionClosure(private val activity: NewReportActivity)
    : (FormQuestion?) -> Unit {
    override fun invoke(selectedQuestion: FormQuestion?) {
        // Assigns the question before checking completeness, so the send button reflects it.
        activity.reportTemplate.question = selectedQuestion
        activity.findViewById<Button>(R.id.send_btn)?.isEnabled = activity.reportTemplate.isComplete()
    }
}
