/*
 * Shows a list of conversation events as RecyclerView rows, and gives rows that carry recorded
 * media play, pause and seek controls. The adapter ties three pieces of state together: the events
 * list, the shared VoiceNotePlayer instance, and the dispatch state that ipDispatch delivers
 * through a Handler. When a row's mediaId matches the media loaded in the player, onBindViewHolder
 * remembers that holder in currentPlaying. Player callbacks then update or rebind that row, and
 * dispatch changes rebind every row. Registration happens in init, so destroy must be called to
 * unregister the handler and remove the player listener.
 */
package com.motorola.ptt.details

import android.os.Handler
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.conversation.ConversationEvent
import com.motorola.ptt.conversation.ConversationEvent.EventDirection
import com.motorola.ptt.conversation.ConversationEvent.EventType
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall
import com.motorola.ptt.frameworks.os.AsyncResult
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.PttUtils
import com.motorola.ptt.util.ViewUtils
import com.motorola.ptt.vn.VoiceNotePlayer
import com.motorola.ptt.vn.VoiceNotePlayer.Status
import com.motorola.ptt.vn.VoiceNotePlayer.VoiceNotePlayerError

class CallDetailsAdapter(val activity: EventDetailsActivity) : RecyclerView.Adapter<CallDetailsViewHolder>(),
    VoiceNotePlayer.VoiceNotePlayerListener {

    companion object {
        /**
         * Message codes passed as the handler's what; the handler callback returns false for any
         * other code.
         */
        private const val DISPATCH_STATE_CHANGED = 1
        private const val DISPATCH_DISCONNECT = 2

        /**
         * View types from getItemViewType, mapped to layouts in onCreateViewHolder.
         */
        private const val ITEM_DEFAULT = 0
        private const val ITEM_MEDIA = 1
    }

    private val ipDispatch = MainApp.getInstance().ipDispatch
    private val player = VoiceNotePlayer.getInstance()

    /**
     * The holder last bound for the player's loaded media; player callbacks repaint through it.
     */
    private var currentPlaying: CallDetailsViewHolder? = null
    /**
     * The event whose media the user last started; onFail and onStop compare the callback's
     * mediaId against it.
     */
    private var currentEvent: ConversationEvent? = null
    /**
     * While true, media buttons are disabled; it starts from the current dispatch state and then
     * follows handler messages.
     */
    private var pttInProgress = PttUtils.isDispatchCallActive()

    /**
     * getItemId returns events[position].id and stable ids are on, so ids should be distinct;
     * assigning a new list does not notify the adapter by itself.
     */
    var events: List<ConversationEvent> = ArrayList()
    /**
     * Limits error toasts to one until a new media is loaded or the current event stops.
     */
    private var showToast = true
    private var pendingEvent: ConversationEvent? = null
    /**
     * mediaId of the last logged playback, -1 before any; only one is remembered, so playing A,
     * then B, then A logs A twice.
     */
    private var lastLoggedMedia: Long = -1

    /**
     * Created without a Looper argument, so messages run on the thread that builds the adapter.
     */
    private val handler: Handler = Handler {
        var result = false
        when (it.what) {
            DISPATCH_STATE_CHANGED -> {
                val asyncResult = it.obj as AsyncResult
                val dispatchStatus = asyncResult.result as DispatchCall.State
                val newPttInProgress = dispatchStatus.isAlive
                // All rows are rebound only when the alive flag actually flips, not on every state
                // message.
                if (pttInProgress != newPttInProgress) {
                    pttInProgress = newPttInProgress
                    notifyDataSetChanged()
                }
                result = true
            }
            DISPATCH_DISCONNECT -> {
                // A disconnect always ends PTT and rebinds every row, with no comparison.
                pttInProgress = false
                notifyDataSetChanged()
                result = true
            }
        }
        result
    }

    init {
        ipDispatch.registerForDispatchStateChanged(handler, DISPATCH_STATE_CHANGED, null)
        ipDispatch.registerForDispatchDisconnect(handler, DISPATCH_DISCONNECT, null)
        player.addListener(this)
        // Stable ids let RecyclerView match rows by event id across notifyDataSetChanged.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallDetailsViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = when (viewType) {
            ITEM_DEFAULT -> inflater.inflate(R.layout.call_details_default_item, parent, false)
            ITEM_MEDIA -> inflater.inflate(R.layout.call_details_media_item, parent, false)
            else -> throw Exception("Invalid view type $viewType")
        }
        activity.registerForContextMenu(view)
        return CallDetailsViewHolder(view)
    }

    override fun getItemId(position: Int): Long {
        return events[position].id
    }

    override fun getItemCount(): Int {
        return events.size
    }

    override fun onViewRecycled(holder: CallDetailsViewHolder) {
        super.onViewRecycled(holder)
        // Drops the reference when its row is reused, so player callbacks stop writing into a view
        // that may be rebound for another event.
        if (currentPlaying === holder) {
            currentPlaying = null
        }
    }

    override fun onBindViewHolder(holder: CallDetailsViewHolder, position: Int) {
        val event = events[position]

        // Rows that don't match leave currentPlaying unchanged.
        if (player.mediaId == event.mediaId) {
            currentPlaying = holder
        }

        // The duration label shows only for calls with a nonzero duration; a call with duration 0
        // hides it.
        if (event.type == EventType.Call && event.duration != 0L) {
            holder.duration.visibility = View.VISIBLE
            holder.duration.text = DateUtils.getFormattedClockMs(event.duration)
        } else {
            holder.duration.visibility = View.GONE
        }

        holder.date.text = DateUtils.getFormattedDate(activity, event.timestamp)
        holder.time.text = DateUtils.formatDateTime(activity, event.timestamp, 1)

        holder.eventType.text = getEventDescription(event)

        // Lets code that holds only the row view recover its event.
        holder.itemView.tag = event

        when {
            event.isMissed -> holder.icon.visibility = View.GONE
            event.direction == EventDirection.Incoming -> holder.icon.setImageResource(R.drawable.ic_call_log_list_incoming_call)
            event.direction == EventDirection.Outgoing -> holder.icon.setImageResource(R.drawable.ic_call_log_list_outgoing_call)
        }

        val resources = holder.itemView.context.resources

        // A mediaId of -1 marks an event without media; when this branch runs, currentPlaying is
        // this holder, set a few lines above.
        if (event.mediaId != -1L && player.mediaId == event.mediaId) {
            currentPlaying?.seekBar?.visibility = View.VISIBLE

            // smaller text while this item's media is loaded in the player
            holder.eventType.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.event_details_item_event_type_small))

            if (player.status == Status.PLAYING) {
                currentPlaying?.mediaButton?.setImageResource(R.drawable.ic_action_voicenote_pause)
            } else {
                currentPlaying?.mediaButton?.setImageResource(R.drawable.ic_action_voicenote_play)
            }
        } else {
            // Holders are reused, so rows whose media isn't loaded get their play icon, hidden
            // seek bar and normal text size back.
            holder.mediaButton?.setImageResource(R.drawable.ic_action_voicenote_play)
            holder.seekBar?.visibility = View.GONE
            holder.eventType.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.event_details_item_event_type))
        }

        if (holder.mediaButton != null) {
            ViewUtils.setViewEnabledAnimated(!pttInProgress, holder.mediaButton)

            // Clicking the loaded media toggles pause and play; clicking other media loads it,
            // makes it current and re-arms toasts. Either way the row is rebound to refresh its
            // icon.
            holder.mediaButton.setOnClickListener {
                val media = event.media

                if (player.mediaId == media.id) {
                    if (player.status == Status.PLAYING) {
                        player.pause()
                    } else {
                        currentEvent = event
                        player.play()
                    }
                    notifyItemChanged(position)
                } else {
                    player.load(media)
                    currentEvent = event
                    player.play()
                    showToast = true
                    notifyItemChanged(position)
                }
            }

            // Center or Enter on the row acts as a tap on the media button; repeats are ignored,
            // and other keys return false so they pass on.
            holder.itemView.setOnKeyListener { _, _, keyEvent ->
                if (keyEvent.action == KeyEvent.ACTION_DOWN && keyEvent.repeatCount == 0) {
                    when (keyEvent.keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            holder.mediaButton.performClick()
                            return@setOnKeyListener true
                        }
                    }
                }
                false
            }
        }

        val seekBar = holder.seekBar

        seekBar?.let {
            // Max is the event duration, and progress is the player's current position.
            seekBar.max = event.duration.toInt()
            seekBar.progress = player.position.toInt()
            seekBar.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {

                // Remembers whether a drag interrupted playback, so the release can resume it.
                private var mMustResumePlay = false

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (player.mediaId == event.mediaId) {
                        // Dragging pauses playback; the seek to the bar's position happens on
                        // release, not on every step.
                        val position: Long = if (fromUser) {
                            player.pause()

                            progress.toLong()
                        } else {
                            player.position
                        }

                        // While this row's media is loaded, the duration label shows the current
                        // position instead of the total.
                        holder.duration.text = DateUtils.getFormattedClockMs(position)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // Only a drag on the loaded row during playback pauses it, sets the resume
                    // flag and logs the usage.
                    if (player.status == Status.PLAYING) {
                        if (player.mediaId == event.mediaId) {
                            player.pause()
                            mMustResumePlay = true

                            AnalyticsWrapper.logCallDetailSeekbarUsage()
                        }
                    }
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    if (player.mediaId == event.mediaId) {
                        // Seeks to where the drag ended and resumes only if the drag paused
                        // playback.
                        player.seek(seekBar.progress)
                        if (mMustResumePlay) {
                            player.play()
                            mMustResumePlay = false
                        }
                    }
                }
            })
        }
    }

    /**
     * Undoes the registrations made in init; without it the adapter keeps receiving dispatch
     * messages and player callbacks.
     */
    fun destroy() {
        ipDispatch.unregisterForDispatchStateChanged(handler)
        ipDispatch.unregisterForDispatchDisconnect(handler)
        player.removeListener(this)
    }

    override fun getItemViewType(position: Int): Int {
        val event = events[position]
        // A row with media but duration 0, or with no media, gets ITEM_DEFAULT; only a positive
        // duration with media gets ITEM_MEDIA.
        val duration = if (event.media != null) event.duration else 0L
        return if (duration > 0 && event.media != null) ITEM_MEDIA else ITEM_DEFAULT
    }

    /**
     * Returns null when the event is neither missed nor directed, which leaves the label empty.
     */
    private fun getEventDescription(conversationEvent: ConversationEvent): String? {
        return when {
            conversationEvent.isMissed -> activity.resources.getString(R.string.event_details_missed)
            conversationEvent.direction == EventDirection.Incoming -> activity.resources.getString(R.string.event_details_incoming)
            conversationEvent.direction == EventDirection.Outgoing -> activity.resources.getString(R.string.event_details_outgoing)
            else -> null
        }
    }

    override fun onFail(mediaId: Long, error: VoiceNotePlayerError?) {
        // The corrupted-file toast is not tied to the current event; other errors are handled only
        // when the failing media is the current event's.
        if (error == VoiceNotePlayerError.FILE_CORRUPTED && showToast) {
            Toast.makeText(activity, R.string.event_details_corrupted_media, Toast.LENGTH_SHORT).show()
            showToast = false
        } else if (currentEvent != null && mediaId == currentEvent?.mediaId) {
            if (error == VoiceNotePlayerError.FILE_DOES_NOT_EXIST && showToast) {
                Toast.makeText(activity, R.string.vn_filedelete_title, Toast.LENGTH_SHORT).show()
                showToast = false
            }

            // Clears the current event and posts the rebind to the UI thread.
            currentEvent = null
            activity.runOnUiThread {
                // Nothing is repainted if no holder is current when the failure arrives.
                currentPlaying?.let { notifyItemChanged(it.adapterPosition) }
            }
        }
    }

    /**
     * Nothing is needed here, because the click handler already rebinds the row after pausing.
     */
    override fun onPause(mediaId: Long) {

    }

    /**
     * Rebinds the current row on the UI thread so it shows the pause icon.
     */
    override fun onPlay(mediaId: Long) {
        if (currentPlaying != null) {
            activity.runOnUiThread {
                notifyItemChanged(currentPlaying?.adapterPosition!!)
            }
        }
    }

    override fun onStop(mediaId: Long) {
        // With no current event, only the final rebind below happens.
        currentEvent?.let { event ->
            // log each played recording only once
            if (lastLoggedMedia != mediaId) {
                lastLoggedMedia = mediaId
                AnalyticsWrapper.logRecordedPttCallPlayed(event)
            }

            if (mediaId == event.mediaId) {
                // Skips the UI reset while the activity is finishing.
                if (!activity.isFinishing) {
                    activity.runOnUiThread {
                        currentPlaying?.mediaButton?.setImageResource(R.drawable.ic_action_voicenote_play)
                        currentPlaying?.seekBar?.progress = 0
                    }
                    // Re-arms the toasts for the next playback.
                    showToast = true
                }
            }
        }

        // Rebinds the current row whichever media stopped.
        activity.runOnUiThread {
            currentPlaying?.let { notifyItemChanged(it.adapterPosition) }
        }
    }

    override fun onUpdate(position: Int) {
        // Setting progress also fires onProgressChanged with fromUser false, which refreshes the
        // position label.
        currentPlaying?.seekBar?.progress = position
    }
}
