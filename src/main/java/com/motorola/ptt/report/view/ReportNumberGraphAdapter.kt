package com.motorola.ptt.report.view

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.report.viewmodel.ReportViewModel
import com.motorola.ptt.util.argMax
import com.motorola.ptt.util.format

/**
 * A [RecyclerView.Adapter] class that controls the report details view responsible to display
 * the graphs in the screen statistics area.
 *
 * @constructor Creates a new [ReportNumberGraphAdapter].
 *
 * @param activity The [ReportDetailsActivity] instance responsible to host this adapter.
 * @param viewModel The [ReportViewModel] instance used to communicate with this adapter.
 */
class ReportNumberGraphAdapter(
    val activity: ReportDetailsActivity,
    val viewModel: ReportViewModel
) : RecyclerView.Adapter<ReportNumberGraphAdapter.ReportNumberGraphViewHolder>() {

    companion object {
        private const val INVALID_MAX_VALUE = 0.0
        private const val DEFAULT_PERCENTAGE_VALUE = 0.0
    }

    /**
     * Each item holds the title, the value, and the resolved color.
     */
    private var reportGraphItems = listOf<Triple<String, Double, Int>>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ) = ReportNumberGraphViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(
                    R.layout.item_bar,
                    parent,
                    false
                )
        )

    override fun onBindViewHolder(
        holder: ReportNumberGraphViewHolder,
        position: Int
    ) {
        val (title, value, color) = reportGraphItems[position]

        holder.bind(title, value, color)
    }

    override fun getItemCount() = reportGraphItems.size

    /**
     * Sets the new report items to display in the graphs.
     *
     * @param newItems The report items to display in the graphs.
     */
    fun setItems(newItems: List<Pair<String, Double>>) {
        val colorsOfCurrentAxis = viewModel.colorsOfCurrentAxis
        val colorFromTitleMap = viewModel.colorFromTitleMap
        // Zipping stops at the shorter list, so items beyond the number of axis colors are
        // dropped. A null color list leaves the graph empty.
        reportGraphItems = colorsOfCurrentAxis
            ?.zip(newItems)
            ?.map {
                // A color mapped to the title takes precedence over the positional axis color.
                val (key, value) = it.second
                Triple(
                    key,
                    value,
                    colorFromTitleMap?.get(key) ?: it.first
                )
            } ?: emptyList()

        // The whole list is replaced, so every row is rebound, and each bar rescales to the new
        // maximum.
        notifyDataSetChanged()
    }

    fun tintHorizontalProgress(
        progress: ProgressBar,
        color: Int = ContextCompat.getColor(progress.context, R.color.theme_color)
    ) {
        progress.progressTintList = ColorStateList.valueOf(color)
    }

    /**
     * A [RecyclerView.ViewHolder] class for the [ReportNumberGraphAdapter].
     *
     * @constructor Creates a new [ReportNumberGraphViewHolder].
     *
     * @param itemView The root view of the item.
     */
    inner class ReportNumberGraphViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        private val titleTextView = itemView.findViewById<TextView>(R.id.text_view_report_title)
        private val valueTextView = itemView.findViewById<TextView>(R.id.text_view_report_value)
        private val horizontalBar = itemView.findViewById<ProgressBar>(R.id.progress_bar)

        /**
         * Binds the report number graph data to the ViewHolder.
         *
         * @param title The graph data's title.
         * @param value The graph data's value.
         * @param color The graph data's color.
         */
        fun bind(
            title: String,
            value: Double,
            color: Int
        ) {
            // The largest value among all items sets the bar scale, so every bar is relative to
            // the top one. An empty list yields no max, and the scale falls back to zero.
            val maxValue = reportGraphItems.argMax { (_, value, _) -> value } ?: INVALID_MAX_VALUE

            // With a zero max, the bar shows zero progress rather than the raw value. For example,
            // values 4.0 and 10.0 give max 10 and progress 4 and 10.
            val percentageValue = value.takeIf { maxValue != INVALID_MAX_VALUE }
                ?: DEFAULT_PERCENTAGE_VALUE

            titleTextView.text = title
            valueTextView.text = value.format()
            // Both max and progress are truncated to Int, so a value below 1.0 draws an empty bar.
            // With max 0.4, the scale is 0.
            horizontalBar.max = maxValue.toInt()
            horizontalBar.progress = percentageValue.toInt()

            tintHorizontalProgress(horizontalBar, color)
        }
    }
}
