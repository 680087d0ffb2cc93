/*
 * Renders a list of Schedule days as calendar cells showing the weekday and the day of month. The
 * selected position lives in ScheduleViewModel, not in the adapter. onBindViewHolder reads
 * selectedItemPosition to style each cell. A click updates the view model and then rebinds every
 * row, so the cell that was selected before is restyled as well. setItems replaces the contents of
 * the shared schedules list in place and refreshes all rows.
 */
package com.motorola.ptt.schedule.view

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Schedule
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import com.motorola.ptt.util.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The schedules list is held by reference, and setItems clears and refills it, so a caller holding
 * the same list sees those changes.
 */
class ScheduleAdapter(
    private val context: Context,
    var schedules: MutableList<Schedule>,
    val scheduleViewModel: ScheduleViewModel
) : RecyclerView.Adapter<ScheduleAdapter.ViewHolder>() {

    companion object {
        const val TAG = "ScheduleAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.schedule_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val schedule = schedules[position]
        val series6 = ContextCompat.getColor(context, R.color.background)

        val calendar = Date(schedule.date)

        // Pattern "E" gives the short weekday name in the device locale, and capitalize
        // upper-cases only its first letter.
        holder.dayOfWeekTextView.text = SimpleDateFormat("E", Locale.getDefault()).format(calendar).capitalize()
        // Pattern "dd" pads the day to two digits, so the 5th shows as "05".
        holder.dateTextView.text = SimpleDateFormat("dd", Locale.getDefault()).format(calendar)
        // Holders are recycled, so the indicator is reset on every bind; otherwise a row would
        // keep the dot from the row bound before it. INVISIBLE keeps the dot's space in the
        // layout.
        holder.indicator.visibility = View.INVISIBLE
        // The dot is shown when the day has at least one task or has a workday, and hidden only
        // when both are absent.
        if (!schedule.tasks.isNullOrEmpty()) {
            OLog.d(TAG, "Tasks of ${schedule.tasks!![0].date}")
            holder.indicator.visibility = View.VISIBLE
        }
        if (schedule.workday != null) {
            holder.indicator.visibility = View.VISIBLE
        }

        // The dot is tinted with the secondary colour on the selected row and the theme colour on
        // all others.
        holder.indicator.setColorFilter(
            if (scheduleViewModel.selectedItemPosition == position) ContextCompat.getColor(
                context,
                R.color.secondary_color
            ) else ContextCompat.getColor(context, R.color.theme_color)
        )

        // The listener captures the position at bind time. Because each click rebinds all rows,
        // the captured value stays current. Position 0 is logged as TODAY and any other position
        // as OTHER.
        holder.viewHolder.setOnClickListener {
            if (position == 0) {
                AnalyticsWrapper.logScheduleCalendarChangeDay(AnalyticsWrapper.SelectedDay.TODAY)
            } else {
                AnalyticsWrapper.logScheduleCalendarChangeDay(AnalyticsWrapper.SelectedDay.OTHER)
            }
            scheduleViewModel.updateSelectedSchedule(position)
            notifyDataSetChanged()
        }

        // The current-day highlight is shown only while today is not the selected day, so the
        // selection styling takes its place.
        holder.currentHighlight.visibility =
            if (DateUtils.isCurrentDay(schedule.date) && scheduleViewModel.selectedItemPosition != position) View.VISIBLE else View.GONE

        // Both branches set colour, typeface and highlight explicitly, so a recycled holder never
        // keeps the styling of its previous row.
        if (scheduleViewModel.selectedItemPosition == position) {
            holder.dayOfWeekTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.secondary_color
                )
            )
            holder.dateTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.secondary_color
                )
            )
            holder.dayOfWeekTextView.typeface = Typeface.DEFAULT_BOLD
            holder.dateTextView.typeface = Typeface.DEFAULT_BOLD
            holder.selectedWorkdayHighlight.visibility = View.VISIBLE

        } else {
            holder.dayOfWeekTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.text_emphasis_high
                )
            )
            holder.dateTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.text_emphasis_high
                )
            )
            holder.dayOfWeekTextView.typeface = Typeface.DEFAULT
            holder.dateTextView.typeface = Typeface.DEFAULT
            holder.selectedWorkdayHighlight.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return schedules.size
    }

    /**
     * Looks up the cell's views once when the holder is created, so rebinding does not search the
     * view tree again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var viewHolder: ConstraintLayout = itemView.findViewById(R.id.view_holder_schedule)
        var dayOfWeekTextView: TextView = itemView.findViewById(R.id.text_view_day_of_week_schedule)
        var dateTextView: TextView = itemView.findViewById(R.id.text_view_date_schedule)

        var currentHighlight: View = itemView.findViewById(R.id.current_highlight)
        var selectedWorkdayHighlight: View = itemView.findViewById(R.id.selected_highlight)
        var indicator: ImageView = itemView.findViewById(R.id.indicator)
    }

    fun setItems(newSchedules: List<Schedule>) {
        this.schedules.clear()
        this.schedules.addAll(newSchedules)
        notifyDataSetChanged()
    }
}
