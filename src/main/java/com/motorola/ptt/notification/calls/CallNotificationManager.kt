/*
 * Posts and clears the app's call notifications: one ongoing, low-importance notification for the
 * foreground dispatch call, and high-importance heads-up notifications for incoming full-duplex
 * and PTT calls. updateNotification reads the foreground call's connection and either rebuilds the
 * in-call notification under a fixed ID or cancels it. Each show method sets its flag and builds
 * its action intents right away. It then loads the contact name and photo on a background thread
 * and builds and posts on the UI thread, but only if the flag is still set. The matching clear
 * method resets the flag, so a clear that arrives during the lookup stops a late post.
 */
package com.motorola.ptt.notification.calls

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.PttIntentService
import com.motorola.ptt.conversation.ui.ConversationActivity
import com.motorola.ptt.fd.ui.FullDuplexActivity
import com.motorola.ptt.fd.ui.FullDuplexIntentService
import com.motorola.ptt.frameworks.audio.MDTAudioSystem
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.CallEventNotificationManager
import com.motorola.ptt.notification.service.ServiceNotificationManager
import com.motorola.ptt.util.AddressType
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.util.PttUtils
import com.motorola.ptt.util.contactLoad.ContactLoadUtils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

object CallNotificationManager : CallEventNotificationManager() {

    private val TAG = javaClass.simpleName

    /**
     * Captured once and used by updateNotification; the two show methods use the context passed in
     * by their caller instead.
     */
    private val context = MainApp.getInstance()

    private const val NOTIFICATION_ID = 1
    /**
     * Each ID is one notification slot: notifying again with the same ID replaces the shown
     * notification, and cancel or clear removes only that slot.
     */
    private const val PTT_IN_CALL_NOTIFICATION = 2
    private const val NOTIFICATION_FULL_DUPLEX_ID = 3
    private const val NOTIFICATION_PTT_ID = 4

    /**
     * True from showIncomingFullDuplexNotification until clearPendingFullDuplexNotification; read
     * again on the UI thread so a clear issued during the async contact load prevents posting.
     */
    private var isFullDuplexHeadsUpNotification = false
    var isPttHeadsUpNotificationActive = false
        private set

    /**
     * Distinct request codes keep the three PendingIntents to FullDuplexIntentService apart, since
     * PendingIntent matching ignores extras and FLAG_UPDATE_CURRENT would otherwise overwrite one
     * intent's extras with another's.
     */
    private const val RC_INTENT_ACTION_ANSWER_FD = 0
    private const val RC_INTENT_ACTION_REJECT_FD = 1
    private const val RC_INTENT_ACTION_OPEN_FD = 2

    private val CHANNEL_ONGOING_CALLS_ID = "channel_ongoing_calls_id"
    private val CHANNEL_INCOMING_CALL_ID = "channel_incoming_call_id"

