/*
 * Draws a push-to-talk call event as a chat bubble built on CallBubbleView, adding indicators for
 * recorded and in-progress recordings. inflateRecordedPttIcon looks up and tints the recording
 * views, and must run before bind, setRecordMessage or setRecordColor, because those reach the
 * views only through nullable references and do nothing while they are null. On each bind the list
 * item is either being recorded now, shown by a blinking icon and a message, or was recorded
 * earlier, shown by a static icon. setRecordMessage sets the message text and then pads it to the
 * width of the time label.
 */
package com.motorola.ptt.conversation.event.ui

import android.content.Context
import android.graphics.PorterDuff
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.motorola.ptt.R
import com.motorola.ptt.conversation.ui.ConversationAdapterData
import com.motorola.ptt.conversation.ui.ConversationListItem
import com.motorola.ptt.recorder.CallRecorderManager
import com.motorola.ptt.recorder.RecordingInfo
import com.motorola.ptt.util.contactLoad.Contact

open class PttBubbleView : CallBubbleView {
    private var recordedPttBubbleIcon: ImageView? = null
    private var recordedPttTextIcon: ImageView? = null
    private var recordPttMessage: TextView? = null
    private var bubbleIcon: ImageView? = null

    constructor(context: Context, isOutgoing: Boolean) : super(context, isOutgoing)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context) : super(context)

    override fun onCreate(isOutgoing: Boolean) {
        super.onCreate(isOutgoing)
        setBubbleIcon(R.drawable.ic_conversation_ptt)
    }

    fun inflateRecordedPttIcon(isOutgoing: Boolean) {
        recordedPttBubbleIcon = findViewById(R.id.record_ptt_bubble_icon)
        recordedPttTextIcon = findViewById(R.id.record_ptt_text_icon)
        recordPttMessage = findViewById(R.id.record_ptt_message)
        bubbleIcon = findViewById(R.id.bubble_icon)

        // Outgoing bubbles use primary_dark and incoming ones theme_color, and the same color goes
        // to all four views so they match.
        val colorRes = if (isOutgoing) R.color.primary_dark else R.color.theme_color

        val color = getColor(colorRes)
        bubbleIcon?.setColorFilter(color)
        recordedPttBubbleIcon?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        recordedPttTextIcon?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        recordPttMessage?.setTextColor(color)
    }

    override fun bind(adapterData: ConversationAdapterData, listItem: ConversationListItem, contact: Contact?, recordingInfo: RecordingInfo?) {
        super.bind(adapterData, listItem, contact, recordingInfo)

        // The recording is live for this bubble only when recordingInfo is non-null, is recording,
        // and its eventId belongs to this list item.
        val hasRecordingEvent = recordingInfo != null && recordingInfo.isRecording &&
                listItem.hasEvent(recordingInfo.eventId)
        // An auto voice note counts as ongoing only when the crowd setting equals 1, the bubble is
        // outgoing, and the item holds the recorder's target event; a null mCrowd makes the
        // comparison false.
        val isOnGoingAutoPtt = mCrowd?.autoVoiceNoteEnabled == 1 && mIsOutgoing &&
                listItem.hasEvent(CallRecorderManager.getInstance().targetConversationEventId)

        // The static icon marks only past recordings and is hidden while either live condition
        // holds, so the static and live indicators never show together.
        recordedPttBubbleIcon?.visibility = if (listItem.hasRecordedPtt() && !hasRecordingEvent && !isOnGoingAutoPtt)
            View.VISIBLE else View.GONE

        recordPttMessage?.apply {
            // The text icon's visibility is kept in step with the message.
            visibility = if (hasRecordingEvent || isOnGoingAutoPtt) {
                recordedPttTextIcon?.visibility = View.VISIBLE
                View.VISIBLE
            } else {
                recordedPttTextIcon?.visibility = View.GONE
                View.GONE
            }
        }

        // This runs on every bind, so a reused view stops blinking once it no longer shows a live
        // recording.
        updateBlinkingRecordPttIconState(hasRecordingEvent || isOnGoingAutoPtt)
    }

    override fun onSaveInstanceState(): Parcelable? {
        // The next bind restarts the blink if the recording still applies.
        recordedPttTextIcon?.clearAnimation()
        return super.onSaveInstanceState()
    }

    fun setRecordMessage(messageId: Int) {
        recordPttMessage?.text = context.getString(messageId)
        // The text is replaced first, so each call pads the new message from scratch.
        refreshPttRecordText()
    }

    fun setRecordColor(colorIntRes: Int) {
        // This overrides the color applied in inflateRecordedPttIcon.
        recordPttMessage?.setTextColor(getColor(colorIntRes))
    }

    private fun updateBlinkingRecordPttIconState(recording: Boolean) {
        if (recording) {
            // The icon fades fully out over 300 ms and back, looping until clearAnimation; each
            // start replaces any running animation.
            val anim = AlphaAnimation(1f, 0f).apply {
                duration = 300
                interpolator = LinearInterpolator()
                repeatCount = Animation.INFINITE
                repeatMode = Animation.REVERSE
            }
            recordedPttTextIcon?.startAnimation(anim)
        } else {
            recordedPttTextIcon?.clearAnimation()
        }
    }

    // Pads the message with non-breaking spaces until it is at least as wide as the time label.
    private fun refreshPttRecordText() {
        var initText = recordPttMessage?.text.toString()
        // The time label is measured without constraints to get its natural width.
        mTime.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        val bubbleSize = mTime.measuredWidth.toFloat()
        val textSpaceLength = recordPttMessage?.paint?.measureText("\u00a0") ?: 0f
        var textLength = 0f
        initText += " "

        // With a 60 px label and 5 px spaces this appends 12 non-breaking spaces; being a
        // do-while, it appends at least one even for a zero-width label.
        do {
            textLength += textSpaceLength
            initText += "\u00a0"
        } while (textLength < bubbleSize)

        recordPttMessage?.text = initText
    }

}
