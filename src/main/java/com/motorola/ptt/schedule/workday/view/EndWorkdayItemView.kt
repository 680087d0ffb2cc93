/*
 * Binds the timeline row for a workday end event in three passes after the base binding. The first
 * picks a title from the preview state and the offset, and the second adds a signed difference
 * label built from the offset. The third applies only to the end-out-of-tolerance category and
 * overrides the title with warning colors and the notes. Later passes write over earlier ones, so
 * the category check must stay last to keep its title.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.util.DateUtils
import de.hdodenhof.circleimageview.CircleImageView

class EndWorkdayItemView(context: Context) : WorkdayTimelineItemView(context) {
    override fun bind(workdayEvents: List<WorkdayEvent>, position: Int) {
        super.bind(workdayEvents, position)

        val workdayEvent = workdayEvents[position]
        workdayEvent.timestamp?.let { timestamp ->
            findViewById<TextView>(R.id.text_view_event_name).apply {
                // Preview events read as the planned end when the offset is zero and as a changed
                // end otherwise, and a null offset also falls to the else branch; non-preview
                // events read as ended.
                text = if (workdayEvent.isPreview) {
                    when (workdayEvent.offset) {
                        // No alterations on end time
                        0 -> context.getString(R.string.workday_timeline_end_time_event_name)
                        else -> context.getString(R.string.workday_timeline_end_new_time_event_name)
                    }
                } else {
                    context.getString(R.string.workday_timeline_ended_event_name)
                }
                visibility = View.VISIBLE
            }

            findViewById<ImageView>(R.id.image_view_event_icon).setImageResource(R.drawable.ic_workend)

        }

        workdayEvent.offset?.let { offset ->
            if (offset != 0) {
                findViewById<TextView>(R.id.text_view_diff_time).visibility = View.VISIBLE
                // A negative offset is shown as extra time in the success color; for example,
                // offset -30 gives "(+", then minutesToHours(30), then ")". A positive offset
                // shows "(-...)" and keeps the view's existing color.
                if (offset < 0) {
                    val diff = "(+" + DateUtils.minutesToHours(-offset) + ")"
                    findViewById<TextView>(R.id.text_view_diff_time).apply {
                        text = diff
                        setTextColor(ContextCompat.getColor(context, R.color.sucess))
                    }
                } else {
                    val diff = "(-" + DateUtils.minutesToHours(offset) + ")"
                    findViewById<TextView>(R.id.text_view_diff_time).text = diff
                }
            }
        }

        val category = workdayEvents[position].category
        // The category is stored as an enum ordinal, so this compares against
        // EndOutOfTolerance.ordinal, and reordering that enum would change which events match.
        if (category != null && category == WorkdayEventCategory.EndOutOfTolerance.ordinal) {
            findViewById<TextView>(R.id.text_view_event_name).text =
                context.getString(R.string.workday_ended_out_of_tolerance_title)
            val red = ContextCompat.getColor(context, R.color.warning)

            findViewById<CircleImageView>(R.id.image_view_event_icon_background).apply {
                setColorFilter(red, android.graphics.PorterDuff.Mode.SRC_IN)
                setBorderColor(red)
            }

            findViewById<TextView>(R.id.text_view_event_description).apply {
                visibility = View.VISIBLE
                text = workdayEvents[position].notes
            }

        }

    }
}
