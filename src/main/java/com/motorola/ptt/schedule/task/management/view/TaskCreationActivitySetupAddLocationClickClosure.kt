/*
 * Handles the add-location click by logging the analytics action and starting the point-of-sale
 * selector for a result.
 */
package com.motorola.ptt.schedule.task.management.view

import android.content.Intent
import android.view.View
import com.motorola.ptt.analytics.AnalyticsWrapper

/**
 * The view given at construction supplies the intent's context; the clicked view v is not used.
 */
class TaskCreationActivitySetupAddLocationClickClosure(
    private val view: View,
    private val activity: TaskCreationActivity
) : (View) -> Unit {
    override fun invoke(v: View) {
        AnalyticsWrapper.logCreateTaskAction(AnalyticsWrapper.CreateTaskAction.ADD_LOCATION)
        // The result comes back to the activity under request code RC_POINT_OF_SALE, which its
        // result handler matches.
        Intent(view.context, PointOfSaleSelectorActivity::class.java).apply {
            activity.startActivityForResult(this, TaskCreationActivity.RC_POINT_OF_SALE)
        }
    }
}
