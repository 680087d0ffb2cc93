/*
 * Shows a FormActivity's surveys as list rows and opens the tapped one in SurveyActivity. setItems
 * replaces the list and redraws it. Each row gets a tinted icon, a date label and a not-synced
 * marker from its survey. A click logs the survey's state, then sends the survey, currentForm and
 * currentTask as JSON extras. Form and task are read when the row is clicked, so values assigned
 * after binding are the ones sent.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.view.FormActivity
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener

class SurveyAdapter(
    val activity: FormActivity,
    var currentForm: Form? = null,
    var currentTask: Task? = null
) : RecyclerView.Adapter<SurveyAdapter.SurveyViewHolder>() {

    /**
     * Starts empty, so no rows show until setItems is first called.
     */
    private var surveys: List<Survey> = emptyList()

    inner class SurveyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val image = itemView.findViewById<ImageView>(R.id.image_view_item)
        private val title = itemView.findViewById<TextView>(R.id.text_view_item)
        private val sync = itemView.findViewById<Group>(R.id.group_sync_error)
        private val syncText: TextView = itemView.findViewById(R.id.text_view_sync)

        fun bind(survey: Survey) {
            // Working surveys use task_working and all others use task_done; SRC_IN keeps the
            // icon's shape but replaces its colour.
            val color = if (survey.isWorking) R.color.task_working else R.color.task_done
            image?.setColorFilter(ContextCompat.getColor(activity, color), PorterDuff.Mode.SRC_IN)
            // A null timestamp sets the title to null, so a recycled row shows no stale date.
            title?.text = survey.timestamp?.let {
                // Format flag 1 for surveys from today, 16 for older ones
                val format = if (DateUtils.isCurrentDay(it)) {
                    1
                } else {
                    16
                }
                val dateFormatted = DateUtils.formatDateTime(activity, it, format)
                // The same working flag picks the wording: changed time for drafts, sent answers
                // otherwise.
                if (survey.isWorking) {
                    activity.getString(R.string.survey_changed_time, dateFormatted)
                } else {
                    activity.getString(R.string.small_sent_answers_label, dateFormatted)
                }
            }

            // GONE rather than INVISIBLE, so a synced row leaves no blank space for the marker.
            sync?.visibility = if (survey.isPending) View.VISIBLE else View.GONE
            syncText.text = activity.getString(R.string.not_synced)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurveyViewHolder {
        return SurveyViewHolder(
            LayoutInflater.from(activity).inflate(R.layout.item_survey, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return surveys.size
    }

    override fun onBindViewHolder(holder: SurveyViewHolder, position: Int) {
        holder.bind(surveys[position])
        // The survey is captured once here, so the click sends the item that was bound at this
        // position.
        val survey = surveys[position]
        holder.itemView.setSafeOnClickListener {
            if (survey.isWorking) {
                AnalyticsWrapper.logOpenSurvey(AnalyticsWrapper.SurveyState.DRAFT)
            } else {
                AnalyticsWrapper.logOpenSurvey(AnalyticsWrapper.SurveyState.SENT)
            }
            val intent = Intent(it.context, SurveyActivity::class.java)
            intent.putExtra("extra_survey_answers_value", Gson().toJson(survey))
            // Gson turns a null form or task into the JSON text null rather than skipping the
            // extra.
            intent.putExtra("extra_form_value", Gson().toJson(currentForm))
            intent.putExtra("extra_task_value", Gson().toJson(currentTask))
            // The result comes back to the activity under the ACTION_OPEN_SURVEY request code.
            activity.startActivityForResult(intent, FormActivity.ACTION_OPEN_SURVEY)
        }
    }

    /**
     * Keeps the caller's list reference as is and redraws every row.
     */
    fun setItems(surveyList: List<Survey>) {
        surveys = surveyList
        notifyDataSetChanged()
    }
}
