/*
 * Shows report options as rows in a RecyclerView, each with a description, an icon and an action
 * that runs when the row is tapped. The adapter keeps its own list, and setItems replaces that
 * list and redraws every row.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.schedule.workday.model.ReportBottomSheetItem
import com.motorola.ptt.util.setSafeOnClickListener

class WorkdayReportBottomSheetAdapter(private val context: Context) : RecyclerView.Adapter<WorkdayReportBottomSheetAdapter.ViewHolder>() {

    /**
     * Filled only by setItems, which copies the caller's items in, so later changes to the
     * caller's list do not show until setItems is called again.
     */
    private val list = ArrayList<ReportBottomSheetItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        val view = LayoutInflater.from(context).inflate(R.layout.item_workday_report, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.descriptionTextView.text = list[position].description
        holder.iconImageView.setImageResource(list[position].icon)
        holder.itemView.setSafeOnClickListener(list[position].action)
    }

    fun setItems(listItems: List<ReportBottomSheetItem>) {
        list.clear()
        list.addAll(listItems)

        // Rebinds every row, since the old and new lists are not compared.
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var descriptionTextView: TextView = itemView.findViewById(R.id.text_view_description)
        var iconImageView: ImageView = itemView.findViewById(R.id.image_view_icon)
    }
}