    /**
     * Channels exist only from API 26; below that nothing is created. LOW importance keeps the
     * ongoing-call notification silent, while HIGH lets incoming-call notifications appear as
     * heads-up.
     */
    override fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channels = arrayListOf<NotificationChannel>()
            channels.add(createChannel(context, CHANNEL_ONGOING_CALLS_ID, R.string.notif_channel_ongoing_calls, NotificationManager.IMPORTANCE_LOW))
            channels.add(createChannel(context, CHANNEL_INCOMING_CALL_ID, R.string.notif_channel_incoming_calls, NotificationManager.IMPORTANCE_HIGH))
            notificationManager.createNotificationChannels(channels)
        }
    }

    /**
     * Rebuilds the in-call notification from the current foreground dispatch call, or removes it
     * when there is no live call to show.
     */
    fun updateNotification() {
        val connection = MainApp.getInstance().ipDispatch.foregroundDispatchCall.connection
        var address: String?

        val isOpusVocoderInUse = isOpusVocoderInUse()

        // A null, dead or CallAlertConnection connection falls through to the else branch and
        // cancels the in-call notification.
        if (connection != null && connection.isAlive && connection !is CallAlertConnection) {
            val isFullDuplexConnection = (connection is PrivateCallConnection && connection.isFullDuplex)
            address = connection.address
            val builder = NotificationCompat.Builder(context, CHANNEL_ONGOING_CALLS_ID)
            val intent = Intent(context, if (isFullDuplexConnection) FullDuplexActivity::class.java else ConversationActivity::class.java)
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing instance of the target activity
            // forward instead of stacking a new one.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("address", address)
            // FLAG_CANCEL_CURRENT drops the earlier PendingIntent, so the address extra always
            // matches the call now shown.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)

            // The service notification is cleared before the in-call one is posted, so both are
            // not shown together.
            ServiceNotificationManager.clearNotification()

            OLog.v(TAG, "addInCallNotification, connection is alive")

            val contentTitle: CharSequence?

            // address is replaced by the text shown in the notification
            when (PttUtils.getAddressType(address)) {
                AddressType.Private -> {
                    // Full duplex takes priority over the vocoder check: a full-duplex private
                    // call shows current_full_duplex_call even while vocoder 2 is active.
                    contentTitle = when {
                        isFullDuplexConnection -> context.getText(R.string.current_full_duplex_call)
                        isOpusVocoderInUse -> context.getText(R.string.current_omicron_ptt_call)
                        else -> context.getText(R.string.current_ptt_call)
                    }
                    address = ContactUtils.getContactName(context, address)
                }
                AddressType.TalkGroup -> contentTitle = context.getText(R.string.current_group_call)
                AddressType.Crowd -> {
                    contentTitle = context.getText(R.string.current_omicron_group_call)
                    // getCrowdAlias is given a non-null String, so a Crowd-typed address that is
                    // null throws here.
                    address = getCrowdAlias(context, address!!)
                }
                else -> {
                    contentTitle = null
                    OLog.v(TAG, "Invalid Address.")
                    address = null
                }
            }

            builder.setSmallIcon(if (isFullDuplexConnection) R.drawable.ic_notif_full_duplex else R.drawable.ic_notif_online)
            builder.setWhen(System.currentTimeMillis())
            builder.setOngoing(true)
            // Green light, 1000 ms on and 2000 ms off; on API 26 and later the channel settings
            // govern lights instead.
            builder.setLights(Color.GREEN, 1000, 2000)
            builder.setContentTitle(contentTitle)
            builder.setContentText(address)
            builder.color = ContextCompat.getColor(context, R.color.theme_color)
            builder.setContentIntent(pendingIntent)

            val notification = builder.build()
            notificationManager.notify(PTT_IN_CALL_NOTIFICATION, notification)
        } else {
            notificationManager.cancel(PTT_IN_CALL_NOTIFICATION)
        }
    }

    // vocoder id 2 is Opus
    private fun isOpusVocoderInUse(): Boolean {
        return MDTAudioSystem.getInstance().activeVocoder == 2
    }

    val isFullDuplexHeadsUpNotificationActive: Boolean
        get() = isFullDuplexHeadsUpNotification

    /**
     * Shows the incoming full-duplex heads-up with reject and accept actions; tapping the body or
     * the full-screen intent sends the open action.
     */
    fun showIncomingFullDuplexNotification(context: Context, address: String) {
        isFullDuplexHeadsUpNotification = true

        // All three intents target FullDuplexIntentService and differ by the ACTION_FULL_DUPLEX
        // extra; the reject intent carries no address.
        val answerIntent = Intent(context, FullDuplexIntentService::class.java)
        answerIntent.putExtra("com.motorola.ptt.ACTION_FULL_DUPLEX", "com.motorola.ptt.ACTION_ANSWER_FULL_DUPLEX")
        answerIntent.putExtra("address", address)
        val answerPendingIntent = PendingIntent.getService(context, RC_INTENT_ACTION_ANSWER_FD, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val rejectIntent = Intent(context, FullDuplexIntentService::class.java)
        rejectIntent.putExtra("com.motorola.ptt.ACTION_FULL_DUPLEX", "com.motorola.ptt.ACTION_REJECT_FULL_DUPLEX")
        val rejectPendingIntent = PendingIntent.getService(context, RC_INTENT_ACTION_REJECT_FD, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val openIntent = Intent(context, FullDuplexIntentService::class.java)
        openIntent.putExtra("address", address)
        openIntent.putExtra("com.motorola.ptt.ACTION_FULL_DUPLEX", "com.motorola.ptt.ACTION_OPEN_FULL_DUPLEX")
        val openPendingIntent = PendingIntent.getService(context, RC_INTENT_ACTION_OPEN_FD, openIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Contact lookup and photo loading run off the main thread; the result is used on the UI
        // thread.
        doAsync {
            var contentText = address
            var photo: Bitmap?

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                val contact = ContactLoadUtils.loadContact(context, address)
                if(contact != null) {
                    contentText = contact.displayName
                    photo = getContactThumbnailPhoto(context, Profile(address, contact.displayName))
                } else {
                    photo = getContactThumbnailPhoto(context, Profile(address))
                }
            } else {
                photo = getContactThumbnailPhoto(context, Profile(address))
            }

            uiThread {
                val builder = NotificationCompat.Builder(context, CHANNEL_INCOMING_CALL_ID)
                builder.setLargeIcon(photo)
                builder.setSmallIcon(R.drawable.ic_notif_full_duplex)
                builder.color = ContextCompat.getColor(context, R.color.theme_color)
                builder.setContentTitle(context.getString(R.string.current_full_duplex_incoming_call))
                builder.setContentText(contentText)
                builder.setContentIntent(openPendingIntent)
                builder.setAutoCancel(true)
                // The full-screen intent is the same open action as a tap on the body; setOngoing
                // keeps the user from swiping the notification away.
                builder.setFullScreenIntent(openPendingIntent, true)
                builder.setOngoing(true)
                // Buttons appear in the order added, reject before accept.
                builder.addAction(0, context.getString(R.string.fd_heads_up_reject_btn), rejectPendingIntent)
                builder.addAction(0, context.getString(R.string.fd_heads_up_accept_btn), answerPendingIntent)

                val notification = builder.build()

                // Skips posting if clearPendingFullDuplexNotification ran while the contact was
                // loading.
                if (isFullDuplexHeadsUpNotification) {
                    doNotify(NOTIFICATION_FULL_DUPLEX_ID, notification)
                }
            }
        }
    }

    /**
     * Shows the incoming PTT heads-up; isRecording adds a recording subtext.
     */
    fun showIncomingPttNotification(context: Context, address: String, isRecording: Boolean) {
        isPttHeadsUpNotificationActive = true

        val answerIntent = Intent(context, PttIntentService::class.java)
        answerIntent.putExtra("address", address)
        answerIntent.putExtra("com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION", "com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION_OPEN_CONVERSATION")
        val answerPendingIntent = PendingIntent.getService(context, 0, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val openConversationIntent = Intent(context, PttIntentService::class.java)
        openConversationIntent.putExtra("com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION", "com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION_DISMISS")
        val dismissPendingIntent = PendingIntent.getService(context, 0, openConversationIntent, PendingIntent.FLAG_ONE_SHOT)

        val conversationIntent = Intent(context, ConversationActivity::class.java)
        // NEW_TASK is needed to start an activity from a PendingIntent outside an activity
        // context; NO_USER_ACTION suppresses the user-leave callback on the activity being
        // covered.
        conversationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
        conversationIntent.putExtra("address", address)
        conversationIntent.putExtra("extra_call_direction_incoming", true)
        val conversationPendingIntent = PendingIntent.getActivity(context, 0, conversationIntent, PendingIntent.FLAG_ONE_SHOT)

        doAsync {
            // Crowd addresses skip the contact lookup entirely and use the group-call icon and the
            // crowd alias as text.
            val isCrowd = PttUtils.getAddressType(address) == AddressType.Crowd
            var contact = if (!isCrowd && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                ContactLoadUtils.loadContact(context, address)
            } else {
                null
            }

            val photo: Bitmap?
            var contentText: String?

            if (isCrowd) {
                photo = getLargeIconForDrawable(context, R.drawable.ic_menu_group_call)
                contentText = getCrowdAlias(context, address)
            } else if(contact != null) {
                photo = getContactThumbnailPhoto(context, Profile(address, contact.displayName))
                contentText = contact.displayName
            } else {
                photo = getContactThumbnailPhoto(context, Profile(address))
                contentText = address
            }

            uiThread {
                // The vocoder is read when the notification is built, not when it was requested.
                val isOpusVocoderInUse = MDTAudioSystem.getInstance().activeVocoder == 2
                val builder = NotificationCompat.Builder(context, CHANNEL_INCOMING_CALL_ID)
                // Only Private addresses get a PTT title; every other type, Crowd included, gets
                // current_group_call, unlike updateNotification, which uses
                // current_omicron_group_call for Crowd.
                val contentTitle = if (PttUtils.getAddressType(address) == AddressType.Private) {
                    when {
                        isOpusVocoderInUse -> context.getString(R.string.current_omicron_ptt_call)
                        else -> context.getString(R.string.current_ptt_call)
                    }
                } else {
                    context.getString(R.string.current_group_call)
                }
                builder.setLargeIcon(photo)
                builder.setSmallIcon(R.drawable.ic_notif_online)
                builder.color = ContextCompat.getColor(context, R.color.theme_color)
                builder.setContentTitle(contentTitle)
                builder.setContentText(contentText)
                // The body tap and the open-conversation button send the same PendingIntent, while
                // the full-screen intent starts ConversationActivity directly.
                builder.setContentIntent(answerPendingIntent)
                builder.setAutoCancel(true)
                builder.setFullScreenIntent(conversationPendingIntent, true)
                builder.setOngoing(true)
                builder.addAction(0, context.getString(R.string.ptt_heads_up_dismiss), dismissPendingIntent)
                builder.addAction(0, context.getString(R.string.ptt_heads_up_open_conversation), answerPendingIntent)
                if (isRecording) {
                    builder.setSubText(context.getString(R.string.heads_up_recording_message))
                }

                val notification = builder.build()

                // Skips posting if clearPendingPttNotification ran while the contact was loading.
                if (isPttHeadsUpNotificationActive) {
                    doNotify(NOTIFICATION_PTT_ID, notification)
                }
            }
        }
    }

    fun clearPendingFullDuplexNotification() {
        // The flag is reset before clearing, so a UI-thread post still pending sees false and does
        // not post.
        isFullDuplexHeadsUpNotification = false
        clearNotification(NOTIFICATION_FULL_DUPLEX_ID)
    }

    /**
     * Resets the PTT flag, then asks the main service binder to restore the in-call notification
     * when the current call is not idle or disconnected and the binder exists, then removes the
     * heads-up.
     */
    fun clearPendingPttNotification() {
        isPttHeadsUpNotificationActive = false
        if (PttUtils.getCallState(PttUtils.getCurrentCallAddress()) != DispatchCall.State.IDLE_OR_DISCONNECTED
                && MainApp.getInstance().mainServiceBinder != null) {
            MainApp.getInstance().mainServiceBinder.addIncallNotifiation()
        }
        clearNotification(NOTIFICATION_PTT_ID)
    }
}
