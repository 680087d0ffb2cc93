/*
 * Shows FormNew items with the same item_form row and opens FormActivityNew on tap, passing the
 * form and task as JSON extras. Binding and the click listener live in the inner ViewHolder, which
 * reads the adapter's context and task directly. The list is private and starts empty unless one
 * is supplied, so after construction only setItems changes it. The form flags used here are
 * non-null Booleans, and the goal group does not check the app-wide goal feature switch.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.util.setSafeOnClickListener

class FormSummaryAdapterNew(
    private val context: Context, var task: Task? = null,
    private var formsNew: MutableList<FormNew> = mutableListOf()
) :
    RecyclerView.Adapter<FormSummaryAdapterNew.ViewHolder>() {

    @SuppressLint("UseGetLayoutInflater")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_form, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = formsNew.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // If the position is out of range, nothing is bound and the row keeps whatever it showed
        // before, instead of throwing.
        formsNew.getOrNull(position)?.let {
            holder.bind(it)
        }
    }

    fun setItems(newFormList: List<FormNew>) {
        // The list is cleared and refilled in place, and notifyDataSetChanged rebinds every
        // visible row.
        formsNew.clear()
        formsNew.addAll(newFormList)
        notifyDataSetChanged()
    }


    /**
     * Declared inner so that bind can reach the adapter's context and task.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.text_view_title)
        private val icon: ImageView = itemView.findViewById(R.id.image_view_form_icon)
        private val answered: TextView = itemView.findViewById(R.id.text_view_answered)
        private val mandatoryGroup: Group = itemView.findViewById(R.id.group_form_mandatory)
        private val goalGroup: Group = itemView.findViewById(R.id.group_form_goal)

        fun bind(form: FormNew) {
            title.text = form.title
            mandatoryGroup.visibility =
                if (form.isMandatory) View.VISIBLE else View.GONE
            goalGroup.visibility = if (form.hasGoal) View.VISIBLE else View.GONE
            // This expression colours the icon as a side effect and also returns the visibility. A
            // sent single-answer form gives grey and VISIBLE; any other form gives task_new and
            // GONE.
            answered.visibility = if (!form.allowsMultipleAnswers && form.isSent) {
                icon.setBackgroundColor(ContextCompat.getColor(context, R.color.GREY))
                View.VISIBLE
            } else {
                icon.setBackgroundColor(ContextCompat.getColor(context, R.color.task_new))
                View.GONE
            }

            // The listener captures the bound form object, while task is read when the row is
            // tapped.
            itemView.setSafeOnClickListener {
                val intent = Intent(context, FormActivityNew::class.java).apply {
                    putExtra(
                        "extra_form_value", gson.toJson(form)
                    )
                    putExtra(
                        "extra_task_value", gson.toJson(task)
                    )
                }
                context.startActivity(intent)
            }
        }


    }

    companion object {
        const val TAG = "FormSummaryAdapterNew"
        private val gson = Gson()
    }

}
