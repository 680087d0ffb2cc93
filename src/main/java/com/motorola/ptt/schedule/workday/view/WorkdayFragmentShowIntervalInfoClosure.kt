/*
 * Turns a Long time into display text through the app's DateUtils with only the time flag. The
 * context is read from the captured TextView on every call, not once at construction.
 */
package com.motorola.ptt.schedule.workday.view

import android.widget.TextView
import com.motorola.ptt.util.DateUtils

/**
 * Formats an epoch-millisecond time as a time-of-day string using the view's context, so the
 * result follows that context's locale and clock settings.
 */
internal class WorkdayFragmentShowIntervalInfoClosure(private val view: TextView) : (Long) -> CharSequence {
    override fun invoke(time: Long): CharSequence {
        val formattedTime = DateUtils.formatDateTime(
            view.context,
            time,
            DateUtils.FORMAT_SHOW_TIME
        )
        return formattedTime
    }
}
