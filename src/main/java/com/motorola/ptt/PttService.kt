/*
 * Keeps an active media session so headset hook presses and remote volume adjustments reach the
 * app as local broadcasts, while on O and later running in the foreground. onCreate builds the
 * session, marks it playing and points its volume handling at a relative remote volume provider.
 * Both the provider and the media-button callback turn their input into a key-down or key-up
 * action and pass it to sendHeadsetBroadcast, which drops null intents. onDestroy deactivates and
 * releases the session that onCreate built.
 */
package com.motorola.ptt

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.VolumeProviderCompat
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.service.ServiceNotificationManager
import com.motorola.ptt.thirds.DeviceInputBroadcastReceiver

class PttService : Service() {
    companion object {
        const val TAG = "PttService"
        /**
         * These match the directions a relative volume provider passes to onAdjustVolume: -1 to
         * lower, 1 to raise, and 0, which is treated here as a release.
         */
        const val VOLUME_DOWN = -1
        const val VOLUME_RELEASED = 0
        const val VOLUME_UP = 1
    }

    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Each onBind replaces this with a new binder, so it holds the most recent one; the binder
     * class has no members of its own.
     */
    var binder: PttServiceBinder? = null

    class PttServiceBinder : Binder()

    override fun onBind(intent: Intent?): IBinder {
        OLog.d(TAG, "Headset PTT Service bound")
        val service = PttServiceBinder()
        binder = service
        return service
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The shared notification is refreshed first when it has no channel, because on O and
            // later a foreground notification must name a channel.
            if (ServiceNotificationManager.serviceNotification.channelId == null) {
                ServiceNotificationManager.updateNotification()
            }
            startForeground(ServiceNotificationManager.NOTIFICATION_ID, ServiceNotificationManager.serviceNotification)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        super.onCreate()

        // Media button intents for this session are aimed at DeviceInputBroadcastReceiver inside
        // this package.
        mediaSession = MediaSessionCompat(
            this,
            TAG,
            ComponentName(packageName, DeviceInputBroadcastReceiver::class.java.name),
            null
        )

        mediaSession.apply {
            isActive = true
            // Reporting a playing state keeps this session eligible for media button and volume
            // key routing.
            setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0f)
                    .build()
            )
        }

        val volumeProvider = object : VolumeProviderCompat(
                VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, 100, 100
            ) {
            override fun onAdjustVolume(direction: Int) {
                var broadcastIntent: Intent? = null
                when (direction) {
                    VOLUME_UP -> broadcastIntent =
                        Intent("com.motorola.ptt.ACTION_HEADSET_KEY_UP")
                    VOLUME_DOWN -> broadcastIntent =
                        Intent("com.motorola.ptt.ACTION_HEADSET_KEY_DOWN")
                    VOLUME_RELEASED -> OLog.d(TAG, "Volume button released")
                }
                // On release the intent stays null, so nothing is broadcast.
                sendHeadsetBroadcast(broadcastIntent)
            }
        }

        mediaSession.setPlaybackToRemote(volumeProvider)

        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
                val event =
                    mediaButtonEvent?.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                var broadcastIntent: Intent? = null
                // Other keys, or an intent without a key event, are only logged and send nothing.
                if (event?.keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                    when (event.action) {
                        KeyEvent.ACTION_DOWN -> broadcastIntent =
                            Intent("com.motorola.ptt.ACTION_HEADSET_KEY_DOWN")
                        KeyEvent.ACTION_UP -> broadcastIntent =
                            Intent("com.motorola.ptt.ACTION_HEADSET_KEY_UP")
                    }
                } else {
                    OLog.d(TAG, "Key event pressed + $event")
                }
                sendHeadsetBroadcast(broadcastIntent)
                // Default handling still runs after the broadcast, and its result is returned.
                return super.onMediaButtonEvent(mediaButtonEvent)
            }
        })
    }

    private fun sendHeadsetBroadcast(broadcastIntent: Intent?) {
        if (broadcastIntent != null) {
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcastIntent)
        }
    }

    override fun onDestroy() {
        OLog.d(TAG, "Unbinding Headset PTT Service")
        mediaSession.apply {
            isActive = false
            release()
        }
        super.onDestroy()
    }
}
