/*
 * Turns a list of workday events into timeline rows and picks a view subclass for each event's
 * category. getItemViewType returns the category ordinal, and onCreateViewHolder maps that number
 * to a view. onBindViewHolder passes the whole list and the position to the view so it can style
 * its connector lines from the neighbouring event. setItems drops events whose id has already
 * appeared before it rebinds.
 */
package com.motorola.ptt.schedule.workday.view

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory

class WorkdayTimelineAdapter(var workdayEvents: List<WorkdayEvent> = ArrayList()) : RecyclerView.Adapter<WorkdayEventItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkdayEventItemViewHolder {
        // Paired categories share a view: Start and StartOutOfTolerance both get
        // StartWorkdayItemView. Any unmatched type, including -1, also falls back to the start
        // view.
        val view = when {
            viewType == WorkdayEventCategory.Start.ordinal || viewType == WorkdayEventCategory.StartOutOfTolerance.ordinal -> StartWorkdayItemView(parent.context)
            viewType == WorkdayEventCategory.End.ordinal || viewType == WorkdayEventCategory.EndOutOfTolerance.ordinal -> EndWorkdayItemView(parent.context)
            viewType == WorkdayEventCategory.Skip.ordinal -> SkipWorkdayItemView(parent.context)
            viewType == WorkdayEventCategory.DelayedStart.ordinal -> DelayWorkdayItemView(parent.context)
            viewType == WorkdayEventCategory.EarlyEnd.ordinal -> EndEarlyWorkdayItemView(parent.context)
            viewType == WorkdayEventCategory.StartInterval.ordinal -> StartBreakWorkdayItemView(parent.context)
            viewType == WorkdayEventCategory.EndInterval.ordinal -> StopBreakWorkdayItemView(parent.context)
            else -> StartWorkdayItemView(parent.context)
        }
        val workdayEventItemViewHolder = WorkdayEventItemViewHolder(view)
        return workdayEventItemViewHolder
    }

    override fun onBindViewHolder(holder: WorkdayEventItemViewHolder, position: Int) {
        // The whole list is passed because the view's bind reads the next event as well as this
        // one.
        holder.eventView.bind(workdayEvents, position)
    }

    override fun getItemViewType(position: Int): Int {
        // category is a nullable ordinal. A null becomes -1, which onCreateViewHolder sends to its
        // fallback branch.
        return workdayEvents[position].category ?: -1
    }

    override fun getItemCount(): Int {
        return workdayEvents.size
    }

    fun setItems(newWorkdayEvents: List<WorkdayEvent>) {
        val set = HashSet<Any?>()
        val list = ArrayList<WorkdayEvent>()
        // HashSet.add returns false for an id it already holds, so only the first event with each
        // id is kept. For example, ids [a, b, a, c] become [a, b, c], and among null ids only the
        // first survives.
        newWorkdayEvents.filterTo(list) { set.add(it.id) }
        this.workdayEvents = list.toMutableList()

        notifyDataSetChanged()
    }
}
