/*
 * Click handler that ignores the clicked view and runs ScheduleFragment.adjustClockTimezone with
 * the preferences and fragment captured at construction.
 */
package com.motorola.ptt.schedule.view

import android.content.SharedPreferences
import android.view.View

@Suppress("LocalVariableName", "PropertyName", "FunctionNaming")
internal class ScheduleFragmentOnViewCreatedClockWarningTextClosure(
    private val sharedPrefs: SharedPreferences,
    private val fragment: ScheduleFragment
) : Function1<View, Unit> {
    /**
     * This does the same work as ScheduleFragmentOnViewCreatedClockWarningIconClosure; the
     * view argument is ignored.
     */
    override operator fun invoke(it: View) {
        // Both captured values go to the companion function on every click; nothing is cached here
        // between calls.
        ScheduleFragment.adjustClockTimezone(sharedPrefs, fragment)
    }
}
