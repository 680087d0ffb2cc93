/*
 * A fragment control bar for crowd conversations without push-to-talk. It shows a voice-note
 * button on the left and a message field with a send button on the right, each only when the self
 * capabilities from CapabilityManager allow it. onCreate reads the capabilities, onViewCreated
 * applies them to the buttons and restores any saved draft, and every capability-change callback
 * reads and applies them again. Each edit passes through the text watcher, which enables or greys
 * the send button, keeps the per-address draft in ContentManager and switches between single-line
 * and multiline shapes. Sending by button or key passes the trimmed text to the listener and
 * clears the field.
 */
package com.motorola.ptt.conversation.buttonbar.ui

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.motorola.ptt.R
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.contentdata.ContentManager

class CrowdWithoutPttControlBar : TwoButtonsControlBar<CrowdWithoutPttControlBarListener>(),
    CapabilityManager.ISelfCapabilitiesChangedListener {

    private var capabilityManager: CapabilityManager? = null
    private var messageText: EditText? = null
    private var messageContainer: View? = null

    private var inputMethodManager: InputMethodManager? = null
    /**
     * Both flags start false and keep their last value whenever no CapabilityManager is available.
     */
    private var isVoiceNoteCapable: Boolean = false
    private var isMessageCapable: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val res = R.layout.control_bar_without_ptt
        return inflater.inflate(res, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        messageContainer = view.findViewById(R.id.message_container)
        messageText = view.findViewById(R.id.text)
        messageText?.requestFocus()
        messageText?.addTextChangedListener(messageWatcher)
        // The manager is only fetched while a context is attached; if it stays null, onStop does
        // not hide the keyboard.
        context?.let {
            inputMethodManager = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        }
        // Enter or D-pad center sends the trimmed message
        messageText?.setOnKeyListener { _: View?, _: Int, key: KeyEvent ->
            val code = key.keyCode
            // Only the first down event counts, so holding Enter sends once. Enter and D-pad
            // center are consumed even when the trimmed text is blank, so they never reach the
            // field.
            if (key.action == KeyEvent.ACTION_DOWN && key.repeatCount == 0) {
                if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER) {
                    val message = messageText?.text.toString().trim()
                    if (!TextUtils.isEmpty(message))
                        sendMessage(message)
                    return@setOnKeyListener true
                }
            }
            false
        }
        // Capabilities were already read in onCreate, so the buttons reflect them here. The send
        // button starts disabled until the watcher sees non-blank text.
        setLeftButton()
        setRightButton()
        refreshSendButton(false)
        // The watcher is attached by now, so setText runs it. It saves the draft again and enables
        // send if the draft has non-blank text.
        ContentManager.getInstance()?.let {
            val messageDraft = it.getMessageDraft(mAddress)
            if (!TextUtils.isEmpty(messageDraft)) {
                messageText?.setText(messageDraft)
                messageText?.setSelection(messageDraft.length)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        capabilityManager = CapabilityManager.getInstance(context)
        // Registration here and removal in onDestroy span the whole fragment, so a callback can
        // arrive while no view exists.
        capabilityManager?.addSelfCapabilitiesChangedListener(this)
        updateCapabilities()
    }

    override fun onStop() {
        super.onStop()
        inputMethodManager?.hideSoftInputFromWindow(messageText?.windowToken, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        capabilityManager?.removeSelfCapabilitiesChangedListener(this)
    }

    private val messageWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        // Blankness is judged on trimmed text, but the draft keeps the raw text. For example,
        // three spaces are kept as a draft while send stays disabled.
        override fun afterTextChanged(editable: Editable) {
            if (messageText == null)
                return

            editable.toString().let {
                refreshSendButton(!TextUtils.isEmpty(it.trim()))
                ContentManager.getInstance()?.let { content ->
                    if (TextUtils.isEmpty(it))
                        content.removeMessageDraft(mAddress)
                    else {
                        content.setMessageDraft(mAddress, it)
                        updateMultilineMessageShape()
                    }
                }
            }
        }
    }

    override fun onSelfCapabilitiesChanged() {
        updateCapabilities()
        setRightButton()
        setLeftButton()
    }

    private fun updateCapabilities() {
        // The Elvis operator keeps the previous flag when the manager is null.
        isVoiceNoteCapable = capabilityManager?.isSelfCrowdVoiceNoteCapable ?: isVoiceNoteCapable
        isMessageCapable = capabilityManager?.isSelfCrowdMessageCapable ?: isMessageCapable
    }

    private fun setLeftButton() {
        if (isVoiceNoteCapable)
            setVoiceNoteButton()
        else setLeftButtonVisible(false)
    }

    private fun setRightButton() {
        if (isMessageCapable) {
            messageContainer?.visibility = View.VISIBLE
            setMessageButton()
        } else messageContainer?.visibility = View.GONE
    }

    private fun setVoiceNoteButton() {
        setLeftButton(R.drawable.ic_button_bar_mic, R.string.talkback_vn_btn) {
            mListener.onVoiceNoteClicked()
        }
    }

    private fun setMessageButton() {
        setRightButton(R.drawable.ic_send_conversation_message, R.string.talkback_send_btn) {
            val text = messageText?.text.toString()
            sendMessage(text.trim())
        }
    }

    private fun refreshSendButton(validMessage: Boolean) {
        val colorId = if (validMessage) R.color.send_button_enabled
        else R.color.send_button_disabled
        // Disabling and tinting go together, so a blank message can't be sent by the button and
        // looks inactive.
        mRightButton.isEnabled = validMessage
        context?.let {
            mRightButton.setColorFilter(ContextCompat.getColor(it, colorId))
        }
    }

    private fun sendMessage(message: String) {
        mListener.onSend(message)
        // Clearing the field triggers the watcher, which removes the draft and disables the send
        // button.
        messageText?.setText("")
        messageText?.requestFocus()
    }

    private fun updateMultilineMessageShape() {
        messageContainer?.let {
            // Elvis binds tighter than the comparison, so a missing field counts as 0 lines. For
            // example, 3 lines makes the field multiline and 1 line keeps the single-line shape.
            val isMultiline = messageText?.lineCount ?: 0 > 1
            val backgroundId = if (isMultiline) R.drawable.rounded_bottom_bar_multiline_message_shape
            else R.drawable.rounded_bottom_bar_message_shape
            it.setBackgroundResource(backgroundId)
            mRightButton?.apply {
                val params = layoutParams as ConstraintLayout.LayoutParams
                // A bias of 1 pins the send button to the bottom beside tall text, and 0.5 centres
                // it.
                params.verticalBias = if (isMultiline) 1F else 0.5F
            }
        }
    }

    companion object {
        /**
         * The address is stored in the arguments under the key address.
         */
        fun newInstance(address: String): CrowdWithoutPttControlBar {
            val args = Bundle()
            val fragment = CrowdWithoutPttControlBar()
            args.putString("address", address)
            fragment.arguments = args
            return fragment
        }
    }
}
