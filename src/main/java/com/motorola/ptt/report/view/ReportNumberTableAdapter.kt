package com.motorola.ptt.report.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.util.format

/**
 * A [RecyclerView.Adapter] class that controls the report details view responsible to display
 * the data in the screen statistics area.
 *
 * @constructor Creates a new [ReportNumberTableAdapter].
 */
class ReportNumberTableAdapter : RecyclerView.Adapter<ReportNumberTableAdapter.ReportNumberTableViewHolder>() {

    private var reportTableItems = listOf<Pair<String, Double>>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ) = ReportNumberTableViewHolder(
            parent.inflate(R.layout.item_report_number_table)
        )

    override fun onBindViewHolder(
        holder: ReportNumberTableViewHolder,
        position: Int
    ) {
        // The title and the value come from the item at this adapter position.
        val (title, value) = reportTableItems[position]

        holder.bind(title, value)
    }

    override fun getItemCount() = reportTableItems.size

    /**
     * Sets the report items to display in the recycler view's list.
     *
     * @param newItems The report items to display in the recycler view's list.
     */
    fun setItems(newItems: List<Pair<String, Double>>) {
        // The caller's list is stored as given, not copied. Changes made to it later show only
        // after another setItems call.
        reportTableItems = newItems
        // Every row is rebound, because no per-item diff is computed.
        notifyDataSetChanged()
    }


    /**
     * The third argument is false so RecyclerView can attach the view itself. The parent supplies
     * only the layout params.
     */
    fun ViewGroup.inflate(
        @LayoutRes layoutRes: Int
    ): View = LayoutInflater.from(context).inflate(
        layoutRes,
        this,
        false
    )

    /**
     * A [RecyclerView.ViewHolder] class for the [ReportNumberTableAdapter].
     *
     * @constructor Creates a new [ReportNumberTableViewHolder].
     *
     * @param itemView The root view of the item.
     */
    inner class ReportNumberTableViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        private val titleTextView = itemView.findViewById<TextView>(R.id.text_view_report_item_title)
        private val valueTextView = itemView.findViewById<TextView>(R.id.text_view_report_item_value)

        /**
         * Binds the report data to the ViewHolder.
         *
         * @param title The report data's title.
         * @param value The report data's value.
         */
        fun bind(
            title: String,
            value: Double
        ) {
            titleTextView.text = title
            valueTextView.text = value.format()
        }
    }
}
