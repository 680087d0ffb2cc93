/*
 * Binds one timeline row for a delayed-start event. After the shared base binding, it shows a
 * struck-through delay title when the event has a timestamp. It then always sets the work icon,
 * tints the icon background and border with the warning color, and shows the event's notes as the
 * description.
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

class DelayWorkdayItemView(context: Context) : WorkdayTimelineItemView(context) {
    override fun bind(workdayEvents: List<WorkdayEvent>, position: Int) {
        super.bind(workdayEvents, position)

        val workdayEvent = workdayEvents[position]
        // The timestamp itself is unused; it only gates the block, so an event without one keeps
        // whatever title the base bind set.
        workdayEvent.timestamp?.let { timestamp ->

            findViewById<TextView>(R.id.text_view_event_name).apply {
                text = this@DelayWorkdayItemView.context.getString(R.string.workday_timeline_delay_time_event_name)
                // Assigning rather than or-ing replaces every other paint flag on the name view
                // with strike-through alone.
                paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
            }

            findViewById<TextView>(R.id.text_view_event_description).apply {
                text
                this@DelayWorkdayItemView.visibility = View.VISIBLE
            }

        }

        findViewById<ImageView>(R.id.image_view_event_icon).apply {
            setImageResource(R.drawable.ic_work)
        }

        findViewById<CircleImageView>(R.id.image_view_event_icon_background).apply {
            setColorFilter(
                ContextCompat.getColor(this@apply.context, R.color.warning),
                android.graphics.PorterDuff.Mode.SRC_IN
            )
            setBorderColor(ContextCompat.getColor(this@apply.context, R.color.warning))
        }

        findViewById<TextView>(R.id.text_view_event_description).apply {
            visibility = View.VISIBLE
            text = workdayEvent.notes
        }
    }
}
