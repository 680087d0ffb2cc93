/*
 * Base for notification managers. It holds the system NotificationManager, builds channels with no
 * sound and no badge, and posts and cancels notifications by ID. It also loads a round large-icon
 * bitmap through Glide. Subclasses define createChannels and normally use createChannel to build
 * the channels they register.
 */
package com.motorola.ptt.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import java.util.concurrent.ExecutionException

abstract class BaseNotificationManager {

    /**
     * Looked up from the application singleton rather than from a passed context, so it is
     * available as soon as an instance exists.
     */
    val notificationManager: NotificationManager =
    MainApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * The channel name comes from a string resource; sound is set to null so the channel plays
     * nothing by itself, and badges are turned off.
     */
    open fun createChannel(context: Context,channelID: String, channelNameResource: Int, importance: Int): NotificationChannel {
        val channelName = context.getString(channelNameResource)

        return NotificationChannel(channelID, channelName, importance).apply {
            setSound(null, null)
            setShowBadge(false)
        }
    }

    abstract fun createChannels(context: Context)

    fun doNotify(tagID: Int, builder: Notification) {
        notificationManager.notify(tagID, builder)
    }

    fun clearNotification(notificationID: Int) {
        notificationManager.cancel(notificationID)
    }

    /**
     * get() blocks until Glide finishes, so callers must run this off the main thread; it returns
     * null if the load is interrupted or fails.
     */
    fun <T> getLargeIconForDrawable(
        context: Context,
        data: T?
    ): Bitmap? {
        // Sized to the platform's large-icon dimensions, so the bitmap is decoded at the size it
        // is shown.
        val width = context.resources
            .getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
        val height = context.resources
            .getDimensionPixelSize(android.R.dimen.notification_large_icon_height)

        try {
            // The current time is used as the signature, so each call misses Glide's cache and
            // reloads the source; centerCrop followed by circleCrop gives a round icon of width by
            // height.
            val options = RequestOptions()
                .signature(ObjectKey(System.currentTimeMillis()))
                .centerCrop()
                .override(width, height)
                .circleCrop()

            return Glide.with(context)
                .asBitmap()
                .load(data)
                .apply(options)
                .submit()
                .get()
        } catch (e: InterruptedException) {
            OLog.e(TAG, "Error to load bitmap", e)
        } catch (e: ExecutionException) {
            OLog.e(TAG, "Error to load bitmap", e)
        }

        return null
    }

    companion object {
        private const val TAG = "BaseNotificationManager"
    }


}
