/*
 * Shows the internal notification list: every list the view model's LiveData emits goes through
 * setAdapters. setAdapters switches between the empty state and the list, splits items into a
 * today section and an older section with a header row before each, and enables the mark-all
 * control only while something is unread. The list is reloaded on resume, on pull-to-refresh and
 * on a local broadcast. Mark-all results arrive as an RxBus event that changes statuses inside
 * notificationList and redraws it. Deleting a row first hides it on screen; the view model is
 * asked to remove it only when the snackbar is dismissed for a reason other than its undo action.
 */
package com.motorola.ptt.notification.internal.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.motorola.ptt.MainActivity
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.NotificationRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.model.NotificationStatus
import com.motorola.ptt.notification.internal.model.NotificationType
import com.motorola.ptt.notification.internal.viewmodel.NotificationViewModel
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.runOnUiThread

class NotificationFragment : Fragment() {
    private var recentNotificationAdapter: NotificationAdapter? = null
    private var disposable: Disposable? = null
    private var notificationViewModel: NotificationViewModel? = null
    /**
     * Last list passed to setAdapters, without header rows; the bus handler changes item statuses
     * in place here and showSnackbar copies this reference as its undo snapshot.
     */
    internal var notificationList: List<InternalNotification> = listOf()
    /**
     * Only ever written and then handed to setAdapters, which also copies it into
     * notificationList, so after a delete or undo both fields refer to the same list.
     */
    private var tempRemovedNotificationList = listOf<InternalNotification>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_notification, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.setTitle(R.string.notifications_title)
        (activity as MainActivity?)?.floatingActionButton?.hide()

        notificationViewModel = ViewModelProvider(this).get(NotificationViewModel::class.java)

        requireView().findViewById<RecyclerView>(R.id.recycler_view_notifications).apply {
            recentNotificationAdapter =
                NotificationAdapter(context, childFragmentManager, notificationViewModel)

            adapter = recentNotificationAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        // Each emission stops the swipe spinner and hides the loading overlay before rebuilding,
        // so both are cleared whichever refresh path started the fetch.
        notificationViewModel?.notifications?.observe(viewLifecycleOwner, { notifications ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.notification_fragment).isRefreshing =
                false
            requireView().findViewById<Group>(R.id.group_notification_loading).visibility = View.GONE
            setAdapters(notifications)
        })

        requireView().findViewById<View>(R.id.text_view_mark_all).setSafeOnClickListener {
            AnalyticsWrapper.logInternalNotificationAction(
                AnalyticsWrapper.InternalNotificationAction.MARK_ALL_READ
            )
            // The overlay stays up until the bus handler below or a new LiveData emission hides it
            // again.
            requireView().findViewById<Group>(R.id.group_notification_loading).visibility =
                View.VISIBLE
            notificationViewModel?.markAllNotificationAsRead()

        }

        // The handler is posted to the UI thread because it touches views, and it is skipped when
        // the fragment has no context. On failure it shows a toast and redraws the unchanged list.
        // On success it sets every item whose remoteId is in the event to VISUALIZED on the
        // existing objects; map is used only for that side effect. Example: remoteIds [5, 7]
        // against items 5 and 6 marks only item 5, and 7 is ignored.
        disposable = RxBus.listen(NotificationRxEvent.EventNotificationAction::class.java)
            .subscribe { event ->
                context?.let {
                    it.runOnUiThread {
                        if (!event.isSuccess) {
                            context?.let { context ->
                                Toast.makeText(
                                    context,
                                    R.string.simp_login_try_again,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            notificationList.filter { notification ->
                                event.remoteIds.contains(notification.remoteId)
                            }.map { notification ->
                                notification.status = NotificationStatus.VISUALIZED
                            }
                        }

                        // Runs in both branches, so the overlay is hidden and the mark-all state
                        // recomputed even after a failure.
                        setAdapters(notificationList)
                        requireView().findViewById<Group>(R.id.group_notification_loading).visibility =
                            View.GONE
                    }
                }
            }


        requireView().findViewById<SwipeRefreshLayout>(R.id.notification_fragment)
            .setColorSchemeResources(R.color.theme_color)

        requireView().findViewById<SwipeRefreshLayout>(R.id.notification_fragment)
            .setOnRefreshListener {
                AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.NOTIFICATION)
                updateNotifications()
            }

        // Registered with LocalBroadcastManager, so only in-process broadcasts with this action
        // reach the receiver; onDestroyView unregisters it.
        context?.let {
            LocalBroadcastManager.getInstance(it)?.apply {
                val filter = IntentFilter()
                filter.addAction("android.intent.action.NOTIFICATION_UPDATE")
                registerReceiver(notificationUpdateReceiver, filter)
            }
        }
    }

    override fun onDestroyView() {
        // Disposing before the view is destroyed matters because a later event would call
        // requireView, which throws once the view is gone.
        disposable?.dispose()
        context?.let {
            LocalBroadcastManager.getInstance(it)?.apply {
                unregisterReceiver(notificationUpdateReceiver)
            }
        }
        super.onDestroyView()
    }

