/*
 * Wraps a WorkdayTimelineItemView as a RecyclerView view holder, exposed as eventView.
 */
package com.motorola.ptt.schedule.workday.view

import androidx.recyclerview.widget.RecyclerView

class WorkdayEventItemViewHolder(
    val eventView: WorkdayTimelineItemView
) : RecyclerView.ViewHolder(eventView)
