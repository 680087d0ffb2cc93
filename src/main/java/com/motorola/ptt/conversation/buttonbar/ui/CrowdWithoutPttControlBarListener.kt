/*
 * A listener for the crowd control bar that adds voice-note clicks to message callbacks.
 */
package com.motorola.ptt.conversation.buttonbar.ui

import com.motorola.ptt.conversation.buttonbar.ui.messaging.MessageControlBarListener

interface CrowdWithoutPttControlBarListener : MessageControlBarListener {
    fun onVoiceNoteClicked()
}