    override fun onResume() {
        // Reloads on every resume; the result arrives through the observer set up in
        // onViewCreated.
        notificationViewModel?.getNotifications()
        super.onResume()
    }

    private val notificationUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or action returns at once; with the single-action filter above, the
            // else branch only logs.
            when (intent?.action ?: return) {
                "android.intent.action.NOTIFICATION_UPDATE" -> {
                    updateNotifications()
                }
                else -> {
                    OLog.d(TAG, "Invalid case")
                }
            }
        }
    }

    /**
     * Hides the row with the given remoteId at once and keeps the full previous list for undo.
     * Example: ids [1, 2, 3] with remoteId 2 shows [1, 3], and undo restores [1, 2, 3]. filterNot
     * drops every entry with that id, so duplicate ids are all hidden.
     */
    fun showSnackbar(remoteId: Long) {
        val tmpNotificationList = notificationList

        tempRemovedNotificationList = notificationList.filterNot {
            it.remoteId == remoteId
        }

        setAdapters(tempRemovedNotificationList)

        Snackbar.make(
            requireView(),
            R.string.notification_deleted,
            Snackbar.LENGTH_LONG
        )
            .setAction(getString(R.string.undo)) { undo(tmpNotificationList) }
            .addCallback(object : Snackbar.Callback() {
                // Timeout, swipe, manual dismissal and being replaced by a newer snackbar all
                // commit the delete through the view model. Tapping undo dismisses with the action
                // event, which falls to the else branch, so nothing is removed remotely.
                override fun onDismissed(snackbar: Snackbar, event: Int) {
                    when (event) {
                        DISMISS_EVENT_TIMEOUT,
                        DISMISS_EVENT_SWIPE,
                        DISMISS_EVENT_MANUAL,
                        DISMISS_EVENT_CONSECUTIVE -> {
                            notificationViewModel?.removeNotification(listOf(remoteId))
                        }
                        else -> {
                            OLog.d(TAG, "Unhandled event $event")
                        }
                    }

                }
            }).show()
    }

    private fun updateNotifications() {
        notificationViewModel?.getNotifications()
    }

    /**
     * Puts the snapshot taken in showSnackbar back on screen; the view model was never asked to
     * remove anything, so no remote call is needed.
     */
    private fun undo(notifications: List<InternalNotification>) {
        tempRemovedNotificationList = notifications
        setAdapters(tempRemovedNotificationList)
    }

    /**
     * Stores the raw list first, so notificationList always matches what was last shown, minus
     * header rows, whichever branch runs.
     */
    internal fun setAdapters(notifications: List<InternalNotification>) {
        notificationList = notifications

        // An empty list shows the empty-state group and hides both the list and the mark-all
        // control, so the adapter keeps its previous items.
        if (notifications.isNullOrEmpty()) {
            requireView().findViewById<Group>(R.id.group_notification_empty).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view_notifications).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.text_view_mark_all).visibility = View.GONE
        } else {
            requireView().findViewById<Group>(R.id.group_notification_empty).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.text_view_mark_all).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view_notifications).visibility = View.VISIBLE

            // Split into "today" and "older" sections, each preceded by a header item
            val mSectionedLists = notifications.groupBy { DateUtils.isToday(it.timestamp ?: System.currentTimeMillis()) }

            // groupBy uses true for items timestamped today; a null timestamp is treated as now
            // and so lands in today. The today section is always placed before the older one
            // whatever the input order, and each section keeps its input order.
            val filteredItems = mutableListOf<InternalNotification>()
            mSectionedLists[true]?.let {
                val headerModel = InternalNotification()
                headerModel.type = NotificationType.INTERNAL_HEADER
                headerModel.description = getString(R.string.today)
                headerModel.status = NotificationStatus.VISUALIZED

                if(it.isNotEmpty()) {
                    filteredItems.add(headerModel)
                    filteredItems.addAll(it)
                }
            }
            mSectionedLists[false]?.let {
                val headerModel = InternalNotification()
                headerModel.type = NotificationType.INTERNAL_HEADER
                headerModel.description = getString(R.string.older_label)
                headerModel.status = NotificationStatus.VISUALIZED

                if(it.isNotEmpty()) {
                    filteredItems.add(headerModel)
                    filteredItems.addAll(it)
                }
            }

            // Header rows are created VISUALIZED, so they never enable mark-all. Example: one
            // NOT_VISUALIZED item among ten enables the control in the theme color, while all read
            // greys it out and disables it.
            if (filteredItems.none { it.status == NotificationStatus.NOT_VISUALIZED }) {
                requireView().findViewById<TextView>(R.id.text_view_mark_all).isEnabled = false
                requireView().findViewById<TextView>(R.id.text_view_mark_all).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.GREY
                    )
                )
            } else {
                requireView().findViewById<TextView>(R.id.text_view_mark_all).isEnabled = true
                requireView().findViewById<TextView>(R.id.text_view_mark_all).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.theme_color)
                )
            }

            // The adapter gets headers mixed with items, while notificationList keeps the list
            // without headers that the bus handler and showSnackbar work on.
            recentNotificationAdapter?.setItems(filteredItems)
        }
    }

    companion object {
        const val TAG = "NotificationFragment"
    }
}
