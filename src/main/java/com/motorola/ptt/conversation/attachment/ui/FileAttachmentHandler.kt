/*
 * Sends a picked file into a conversation. It first confirms the Uri opens, runs it through
 * MediaProcessor, and checks the reported size against a limit taken from preferences. Only then
 * does it hand the processed Uri to the inherited content manager. The int result tells whether
 * the file was sent, refused for size, or not sent for another reason, and the probe stream is
 * closed on every path.
 */
package com.motorola.ptt.conversation.attachment.ui

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import androidx.preference.PreferenceManager
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.contentdata.ContentManager
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.MediaProcessor
import com.motorola.ptt.util.FileUtils
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

class FileAttachmentHandler(
    context: Context?
) : AttachmentHandler() {

    private val TAG = "FileAttachmentHandler"

    private var context: Context? = context
    private var mediaProcessor: MediaProcessor? = null
    private val fileSizeExceptionLogMessage = "Failed to get file size"
    private val fileNotFoundExceptionLogMessage = "Failed to get file size - File not found."

    /**
     * Read once at construction from the default shared preferences; later preference changes do
     * not reach this instance.
     */
    var maxFileSize: Long = PreferenceManager.getDefaultSharedPreferences(context)
        .getLong("preference_max_file_size", ContentManager.DEFAULT_MAX_FILE_SIZE.toLong())
        private set

    init {
        if (context != null) {
            mediaProcessor = MediaProcessor(context)
        }
    }

    override fun sendFile(context: Context, uri: Uri?, address: String?, isForwarded: Boolean): Int {
        // 0 = sent, 1 = not sent, 2 = file larger than the maximum size
        var result = 1
        var processedUri: String? = null

        var inputStream: InputStream? = null

        // The stream only tests that the Uri can be opened; none of its bytes are read here.
        try {
            inputStream = if(uri != null) {
                context.contentResolver.openInputStream(uri)
            } else {
                null
            }

            if (inputStream != null) {
                if (mediaProcessor != null) {
                    // Processing runs before the size check, so an oversized file is still
                    // processed. If no context was given at construction there is no processor,
                    // processedUri stays null and the send is skipped.
                    processedUri = mediaProcessor?.processOutgoingFile(uri)
                }

                // Check file size
                val availableFileSize: Long = FileUtils.getFileInfo(context, uri)?.size ?: 0
                // An unknown size maps to 0, which leaves result at 1 and logs no analytics. With
                // a 10 MB limit, a 12 MB file gives 2.
                if (availableFileSize > 0) {
                    if (availableFileSize > maxFileSize) {
                        result = 2
                    } else if (mContentManager != null && !TextUtils.isEmpty(processedUri)) {
                        mContentManager.sendFile(Uri.parse(processedUri), address, isForwarded)
                        result = 0
                    }
                    AnalyticsWrapper.logShareFileInfo(availableFileSize, maxFileSize)
                }
            } else {
                OLog.e(TAG, "Fail to open input stream.")
            }
        } catch (e: FileNotFoundException) {
            OLog.e(TAG, fileNotFoundExceptionLogMessage, e)
        } catch (e: IOException) {
            OLog.e(TAG, fileSizeExceptionLogMessage, e)
        } finally {
            inputStream?.closeInputStream()
        }

        return result
    }

    private fun InputStream.closeInputStream() {
        try {
            // Close errors are only logged, so they cannot replace the result being returned.
            close()
        } catch (e: IOException) {
            OLog.e(TAG, "Fail to close input stream.")
        }
    }
}
