/*
 * Builds the list of media kinds (images and files) the own account can receive, each with a
 * bit-mask setting read from preferences, and summarises which of them are enabled for a network
 * type. setAllOptionsMedia fills the shared items list and must run before getOptionSelectedText,
 * which only reads it.
 */
package com.motorola.ptt.settings.ui

import android.content.Context
import androidx.preference.PreferenceManager
import com.motorola.ptt.R
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.settings.ContentTransferSettings

object MediaOptionsDownloadHelper {

    const val TAG = "MediaOptionsDownloadHelper"

    /**
     * Shared state rebuilt by setAllOptionsMedia; it holds at most two items.
     */
    val items: MutableList<ContentTransferItem> = mutableListOf()

    /**
     * An item counts as selected when its settings share any bit with networkType; e.g. settings
     * 0b101 with networkType 0b100 gives 0b100, so it is selected. No selection gives the no-media
     * text, and every item selected with more than one item gives the all-media text. Any other
     * case, including a single item that is the only one, gives the names joined by commas.
     */
    fun getOptionSelectedText(context: Context, networkType: Int): String {
        val selectedItems = mutableListOf<String>()
        items.forEach {
            if (it.settings and networkType != 0) {
                selectedItems.add(it.name)
            }
        }

        return when {
            selectedItems.isEmpty() -> context.getString(R.string.transfer_no_media)
            (selectedItems.size == items.size && selectedItems.size > 1) -> context.getString(
                R.string.transfer_all_media
            )
            else -> selectedItems.joinToString(", ")
        }
    }

    fun setAllOptionsMedia(context: Context) {
        val capabilityManager = CapabilityManager.getInstance(context)
        // Either one-to-one or crowd image capability is enough to list images; files below follow
        // the same rule.
        val canReceiveImageData = capabilityManager.isSelfImageCapable ||
                capabilityManager.isSelfCrowdImageCapable
        val canReceiveFileData = capabilityManager.isSelfFileCapable ||
                capabilityManager.isSelfCrowdFileCapable

        // Cleared first so that repeated calls do not duplicate items.
        items.clear()

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        if (canReceiveImageData) {
            items.add(
                ContentTransferItem(
                    prefs.getInt(
                        "preferences_image_transfer",
                        ContentTransferSettings.DEFAULT
                    ),
                    context.getString(R.string.transfer_images),
                    "preferences_image_transfer"
                )
            )
        } else {
            OLog.e(TAG, "User has not image capability")
        }

        if (canReceiveFileData) {
            items.add(
                ContentTransferItem(
                    prefs.getInt(
                        "preferences_file_transfer",
                        ContentTransferSettings.DEFAULT
                    ),
                    context.getString(R.string.transfer_files),
                    "preferences_file_transfer"
                )
            )
        } else {
            OLog.e(TAG, "User has not file capability")
        }
    }
}
