/*
 * Manages two location notifications on one low-importance channel. One is ongoing, with id 2, and
 * reflects whether live location sharing, tracking or both are active. The other is dismissible,
 * with id 3, and shows only while a tracking request is pending. updateNotification and
 * createNotification read the current state and build through the private notificationBuilder.
 * They then create the channel and post through doNotify from BaseNotificationManager. The clear
 * methods cancel each id alone or both together.
 */
package com.motorola.ptt.notification.livelocation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.BaseNotificationManager
import com.motorola.ptt.tracklocation.TrackLocationDetailsActivity
import com.motorola.ptt.tracklocation.TrackLocationManager
import com.motorola.ptt.view.livelocation.SharingLocationListActivity

object SharingLocationNotificationManager : BaseNotificationManager() {

    private var TAG = SharingLocationNotificationManager::class.java.simpleName
    private const val NOTIFICATION_ID = 2
    /**
     * Derived as 2 + 1 = 3, so the request notification and the ongoing one never replace each
     * other.
     */
    private const val NOTIFICATION_ID_REQUEST = NOTIFICATION_ID + 1
    private const val CHANNEL_LOCATION_ID = "channel_location_id"

    enum class LocationNotificationType {
        LiveLocation,
        TrackLocation,
        LiveLocationAndTrackLocation
    }

    /**
     * Written only in updateNotification and read there right after each write, so the lateinit is
     * never read unset.
     */
    private lateinit var notificationType: LocationNotificationType

    /**
     * Channels exist only from API 26 (O), so older devices skip this. IMPORTANCE_LOW posts
     * without sound.
     */
    override fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channels = mutableListOf<NotificationChannel>()
        channels.add(createChannel(context,
            CHANNEL_LOCATION_ID,
            R.string.notif_channel_live_location,
            NotificationManager.IMPORTANCE_LOW))

        notificationManager.createNotificationChannels(channels)
    }

    fun updateNotification() {
        val mainApp = MainApp.getInstance()
        val conversationEventDAO = ConversationEventDAO()
        val hasActiveLiveLocation = conversationEventDAO.haveActiveLiveLocations(mainApp)
        val isTracking = TrackLocationManager.isTracking()
        val trackCompanyName = TrackLocationManager.getCompanyName(mainApp)
        var notificationBuilder: NotificationCompat.Builder? = null
        // Live sharing without tracking gives LiveLocation. Tracking without live sharing gives
        // TrackLocation with the company name in the text. Both give the combined type. Neither
        // leaves the builder null, so nothing is posted, and an existing notification is not
        // cleared here.
        when {
            hasActiveLiveLocation && !isTracking -> {
                notificationType = LocationNotificationType.LiveLocation
                notificationBuilder = notificationBuilder(mainApp,
                    mainApp.getString(R.string.notification_live_location_title),
                    mainApp.getString(R.string.notification_live_location_content),
                    SharingLocationListActivity::class.java,
                    false,
                    notificationType)
            }
            !hasActiveLiveLocation && isTracking -> {
                notificationType = LocationNotificationType.TrackLocation
                val description = mainApp.getString(R.string.notification_tracking_location_content, trackCompanyName)
                notificationBuilder = notificationBuilder(mainApp,
                    mainApp.getString(R.string.notification_track_location_title),
                    description,
                    SharingLocationListActivity::class.java,
                    false,
                    notificationType)
            }
            hasActiveLiveLocation && isTracking -> {
                notificationType = LocationNotificationType.LiveLocationAndTrackLocation
                notificationBuilder = notificationBuilder(mainApp,
                    mainApp.getString(R.string.sharing_location_title),
                    mainApp.getString(R.string.notification_sharing_location_content),
                    SharingLocationListActivity::class.java,
                    false,
                    notificationType)
            }
            else -> {
                // nothing to do
            }
        }

        // The channel is created just before posting because on API 26+ a notification sent to a
        // missing channel is not shown.
        if (notificationBuilder != null) {
            createChannels(mainApp)
            val notification = notificationBuilder.build()
            // Reusing id 2 replaces the previous ongoing notification instead of adding a second
            // one.
            doNotify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Posts only while TrackLocationManager reports a pending request. The company name comes from
     * the "preference_company_name" preference, or from the generic string when that key is
     * absent. The dismissible notification opens TrackLocationDetailsActivity.
     */
    fun createNotification() {
        val mainApp = MainApp.getInstance()
        val prefs = PreferenceManager.getDefaultSharedPreferences(mainApp)
        val companyName = prefs.getString("preference_company_name",
            mainApp.getString(R.string.generic_company_name))

        if (TrackLocationManager.isPending()) {
            notificationBuilder(mainApp,
                mainApp.getString(R.string.title_track_location_details),
                mainApp.getString(R.string.notification_track_location_content, companyName),
                TrackLocationDetailsActivity::class.java,
                true,
                LocationNotificationType.TrackLocation).run {
                createChannels(mainApp)

                val notification = build()
                doNotify(NOTIFICATION_ID_REQUEST, notification)
            }
        }
    }

    /**
     * Builds a launcher-style intent for dest. CLEAR_TOP with SINGLE_TOP lets an existing instance
     * of dest receive it instead of a new one being stacked. The extra carries type.name, for
     * example "TrackLocation". Request code 0 with FLAG_UPDATE_CURRENT means a later call for the
     * same destination class overwrites that PendingIntent's extras, so a tap always reports the
     * newest type.
     */
    private fun <T:AppCompatActivity> notificationBuilder(context: Context,
                                                          title: String,
                                                          description: String,
                                                          dest: Class<T>,
                                                          isDismissible: Boolean,
                                                          type: LocationNotificationType): NotificationCompat.Builder {

        val intent = Intent(Intent.ACTION_MAIN)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.setClass(context, dest)
        intent.putExtra("extra_tap_location_notification", type.name)
        val launchIntent = PendingIntent.getActivity(context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(context, CHANNEL_LOCATION_ID)
        builder.apply {
            // isDismissible drives the icon, ongoing and auto-cancel together. When true, the user
            // can swipe the notification away and a tap removes it. When false, it stays until
            // cleared in code.
            setSmallIcon(if(isDismissible) R.drawable.ic_notif_online else R.drawable.ic_notif_sharing_location)
            setContentTitle(title)
            setShowWhen(false)
            setOngoing(!isDismissible)
            setAutoCancel(isDismissible)
            setContentIntent(launchIntent)
            setVisibility(Notification.VISIBILITY_PUBLIC)
            setColor(ContextCompat.getColor(context, R.color.theme_color))
            setContentText(description)
        }

        return builder
    }

    /**
     * Cancels only the ongoing notification, id 2.
     */
    fun clearFixedNotification() {
        clearNotification(NOTIFICATION_ID)
        OLog.d(TAG, "Notification Live Location is cleared")
    }

    /**
     * Cancels only the request notification, id 3.
     */
    fun clearDismissibleNotification() {
        clearNotification(NOTIFICATION_ID_REQUEST)
        OLog.d(TAG, "Notification request is cleared")
    }

    /**
     * Clears both ids, the ongoing one first.
     */
    fun clearNotification() {
        clearFixedNotification()
        clearDismissibleNotification()
        OLog.d(TAG, "All locations notifications cleared!")
    }
}
