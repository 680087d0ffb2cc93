/*
 * Shows editable task activities in a RecyclerView, each row with an evidence-type spinner and a
 * description field, and writes edits back into the TaskActivity objects and the optional view
 * model. Bound holders are tracked by activity id so that cacheAnswers can write back every
 * tracked row's edits before the list changes. Holders also write back on detach, on recycle and
 * on each text change. setItems swaps the list and drops holders whose activities are gone.
 */
package com.motorola.ptt.schedule.task.management.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.management.viewmodel.TaskCreationViewModel
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.util.onTextChanged
import com.motorola.ptt.util.setSafeOnClickListener

class TaskActivityCreationAdapter(
    val activity: TaskCreationActivity,
    val viewModel: TaskCreationViewModel? = null
) :
    RecyclerView.Adapter<TaskActivityCreationAdapter.ActivityViewHolder>() {
    private var activityList = ArrayList<TaskActivity>()
    /**
     * Keys are activity ids converted to Int, and a null id becomes 0, so activities without an id
     * share one slot and only the last one bound stays tracked.
     */
    private val activityHolders = linkedMapOf<Int, ActivityViewHolder>()

    init {
        // getItemId returns the position, so these stable ids follow the row position rather than
        // the activity.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): TaskActivityCreationAdapter.ActivityViewHolder {
        val view = LayoutInflater.from(activity).inflate(
            R.layout.item_task_activity_creation,
            parent, false
        )
        return ActivityViewHolder(view)
    }

    override fun getItemCount() = activityList.size

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        holder.bind(activityList[position])
        activityHolders[activityList[position].id?.toInt() ?: 0] = holder

        holder.itemView.findViewById<ImageView>(R.id.image_view_exclude)?.let { btnExclude ->
            btnExclude.setSafeOnClickListener {
                val current = holder.adapterPosition
                // A tap can arrive after the holder was unbound or after earlier removals
                // shortened the list, so stale positions are ignored.
                if (current == RecyclerView.NO_POSITION || current >= activityList.size) return@setSafeOnClickListener
                viewModel?.removeActivity(activityList[current])
                activityList.removeAt(current)
                // Writes the remaining rows' edits into their activities before
                // notifyDataSetChanged rebinds from activityList, so typed text is not replaced by
                // older values.
                cacheAnswers()
                notifyDataSetChanged()
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: ActivityViewHolder) {
        // Writes the row's edits back before it leaves the screen, since a later bind reloads the
        // fields from the TaskActivity.
        holder.cache()
        super.onViewDetachedFromWindow(holder)
    }

    override fun onViewRecycled(holder: ActivityViewHolder) {
        holder.cache()
        super.onViewRecycled(holder)
    }

    fun cacheAnswers() {
        activityHolders.values.forEach {
            it.cache()
        }
    }

    fun setItems(activities: List<TaskActivity>) {
        // Selects holders whose activity id is absent from the new list, for example holder ids
        // {1,2,3} against new ids {1,3} selects the holder for 2.
        val holderToRemove = activityHolders.values.filter { holder ->
            activities.map { act -> act.id }.contains(holder.currentActivity?.id).not()
        }

        holderToRemove.forEach {
            activityHolders.remove(it.currentActivity?.id?.toInt())
        }

        activityList.clear()
        activityList.addAll(activities)
        notifyDataSetChanged()
    }

    inner class ActivityViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val spinner = itemView.findViewById<Spinner>(R.id.spinner_evidence_type)
        private val description = itemView.findViewById<EditText>(R.id.edit_text_description)
        var currentActivity: TaskActivity? = null

        init {
            // Every keystroke writes the edit back and calls setSendable, so the activity can
            // re-check its state on each change.
            description?.onTextChanged { cache(); activity.setSendable() }
        }

        fun bind(taskActivity: TaskActivity) {
            currentActivity = taskActivity

            val options = activity.resources.getStringArray(R.array.activity_evidence_option)
            val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, options)
            spinner?.adapter = adapter

            // Maps the enum to index 0, 1 or 2 of the activity_evidence_option array.
            val position = when (taskActivity.evidenceType) {
                TaskActivityEvidenceType.NONE -> 0
                TaskActivityEvidenceType.TEXT -> 1
                TaskActivityEvidenceType.PHOTO -> 2
            }
            spinner?.setSelection(position)
            description?.setText(taskActivity.description)
        }

        fun cache() {
            currentActivity?.description = description?.text.toString()
            // Spinner items are localized labels, so each translation maps to the same type
            currentActivity?.evidenceType = when (spinner?.selectedItem) {
                "None", "Ninguna", "Nenhuma" -> TaskActivityEvidenceType.NONE
                "Text", "Texto" -> TaskActivityEvidenceType.TEXT
                "Photo", "Foto" -> TaskActivityEvidenceType.PHOTO
                else -> TaskActivityEvidenceType.NONE
            }

            // Passes the activity to the view model even when currentActivity is null.
            viewModel?.cacheActivity(currentActivity)
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Each position is its own view type, so a holder is only reused for the same position.
        return position
    }
}
