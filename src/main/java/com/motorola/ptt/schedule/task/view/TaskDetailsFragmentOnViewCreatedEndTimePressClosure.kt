/*
 * A press on the end time produces one AnalyticsWrapper.logTaskDetailsClick call with
 * TaskDetailsAction.PRESS_END_TIME; nothing on screen changes and nothing is returned.
 */
package com.motorola.ptt.schedule.task.view

import android.view.View
import com.motorola.ptt.analytics.AnalyticsWrapper

/**
 * Stateless singleton click handler; the clicked view is ignored, so one instance can serve any
 * view and only the end-time action is logged.
 */
internal object TaskDetailsFragmentOnViewCreatedEndTimePressClosure : (View) -> Unit {
    override fun invoke(it: View) {
        AnalyticsWrapper.logTaskDetailsClick(AnalyticsWrapper.TaskDetailsAction.PRESS_END_TIME)
    }
}
