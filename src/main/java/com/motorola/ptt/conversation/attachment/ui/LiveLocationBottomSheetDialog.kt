/*
 * Bottom sheet that lets the user pick how long to share a live location, and passes that time in
 * minutes to the host ShareLocationActivity through requestLocation. The send button maps the
 * checked radio button to a fixed time. The custom option instead opens a separate hour-and-minute
 * picker dialog, which sends on its own. Each chosen time is logged through AnalyticsWrapper
 * before the request, and the close button logs 0. The fragment must be hosted by a
 * ShareLocationActivity, since both send paths cast activity to it.
 */
package com.motorola.ptt.conversation.attachment.ui

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper

class LiveLocationBottomSheetDialog : BottomSheetDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Builds the dialog with the style from getTheme, so the sheet always uses
        // BottomSheetDialogTheme.
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Open bottom sheet in expanded state when it's shown
        dialog?.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet =
                bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            // design_bottom_sheet is the container that the Material BottomSheetDialog wraps the
            // content in. The !! assumes that view exists by the time the dialog is shown.
            val sheetBehavior = BottomSheetBehavior.from<FrameLayout?>(bottomSheet!!)
            sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            // Setting the peek height to the sheet's full measured height makes the collapsed
            // state as tall as the expanded one, so the sheet is not left half visible after a
            // short drag.
            sheetBehavior.peekHeight = bottomSheet.height
        }
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.sheet_live_location_options, container, false)

        view.findViewById<Button>(R.id.live_location_send_button).setOnClickListener {
            // The checked id is read when send is pressed, not when the view is built. RadioGroup
            // reports -1 when nothing is checked.
            val activeTimeInMinutes = getView()!!.findViewById<RadioGroup>(R.id.live_location_radio_group).checkedRadioButtonId.let {
                // The fixed options map to 15, 60 and 180 minutes and are logged before returning.
                // Any other id, including -1 or the custom option, gives 0 and logs nothing.
                when (it) {
                    view.findViewById<AppCompatRadioButton>(R.id.live_location_first_option).id -> {
                        AnalyticsWrapper.logLiveLocationDurationAction(15L)
                        15
                    }
                    view.findViewById<AppCompatRadioButton>(R.id.live_location_second_option).id -> {
                        AnalyticsWrapper.logLiveLocationDurationAction(60L)
                        60
                    }
                    view.findViewById<AppCompatRadioButton>(R.id.live_location_third_option).id -> {
                        AnalyticsWrapper.logLiveLocationDurationAction(180L)
                        180
                    }
                    else -> 0
                }
            }
            // The time, which may be 0, is passed on only while the fragment still has a context.
            if (context != null) {
                (activity as ShareLocationActivity).requestLocation(activeTimeInMinutes)
            }
        }
        // The custom option opens the picker on click. Its time is sent from the picker dialog,
        // not from the send button.
        view.findViewById<AppCompatRadioButton>(R.id.live_location_custom_option).setOnClickListener {
            showTimePicker()
        }
        view.findViewById<ImageButton>(R.id.live_location_close_button).apply {
            setOnClickListener {
                //send duration 0 if user didn't select any option
                AnalyticsWrapper.logLiveLocationDurationAction(0)
                dismiss()
            }
            setOnKeyListener { v, keyCode, event ->
                when {
                    // Only the first key-down fires, so holding Enter or the D-pad center does not
                    // repeat the click. Returning true consumes the key, and other keys fall
                    // through to the default handling.
                    event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 -> {
                        when (keyCode) {
                            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                                v.performClick()
                                true
                            }
                            else -> false
                        }
                    }
                    else -> false
                }
            }
        }

        return view
    }

    /**
     * Shows a dialog with hour and minute pickers. Send passes the total in minutes to the
     * activity when it is above zero. Cancel, back, an outside touch or a zero total check the
     * no-time option instead.
     */
    private fun showTimePicker() {
        val li = LayoutInflater.from(context)
        val promptsView: View = li.inflate(R.layout.duration_time_picker_dialog, null)

        // Stays null when no context is attached. Then nothing is shown and the range setup below
        // is skipped.
        var dialog: AlertDialog? = null
        context?.let {
            dialog = AlertDialog.Builder(it)
                .setView(promptsView)
                .setCancelable(true)
                .setTitle(R.string.live_location_duration_custom)
                .setNegativeButton(R.string.cancel_label) { _, _ ->
                    // Reset the selection when user cancels the dialog
                    view?.let { view ->
                        view.findViewById<RadioGroup?>(R.id.live_location_radio_group)
                            ?.check(R.id.live_location_no_time_option)
                    }
                }
                .setPositiveButton(R.string.send_label) { _, _ ->
                    val hours = promptsView
                        .findViewById<NumberPicker>(R.id.numberPicker_hours).value
                    val minutes = promptsView
                        .findViewById<NumberPicker>(R.id.numberPicker_minutes).value
                    // For example, 2 hours and 30 minutes give 2 * 60 + 30 = 150. With the ranges
                    // below, the largest value is 23 * 60 + 59 = 1439.
                    val interval = (hours * 60L).toInt() + minutes

                    //send duration in minutes
                    if (interval > 0) {
                        AnalyticsWrapper.logLiveLocationDurationAction(interval.toLong())
                        (activity as ShareLocationActivity).requestLocation(interval)
                    }
                    else {
                        view?.let { view ->
                            view.findViewById<RadioGroup?>(R.id.live_location_radio_group)
                                ?.check(R.id.live_location_no_time_option)
                        }
                    }
                }
                .setOnCancelListener {
                    // Reset the selection when user dismisses the dialog (e.g., pushes back button)
                    view?.let { view ->
                        view.findViewById<RadioGroup?>(R.id.live_location_radio_group)
                            ?.check(R.id.live_location_no_time_option)
                    }
                }
                .show()
        }
        // The ranges are set after show(), because AlertDialog installs the inflated view in its
        // window only when shown, so findViewById would return null earlier.
        dialog?.findViewById<NumberPicker>(R.id.numberPicker_hours)?.let {
            it.minValue = MIN_HOURS
            it.maxValue = MAX_HOURS
        }
        dialog?.findViewById<NumberPicker>(R.id.numberPicker_minutes)?.let {
            it.minValue = MIN_MINUTES
            it.maxValue = MAX_MINUTES
        }
    }

    /**
     * Bounds for the custom time pickers, giving 0 to 23 hours and 0 to 59 minutes.
     */
    companion object {
        const val MIN_HOURS = 0
        const val MAX_HOURS = 23
        const val MIN_MINUTES = 0
        const val MAX_MINUTES = 59
        const val TAG = "LiveLocationBottomSheetDialog"
    }
}
