/*
 * Builds the persistent service status notification and uses it to put the main service in the
 * foreground. updateNotification returns early unless the "service_enabled" preference is true. It
 * picks an online or offline icon and title, then one hint text by priority, and stores the result
 * in serviceNotification. The first call that finds a binder hands the notification to
 * setMainServiceToFg. Later calls only re-post it under the same id. clearNotification moves the
 * service back to the background and resets the flag, so the next update takes the foreground path
 * again.
 */
package com.motorola.ptt.notification.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.callmanager.PttHeadphoneStateManager
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.BaseNotificationManager
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.util.AccountUtils

object ServiceNotificationManager : BaseNotificationManager() {

    private const val TAG = "ServiceNotificationManager"
    private const val CHANNEL_SERVICE_ID = "ChannelServiceId"
    const val NOTIFICATION_ID = 1

    /**
     * Holds the latest built notification. It is an empty Notification until the first successful
     * update.
     */
    var serviceNotification : Notification = Notification()
    /**
     * Set once the binder has taken the foreground request. It decides between plain re-posting
     * and setMainServiceToFg.
     */
    private var isMainServiceRunFg = false

    /**
     * Synchronized on this object, so two updates cannot interleave between reading and setting
     * isMainServiceRunFg.
     */
    @Synchronized
    fun updateNotification() {
        val app = MainApp.getInstance()
        val shrdPref = PreferenceManager.getDefaultSharedPreferences(app)
        if (!shrdPref
            .getBoolean("service_enabled", false)) {
            OLog.d(TAG, "Service is not enabled so no notification is built")
            return
        }
        var inService = false
        val binder = MainApp.getInstance().mainServiceBinder
        val icon: Int
        var text: String?
        if (binder == null) {
            OLog.d(TAG, "mainServiceBinder is null so an offline notification is built")
        } else {
            inService = binder.isInService(Dispatch.Technology.NDM) || binder.isInService(
                    Dispatch.Technology.OMICRON)
        }
        // Missing mandatory permissions force the offline look even when a technology reports
        // being in service.
        if (!inService || !PermissionManager.hasMandatoryPermissions(app)) {
            icon = R.drawable.ic_notif_offline
            text = app.getString(R.string.service_offline, app.getString(R.string.app_name))
            OLog.d(TAG, "Service status is Offline")
        } else {
            icon = R.drawable.ic_notif_online
            text = app.getString(R.string.service_online, app.getString(R.string.app_name))
            OLog.d(TAG, "Service status is Online")
        }
        val ticker :
                CharSequence
        // The first matching branch wins, in this order: subscription error, headset, Wi-Fi only,
        // background data state with no service, then the default tip. For example, with a headset
        // plugged in and Wi-Fi only set, the headset tip is shown.
        when {
            AccountUtils.hasSubscriptionError(app) -> {
                ticker = app.getText(R.string.service_tips_subscription_pending)
            }
            PttHeadphoneStateManager.isHeadsetOn() -> {
                ticker = app.getText(R.string.service_tips_headset_plugged)
            }
            PreferenceManager.getDefaultSharedPreferences(app)
                    .getBoolean("preferences_wifi_only", false) -> {
                ticker = app.getText(R.string.preferences_wifi_only_title)
            }
            (MainApp.getInstance().ipDispatch.getBackgroundDataState() && !inService) -> {
                ticker = app.getText(R.string.service_tips_bgdata_limited)
            }
            else -> {
                ticker = app.getText(R.string.service_tips)
            }
        }
        val intent = Intent(Intent.ACTION_MAIN)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.setClass(app, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity across
        // updates.
        val launchIntent = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(
            app,
            CHANNEL_SERVICE_ID)
        builder.apply {
            setSmallIcon(icon)
            setContentTitle(text)
            setShowWhen(false)
            setOngoing(true)
            setContentIntent(launchIntent)
            setVisibility(Notification.VISIBILITY_PUBLIC)
            setColor(ContextCompat.getColor(app, R.color.theme_color))
            setContentText(ticker)
        }

        createChannels(app)
        val notification = builder.build()
        serviceNotification = notification
        // Once the service runs in foreground, only the notification is refreshed
        if (isMainServiceRunFg) {
            doNotify(NOTIFICATION_ID, notification)
        } else {
            // If the binder is still missing, nothing is shown and the flag stays false, so the
            // next update tries the foreground path again.
            val binder = MainApp.getInstance().mainServiceBinder
            if (binder != null) {
                binder.setMainServiceToFg(NOTIFICATION_ID,
                    serviceNotification)
                isMainServiceRunFg = true
            }
        }

    }

    /**
     * Does nothing without a binder. In that case the notification stays and isMainServiceRunFg
     * keeps its value.
     */
    fun clearNotification() {
        val binder = MainApp.getInstance().mainServiceBinder
        if (binder != null) {
            binder.setMainServiceToBg()
            isMainServiceRunFg = false
            clearNotification(NOTIFICATION_ID)
            OLog.d(TAG, "Service status notification is cleared")
        }
    }

    /**
     * Channels exist only from API 26 (O). The status channel is created before every post so the
     * notification is not dropped.
     */
    override fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channels = mutableListOf<NotificationChannel>()
        channels.add(createChannel(context,
            CHANNEL_SERVICE_ID,
            R.string.notif_channel_status,
            NotificationManager.IMPORTANCE_LOW))

        notificationManager.createNotificationChannels(channels)
    }

}
