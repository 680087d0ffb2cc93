/*
 * Builds and posts Android notifications for conversation events: each NewEvent is classified into
 * an EventNotificationType, that type is turned into a localized text line, and one or many events
 * are wrapped into a NotificationCompat builder whose tap starts
 * NotificationAddressHandlerService. buildGroupedNotifications chooses a per-conversation inbox
 * layout when every event shares an address and a mixed layout otherwise, while
 * buildSingleEventNotification handles one event. Posting and clearing go through doNotify and
 * clearNotification inherited from CallEventNotificationManager, and updateNotification hands the
 * refresh to a background closure. mLastSoundPlayedTime and canPlaySound share a sound throttle,
 * and the channels from createChannels must exist before builders on CHANNEL_DEFAULT_ID are shown
 * on Android 8.0 and later.
 */
package com.motorola.ptt.notification.event

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ConversationEvent.EventCallSubtype
import com.motorola.ptt.conversation.ConversationEvent.EventControlSubtype
import com.motorola.ptt.conversation.ConversationEvent.EventMediaSubtype
import com.motorola.ptt.conversation.ConversationEvent.EventType
import com.motorola.ptt.conversation.NewEvent
import com.motorola.ptt.crowd.CrowdDAO
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.CallEventNotificationManager
import com.motorola.ptt.notification.NotificationAddressHandlerService
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.util.DateUtils
import org.jetbrains.anko.doAsync

/**
 * A Kotlin object, so there is one instance per process and mLastSoundPlayedTime is shared by
 * every caller.
 */
object EventNotificationManager : CallEventNotificationManager() {

    /**
     * Epoch milliseconds read by canPlaySound. Nothing in this object writes it, so the throttle
     * only takes effect if code that plays a sound stores the time here.
     */
    internal var mLastSoundPlayedTime: Long = 0

    private val TAG = EventNotificationManager::class.java.simpleName

    /**
     * Minimum gap in milliseconds that canPlaySound requires between sounds.
     */
    private const val SOUND_INTERVAL: Long = 200 // mills

    /**
     * The builders here post on CHANNEL_DEFAULT_ID only; CHANNEL_MISSED_CALLS_ID and the
     * information channel are just registered in createChannels.
     */
    private const val CHANNEL_DEFAULT_ID = "channel_default_id"
    private const val CHANNEL_MISSED_CALLS_ID = "channel_missed_calls_id"

    private const val EMPTY_STRING = ""

    /**
     * Classification of an event for display. DO_NOT_NOTIFY yields an empty text line, and the
     * _PORTAL variants are chosen when NewEvent.isFromPortal is set, with their own wording in
     * getContentText.
     */
    enum class EventNotificationType {
        VOICE_NOTE,
        MISSED_PTT,
        MISSED_FULL_DUPLEX,
        MISSED_ALERT,
        MISSED_CROWD,
        MISSED_TALKGROUP,
        INCOMING_ALERT,
        IMAGE,
        MESSAGE,
        RENAMED_CROWD,
        RENAMED_CROWD_PORTAL,
        USER_REMOVED_CROWD,
        USER_REMOVED_CROWD_PORTAL,
        DELETED_CROWD,
        DELETED_CROWD_PORTAL,
        USER_ADDED_CROWD,
        USER_ADDED_CROWD_PORTAL,
        JOINED_CROWD,
        JOINED_CROWD_PORTAL,
        DO_NOT_NOTIFY,
        LOCATION,
        LIVE_LOCATION,
        FILE,
        CONTACT,
    }

    /**
     * NOTIFICATION_EVENT_ID is the id cleared by clearEventNotification.
     */
    private const val NOTIFICATION_EVENT_ID = 1000
    /**
     * Used both as the storage notification id and as its PendingIntent request code, so that
     * PendingIntent stays distinct from the event ones created with request code 0 and keeps its
     * own address extra.
     */
    private const val NOTIFICATION_NO_SPACE = 1001

