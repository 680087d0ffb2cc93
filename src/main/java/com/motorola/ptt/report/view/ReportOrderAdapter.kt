/*
 * Shows a list of report sort orders, and lets the user pick which order the report uses and in
 * which direction. Each row's arrow follows the selected order and direction held in the shared
 * ReportViewModel, and tapping a row writes a new pair back to the same view model. The adapter
 * needs setItems before any rows appear, and it observes through the activity's lifecycle.
 */
package com.motorola.ptt.report.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.report.model.OrderType
import com.motorola.ptt.report.model.ReportOrder
import com.motorola.ptt.report.viewmodel.ReportViewModel
import com.motorola.ptt.util.combine
import com.motorola.ptt.util.setSafeOnClickListener

class ReportOrderAdapter(
    private val activity: ReportDetailsActivity,
    private val viewModel: ReportViewModel
) : RecyclerView.Adapter<ReportOrderAdapter.ReportOrderViewHolder>() {

    inner class ReportOrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val arrow: ImageView = itemView.findViewById(R.id.image_view_arrow)
        private val order: TextView = itemView.findViewById(R.id.text_view_order_name)

        /**
         * Sets the row label from the order's string resource, then observes the view model's
         * selected order and direction together so the arrow redraws on every change to either
         * value.
         */
        fun bind(orderItem: ReportOrder): List<Unit> {
            val model = viewModel
            order.text = activity.getString(orderItem.stringResource)

            combine(
                model.reportOrder,
                model.orderType
            ).observe { (orderValue, orderTypeValue) ->
                arrow.alpha =
                    if (orderItem == orderValue) {
                        // Fully opaque only on the row whose order equals the selected one, so
                        // exactly that row shows its arrow.
                        ALPHA_VISIBLE
                    } else {
                        ALPHA_INVISIBLE
                    }
                arrow.rotation =
                    if (orderTypeValue == OrderType.DESCENDANT) {
                        // A 180 degree turn flips the arrow for descending order, and any other
                        // direction, including null, leaves it at 0.
                        DOWN_ROTATION
                    } else {
                        UP_ROTATION
                    }
            }

            // The arrow and the label share the same click handler, so the whole row selects this
            // order.
            return listOf(arrow, order).map { view ->
                view.setSafeOnClickListener {
                    // A newly selected order starts descending; selecting the current one toggles the direction
                    val newOrderType = when {
                        orderItem != model.reportOrder.value -> OrderType.DESCENDANT
                        // For example, if this row is already selected and descending, the result
                        // is ascending; if it is ascending or has no direction yet, the else
                        // branch gives descending.
                        model.orderType.value == OrderType.DESCENDANT -> OrderType.ASCENDANT
                        else -> OrderType.DESCENDANT
                    }
                    // postValue delivers on the main thread later, so the value reads above still
                    // see the old state until both posts are applied.
                    model.reportOrder.postValue(orderItem)
                    model.orderType.postValue(newOrderType)
                }
            }
        }
    }

    private var orderItems: List<ReportOrder> = emptyList()
    /**
     * Ties the observers to the activity's lifecycle, so LiveData stops delivering to them once
     * the activity is destroyed; the activity must be a LifecycleOwner.
     */
    fun <A> LiveData<A>.observe(f: (A) -> Unit) = observe(activity as LifecycleOwner, Observer { f(it) })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportOrderViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_drawer_order, parent, false)

        return ReportOrderViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ReportOrderViewHolder, position: Int) {
        val orderItem = orderItems[position]
        holder.bind(orderItem)
    }

    override fun getItemCount() = orderItems.size

    fun setItems(newItems: List<ReportOrder>) {
        this.orderItems = newItems
        // Rebinds every row because the whole list is replaced.
        notifyDataSetChanged()
    }

    companion object {
        const val TAG = "ReportOrderAdapter"
        const val ALPHA_INVISIBLE = 0F
        const val ALPHA_VISIBLE = 1F
        const val UP_ROTATION = 0F
        const val DOWN_ROTATION = 180F
    }
}
