/*
 * Base timeline row that inflates the event layout into itself and fills it in bind. bind sets the
 * event name and time, tints the icon for non-preview events and sets up the upper and lower
 * connector lines. The upper line is styled from this event and the lower line from the next one,
 * so adjacent rows agree on the segment between them. setLineConfig chooses each line's colour by
 * category and uses a tiled dashed drawable for preview events.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Calendar

open class WorkdayTimelineItemView(context: Context) : ConstraintLayout(context) {

    open fun bind(workdayEvents: List<WorkdayEvent>, position: Int) {
        // The current time is used only in the log messages below.
        val currentTimeStamp = Calendar.getInstance().timeInMillis
        OLog.d(TAG, "Current timestamp is $currentTimeStamp")

        val textViewName: TextView = findViewById(R.id.text_view_event_name)
        textViewName.text = workdayEvents[position].toString()

        val textViewTime: TextView = findViewById(R.id.text_view_time)
        // When the timestamp is null, neither the time text nor the icon tint is set here.
        workdayEvents[position].timestamp?.let { timestamp ->
            textViewTime.text = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME)

            OLog.d(TAG, "Time to event is ${timestamp - currentTimeStamp} == $timestamp - $currentTimeStamp")

            if (!workdayEvents[position].isPreview) {
                val imageViewTime: ImageView = findViewById(R.id.image_view_event_icon)
                // SRC_IN turns the icon's visible pixels white over a dark-blue circle, and this
                // happens only for events that are not previews.
                imageViewTime.setColorFilter(ContextCompat.getColor(context, R.color.WHITE), android.graphics.PorterDuff.Mode.SRC_IN)

                val imageViewTimeBackground: CircleImageView = findViewById(R.id.image_view_event_icon_background)
                imageViewTimeBackground.setColorFilter(ContextCompat.getColor(context, R.color.dark_blue), android.graphics.PorterDuff.Mode.SRC_IN)
            }
        }

        // With three events, position 1 takes its lower line from event 2 and its upper line from
        // itself. Position 0 hides the upper line. When the list has one event, position 0 matches
        // the first branch, so the lower line is not configured.
        when (position) {
            0 -> {
                val upperLine: ImageView = findViewById(R.id.upper_line)
                upperLine.visibility = View.GONE

                if (workdayEvents.size > 1) {
                    setLineConfig(workdayEvents[position + 1], findViewById(R.id.lower_line), context)
                }
            }
            workdayEvents.size - 1 -> {
                setLineConfig(workdayEvents[position], findViewById(R.id.upper_line), context)
                val lowerLine: ImageView = findViewById(R.id.lower_line)
                lowerLine.visibility = View.GONE
            }
            else -> {
                setLineConfig(workdayEvents[position + 1], findViewById(R.id.lower_line), context)
                setLineConfig(workdayEvents[position], findViewById(R.id.upper_line), context)
            }
        }
    }

    /**
     * Visibility and the drawable are reset first because rows are recycled, and a line left GONE
     * or dashed by an earlier bind would otherwise stay that way.
     */
    private fun setLineConfig(event: WorkdayEvent, line: ImageView, context: Context) {
        OLog.d(TAG, "Event: $event")
        OLog.d(TAG, "Category: ${event.category}")
        line.visibility = View.VISIBLE
        line.setImageDrawable(null)
        // Start, End and the interval categories are dark blue, or transparent with a dashed image
        // when previewed. Delay, early-end and out-of-tolerance categories use the warning colour,
        // and anything else is transparent.
        val colorId: Int = when (event.category) {
            WorkdayEventCategory.Start.ordinal, WorkdayEventCategory.End.ordinal, WorkdayEventCategory.StartInterval.ordinal, WorkdayEventCategory.EndInterval.ordinal -> {
                if (event.isPreview) {
                    setDashedLine(context, line)
                } else {
                    ContextCompat.getColor(context, R.color.dark_blue)
                }
            }
            WorkdayEventCategory.DelayedStart.ordinal, WorkdayEventCategory.EarlyEnd.ordinal, WorkdayEventCategory.StartOutOfTolerance.ordinal, WorkdayEventCategory.EndOutOfTolerance.ordinal ->
                ContextCompat.getColor(context, R.color.warning)
            WorkdayEventCategory.Skip.ordinal -> Color.TRANSPARENT
            else -> Color.TRANSPARENT
        }
        line.setBackgroundColor(colorId)
    }

    // Draws a repeating dashed line and returns a transparent background color for it
    private fun setDashedLine(context: Context, imageView: ImageView): Int {
        // Vertical REPEAT tiling stretches the dashed pattern over the full line height instead of
        // scaling one copy.
        val d = BitmapDrawable(resources, ImageUtils.getBitmapFromDrawable(context, R.drawable.dashed_line_vertical))
        d?.tileModeY = Shader.TileMode.REPEAT

        imageView.setImageDrawable(d)
        return Color.TRANSPARENT
    }

    init {
        // Passing this as the root attaches the layout to this view and returns this view, so the
        // RecyclerView layout params below apply to the row itself, full width and content height.
        val rootView: View = LayoutInflater.from(context).inflate(R.layout.item_workday_event, this)
        rootView.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    companion object {
        const val TAG = "WorkdayTimelineItemView"
    }
}
