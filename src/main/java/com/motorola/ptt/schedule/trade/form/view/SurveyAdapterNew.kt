/*
 * Lists the saved answers for a form, one row per survey, each with a status-coloured icon, a date
 * label, a sync-error group and a click handler. setItemsNew replaces the whole list and redraws
 * it; onBindViewHolder hands each survey to its holder. A click logs an analytics event. When the
 * view model allows it, the click then opens the survey screen with the survey, the view model's
 * current form and the activity's current task as JSON extras, and it expects a result under
 * ACTION_OPEN_SURVEY.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener

class SurveyAdapterNew(
    val activity: FormActivityNew,
    var surveyViewModel: SurveyViewModel? = null
) : RecyclerView.Adapter<SurveyAdapterNew.SurveyViewHolder>() {

    /**
     * Holds the list last passed to setItemsNew and is empty until then.
     */
    private var surveys: List<SurveyNew> = emptyList()
    /**
     * Serializes the survey, form and task into the intent extras.
     */
    val gson = Gson()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurveyViewHolder =
        LayoutInflater.from(activity).inflate(R.layout.item_survey, parent, false).run {
            SurveyViewHolder(this)
        }

    override fun getItemCount(): Int = surveys.size

    override fun onBindViewHolder(holder: SurveyViewHolder, position: Int) {
        // getOrNull leaves a row unbound, rather than throwing, when the position is outside the
        // list.
        surveys.getOrNull(position)?.let {
            holder.bind(it)
        }
    }

    fun setItemsNew(surveyList: List<SurveyNew>) {
        surveys = surveyList
        // Every row is rebound, because the old and new lists are not compared.
        notifyDataSetChanged()
    }

    inner class SurveyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView? = itemView.findViewById(R.id.image_view_survey)
        private val title: TextView? = itemView.findViewById(R.id.text_view_survey_title)
        private val sync: Group? = itemView.findViewById(R.id.group_sync_error)
        private val syncText: TextView = itemView.findViewById(R.id.text_view_sync)

        fun bind(survey: SurveyNew) {
            // Only drafts get the working colour; every other status, pending included, gets the
            // done colour.
            val colorState = when (survey.status) {
                SurveyStatus.DRAFT -> R.color.task_working
                else -> R.color.task_done
            }

            image?.setColorFilter(
                ContextCompat.getColor(activity, colorState),
                PorterDuff.Mode.SRC_IN
            )
            // A null timestamp leaves the title without text. Today's timestamps show only the
            // time and older ones only the date, and drafts use the changed label while every
            // other status uses the sent label.
            title?.text = survey.timestamp?.toLong()?.let { timestamp ->
                val flags =
                    if (DateUtils.isCurrentDay(timestamp)) {
                        android.text.format.DateUtils.FORMAT_SHOW_TIME
                    } else {
                        android.text.format.DateUtils.FORMAT_SHOW_DATE
                    }
                val formattedDate = DateUtils.formatDateTime(activity, timestamp, flags)
                activity.getString(
                    if (survey.status == SurveyStatus.DRAFT) {
                        R.string.survey_changed_time
                    } else {
                        R.string.small_sent_answers_label
                    },
                    formattedDate
                )
            }

            // The sync-error group shows only for pending surveys, although its text is set on
            // every bind.
            sync?.isVisible = survey.status == SurveyStatus.PENDING
            syncText.text = activity.getString(R.string.not_synced)
            itemView.setSafeOnClickListener {
                if (survey.status == SurveyStatus.DRAFT) {
                    AnalyticsWrapper.logOpenSurvey(AnalyticsWrapper.SurveyState.DRAFT)
                } else {
                    AnalyticsWrapper.logOpenSurvey(AnalyticsWrapper.SurveyState.SENT)
                }
                // The analytics event has already been logged even when opening is refused or no
                // view model is set.
                if (surveyViewModel?.canOpenSurvey == true) {
                    val intent = Intent(activity, SurveyActivityNew::class.java)
                    intent.putExtra("extra_survey_answers_value", gson.toJson(survey))
                    intent.putExtra("extra_form_value", gson.toJson(surveyViewModel?.currentFormNew))
                    intent.putExtra("extra_task_value", gson.toJson(activity.currentTask))
                    activity.startActivityForResult(intent, FormActivityNew.ACTION_OPEN_SURVEY)
                }
            }
        }
    }
}
