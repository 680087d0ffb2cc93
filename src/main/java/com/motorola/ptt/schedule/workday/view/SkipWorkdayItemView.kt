/*
 * Fills a timeline row for a Skip event. After the base bind sets up the shared parts, it shows
 * the skipped label and the late icon. It tints the icon's circle and its border with the warning
 * colour, and shows the event's notes as the description.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Timeline row for a skipped workday, drawn with the warning colour and the report's notes.
 */
class SkipWorkdayItemView(context: Context) : WorkdayTimelineItemView(context) {
    override fun bind(workdayEvents: List<WorkdayEvent>, position: Int) {
        super.bind(workdayEvents, position)

        // The list is indexed directly, so position must be a valid index; one out of range
        // throws.
        val workdayEvent = workdayEvents[position]

        findViewById<TextView>(R.id.text_view_event_name).apply {
            text = context.getString(R.string.workday_timeline_skipped_event_name)
            visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.image_view_event_icon).apply {
            setImageResource(R.drawable.ic_assignment_late)
        }

        findViewById<CircleImageView>(R.id.image_view_event_icon_background).apply {
            // SRC_IN paints the warning colour wherever the circle's image is opaque, so the shape
            // stays and only its colour changes.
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
