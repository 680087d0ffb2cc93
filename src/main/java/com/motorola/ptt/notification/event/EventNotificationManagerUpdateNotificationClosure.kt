/*
 * Rebuilds the conversation event notification from the current new events as the body of an Anko
 * background task. It loads the new events, drops those that EventNotificationManager marks
 * DO_NOT_NOTIFY, and posts either a single or a grouped notification under id 1000. If nothing
 * remains, it clears that notification instead.
 */
package com.motorola.ptt.notification.event

import android.app.Notification

import androidx.core.content.ContextCompat

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.conversation.NewEvent

import org.jetbrains.anko.AnkoAsyncContext

/**
 * The Anko context parameter is ignored; all work goes through EventNotificationManager's members.
 */
internal class EventNotificationManagerUpdateNotificationClosure(private val applicationContext: MainApp,
        private val shouldPlaySound: Boolean)
    : (AnkoAsyncContext<EventNotificationManager>) -> Unit {

    override fun invoke(@Suppress("UNUSED_PARAMETER") p1: AnkoAsyncContext<EventNotificationManager>) {
        // A mutable list, so entries can be removed in place through the iterator while looping.
        val events: MutableList<NewEvent> = ConversationEventDAO().getNewEvents(applicationContext)
        val iterator = events.iterator()

        // drop the events that should not raise a notification
        while (iterator.hasNext()) {
            val currNotificationType = EventNotificationManager.getNotificationType(iterator.next())
            if (currNotificationType == EventNotificationManager.EventNotificationType.DO_NOT_NOTIFY) {
                iterator.remove()
            }
        }

        if (!events.isEmpty()) {
            // Example: with three new events, one of them DO_NOT_NOTIFY, two remain and the
            // grouped builder is used; with exactly one left, the single-event builder is used.
            val builder = if (events.count() == 1) {
                EventNotificationManager.buildSingleEventNotification(events[0], applicationContext)
            } else {
                EventNotificationManager.buildGroupedNotifications(events, applicationContext)
            }

            builder.color = ContextCompat.getColor(applicationContext, R.color.theme_color)
            builder.setAutoCancel(true)

            // Sound plays only when the caller asked for it and canPlaySound allows it; the time
            // is recorded on the manager object.
            if (shouldPlaySound && EventNotificationManager.canPlaySound()) {
                EventNotificationManager.mLastSoundPlayedTime = System.currentTimeMillis()
                builder.setDefaults(Notification.DEFAULT_ALL)
                builder.setSilent(false)
            } else {
                builder.setSilent(true)
            }

            // Id 1000 is reused on every call, so each post replaces the previous event
            // notification.
            EventNotificationManager.doNotify(
                1000,
                builder.build()
            )
        } else {
            // With no notifiable events left, the existing notification is cleared rather than
            // posted empty.
            EventNotificationManager.clearEventNotification()
        }
    }
}
