/*
 * Shows internal notifications in a RecyclerView, styling each row by its read status and type and
 * drawing header rows as a single line of text. setItems replaces the adapter's backing list and
 * forces a full rebind. onBindViewHolder hands each item to the holder's bind and gives every
 * non-header row a long-click handler. That handler logs an analytics event and, when both a view
 * model and a fragment manager were supplied, opens a NotificationBottomSheet for the item. The
 * holder resets row visibility on every bind because holders are reused across positions and
 * types.
 */
package com.motorola.ptt.notification.internal.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.custom.SimpleChipView
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.model.NotificationStatus
import com.motorola.ptt.notification.internal.model.NotificationType
import com.motorola.ptt.notification.internal.model.NotificationType.*
import com.motorola.ptt.notification.internal.viewmodel.NotificationViewModel
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.DateUtils
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.math.abs

/**
 * Both fragmentManager and notificationViewModel default to null, so the adapter can be built for
 * display only; long clicks then log analytics but open nothing.
 */
class NotificationAdapter(
    val context: Context,
    val fragmentManager: FragmentManager? = null,
    val notificationViewModel: NotificationViewModel? = null
) : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    /**
     * Backing list that positions index into; setItems changes its contents in place rather than
     * swapping the reference.
     */
    var notifications = arrayListOf<InternalNotification>()

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself; parent is passed
     * only so the layout params resolve.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        holder.bind(notifications[position],context)

        // Header rows get no long-click handler, so any listener a recycled holder was given
        // earlier is cleared for them.
        if (notifications[position].type != NotificationType.INTERNAL_HEADER) {
            holder.itemView.setOnLongClickListener {
                // The item is looked up by the holder's current adapterPosition at click time, not
                // by the bound position, since rows may have moved since binding; a -1 or stale
                // index gives null and the click is consumed with nothing shown.
                val item = notifications.getOrNull(holder.adapterPosition) ?: return@setOnLongClickListener true
                AnalyticsWrapper.logInternalNotificationAction(AnalyticsWrapper.InternalNotificationAction.LONG_CLICK)
                // The sheet is only shown when both the view model and the fragment manager are
                // non-null; the analytics event above is logged either way.
                notificationViewModel?.also { viewModel ->
                    NotificationBottomSheet(item, viewModel).also {
                        fragmentManager?.also { f ->
                            it.show(f, "")
                        }
                    }
                }
                // Returning true consumes the long press, so no ordinary click is dispatched after
                // it.
                return@setOnLongClickListener true
            }
        } else {
            holder.itemView.setOnLongClickListener(null)
        }
    }

    override fun getItemCount() = notifications.size

    /**
     * Copies the given elements into the adapter's own list, so later changes to the caller's list
     * do not reach the adapter until setItems is called again.
     */
    fun setItems(notificationList: List<InternalNotification>) {
        notifications.clear()
        notifications.addAll(notificationList)
        // A full-data notification rebinds every visible row, which also reapplies the long-click
        // handlers.
        notifyDataSetChanged()
    }

    /**
     * Looks up all row views once when the holder is created; bind only updates their contents.
     */
    class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Nullable so that a layout without this view still works; bind then loads into a detached
         * throwaway ImageView instead.
         */
        private val profileImage: CircleImageView? = itemView.findViewById(R.id.image_view_profile_photo)
        private val typeImage = itemView.findViewById<ImageView>(R.id.image_view_type)
        private val description = itemView.findViewById<TextView>(R.id.text_view_description)
        private val time = itemView.findViewById<TextView>(R.id.text_view_time)
        private val chipStatus: SimpleChipView = itemView.findViewById(R.id.chip_status)
        private val group: Group = itemView.findViewById(R.id.group_notification_item)
        private val header: TextView = itemView.findViewById(R.id.text_view_header)

        @SuppressLint("SetTextI18n")
        fun bind(notification: InternalNotification, context: Context) {
            // Visibility is reset first because a recycled holder last used for a header would
            // otherwise keep the notification group hidden.
            group.visibility = View.VISIBLE
            header.visibility = View.GONE

            // Only VISUALIZED gets normal weight and a white background; NOT_VISUALIZED and any
            // other status share the bold, theme-tinted unread look.
            when (notification.status) {
                NotificationStatus.NOT_VISUALIZED -> {
                    description?.setTypeface(description.typeface, Typeface.BOLD)
                    itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.theme_color) + ContextCompat.getColor(context, R.color.alpha_12))
                }
                NotificationStatus.VISUALIZED -> {
                    description?.setTypeface(null, Typeface.NORMAL)
                    itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.WHITE))
                }
                else -> {
                    description?.setTypeface(description?.typeface, Typeface.BOLD)
                    itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.theme_color) + ContextCompat.getColor(context, R.color.alpha_12))
                }
            }

            // Type chooses chip text, chip colour and icon; several types deliberately share one
            // look, such as both GPS types showing the no-GPS label in the error colour.
            when (notification.type) {

                WORKDAY_SKIP -> {
                    chipStatus.setTextResource(R.string.notification_workday_skip)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_drawer_workday)
                }

                WORKDAY_START_DELAYED -> {
                    chipStatus.setTextResource(R.string.task_late_status)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_drawer_workday)
                }

                WORKDAY_STOP_DELAYED -> {
                    chipStatus.setTextResource(R.string.task_late_status)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_drawer_workday)
                }

                WORKDAY_OBSERVATION -> {
                    chipStatus.setTextResource(R.string.notification_observation)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_drawer_workday)
                }

                WORKDAY_DELAY -> {
                    chipStatus.setTextResource(R.string.notification_observation)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_drawer_workday)
                }

                WORKDAY_END_EARLY -> {
                    chipStatus.setTextResource(R.string.notification_observation)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_drawer_workday)
                }

                TASK_START_DELAYED -> {
                    chipStatus.setTextResource(R.string.task_late_status)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }

                TASK_STOP_DELAYED -> {
                    chipStatus.setTextResource(R.string.task_late_status)
                    chipStatus.setBackgroundShapeColorResource(R.color.warning)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }

                TASK_PENDING -> {
                    chipStatus.setTextResource(R.string.status_pending)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }

                TASK_DONE_INCOMPLETED -> {
                    chipStatus.setTextResource(R.string.status_pending)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }

                TASK_STARTED_OUT_OF_RANGE -> {
                    chipStatus.setTextResource(R.string.notification_out_geofence)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }

                OUT_OF_RANGE -> {
                    chipStatus.setTextResource(R.string.notification_out_geofence)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }

                TURN_OFF_GPS -> {
                    chipStatus.setTextResource(R.string.notification_no_gps)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }

                BLOCKED_GPS -> {
                    chipStatus.setTextResource(R.string.notification_no_gps)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }

                TURN_OFF_CONNECTION -> {
                    chipStatus.setTextResource(R.string.notification_no_internet)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_icon_task)
                }

                // Header rows show only the description in the header view and hide the whole
                // notification group; the chip and icon are left as they were but are not visible.
                INTERNAL_HEADER -> {
                    header.text = notification.description
                    header.visibility = View.VISIBLE
                    group.visibility = View.GONE
                }

                else -> {
                    chipStatus.setTextResource(R.string.error_label)
                    chipStatus.setBackgroundShapeColorResource(R.color.error)
                    typeImage?.setImageResource(R.drawable.ic_circle_generic_error)
                }
            }

            // The description is set for every type, headers included.
            description?.text = notification.description

            // The time label is only written when a timestamp exists; with none, the label keeps
            // whatever text the view already had.
            notification.timestamp?.also {
                val deltaMilli: Long = System.currentTimeMillis() - it
                val isYesterdayOrBefore = DateUtils.isYesterdayOrBefore(it)
                // Day, hour and minute lengths in milliseconds
                val deltaDays = abs(deltaMilli / 86400000L).toLong()
                // Example: a delta of 90,061,000 ms gives 1 day, 1 hour and 1 minute. abs is
                // applied after truncating division, so a future timestamp 5,400,000 ms ahead
                // yields 1 hour and 30 minutes.
                val deltaHours = abs((deltaMilli % 86400000L) / 3600000L).toLong()
                val deltaMinutes = abs(((deltaMilli % 86400000L) % 3600000L) / 60000L).toLong()

                // Branch order matters. A timestamp from yesterday or earlier shows days, or shows
                // hours when under a full day: yesterday 20:00 seen at 09:00 gives 13 hours.
                // Otherwise the label shows hours, then minutes, then the now label; a 45-minute
                // delta shows 45 minutes and a 30-second delta shows the now label.
                time?.text = when {
                    isYesterdayOrBefore -> if (deltaDays == 0L) context.resources.getQuantityString(R.plurals.notification_time_hours, deltaHours.toInt(), deltaHours.toInt()) else
                        context.resources.getQuantityString(R.plurals.notification_time_days, deltaDays.toInt(), deltaDays.toInt())
                    deltaHours > 0 -> context.resources.getQuantityString(R.plurals.notification_time_hours, deltaHours.toInt(), deltaHours.toInt())
                    deltaMinutes > 0 -> context.resources.getQuantityString(R.plurals.notification_time_minutes, deltaMinutes.toInt(), deltaMinutes.toInt())
                    else -> context.getString(R.string.now_label)
                }

            }

            // A Profile is built from the notification's ufmi and name only so that ProfileUtils
            // can resolve the photo to load.
            val profile = Profile(notification.ufmi, notification.name)
            ProfileUtils.loadImage(profile, profileImage ?: ImageView(context))

        }
    }
}
