/*
 * Shows a bottom sheet of actions for one internal notification, listed in a RecyclerView through
 * NotificationBottomSheetAdapter. After onCreateView inflates the layout, onViewCreated builds the
 * options: "mark as read" only for a notification not yet VISUALIZED, and "delete" always. Each
 * option logs an analytics action, then calls either the view model or the parent
 * NotificationFragment, and closes the sheet. When the dialog is shown, a show listener expands
 * the sheet with the companion helper.
 */
package com.motorola.ptt.notification.internal.view

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.model.NotificationStatus
import com.motorola.ptt.notification.internal.viewmodel.NotificationViewModel
import com.motorola.ptt.schedule.workday.model.ReportBottomSheetItem

/**
 * A fragment the system recreates uses the no-argument constructor, so it has no notification and
 * the sheet dismisses.
 */
class NotificationBottomSheet(
    val notificationItem: InternalNotification? = null,
    val notificationViewModel: NotificationViewModel? = null
) : BottomSheetDialogFragment() {

    override fun getTheme() = R.style.BottomSheetDialogTheme

    /**
     * Uses the theme from getTheme so the dialog and the fragment share one style.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both values come only from the constructor, so without them no option could act.
        if (notificationItem == null || notificationViewModel == null) {
            dismiss()
            return
        }

        // The listener runs once the dialog is on screen, when the sheet has been laid out and its
        // height is known, which expandBottomSheet needs for the peek height.
        dialog?.setOnShowListener {
            expandBottomSheet(it)
        }

        val adapter = NotificationBottomSheetAdapter(context)

        val recyclerView = this.view!!.findViewById<RecyclerView>(R.id.recycler_view)

        recyclerView.setHasFixedSize(true)

        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

        val list = ArrayList<ReportBottomSheetItem>()

        // The options are built in display order, so "mark as read", when present, sits above
        // "delete".
        if (notificationItem.status != NotificationStatus.VISUALIZED) {
            list.add(
                ReportBottomSheetItem(
                    getString(R.string.notification_mark_read_option),
                    R.drawable.ic_done,
                    {
                        AnalyticsWrapper.logInternalNotificationAction(AnalyticsWrapper.InternalNotificationAction.MARK_AS_READ)
                        // A notification without a remoteId is sent as id 0.
                        notificationViewModel.markNotificationAsRead(
                            listOf(notificationItem.remoteId ?: 0L)
                        )
                        this.dismiss()
                    }
                )
            )
        }
        list.add(
            ReportBottomSheetItem(
                getString(R.string.notification_delete_option),
                R.drawable.ic_action_delete,
                {
                    // Deleting is not done here: the id goes to the parent's showSnackbar. The
                    // cast needs the sheet to be shown as a child of NotificationFragment, or it
                    // throws ClassCastException.
                    AnalyticsWrapper.logInternalNotificationAction(AnalyticsWrapper.InternalNotificationAction.REMOVE)
                    (parentFragment as NotificationFragment).showSnackbar(
                        notificationItem.remoteId ?: 0L
                    )
                    this.dismiss()
                }
            )
        )
        // The adapter copies this list, so the list is not needed after this call.
        adapter.setItems(list)
    }

    companion object {

        const val TAG = "NotificationBottomSheet"

        // Opens the sheet fully expanded, with the peek height set to the sheet's height
        private fun expandBottomSheet(it: DialogInterface) {
            val dialog = it as BottomSheetDialog
            val bottomSheet =
                dialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            // Setting the peek height to the full height means that a collapse still shows the
            // whole sheet. For example, a sheet 400 px tall peeks at 400 px.
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.peekHeight = bottomSheet.height
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.sheet_notification_options, container, false)
    }
}