    /**
     * True for an empty or one-element list; otherwise compares each address to the first and
     * stops at the first mismatch. For addresses [A, A, B] it checks A==A, then A==B, and returns
     * false.
     */
    private fun isSameAddress(newEvents: List<NewEvent>): Boolean {
        var isSameAddress = true
        if (newEvents.isNotEmpty()) {
            val referenceAddress = newEvents[0].address
            // Starts at the second element; the isNotEmpty guard is needed because listIterator(1)
            // on an empty list throws.
            val iterator = newEvents.listIterator(1)
            while (iterator.hasNext() && isSameAddress) {
                isSameAddress = referenceAddress == iterator.next().address
            }
        }
        return isSameAddress
    }

    /**
     * Posts the insufficient-storage notification. Tapping it sends the conversation address to
     * NotificationAddressHandlerService, and setAutoCancel removes the notification on tap.
     */
    fun notifyDownloadFailed(conversationAddress: String) {
        val app = MainApp.getInstance()

        val intent = Intent(app, NotificationAddressHandlerService::class.java)
        intent.putExtra("address", conversationAddress)
        val pendingIntent = PendingIntent.getService(app, NOTIFICATION_NO_SPACE, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationBuilder = NotificationCompat.Builder(app, CHANNEL_DEFAULT_ID).apply {
            setContentTitle(app.getString(R.string.storage_insufficient_title))
            setSmallIcon(R.drawable.ic_notif_error)
            setColor(ContextCompat.getColor(app, R.color.theme_color))
            setContentText(app.getString(R.string.storage_insufficient_message))
            setContentIntent(pendingIntent)
            setAutoCancel(true)
        }

        doNotify(NOTIFICATION_NO_SPACE, notificationBuilder.build())
    }

    /**
     * Callers must pass at least one event: an empty list counts as same-address, and the
     * same-address builder then reads newEvents[0].
     */
    internal fun buildGroupedNotifications(newEvents: List<NewEvent>, context: Context): NotificationCompat.Builder {
        return if (isSameAddress(newEvents)) {
            buildSameAddressGroupedNotifications(newEvents, context)
        } else {
            buildMixedAddressGroupedNotifications(newEvents, context)
        }
    }

    /**
     * Adds one inbox line per event, prefixing the sender's contact name for crowd events that are
     * not Control events. Title and large icon come from the first event: contact name and
     * thumbnail for a one-to-one conversation, crowd alias and the group-call drawable for a
     * crowd.
     */
    private fun buildSameAddressGroupedNotifications(newEvents: List<NewEvent>, context: Context): NotificationCompat.Builder {
        val style = NotificationCompat.InboxStyle()
        for (event in newEvents) {
            val text = getContentText(context, event)
            if (event.isCrowd && event.type != EventType.Control) {
                val title = ContactUtils.getContactName(context, event.originatorAddress)
                style.addLine(String.format(context.getString(R.string.conversation_incoming_notification_format), title, text))
            } else {
                style.addLine(text)
            }
        }

        // All events share this address, as checked by isSameAddress, so the first event stands
        // for the whole conversation.
        val referenceEvent = newEvents[0]
        val address = referenceEvent.address
        val title: String
        val bitmap: Bitmap?
        val profile: Profile?
        if (!referenceEvent.isCrowd) {
            title = ContactUtils.getContactName(context, address)
            profile = Profile(address, title)
            bitmap = getContactThumbnailPhoto(context, profile)
        } else {
            title = getCrowdAlias(context, address)
            bitmap = getLargeIconForDrawable(context, R.drawable.ic_menu_group_call)
        }
        // Summary line built from the count and app name; with three queued events
        // notif_queued_event is formatted with 3.
        val text = context.getString(R.string.notif_queued_event, newEvents.size, context.getString(R.string.app_name))

        val intent = Intent(context, NotificationAddressHandlerService::class.java)
        intent.putExtra("address", address)
        val pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        return NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID).apply {
            setContentTitle(title)
            setContentText(text)
            setLargeIcon(bitmap)
            setSmallIcon(R.drawable.ic_notif_actions)
            setStyle(style)
            // The badge count equals the number of events, not the number of inbox lines shown.
            setNumber(newEvents.size)
            // The group key is the displayed title, so conversations whose titles resolve to the
            // same name are bundled together.
            setGroup(title)
            setContentIntent(pendingIntent)
        }
    }

