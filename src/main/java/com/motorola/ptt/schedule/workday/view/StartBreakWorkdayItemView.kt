package com.motorola.ptt.schedule.workday.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.WorkdayEvent

/**
 * Timeline row for the start of a break, the counterpart of [StopBreakWorkdayItemView].
 */
class StartBreakWorkdayItemView(context: Context) : WorkdayTimelineItemView(context) {

    override fun bind(workdayEvents: List<WorkdayEvent>, position: Int) {
        super.bind(workdayEvents, position)

        // For an out-of-range position the name keeps whatever the base bind set. The icon below
        // is still set.
        workdayEvents.getOrNull(position)?.let { workdayEvent ->
            findViewById<TextView>(R.id.text_view_event_name).apply {
                visibility = View.VISIBLE
                // A preview is a break still to come; a recorded event is a break already started.
                text = if (workdayEvent.isPreview) {
                    context.getString(R.string.workday_timeline_start_break)
                } else {
                    context.getString(R.string.workday_timeline_started_break)
                }
            }
        }

        // The icon is the same for preview and recorded breaks; only the text tells them apart.
        findViewById<ImageView>(R.id.image_view_event_icon).apply {
            setImageResource(R.drawable.ic_clock_time)
        }
    }

    companion object {
        const val TAG = "StartBreakWorkdayItemView"
    }
}
