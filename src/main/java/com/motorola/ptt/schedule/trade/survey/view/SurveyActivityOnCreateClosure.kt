/*
 * Timer used by the older survey screen to remove the sync-problem notice after a delay. onFinish
 * looks the view up on the activity each time it fires. The timer does nothing until its owner
 * calls start().
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.os.CountDownTimer
import android.view.View
import com.motorola.ptt.R

/**
 * One-shot timer that hides the sync problem view 3000 ms after it starts. The ticks are unused.
 */
class SurveyActivityOnCreateClosure internal constructor(
    private val activity: SurveyActivity
) : CountDownTimer(TIME_TO_HIDE, TIME_INTERVAL) {

    override fun onTick(millisUntilFinished: Long) {
        // Do nothing
    }

    override fun onFinish() {
        activity.findViewById<View>(R.id.sync_problem).visibility = View.GONE
    }

    private companion object {
        const val TIME_TO_HIDE = 3000L
        const val TIME_INTERVAL = 1000L
    }
}
