/*
 * Sends one shared location through the content manager inherited from AttachmentHandler and
 * counts the locations sent. sendLocation returns 0 on success, and 1 when the coordinates are
 * null or the send throws. The count rises only when the send call returns without throwing.
 */
package com.motorola.ptt.conversation.attachment.ui

import android.content.Context
import android.net.Uri

import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.frameworks.logger.OLog

class LocationAttachmentHandler : AttachmentHandler() {

    fun sendLocation(
        latLng: LatLng?,
        address: String?,
        isForwarded: Boolean = false
    ): Int {
        return if (latLng != null) {
            try {
                mContentManager?.sendLocation(latLng.latitude, latLng.longitude, address, isForwarded)
                sentLocationsCount++
                0
            } catch (e: Exception) {
                // Any exception from the send is logged and turned into the failure code 1 instead
                // of being passed on.
                OLog.e(TAG, "Failed to get file size - File not found.", e)
                1
            }
        } else 1
    }

    fun getLocationsSentCount() : Int {
        return sentLocationsCount
    }

    override fun sendFile(context: Context, uri: Uri?, address: String?, isForwarded: Boolean): Int {
        return 0
    }

    companion object {
        /**
         * Kept in the companion object, so one count is shared by every instance for the life of
         * the process.
         */
        private var sentLocationsCount = 0
        private const val TAG = "LocationAttachmentHandler"
    }

}
