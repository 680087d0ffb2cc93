/*
 * Sends a recorded voice note, given by file path, through the content manager inherited from
 * AttachmentHandler and counts the notes sent. sendVoiceNote returns 0 on success, and 1 for a
 * null path or when the send throws. The count rises only after the send returns normally.
 */
package com.motorola.ptt.conversation.attachment.ui

import android.content.Context
import android.net.Uri

import com.motorola.ptt.frameworks.logger.OLog

class VoiceNoteAttachmentHandler : AttachmentHandler() {

    /**
     * isForwardedOutgoing has no default while isForwarded does, so a caller that relies on the
     * default must pass isForwardedOutgoing by name.
     */
    fun sendVoiceNote(
        path: String?,
        address: String?,
        isForwarded: Boolean = false,
        isForwardedOutgoing: Boolean
    ): Int {
        return if (path != null) {
            try {
                mContentManager?.sendVoiceNote(path, address, isForwarded, isForwardedOutgoing)
                sentVoiceNotesCount++
                0
            } catch (e: Exception) {
                // Any exception is logged and turned into 1 instead of being passed on.
                OLog.e(TAG, "Failed to get file size - File not found.", e)
                1
            }
        } else 1
    }

    fun getVoiceNotesSentCount() : Int {
        return sentVoiceNotesCount
    }

    override fun sendFile(context: Context, uri: Uri?, address: String?, isForwarded: Boolean): Int {
        return 0
    }

    companion object {
        /**
         * Kept in the companion object, so one count is shared by every instance for the life of
         * the process.
         */
        private var sentVoiceNotesCount = 0
        private const val TAG = "VoiceNoteAttachmentHandler"
    }
}
