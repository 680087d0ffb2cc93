/*
 * Turns a press on the start time into one logTaskDetailsClick call with PRESS_START_TIME, and
 * does nothing else with the view or the task.
 */
package com.motorola.ptt.schedule.task.view

import android.view.View
import com.motorola.ptt.analytics.AnalyticsWrapper

/**
 * Stateless singleton click handler; ignores the clicked view and logs only the start-time press.
 */
internal object TaskDetailsFragmentOnViewCreatedStartTimePressClosure : (View) -> Unit {
    override fun invoke(it: View) {
        AnalyticsWrapper.logTaskDetailsClick(AnalyticsWrapper.TaskDetailsAction.PRESS_START_TIME)
    }
}
