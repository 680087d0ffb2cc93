/*
 * Shows goals as a RecyclerView list, one row per goal with its title, days remaining and point
 * progress, and opens a detail screen when a row is tapped. Callers replace the whole list through
 * setItems. bind fills each recycled row from a GoalResponse. The click handler serializes the
 * same goal to JSON as an intent extra, which GoalDetailsActivity parses back.
 */
package com.motorola.ptt.schedule.trade.goal.view

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.goal.response.GoalResponse
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener

import java.util.Calendar

class GoalAdapter(val context: Context) : RecyclerView.Adapter<GoalAdapter.GoalViewHolder>() {
    /**
     * Starts empty, so getItemCount returns 0 until the first setItems call.
     */
    private var goals: List<GoalResponse> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoalViewHolder {
        return GoalViewHolder(LayoutInflater.from(context).inflate(R.layout.item_goal, parent, false))
    }

    override fun getItemCount(): Int {
        return goals.size
    }

    override fun onBindViewHolder(holder: GoalViewHolder, position: Int) {
        holder.bind (goals[position])
        holder.itemView.setSafeOnClickListener {
            // The goal travels as a JSON string under "extra_goals_value"; GoalDetailsActivity
            // reads that same key, so both sides must change together.
            context.startActivity(Intent(context, GoalDetailsActivity::class.java).putExtra("extra_goals_value", Gson().toJson(goals[position])))
        }
    }

    fun setItems(newGoals: List<GoalResponse>) {
        goals = newGoals
        // The whole list is swapped at once, so every visible row is rebound rather than only the
        // changed ones.
        notifyDataSetChanged()
    }

    inner class GoalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These views are nullable, so a row layout missing one of these ids just leaves that
         * field unset in bind.
         */
        private val title: TextView? = itemView.findViewById(R.id.text_view_goal_title)
        private val deadline: TextView? = itemView.findViewById(R.id.text_view_deadline)
        private val progressText: TextView? = itemView.findViewById(R.id.text_view_progress)
        private val progressBar: ProgressBar? = itemView.findViewById(R.id.progress_bar)

        fun bind(goal: GoalResponse) {
            title?.text = goal.title

            val targetDate = DateUtils.buildDate(goal.endDate, null)
            val currentDate = Calendar.getInstance().time

            // The whole-day count from now to the end date picks the text: 3 shows the "days left"
            // plural with 3, while 0 or a negative count shows the end-today string.
            val daysUntilEndDate = DateUtils.differenceInDays(currentDate, targetDate).toInt()
            deadline?.text = if (daysUntilEndDate > 0) context.resources.getQuantityString(R.plurals.goals_days_left, daysUntilEndDate, daysUntilEndDate)
                            else context.getString(R.string.goal_end_today)
            progressText?.text = context.getString(R.string.form_progress, goal.currentPoints, goal.targetPoints)
            // max is set before progress because ProgressBar clamps progress to max, and a
            // recycled row may still hold the previous goal's target.
            progressBar?.max = goal.targetPoints
            progressBar?.progress = goal.currentPoints
        }
    }
}
