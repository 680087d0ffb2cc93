/*
 * Shows ReportBottomSheetItem entries as rows, each with a description, an icon and the item's
 * action as its click handler. setItems replaces the whole content, and each row binds by position
 * from the adapter's own list.
 */
package com.motorola.ptt.notification.internal.view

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

class NotificationBottomSheetAdapter(private val context: Context?) :
    RecyclerView.Adapter<NotificationBottomSheetAdapter.ViewHolder>() {

    /**
     * This is a private copy, so later changes to the list the caller passed in show only after
     * another setItems call.
     */
    private val list = ArrayList<ReportBottomSheetItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_notification_option, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.descriptionTextView.text = list[position].description
        holder.iconImageView.setImageResource(list[position].icon)
        // A reused holder gets its click handler replaced on every bind, so it never keeps the
        // action of an earlier item.
        holder.itemView.setSafeOnClickListener(list[position].action)
    }

    fun setItems(listItems: List<ReportBottomSheetItem>) {
        list.apply {
            clear()
            addAll(listItems)
        }
        // Refreshes every row with no diffing, which is enough for a list of one or two options.
        notifyDataSetChanged()
    }

    /**
     * Finds both child views once, when the row is inflated, so binding does no view lookups.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var descriptionTextView: TextView
        var iconImageView: ImageView

        init {
            descriptionTextView = itemView.findViewById(R.id.text_view_description)
            iconImageView = itemView.findViewById(R.id.image_view_icon)
        }
    }
}
