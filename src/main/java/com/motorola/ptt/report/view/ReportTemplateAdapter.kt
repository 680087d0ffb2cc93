/*
 * Lists report templates with each one's name and creation date and time, and narrows them by name
 * through a search query. The full list goes in through setCache, and filter picks the matching
 * templates from it and shows them through setItems. Forms go in separately through setFormList. A
 * tapped row does something only when the report feature is on and forms have been set. The tap
 * attaches the form whose remoteId matches the template's formRemoteId, then opens
 * NewReportActivity with the template as JSON.
 */
package com.motorola.ptt.report.view

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.StringUtils
import com.motorola.ptt.util.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Locale

class ReportTemplateAdapter(
    private val context: Context,
) : RecyclerView.Adapter<ReportTemplateAdapter.ReportTemplateViewHolder>() {
    private var templateItems = listOf<ReportTemplate>()
    private var cacheTemplateItems = listOf<ReportTemplate>()
    private var latestForms = listOf<Form>()
    private var filteredList = listOf<ReportTemplate>()

    inner class ReportTemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val reportName: TextView? = itemView.findViewById(R.id.text_view_report_template_name)
        private val time: TextView? = itemView.findViewById(R.id.text_view_report_template_time)

        fun bind(reportTemplate: ReportTemplate) {
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            // A template with no creation timestamp shows the current time, so that row's label
            // changes each time it is bound.
            val currentTime: Long = reportTemplate.creationTimestamp ?: System.currentTimeMillis()
            val simpleDate = DateUtils.getFormattedDate(context, currentTime)
            val timestring = sdf.format(currentTime)
            // Joins the date text and the time text, giving a label such as "<formatted date> -
            // 14:05".
            val timeString = "$simpleDate - $timestring"
            reportName?.text = reportTemplate.name
            time?.text = timeString
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ReportTemplateViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_report_template,
                parent,
                false,
            )
        return ReportTemplateViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ReportTemplateViewHolder,
        position: Int,
    ) {
        holder.bind(templateItems[position])
        // The listener is set again on every bind and reads templateItems at the position from
        // that bind.
        holder.itemView.setSafeOnClickListener {
            if (MainApp.isReportFeatureOn()) {
                // Until setFormList has supplied at least one form, a tap does nothing.
                if (latestForms.isEmpty()) return@setSafeOnClickListener
                val intent = Intent(context, NewReportActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                val reportTemplateWithForm =
                    templateItems[position].apply {
                        form = latestForms.firstOrNull { it.remoteId == formRemoteId }
                    }
                // The JSON includes the form just attached, so the started activity gets the
                // template and its form in one extra.
                val formString = Gson().toJson(reportTemplateWithForm)
                intent.putExtra("extra_report_template_value", formString)
                context.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int = templateItems.size

    fun setItems(newItems: List<ReportTemplate>) {
        this.templateItems = newItems
        // Every row is rebound, since no per-item change is worked out.
        notifyDataSetChanged()
    }

    fun setCache(newItems: List<ReportTemplate>) {
        // Storing the cache does not change what is shown; only filter reads it.
        this.cacheTemplateItems = newItems
    }

    fun setFormList(forms: List<Form>) {
        this.latestForms = forms
    }

    fun filter(query: String?) {

        val tempResult =
            if (query.isNullOrEmpty()) {
                // A null or empty query shows the whole cached list again.
                cacheTemplateItems
            } else {
                // Templates land under "false" when they match the query or have no name
                val partitionedList =
                    cacheTemplateItems.groupBy {
                        val name = it.name ?: return@groupBy false
                        // Both the name and the query are lowercased and trimmed before
                        // normalizing, so a query of " SAFE" is compared as "safe".
                        return@groupBy (!simplify(name).contains(simplify(query)))
                    }

                // When nothing matches, there is no "false" group, and the list is emptied.
                partitionedList[false] ?: emptyList()
            }
        filteredList = tempResult
        setItems(tempResult)
    }

    private fun simplify(text: String): String = StringUtils.getNormalizedString(text.lowercase().trim())
}
