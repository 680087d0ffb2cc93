/*
 * Shows live-location sessions as a list and maps each entry to one row showing an avatar, a name,
 * a live-until line and a stop button. The caller owns the mutable entry list, and the adapter
 * refreshes every row after each removal. Tapping a row opens the conversation for that entry's
 * address. Tapping the stop button passes the entry to the supplied listener, which decides what
 * stopping means.
 */
package com.motorola.ptt.view.livelocation

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.conversation.ui.ConversationActivity
import com.motorola.ptt.entry.LiveLocationEntry
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.util.DateUtils

class SharingLocationListAdapter constructor(
    private val context: Context, private val entryList: MutableList<LiveLocationEntry>,
    private val liveLocationEntrySelectedListener: LiveLocationEntrySelectedListener
) : RecyclerView.Adapter<SharingLocationListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.item_live_location_active_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return entryList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: LiveLocationEntry = entryList[position]
        // The listener is set again on each bind so it captures the current item; a recycled
        // holder would otherwise open the previous entry's conversation.
        holder.entryLayout.setOnClickListener {
            AnalyticsWrapper.logLiveLocationsListShowConversationAction()
            val intent = Intent(context, ConversationActivity::class.java)
            intent.putExtra("address", item.address)
            // NEW_TASK lets the activity start from a context that may not be an activity, and
            // CLEAR_TOP brings back an existing conversation screen instead of stacking another
            // one.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
        }
        // Rows with a profile load an image; the elvis branch runs only when profile is null,
        // because the let block ends in an assignment and so yields a non-null Unit.
        item.profile?.let { profile ->
            val profilePath = if (profile.imageExists(context)) {
                profile.getImagePath(context)
            } else if (profile.thumbnailExists(context)) {
                profile.getThumbnailImagePath(context)
            } else {
                null
            }
            // A new time-based signature on every bind means Glide never matches its cached copy,
            // so an updated profile picture is reloaded.
            val requestOptions = RequestOptions()
                .signature(ObjectKey(System.currentTimeMillis()))
                .error(R.drawable.ic_contact_picture_holo_light)
                .centerCrop()
            // With no image or thumbnail path, the bitmap from ProfileUtils is loaded instead; a
            // failed load shows the contact placeholder.
            Glide.with(context)
                .load(profilePath ?: ProfileUtils.getProfileBitmap(context, profile))
                .apply(requestOptions)
                .into(holder.targetAvatar)

            val contactName = ContactUtils.getContactName(context, profile.ufmi)
            // A missing or blank contact name falls back to the raw ufmi.
            if (contactName.isNullOrBlank()) {
                holder.targetName.text = profile.ufmi
            } else {
                holder.targetName.text = contactName
            }
        } ?: if (item.name == null) {
            holder.targetAvatar.setImageResource(R.drawable.ic_contact_picture_holo_light)
            holder.targetName.text = item.address
        } else {
            holder.targetAvatar.setImageResource(R.drawable.ic_menu_group_call)
            holder.targetName.text = item.name
        }

        // A null or blank session number is treated as an ended session.
        holder.targetLiveUntil.text = if (item.liveLocation.sessionNumber.isNullOrBlank()) {
            context.resources.getString(R.string.live_location_ended)
        } else {

            // Duration is counted in minutes, so 30 minutes from timestamp T gives T + 1,800,000
            // ms.
            val liveUntilDate = item.eventTimestamp +
                    (item.liveLocation.duration * 60000L)
            // An end time that falls tomorrow shows the fixed tomorrow text instead of a clock
            // time.
            val dateString: String = if (DateUtils.isTomorrow(liveUntilDate)) {
                context.resources.getString(R.string.live_location_live_until_bubble_tomorrow)
            } else {
                DateUtils.formatDateTime(
                    context, liveUntilDate,
                    android.text.format.DateUtils.FORMAT_SHOW_TIME
                )
            }
            context.resources.getString(R.string.live_location_live_until_bubble) + " $dateString"
        }
        holder.stopLiveButton.setOnClickListener {
            liveLocationEntrySelectedListener.onLiveLocationEntryClick(item)
        }
    }

    /**
     * Removal matches by equals. If the entry is absent, the list stays the same but every row is
     * still redrawn.
     */
    fun removeEntry(liveLocationEntry: LiveLocationEntry) {
        entryList.remove(liveLocationEntry)
        notifyDataSetChanged()
    }

    fun removeAllEntries() {
        entryList.clear()
        notifyDataSetChanged()
    }

    /**
     * The child views are looked up once per holder and reused across binds.
     */
    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val entryLayout: ConstraintLayout = itemView.findViewById(R.id.layout_entry_parent)
        val targetAvatar: ImageView = itemView.findViewById(R.id.imageView_avatar_target)
        val targetName: TextView = itemView.findViewById(R.id.textView_name_target)
        val targetLiveUntil: TextView = itemView.findViewById(R.id.textView_live_until)
        val stopLiveButton: View = itemView.findViewById(R.id.btn_end_live_location)
    }
}
