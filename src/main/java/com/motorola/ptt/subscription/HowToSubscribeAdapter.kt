/*
 * Binds a list of how-to-subscribe items to RecyclerView rows. Each row shows an HTML-rendered
 * title and description and an icon loaded by Glide. The list is empty until
 * setHowToSubscribeItemsList replaces it, so getItemCount returns 0 before the first load.
 */
package com.motorola.ptt.subscription

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.motorola.ptt.R
import com.motorola.ptt.model.profile.remote.HowToSubscribeItem
import com.motorola.ptt.util.HtmlUtils

class HowToSubscribeAdapter(private val context: Context) : RecyclerView.Adapter<HowToSubscribeAdapter.ViewHolder>() {
    /**
     * Owned by the adapter. Incoming items are copied into it, so later changes to the caller's
     * list don't alter the rows.
     */
    private val list: MutableList<HowToSubscribeItem> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_how_to_subscribe, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val howToSubscribeItem = list[position]
        holder.titleTextView.text = HtmlUtils.fromHtml(howToSubscribeItem.title)
        holder.descriptionTextView.text = HtmlUtils.fromHtml(howToSubscribeItem.description)
        // Makes links in the rendered HTML description respond to taps.
        holder.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
        // If the icon URL fails to load, the launcher icon is shown instead.
        val requestOptions = RequestOptions().error(R.mipmap.ic_launcher)
        Glide.with(context).load(howToSubscribeItem.iconUrl).apply(requestOptions).into(holder.iconImageView)
    }

    internal fun setHowToSubscribeItemsList(howToSubscribeItems: List<HowToSubscribeItem>) {
        list.clear()
        list.addAll(howToSubscribeItems)
        // Full refresh with no item diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.textview_title)
        val descriptionTextView: TextView = itemView.findViewById(R.id.textview_description)
        val iconImageView: ImageView = itemView.findViewById(R.id.imageview_icon)
    }
}