    /**
     * Each inbox line is formatted from a title and the event text. The title is the contact name
     * for one-to-one events, the crowd alias for crowd Control events, and alias plus sender name
     * for other crowd events. The notification title is the count line, and no large icon is set.
     */
    private fun buildMixedAddressGroupedNotifications(newEvents: List<NewEvent>, context: Context): NotificationCompat.Builder {
        val style = NotificationCompat.InboxStyle()
        for (event in newEvents) {
            val address = event.address
            val title: String = when {
                !event.isCrowd -> ContactUtils.getContactName(context, address)
                event.type == EventType.Control -> getCrowdAlias(context, address)
                else -> {
                    val subText = getCrowdAlias(context, address)
                    val name = ContactUtils.getContactName(context, event.originatorAddress)
                    String.format(context.getString(R.string.conversation_incoming_group_notification_format), subText, name)
                }
            }
            val text = getContentText(context, event)
            style.addLine(String.format(context.getString(R.string.conversation_incoming_notification_format), title, text))
        }

        val firstLine = context.getString(R.string.notif_queued_event, newEvents.size, context.getString(R.string.app_name))

        // Unlike the other builders, this intent carries no address extra, because the events
        // belong to different conversations.
        val notificationIntent = Intent(context, NotificationAddressHandlerService::class.java)
        // Every event PendingIntent in this class uses request code 0 with FLAG_UPDATE_CURRENT and
        // the same service component, so a newer one replaces the extras of an earlier one still
        // pending.
        val pendingIntent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID).apply {
            setContentTitle(firstLine)
            setStyle(style)
            setSmallIcon(R.drawable.ic_notif_actions)
            setNumber(newEvents.size)
            setContentIntent(pendingIntent)
        }
    }

    /**
     * For a crowd, the title is the crowd alias with the group-call icon, and non-Control text is
     * prefixed with the sender's name. Otherwise the title is the contact name and the icon is the
     * contact thumbnail.
     */
    internal fun buildSingleEventNotification(newEvent: NewEvent, context: Context): NotificationCompat.Builder {
        val address = newEvent.address
        val title: String
        val bitmap: Bitmap?
        val profile: Profile?

        var text = getContentText(context, newEvent)

        if (newEvent.isCrowd) {
            title = getCrowdAlias(context, address)
            bitmap = getLargeIconForDrawable(context, R.drawable.ic_menu_group_call)
            if (newEvent.type != EventType.Control) {
                val name = ContactUtils.getContactName(context, newEvent.originatorAddress)
                text = String.format(context.getString(R.string.conversation_incoming_notification_format), name, text)
            }
        } else {
            title = ContactUtils.getContactName(context, address)
            profile = Profile(address, title)
            bitmap = getContactThumbnailPhoto(context, profile)
        }

        val intent = Intent(context, NotificationAddressHandlerService::class.java)
        intent.putExtra("address", address)
        val pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        return NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID).apply {
            setContentTitle(title)
            setLargeIcon(bitmap)
            // Missed events get the missed-actions small icon; every other event gets the plain
            // actions icon.
            setSmallIcon(if (newEvent.isMissed) R.drawable.ic_notif_missed_actions else R.drawable.ic_notif_actions)
            setContentText(text)
            setContentIntent(pendingIntent)
        }
    }

    /**
     * Defaults to DO_NOT_NOTIFY, which is kept for a null type, for Call events that are not
     * missed, and for any EventType without a branch. For example, a missed Alert gives
     * MISSED_ALERT and an unmissed one gives INCOMING_ALERT.
     */
    internal fun getNotificationType(newEvent: NewEvent): EventNotificationType {
        var eventNotificationType = EventNotificationType.DO_NOT_NOTIFY
        val eventType = newEvent.type

        if (eventType != null) {
            val eventSubtype = newEvent.subtype

            when (eventType) {
                EventType.Media -> eventNotificationType = getMediaType(eventSubtype)
                EventType.Call ->
                    if (newEvent.isMissed) {
                        eventNotificationType = getCallNotificationType(eventSubtype)
                    }
                EventType.Control -> eventNotificationType = getControlNotificationType(newEvent)
                EventType.Alert -> eventNotificationType =
                    if (newEvent.isMissed) EventNotificationType.MISSED_ALERT
                    else EventNotificationType.INCOMING_ALERT
                EventType.Location -> eventNotificationType = EventNotificationType.LOCATION
                EventType.LiveLocation -> eventNotificationType = EventNotificationType.LIVE_LOCATION
                else -> {
                }
            }

        }

        return eventNotificationType
    }

    @Suppress("ComplexMethod")
    private fun getMediaType(eventSubtype: Int): EventNotificationType {
        // The subtype is used as an ordinal into EventMediaSubtype.values(), so a value outside
        // that range throws ArrayIndexOutOfBoundsException. The when is exhaustive, so adding a
        // subtype means adding a branch here; VoiceNote and AutoVoiceNotes both map to VOICE_NOTE.
        val mediaSubtype = EventMediaSubtype.values()[eventSubtype]
        return when (mediaSubtype) {
            EventMediaSubtype.VoiceNote -> EventNotificationType.VOICE_NOTE
            EventMediaSubtype.Image -> EventNotificationType.IMAGE
            EventMediaSubtype.File -> EventNotificationType.FILE
            EventMediaSubtype.Contact -> EventNotificationType.CONTACT
            EventMediaSubtype.TextOnly -> EventNotificationType.MESSAGE
            EventMediaSubtype.AutoVoiceNotes -> EventNotificationType.VOICE_NOTE
        }
    }

    private fun getCallNotificationType(eventSubtype: Int): EventNotificationType {
        // Same ordinal indexing as getMediaType: an out-of-range subtype throws, and a new
        // EventCallSubtype needs its own branch.
        val callSubType = EventCallSubtype.values()[eventSubtype]

        return when (callSubType) {
            EventCallSubtype.Private -> EventNotificationType.MISSED_PTT
            EventCallSubtype.FullDuplex -> EventNotificationType.MISSED_FULL_DUPLEX
            EventCallSubtype.Crowd -> EventNotificationType.MISSED_CROWD
            EventCallSubtype.Talkgroup -> EventNotificationType.MISSED_TALKGROUP
        }
    }

    @Suppress("ComplexMethod")
    private fun getControlNotificationType(newEvent: NewEvent): EventNotificationType {
        var eventNotificationType = EventNotificationType.DO_NOT_NOTIFY
        val origAddress = newEvent.originatorAddress

        if (!TextUtils.isEmpty(origAddress)) {
            val controlSubtype = EventControlSubtype.valueOf(newEvent.subtype)
            val isLocalParticipant = origAddress == MainApp.getInstance().ipDispatch.dispatchId

            when (controlSubtype) {
                // For alias change, delete and join, the portal check comes first, so a portal
                // event is reported even if its originator is local. Otherwise the event is
                // reported only when the originator is not the local id.
                EventControlSubtype.CrowdCallAliasChanged ->
                    when {
                        newEvent.isFromPortal -> eventNotificationType = EventNotificationType.RENAMED_CROWD_PORTAL
                        !isLocalParticipant -> eventNotificationType = EventNotificationType.RENAMED_CROWD
                    }
                // For removal and addition, the local-id check comes first. For example,
                // CrowdCallUserAdded with isFromPortal true and the originator equal to the local
                // id gives USER_ADDED_CROWD, not the portal variant. A non-local, non-portal event
                // stays DO_NOT_NOTIFY.
                EventControlSubtype.CrowdCallUserRemoved ->
                    when {
                        isLocalParticipant -> eventNotificationType = EventNotificationType.USER_REMOVED_CROWD
                        newEvent.isFromPortal -> eventNotificationType = EventNotificationType.USER_REMOVED_CROWD_PORTAL
                    }
                EventControlSubtype.CrowdCallDeleted ->
                    when {
                        newEvent.isFromPortal -> eventNotificationType = EventNotificationType.DELETED_CROWD_PORTAL
                        !isLocalParticipant -> eventNotificationType = EventNotificationType.DELETED_CROWD
                    }
                EventControlSubtype.CrowdCallUserAdded ->
                    when {
                        isLocalParticipant -> eventNotificationType = EventNotificationType.USER_ADDED_CROWD
                        newEvent.isFromPortal -> eventNotificationType = EventNotificationType.USER_ADDED_CROWD_PORTAL
                    }
                EventControlSubtype.CrowdCallJoined ->
                    when {
                        newEvent.isFromPortal -> eventNotificationType = EventNotificationType.JOINED_CROWD_PORTAL
                        !isLocalParticipant -> eventNotificationType = EventNotificationType.JOINED_CROWD
                    }
                else -> OLog.v(TAG, "Unknown event")
            }
        }

        return eventNotificationType
    }

    /**
     * Loads the crowd by crowdId on the calling thread and resolves its ownerAddress to a contact
     * name. The three crowd texts that show an owner use it.
     */
    private fun getOwnerName(context: Context, newEvent: NewEvent): String {
        val dao = CrowdDAO()
        val crowd = dao.getCrowd(context, newEvent.crowdId, false)
        return ContactUtils.getContactName(context, crowd.ownerAddress)
    }

    /**
     * Strictly greater than SOUND_INTERVAL: with a last sound at 10000 ms, a call at 10200 gives
     * false and one at 10201 gives true. With the initial value 0, the first call returns true.
     */
    internal fun canPlaySound() = System.currentTimeMillis() - mLastSoundPlayedTime > SOUND_INTERVAL

    @Suppress("ComplexMethod")
    private fun getContentText(context: Context, newEvent: NewEvent): String {
        val component = getNotificationType(newEvent)

        return when (component) {
            EventNotificationType.VOICE_NOTE -> context.getString(R.string.conversation_voice_note)
            EventNotificationType.MISSED_PTT -> context.getString(R.string.conversation_incoming_missed_ptt)
            EventNotificationType.MISSED_FULL_DUPLEX -> context.getString(R.string.conversation_incoming_missed_full_duplex)
            // The missed alert text includes the event's timestamp, formatted to show the time
            // only.
            EventNotificationType.MISSED_ALERT -> context.getString(R.string.conversation_incoming_missed_alert
                    , DateUtils.formatDateTime(context, newEvent.timestamp, android.text.format.DateUtils.FORMAT_SHOW_TIME))
            EventNotificationType.MISSED_CROWD -> context.getString(R.string.conversation_missed_crowd_call)
            EventNotificationType.MISSED_TALKGROUP -> context.getString(R.string.conversation_incoming_missed_tg)
            EventNotificationType.INCOMING_ALERT -> context.getString(R.string.conversation_alert)
            EventNotificationType.IMAGE -> context.getString(R.string.conversation_image)
            // A text message is shown as its media text wrapped in double quotes.
            EventNotificationType.MESSAGE -> "\"" + newEvent.media.text + "\""
            // Besides the owner's name, this passes controlMessageData, which is the second format
            // argument of the rename string.
            EventNotificationType.RENAMED_CROWD -> context.getString(R.string.conversation_crowd_changed_alias
                    , getOwnerName(context, newEvent), newEvent.controlMessageData)
            EventNotificationType.USER_REMOVED_CROWD -> context.getString(R.string.conversation_crowd_removed_you)
            EventNotificationType.DELETED_CROWD -> context.getString(R.string.conversation_crowd_deleted, getOwnerName(context, newEvent))
            EventNotificationType.USER_ADDED_CROWD -> context.getString(R.string.conversation_crowd_added_you)
            EventNotificationType.JOINED_CROWD -> context.getString(R.string.conversation_crowd_created, getOwnerName(context, newEvent))
            EventNotificationType.LOCATION -> context.getString(R.string.conversation_location)
            EventNotificationType.LIVE_LOCATION -> context.getString(R.string.conversation_live_location)
            EventNotificationType.FILE -> context.getString(R.string.conversation_file)
            EventNotificationType.CONTACT -> context.getString(R.string.conversation_contact)
            EventNotificationType.JOINED_CROWD_PORTAL ->
                context.getString(R.string.conversation_crowd_created_portal, getCrowdAlias(context, newEvent.address))
            EventNotificationType.USER_ADDED_CROWD_PORTAL ->
                context.getString(R.string.conversation_crowd_added_portal, ContactUtils.getContactName(context, newEvent.originatorAddress))
            EventNotificationType.DELETED_CROWD_PORTAL ->
                context.getString(R.string.conversation_crowd_deleted_portal, getCrowdAlias(context, newEvent.address))
            EventNotificationType.RENAMED_CROWD_PORTAL ->
                context.getString(R.string.conversation_crowd_changed_alias_portal, newEvent.controlMessageData)
            EventNotificationType.USER_REMOVED_CROWD_PORTAL ->
                context.getString(R.string.conversation_crowd_removed_portal, ContactUtils.getContactName(context, newEvent.originatorAddress))
            EventNotificationType.DO_NOT_NOTIFY -> {
                OLog.v(TAG, "Unknown event")
                EMPTY_STRING
            }
        }
    }

    /**
     * Same as updateNotification(true), so a refresh from this overload is allowed to play a
     * sound.
     */
    fun updateNotification() {
        updateNotification(true)
    }

    /**
     * Runs the refresh closure through Anko's doAsync and returns before the notification is
     * updated, so callers cannot rely on it being posted when this returns.
     */
    fun updateNotification(shouldPlaySound: Boolean) {
        val app = MainApp.getInstance()
        doAsync(task = EventNotificationManagerUpdateNotificationClosure(app, shouldPlaySound))
    }

    /**
     * Removes only the event notification; the storage notification with NOTIFICATION_NO_SPACE
     * stays until it is tapped or cleared elsewhere.
     */
    fun clearEventNotification() {
        clearNotification(NOTIFICATION_EVENT_ID)
    }

    /**
     * Registers three channels at IMPORTANCE_HIGH through the overridden createChannel, so each
     * gets the default notification sound. Once a channel exists, Android keeps its importance and
     * sound even if these values are changed and the channel is created again.
     */
    override fun createChannels(context: Context) {
        val notificationChannels = mutableListOf<NotificationChannel>()
        notificationChannels.add(createChannel(context, CHANNEL_DEFAULT_ID, R.string.notif_channel_default, NotificationManager.IMPORTANCE_HIGH))
        notificationChannels.add(createChannel(context, "channel_information_id", R.string.notif_channel_information, NotificationManager.IMPORTANCE_HIGH))
        notificationChannels.add(createChannel(context, CHANNEL_MISSED_CALLS_ID, R.string.notif_channel_missed_calls, NotificationManager.IMPORTANCE_HIGH))
        notificationManager
                .createNotificationChannels(notificationChannels)
    }

    /**
     * Takes the base channel and sets the system default notification ringtone with the default
     * audio attributes.
     */
    override fun createChannel(context: Context, id: String, name: Int, importance: Int): NotificationChannel {
        val notificationChannel = super.createChannel(context, id, name, importance)

        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        notificationChannel.setSound(uri, Notification.AUDIO_ATTRIBUTES_DEFAULT)
        return notificationChannel
    }
}
