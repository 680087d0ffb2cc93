/*
 * Binds one timeline row for an early-end event in the same steps as the delay row. The base
 * binding runs first, then a struck-through end-time title is shown only when a timestamp exists.
 * After that come the work-end icon with a warning-colored background and border, and the notes as
 * the description.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import de.hdodenhof.circleimageview.CircleImageView

class EndEarlyWorkdayItemView(context: Context) : WorkdayTimelineItemView(context) {
    override fun bind(workdayEvents: List<WorkdayEvent>, position: Int) {
        super.bind(workdayEvents, position)

        val workdayEvent = workdayEvents[position]
        // The timestamp only gates the title; without it the row keeps the title and visibility
        // from the base bind.
        workdayEvent.timestamp?.let { timestamp ->

            findViewById<TextView>(R.id.text_view_event_name).apply {
                text = context.getString(R.string.workday_timeline_end_time_event_name)
                paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                visibility = View.VISIBLE
            }
        }

        findViewById<ImageView>(R.id.image_view_event_icon).apply {
            setImageResource(R.drawable.ic_workend)
        }

        findViewById<CircleImageView>(R.id.image_view_event_icon_background).apply {
            setColorFilter(
                ContextCompat.getColor(this@apply.context, R.color.warning),
                android.graphics.PorterDuff.Mode.SRC_IN
            )
            setBorderColor(ContextCompat.getColor(this@apply.context, R.color.warning))
        }

        // The description is made visible even when the notes are empty, leaving a blank line in
        // the row.
        findViewById<TextView>(R.id.text_view_event_description).apply {
            visibility = View.VISIBLE
            text = workdayEvent.notes
        }
    }
}
