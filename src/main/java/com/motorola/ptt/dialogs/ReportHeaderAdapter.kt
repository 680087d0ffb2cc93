/*
 * Lists report header choices as checkboxes in a RecyclerView and keeps their ticks in step with
 * ReportViewModel. Each item pairs a header position with its label. The checked state is not
 * stored here but read from headerPositions on each bind. Every tick, clear or select-all is sent
 * back through updateHeaders.
 */
package com.motorola.ptt.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.report.viewmodel.ReportViewModel
import com.motorola.ptt.util.enumerate

class ReportHeaderAdapter(
    val context: Context,
    val viewModel: ReportViewModel
) : RecyclerView.Adapter<ReportHeaderAdapter.SearchableDialogViewHolder>() {
    /**
     * This is a snapshot taken at construction, so later spinnerItems changes appear only if the
     * list is reassigned; the setter then redraws every row.
     */
    var items = viewModel.spinnerItems.value?.enumerate() ?: listOf()
        set(list) {
            field = list
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchableDialogViewHolder =
        SearchableDialogViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_searchable_dialog, parent, false)
        )

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: SearchableDialogViewHolder, position: Int) {
        // getOrNull skips positions past the end of the list, and the destructured position is the
        // pair's own value, which shadows the adapter index.
        items.getOrNull(position)?.let { (position, item) ->
            holder.bind(position to item)
        }
    }

    fun clearAll() {
        // Each item is reported unchecked, then a full redraw lets every row read headerPositions
        // again.
        items.forEach {
            viewModel.updateHeaders(it.first, false)
        }
        notifyDataSetChanged()
    }

    fun selectAll() {
        items.forEach {
            viewModel.updateHeaders(it.first, true)
        }
        notifyDataSetChanged()
    }

    inner class SearchableDialogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var checkbox: CheckBox? = null

        init {
            checkbox = itemView.findViewById(R.id.checkbox)
        }

        fun bind(item: Pair<Int, String>) {
            val (position, text) = item

            checkbox?.text = text

            checkbox?.isChecked = (viewModel.headerPositions.value ?: listOf()).contains(position)

            // A CheckBox toggles before its click listener runs, so isChecked here is the new
            // state sent to the view model.
            checkbox?.setOnClickListener {
                viewModel.updateHeaders(position, checkbox?.isChecked == true)
            }
        }
    }

    companion object {
        const val TAG = "SearchableDialogAdapter"
    }
}
