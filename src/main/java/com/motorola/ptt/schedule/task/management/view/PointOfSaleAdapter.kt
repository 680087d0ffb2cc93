/*
 * Shows a list of points of sale in a RecyclerView for PointOfSaleSelectorActivity, with a title
 * and description on each row. The activity hands over the data through setItems. Clicking a row
 * turns its PointOfSale into JSON and opens PointOfSaleDetailsActivity for a result under the
 * selector's RC_POS_CONFIRMATION request code, so the selector receives the user's confirmation.
 */
package com.motorola.ptt.schedule.task.management.view

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.util.setSafeOnClickListener

class PointOfSaleAdapter(val activity: PointOfSaleSelectorActivity) : RecyclerView.Adapter<PointOfSaleAdapter.PointOfSaleViewHolder>() {

    /**
     * Owned by the adapter, and setItems is its only writer, so the shown rows always match the
     * last list passed in.
     */
    private val pointOfSales: ArrayList<PointOfSale> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PointOfSaleViewHolder {
        val itemView = LayoutInflater.from(activity).inflate(R.layout.item_point_of_sale, parent, false)
        return PointOfSaleViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return pointOfSales.size
    }

    override fun onBindViewHolder(holder: PointOfSaleViewHolder, position: Int) {
        val item = pointOfSales[position]
        holder.bind(item)
    }

    /**
     * Copies the given list rather than keeping a reference to it, then redraws every row; an
     * empty list clears the screen.
     */
    fun setItems(newPointOfSales: List<PointOfSale>) {
        pointOfSales.clear()
        pointOfSales.addAll(newPointOfSales)
        notifyDataSetChanged()
    }

    inner class PointOfSaleViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view){

        private val title: TextView = itemView.findViewById(R.id.text_view_title)
        private val description: TextView = itemView.findViewById(R.id.text_view_description)

        fun bind(pointOfSale: PointOfSale) {
            // A null title or description shows the error label instead of leaving the row blank.
            title.text = pointOfSale.title ?: activity.getString(R.string.error_label)
            description.text = pointOfSale.description ?: activity.getString(R.string.error_label)
            itemView.setSafeOnClickListener {
                activity.startActivity(Intent(activity, PointOfSaleDetailsActivity::class.java))
            }
            // Passes the item as JSON under the same extra key that the details screen reads back,
            // so that screen can rebuild the same PointOfSale.
            itemView.setSafeOnClickListener {
                val intent = Intent(activity, PointOfSaleDetailsActivity::class.java).also {
                    it.putExtra("extra_point_of_sale_value", Gson().toJson(pointOfSale))
                }
                activity.startActivityForResult(intent, PointOfSaleSelectorActivity.RC_POS_CONFIRMATION)
            }
        }

    }

}
