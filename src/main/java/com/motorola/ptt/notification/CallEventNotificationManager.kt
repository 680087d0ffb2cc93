/*
 * Adds contact and crowd lookups to the base manager for call-event notifications: a profile's
 * bitmap comes from ProfileUtils, and a crowd's alias comes from CrowdDAO.
 */
package com.motorola.ptt.notification

import android.content.Context
import android.graphics.Bitmap
import com.motorola.ptt.crowd.CrowdDAO
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.profile.ProfileUtils

abstract class CallEventNotificationManager: BaseNotificationManager() {
    /**
     * Lets subclasses fetch a thumbnail while building a notification; AlertNotificationManager
     * calls it on a background thread.
     */
    fun getContactThumbnailPhoto(context: Context, profile: Profile): Bitmap? {
        return ProfileUtils.getProfileBitmap(context, profile)
    }

    fun getCrowdAlias(applicationContext: Context, address: String): String {
        val crowd = CrowdDAO().getCrowd(applicationContext, address, false)
        return crowd.alias
    }

    companion object {
        private const val TAG = "CallEventNotificationManager"

        const val CHANNEL_INFORMATION_ID: String = "channel_information_id"
    }
}
