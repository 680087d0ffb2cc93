/*
 * Shows a list of forms in a RecyclerView, one row per entry in the `forms` list, and opens
 * FormActivity when a row is tapped. onCreateViewHolder inflates item_form, and onBindViewHolder
 * fills the row through setViewItem. It also attaches a click listener that turns the tapped form
 * and the optional task into JSON with one shared Gson instance and passes both as intent extras.
 * setItems replaces the list contents in place and redraws every row; `forms` is a public var, so
 * code that changes it directly must notify the adapter itself.
 */
package com.motorola.ptt.schedule.trade.form.view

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
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.util.setSafeOnClickListener

class FormSummaryAdapter(
    private val context: Context, var forms: MutableList<Form>, var task: Task? = null
) :
    RecyclerView.Adapter<FormSummaryAdapter.ViewHolder>() {

    /**
     * Looks up the row's views once when the holder is created, so binding only sets their values.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.text_view_title) as TextView
        var icon: ImageView = itemView.findViewById(R.id.image_view_form_icon) as ImageView
        var mandatory: TextView = itemView.findViewById(R.id.text_view_mandatory) as TextView
        var answered: TextView = itemView.findViewById(R.id.text_view_answered) as TextView
        var mandatoryGroup: Group = itemView.findViewById(R.id.group_form_mandatory)
        var goalGroup: Group = itemView.findViewById(R.id.group_form_goal)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_form, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return forms.size
    }

    /**
     * The listener is replaced on every bind, and it reads forms[position] and task when the row
     * is tapped. When task is null, the task extra is the JSON text "null".
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        setViewItem(holder, forms[position])
        holder.itemView.setSafeOnClickListener {
            val intent = Intent(context, FormActivity::class.java).apply {
                putExtra(
                    "extra_form_value", gson.toJson(forms[position])
                )
                putExtra(
                    "extra_task_value", gson.toJson(task)
                )
            }
            context.startActivity(intent)
        }
    }

    private fun setViewItem(holder: ViewHolder, form: Form) {
        holder.title.text = form.title
        // isMandatory is nullable, and null is treated as not mandatory.
        holder.mandatoryGroup.visibility = if (form.isMandatory == true) View.VISIBLE else View.GONE
        // Both conditions are needed. For example, hasGoal true with the app-wide goal feature off
        // hides the goal group.
        holder.goalGroup.visibility = if (form.hasGoal && MainApp.isGoalFeatureOn()) View.VISIBLE else View.GONE
        // Only a single-answer form that has been sent gets the answered label and a grey icon. A
        // multi-answer form keeps the task_new colour even after sending. Both branches set both
        // properties, so a recycled row never keeps the previous form's state.
        if(!form.allowsMultipleAnswers && form.isSent == true){
            holder.answered.visibility = View.VISIBLE
            holder.icon.setBackgroundColor(ContextCompat.getColor(context, R.color.GREY))
        }else{
            holder.answered.visibility = View.GONE
            holder.icon.setBackgroundColor(ContextCompat.getColor(context, R.color.task_new))
        }
    }

    fun setItems(newFormList: List<Form>) {
        // The list is emptied and refilled in place, so a list given to the constructor is changed
        // as well.
        forms.clear()
        forms.addAll(newFormList)
        notifyDataSetChanged()
    }

    companion object {
        const val TAG = "FormSummaryAdapter"
        /**
         * One Gson instance is shared by every adapter instance.
         */
        private val gson = Gson()
    }
}
