/*
 * Bottom sheet dialog for writing or viewing the text evidence of one task activity. When the
 * dialog is shown, the sheet is forced fully open. A text watcher keeps the send button and the
 * character counter in step with the description. Sending builds a FINISHED event with TEXT
 * evidence and hands it to the SendTaskManager. Cancelling, whether by button, back press or
 * touching outside, publishes a cancel event on RxBus instead.
 */
package com.motorola.ptt.schedule.task.view

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.motorola.ptt.R
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.TaskActivityRxEvent
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvent
import com.motorola.ptt.schedule.task.model.TaskActivityEvidence
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import com.motorola.ptt.util.setSafeOnClickListener
import java.util.Calendar

/**
 * isViewOnly hides the send and cancel controls and locks the text. When sendTaskManager is null,
 * send only closes the sheet.
 */
class TaskReportBottomSheet(private val taskActivity: TaskActivity,
                            private val sendTaskManager: SendTaskManager?,
                            private val isViewOnly: Boolean
) : BottomSheetDialogFragment() {


    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    /**
     * Runs only on cancel, not on dismiss, so a successful send never publishes this event. The
     * null second argument and the message tell RxBus listeners that nothing was reported.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        RxBus.publish(TaskActivityRxEvent.EventUpdateTaskActivity(taskActivity, null, "Operation cancelled"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sheet_task_activity_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The sheet's measured height is only known once the dialog is shown, so expansion waits
        // for the show callback.
        dialog?.setOnShowListener { di -> expandBottomSheet(di) }
        //Soft Keyboard Covers EditText
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        if(isViewOnly) {
            view.findViewById<Button>(R.id.btn_send).visibility = View.GONE
            view.findViewById<Button>(R.id.btn_cancel).visibility = View.GONE
            view.findViewById<View>(R.id.text_counter_task_activity_report).visibility = View.GONE
            view.findViewById<EditText>(R.id.edit_text_description).isEnabled = false
            view.findViewById<TextView>(R.id.text_view_report_title).text = getString(R.string.task_text_evidence)

        }

        // Prefills any earlier evidence and relabels send as update. The watcher is attached
        // afterwards, so the counter and length filter first apply on the next edit.
        val lastEvent = taskActivity.lastEvent
        val lastActivityViewText = lastEvent?.evidence?.evidence
        if (lastActivityViewText?.isNotEmpty() == true) {
            view.findViewById<EditText>(R.id.edit_text_description).setText(lastActivityViewText)
            view.findViewById<Button>(R.id.btn_send).text = getString(R.string.update_label)
            view.findViewById<Button>(R.id.btn_send).isEnabled = true
        }

        view.findViewById<EditText>(R.id.edit_text_description).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            // Send is enabled only for non-blank text, so typing "   " disables it again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val textCounter = view.findViewById<View>(R.id.text_counter_task_activity_report)
                        ?.findViewById<View>(R.id.text_characters_limit) as TextView
                view.findViewById<Button>(R.id.btn_send).isEnabled = !s.isNullOrBlank()
                showTextCounter(s, textCounter, view.findViewById(R.id.edit_text_description))
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })

        // Builds the finished event stamped with the current time and both the remote and local
        // activity ids. dismiss() is used so onCancel does not fire.
        view.findViewById<View>(R.id.btn_send).setSafeOnClickListener {
            sendTaskManager?.updateTaskActivity(taskActivity, TaskActivityEvent(
                null,
                null,
                Calendar.getInstance().timeInMillis,
                taskActivity.remoteId,
                TaskActivityStatus.FINISHED,
                TaskActivityEvidence(TaskActivityEvidenceType.TEXT,
                    view.findViewById<EditText>(R.id.edit_text_description)!!.text.toString()),
                taskActivity.id))
            dialog?.dismiss()
        }

        // cancel() goes through onCancel, which publishes the cancellation.
        view.findViewById<View>(R.id.btn_cancel).setSafeOnClickListener {
            dialog?.cancel()
        }

    }


    /**
     * Setting the peek height to the full sheet height keeps a downward drag from resting
     * half-collapsed.
     */
    private fun expandBottomSheet(di: DialogInterface) {
        val dialog = di as BottomSheetDialog
        val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from(bottomSheet as View)
        //Set max expanded sheet height
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        //Set min collapsed sheet height
        behavior.peekHeight = bottomSheet.height
    }

    /**
     * Re-applies the length filter on every change. It hides the counter for null or blank text
     * and shows "length/limit", for example "100/100" with a limit of 100. The error colour
     * appears only at exactly the limit, which the filter stops typing from exceeding.
     */
    private fun showTextCounter(textChar: CharSequence?, textCounter: TextView?, textLayout: EditText?) {
        val maxLength = resources.getInteger(R.integer.text_max_length)
        textLayout?.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        textCounter?.visibility = if (textChar?.isBlank() != false) View.GONE else View.VISIBLE
        textCounter?.text = "${textChar?.length}/${resources.getInteger(R.integer.text_max_length)}"

        if (textChar?.length == resources.getInteger(R.integer.text_max_length)) {
            textCounter?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_counter_error))
        } else {
            textCounter?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_counter_default))
        }
    }

    /**
     * Supplies the style passed to BottomSheetDialog in onCreateDialog.
     */
    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

}
