/*
 * Shows a conversation alert event as a neutral bubble with a warning icon, and lets a tap on it
 * send a call alert back. The layout is inflated once in init. bind then picks the message text
 * and icon tint from isOutgoing and whether the newest event was missed, fills in that event's
 * time, and wires the background's click. The click path uses fields from EventView (mAdapterData,
 * mListItem, mDisableClick) that this view sets or reads.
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
import androidx.core.content.ContextCompat
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ui.ConversationAdapterData
import com.motorola.ptt.conversation.ui.ConversationListItem
import com.motorola.ptt.recorder.RecordingInfo
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.PttUtils
import com.motorola.ptt.util.let
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.contactLoad.Contact

open class AlertBubbleView @JvmOverloads constructor(
    private val currentContext: Context,
    var isOutgoing: Boolean? = null,
    private val isWhitelisted: Boolean = true,
    val attrs: AttributeSet? = null,
    val defStyleAttr: Int = 0
) : EventView<ConversationListItem>(currentContext, attrs, defStyleAttr) {

    /**
     * Inflation runs from init so the child views exist before bind looks them up by id.
     */
    init {
        onCreateView()
    }

    protected fun onCreateView() {
        isFocusable = true
        LayoutInflater.from(context)
            .inflate(R.layout.view_neutral_bubble, this)
        findViewById<ImageView>(R.id.view_neutral_bubble_icon).setImageResource(R.drawable.ic_warn)
    }

    override fun bind(
        adapterData: ConversationAdapterData,
        listItem: ConversationListItem,
        contact: Contact?,
        recordingInfo: RecordingInfo?
    ) {
        mAdapterData = adapterData
        val messageText = findViewById<TextView>(R.id.view_neutral_bubble_text)
        val messageIcon = findViewById<ImageView>(R.id.view_neutral_bubble_icon)
        val newestEvent = listItem.getNewestConversationEvent()
        // Order matters: a null isOutgoing wins over a missed event, and only that branch sets no
        // tint. For example, isOutgoing true with isMissed null goes to the last branch, gets the
        // outgoing tint and the sent text.
        val alertMsgResId = when {
            this.isOutgoing == null -> {
                R.string.conversation_alert
            }
            newestEvent.isMissed ?: false -> {
                messageIcon.setColorFilter(ContextCompat.getColor(context, R.color.missing_neutral_bubble_icon_color))
                if (isOutgoing ?: false) {
                    R.string.conversation_alert_missed_sent
                } else {
                    R.string.conversation_incoming_missed_alert
                }
            }
            else -> {
                if (isOutgoing ?: false) {
                    messageIcon.setColorFilter(ContextCompat.getColor(context, R.color.outgoing_neutral_bubble_icon_color))
                    R.string.conversation_alert_sent
                } else {
                    messageIcon.setColorFilter(ContextCompat.getColor(context, R.color.incoming_neutral_bubble_icon_color))
                    R.string.conversation_incoming_alert
                }
            }
        }

        // The chosen string takes the newest event's timestamp, formatted by DateUtils, as its
        // argument.
        messageText.text = context.getString(
            alertMsgResId,
            DateUtils.formatDateTime(currentContext, newestEvent.getTimestamp(), 1)
        )

        // The background view is looked up with a safe call, so when it is missing neither
        // mListItem nor the click listener is set.
        findViewById<View>(R.id.view_neutral_bubble_background)?.bindBackground(contact, listItem)
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        super.onCreateActionMode(mode, menu)
        setupDeleteMenuItem(menu, true)
        return true
    }

    private fun View.bindBackground(contact: Contact?, listItem: ConversationListItem) {
        mListItem = listItem
        contact?.let { sendAlertOnCLick(it) }
    }

    // Tapping the bubble offers to send a call alert back to the contact
    private fun View.sendAlertOnCLick(contact: Contact) {
        setSafeOnClickListener {
            // Taps do nothing while mDisableClick is set or the view was built with isWhitelisted
            // false.
            if (!mDisableClick && isWhitelisted) {
                Pair(context, contact.ufmi).let { ctx: Context, address: String ->
                    PttUtils.showCallAlertDialog(ctx, address)
                }
            }
        }
    }
}
