/*
 * Binds a list of ProfileItem rows, each showing a label and its information text, into
 * item_profile_info views. The constructor items are copied into the adapter's own list, so later
 * changes to the passed list do not show. setContent replaces the rows and refreshes on the UI
 * thread. A listener set through setOnClickListener reaches only views created after the call.
 */
package com.motorola.ptt.view.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.R
import com.motorola.ptt.model.profile.ProfileItem

import org.jetbrains.anko.runOnUiThread

class ProfileAdapter(
    private val context: Context,
    private val profileItems: List<ProfileItem> = ArrayList()
) :
    RecyclerView.Adapter<ProfileAdapter.ViewHolder>() {

    /**
     * The adapter's own copy of the rows; getItemCount and onBindViewHolder read only this list.
     */
    private var list: MutableList<ProfileItem> = mutableListOf()

    class ViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val information: TextView = itemView.findViewById(R.id.textview_info)
        val label: TextView = itemView.findViewById(R.id.textview_label)
    }

    init {
        list.clear()
        list.addAll(profileItems)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_profile_info, parent, false)
        // The listener is attached only when the view is created, so rows that already exist keep
        // whatever they had.
        onClickListener?.let {
            view.setOnClickListener(it)
        }
        return ViewHolder(
            view
        )
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val infoItem = list[position]
        holder.information.text = infoItem.information
        // Every row uses the same high-emphasis color, whatever the item is.
        holder.information.setTextColor(
            ContextCompat.getColor(context, R.color.text_emphasis_high)
        )
        holder.label.text = infoItem.label
    }

    fun setContent(newProfileItems: List<ProfileItem>) {
        list.clear()
        list.addAll(newProfileItems)
        // The list is replaced on the calling thread, but notifyDataSetChanged is run on the UI
        // thread.
        context.runOnUiThread {
            notifyDataSetChanged()
        }
    }

    private var onClickListener: View.OnClickListener? = null

    fun setOnClickListener(newOnClickListener: View.OnClickListener) {
        onClickListener = newOnClickListener
    }

}
