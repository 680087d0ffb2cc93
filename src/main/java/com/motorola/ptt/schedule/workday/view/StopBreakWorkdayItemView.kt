/*
 * Binds a timeline row for the end of a break on top of the base class binding. The title reads as
 * ending or ended depending on whether the event is a preview. The stop-alarm icon is set in every
 * case.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.WorkdayEvent

class StopBreakWorkdayItemView(context: Context) : WorkdayTimelineItemView(context) {

    override fun bind(workdayEvents: List<WorkdayEvent>, position: Int) {
        super.bind(workdayEvents, position)

        // An out-of-range position gives null, so the title is skipped instead of throwing.
        try {
            workdayEvents[position]
        } catch(exception: IndexOutOfBoundsException) {
            null
        }?.let { workdayEvent ->
            findViewById<TextView>(R.id.text_view_event_name).apply {
                visibility = View.VISIBLE
                text = if (workdayEvent.isPreview) {
                    context.getString(R.string.workday_timeline_end_break)
                } else {
                    context.getString(R.string.workday_timeline_ended_break)
                }
            }
        }

        // This runs whether or not the event lookup succeeded, so the icon is always replaced.
        findViewById<ImageView>(R.id.image_view_event_icon).apply {
            setImageResource(R.drawable.ic_alarm_stop)
        }
    }

    companion object {
        const val TAG = "StopBreakWorkdayItemView"
    }
}
