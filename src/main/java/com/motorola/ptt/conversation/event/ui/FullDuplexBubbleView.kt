/*
 * Shows a full-duplex call event as a neutral bubble in a conversation list. The layout is
 * inflated once when the view is built and filled in on each bind. bind picks the text and icon
 * from the list item's newest event, then sets up the background so a tap dials a private call to
 * the contact. When action mode starts, a delete item is added.
 */
package com.motorola.ptt.conversation.event.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ui.ConversationAdapterData
import com.motorola.ptt.conversation.ui.ConversationListItem
import com.motorola.ptt.recorder.RecordingInfo
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.contactLoad.Contact
import com.motorola.ptt.util.setSafeOnClickListener

class FullDuplexBubbleView
    @JvmOverloads
    constructor(
    private val currentContext: Context,
    val isOutgoing: Boolean? = null,
    private val isWhitelisted: Boolean = true,
    val attrs: AttributeSet? = null,
    val defStyleAttr: Int = 0
) : EventView<ConversationListItem>(currentContext, attrs, defStyleAttr) {

    // Inflating during construction means the child views exist before the first bind; bind
    // reaches them through findViewById with safe calls, so a missing id is skipped without an
    // error.
    init {
        onCreateView(currentContext)
    }

    fun onCreateView(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_neutral_bubble, this)
    }

    override fun bind(
        adapterData: ConversationAdapterData, listItem: ConversationListItem, contact: Contact?,
        recordingInfo: RecordingInfo?
    ) {
        mAdapterData = adapterData
        val conversationEvent = listItem.newestConversationEvent
        // Missed is checked before direction, so a missed outgoing call still shows the missed
        // text and icon.
        if(conversationEvent.isMissed) {
            findViewById<TextView>(R.id.view_neutral_bubble_text)?.text = currentContext.getString(R.string.fullduplex_missed, DateUtils.formatDateTime(currentContext, conversationEvent.timestamp, 1))
            findViewById<ImageView>(R.id.view_neutral_bubble_icon)?.setImageResource(R.drawable.ic_missed_call)
        } else if(isOutgoing == true) {
            findViewById<TextView>(R.id.view_neutral_bubble_text)?.text = currentContext.getString(R.string.fullduplex_sent, DateUtils.formatDateTime(currentContext, conversationEvent.timestamp, 1))
            findViewById<ImageView>(R.id.view_neutral_bubble_icon)?.setImageResource(R.drawable.ic_call_log_list_outgoing_call)
        } else {
            // A null isOutgoing also lands here, so a view built without a direction shows the
            // received text and icon.
            findViewById<TextView>(R.id.view_neutral_bubble_text)?.text = currentContext.getString(R.string.fullduplex_received, DateUtils.formatDateTime(currentContext, conversationEvent.timestamp, 1))
            findViewById<ImageView>(R.id.view_neutral_bubble_icon)?.setImageResource(R.drawable.ic_call_log_list_incoming_call)
        }
        findViewById<View>(R.id.view_neutral_bubble_background)?.let {
            bindBackground(it, contact, listItem)
        }
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        super.onCreateActionMode(mode, menu)
        // super runs first so the base class sets up the menu before the delete item is added;
        // returning true lets the action mode start.
        setupDeleteMenuItem(menu, true)
        return true
    }

    private fun bindBackground(view: View, contact: Contact?, mListItem: ConversationListItem) {
        this.mListItem = mListItem
        // Without a ufmi the click listener is cleared, so the bubble stays inert even when the
        // view is reused from an earlier bind.
        contact?.ufmi?.let {
            callFullDuplexOnCLick(view, it)
        } ?: view.apply {
            setOnClickListener(null)
            isClickable = false
        }
    }

    // Tapping the bubble places a private call back to the contact, if allowed.
    private fun callFullDuplexOnCLick(view: View, ufmi: String) {
        view.setSafeOnClickListener {
            // Both flags are read at tap time, so later changes to mDisableClick apply to already
            // bound bubbles; isWhitelisted is fixed when the view is constructed.
            if (!mDisableClick && isWhitelisted) {
                val mainApp = MainApp.getInstance()
                mainApp.mainServiceBinder.dialPrivate(ufmi, true)
            }
        }
    }
}
