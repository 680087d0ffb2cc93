/*
 * Sends a text message through the content manager inherited from AttachmentHandler and counts the
 * messages sent. sendMessage returns 0 on success, and 1 for null text or when the send throws.
 * The count rises only after the send returns normally.
 */
package com.motorola.ptt.conversation.attachment.ui

import android.content.Context
import android.net.Uri

import com.motorola.ptt.frameworks.logger.OLog

class MessageTextAttachmentHandler : AttachmentHandler() {

    fun sendMessage(
        text: String?,
        address: String?,
        isForwarded: Boolean = false
    ): Int {
        return if (text != null) {
            try {
                mContentManager?.sendMessage(text, address, isForwarded)
                sentTextMessagesCount++
                0
            } catch (e: Exception) {
                // Exceptions are logged and reported as 1, not passed on.
                OLog.e(TAG, "Failed to get file size - File not found.", e)
                1
            }
        } else 1
    }

    fun getTextMessagesSentCount() : Int {
        return sentTextMessagesCount
    }

    override fun sendFile(context: Context, uri: Uri?, address: String?, isForwarded: Boolean): Int {
        return 0
    }

    companion object {
        /**
         * Kept in the companion object, so one count is shared by all instances for the life of
         * the process.
         */
        private var sentTextMessagesCount = 0
        private const val TAG = "MessageTextAttachmentHandler"
    }

}
