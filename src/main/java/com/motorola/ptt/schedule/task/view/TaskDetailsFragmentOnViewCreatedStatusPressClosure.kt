/*
 * Turns a press on the status into a single logTaskDetailsClick call with PRESS_STATUS; the status
 * itself is neither read nor changed.
 */
package com.motorola.ptt.schedule.task.view

import android.view.View
import com.motorola.ptt.analytics.AnalyticsWrapper

/**
 * Stateless singleton click handler; ignores the clicked view and logs only the status press.
 */
internal object TaskDetailsFragmentOnViewCreatedStatusPressClosure : (View) -> Unit {
    override fun invoke(it: View) {
        AnalyticsWrapper.logTaskDetailsClick(AnalyticsWrapper.TaskDetailsAction.PRESS_STATUS)
    }
}
