/*
 * Turns conversation events into what a list row shows: a drawable id for the status icon, a
 * localized one-line description, and whether two neighbouring events merge into one group.
 * getEventStatus and getEventDescription are the entry points. Each switches on the event type,
 * then on the subtype. The subtype is an int used either as an index into a subtype enum's
 * values() or through EventControlSubtype.valueOf. Every text comes from the Context's string
 * resources, and incoming crowd texts wrap a base text with the sender through one shared
 * notification format. getEventStatus also changes the visibility of the attachment ImageView it
 * is given.
 */
package com.motorola.ptt.conversation;

import static com.motorola.ptt.conversation.ConversationEvent.EventDirection.Incoming;
import static com.motorola.ptt.conversation.ConversationEvent.EventDirection.Outgoing;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent.EventCallSubtype;
import com.motorola.ptt.conversation.ConversationEvent.EventControlSubtype;
import com.motorola.ptt.conversation.ConversationEvent.EventDirection;
import com.motorola.ptt.conversation.ConversationEvent.EventMediaSubtype;
import com.motorola.ptt.conversation.ConversationEvent.EventType;
import com.motorola.ptt.conversation.EventStatus.Status;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.entry.RecentEntry;
import com.motorola.ptt.util.DateUtils;

public class ConversationEventUtils {

    /**
     * Unpacks direction, type, subtype and the missed flag from the conversation and delegates to
     * the private overload. The result is a drawable id, or 0 when no status icon applies.
     */
    public static int getEventStatus(RecentConversation recentEvent,
                                      ImageView attachmentType) {

        return getEventStatus(recentEvent, recentEvent.getDirection(),
                recentEvent.getType(), recentEvent.getSubtype(), recentEvent.isMissed(), attachmentType);
    }

    private static int getEventStatus(RecentConversation recentEvent, EventDirection direction,
                                     EventType type, int subType, boolean isMissed, ImageView
                                              attachmentType) {
        // The result stays 0 for types other than Call, Alert, Media, Location and LiveLocation,
        // and for call subtypes other than the four listed below.
        int status = 0;

        switch (type) {
            case Call:
                // fall through...
            case Alert:
                // Alerts use the call subtype numbering here, so subType must be a valid ordinal
                // of EventCallSubtype, or the values() lookup throws an index exception.
                EventCallSubtype callSubtype =
                        EventCallSubtype.values()[subType];

                switch (callSubtype) {
                    case Private:
                    case FullDuplex:
                    case Talkgroup:
                    case Crowd:
                        // Calls carry no attachment, so the indicator is hidden. The missed flag
                        // wins over direction: a missed incoming private call shows the lost-call
                        // icon, not the incoming one.
                        attachmentType.setVisibility(View.GONE);

                        if (isMissed) {
                            status = R.drawable.ic_icon_lostcall;
                        } else {
                            status = direction == Incoming
                                    ? R.drawable.ic_icon_call_in
                                    : R.drawable.ic_icon_call_out;
                        }
                        break;
                    default:
                        break;
                }

                break;

            case Media:
                // fall through...
            case Location:
            case LiveLocation:
                // We can display status if any status is available and
                // we want to display the status of the sent event
                    if (recentEvent.getEventStatus().getStatus() != null &&
                         direction == Outgoing) {
                        // Location and LiveLocation events are also indexed into EventMediaSubtype
                        // here, so their subtype must lie within that enum's range too.
                        EventMediaSubtype mediaSubtype =
                                EventMediaSubtype.values()[subType];

                        if (mediaSubtype != EventMediaSubtype.TextOnly) {
                            // file attachment
                            attachmentType.setVisibility(View.VISIBLE);
                        } else {
                            // no attachment
                            attachmentType.setVisibility(View.GONE);
                        }

                        // This check runs after the TextOnly check, so for Location and
                        // LiveLocation it forces the indicator visible even when the media subtype
                        // is TextOnly.
                        if (type == EventType.LiveLocation
                                || type == EventType.Location) {
                            // location attachment
                            attachmentType.setVisibility(View.VISIBLE);
                        }

                        // Only outgoing events that have a status reach this point. Incoming
                        // events, or events without a status, fall to 0 and leave the attachment
                        // indicator as it was.
                        status = getStatus(recentEvent.getEventStatus().getStatus());
                    } else {
                        status = 0;
                    }

                break;

            default:
                break;
        }

        return status;
    }

    /**
     * Maps a delivery status to its icon. Delivered and Pending each have their own icon. Failed
     * and every other constant, such as Sent, Received or Transferring, share the server-received
     * icon.
     */
    public static int getStatus(Status status) {
        int statusIcon;
        switch (status) {
            case Delivered:
                statusIcon = R.drawable.ic_received;
                break;
            case Pending:
                statusIcon = R.drawable.ic_icon_clock;
                break;
            case Failed:
            default:
                statusIcon = R.drawable.ic_server_received;
                break;
        }
        return statusIcon;
    }

    /**
     * True only for a Media event whose subtype is TextOnly, that is, a plain text message. The
     * subtype is indexed into EventMediaSubtype before the type is checked, so even non-media
     * events need a subtype within that enum's range.
     */
    public static boolean isMessageType(final EventType type, final int subType) {
        EventMediaSubtype mediaSubtype =
                EventMediaSubtype.values()[subType];
        return EventType.Media.equals(type) &&
                EventMediaSubtype.TextOnly.equals(mediaSubtype);
    }

    /**
     * Judges a list item by its newest event only.
     */
    public static boolean isMessageType(final ConversationListItem item) {
        ConversationEvent event = item.getNewestConversationEvent();
        return isMessageType(event.getType(), event.getSubtype());
    }

    /**
     * Returns a localized description, or null for types without one (the default branch).
     * simpleDescription only changes Call and Alert texts, and it is passed on to the builders
     * that choose between short and long strings.
     */
    public static String getEventDescription(final Context context,
                                             final RecentConversation recentEvent,
                                             final boolean simpleDescription) {
        EventType type = recentEvent.getType();
        int subType = recentEvent.getSubtype();

        String originatorAddress = recentEvent.getOriginatorAddress();
        String originatorName = recentEvent.getOriginatorName();
        String crowdOwnerAddress = recentEvent.getCrowdOwnerAddress();
        String crowdOwnerName = recentEvent.getCrowdOwnerName();
        // Control message data, when present, takes precedence over the stored crowd alias. The
        // control description therefore receives the message data whenever it exists.
        String crowdAlias = recentEvent.getControlMessageData() != null ?
                recentEvent.getControlMessageData() : recentEvent.getCrowdAlias();

        RemoteMedia media = recentEvent.getMedia();

        String eventDescription = null;
        // An event counts as a crowd event whenever a crowd owner address is set. Of the builders
        // called here, only the media builder receives this flag.
        boolean isCrowd = (crowdOwnerAddress != null);
        boolean isFromPortal = recentEvent.getIsFromPortal();
        switch (type) {
            case Location : {
                eventDescription = getLocationEventDescriptionFrom(context, recentEvent,
                        R.string.conversation_location);
                break;
            }
            case LiveLocation : {
                eventDescription = getLocationEventDescriptionFrom(context, recentEvent,
                        R.string.conversation_live_location);
                break;
            }
            case Control :
                eventDescription = getControlEventDescription
                        (context, subType, originatorAddress,originatorName, crowdAlias,
                                crowdOwnerAddress, crowdOwnerName, isFromPortal);
                break;
            case Call: {
                eventDescription = getCallEventDescription(context, recentEvent,
                        simpleDescription);
                break;
            }
            case Media:
                eventDescription = getMediaEventDescription(context, recentEvent, isCrowd, media);
                break;
            // Alerts have no subtype-specific texts, so a single set of four strings serves as the
            // short, missed, incoming and outgoing variants.
            case Alert:
                eventDescription =
                        fillEventDescriptionFrom(context,
                                recentEvent,
                                simpleDescription,
                                R.string.conversation_alert,
                                R.string.conversation_missed_alert,
                                R.string.conversation_received_alert,
                                R.string.conversation_sent_alert);
                break;
            default:
                // will leave eventDescription set to null
                break;
        }

        return eventDescription;
    }

    /**
     * Starts from the given location string. Only for incoming events in a crowd does it prefix
     * the sender through the notification format; the sender is the name, or the address when the
     * name is empty. Outgoing or one-to-one locations return the bare string.
     */
    private static String getLocationEventDescriptionFrom(
            final Context context, final RecentConversation recentEvent,
            final int locationResourceValue) {
        EventDirection direction = recentEvent.getDirection();
        String originatorAddress = recentEvent.getOriginatorAddress();
        String originatorName = recentEvent.getOriginatorName();
        boolean inCrowd = recentEvent.getCrowdOwnerAddress() != null;
        String eventDescription = context.getString(locationResourceValue);
        if (direction == Incoming && inCrowd) {
            String from = TextUtils.isEmpty(originatorName) ? originatorAddress : originatorName;
            eventDescription = context.getString(
                    R.string.conversation_incoming_notification_format,
                    from, eventDescription);
        }
        return eventDescription;
    }

    /**
     * Splits control events into six crowd membership kinds and two talkgroup kinds. The crowd
     * kinds go to the crowd builder with the raw subType int, and the talkgroup kinds use fixed
     * strings. Any other control subtype yields null.
     */
    private static String getControlEventDescription(Context context, int subType,
                                                     String originatorAddress,
                                                     String originatorName,
                                                     String controlEventData,
                                                     String crowdOwnerAddress,
                                                     String crowdOwnerName,
                                                     boolean isFromPortal) {
        String eventDescription = null;

        EventControlSubtype controlSubtype =
                EventControlSubtype.valueOf(subType);

        switch (controlSubtype) {
            case CrowdCallUserAdded:
            case CrowdCallLeft:
            case CrowdCallUserRemoved:
            case CrowdCallAliasChanged:
            case CrowdCallJoined:
            case CrowdCallDeleted:
                eventDescription = getCrowdControlEventDescription(context,
                        subType,
                        originatorAddress, originatorName, controlEventData, crowdOwnerAddress,
                        crowdOwnerName, isFromPortal);
                break;
            case TalkgroupJoined:
                eventDescription = context.getString(R.string.conversation_tg_joined);
                break;
            case TalkgroupLeft:
                eventDescription = context.getString(R.string.conversation_tg_left);
                break;
            default:
                // other control events have no description
                break;
        }

        return eventDescription;
    }

    /**
     * Chooses wording by comparing this device's dispatch id with the crowd owner and with the
     * originator. youOwnCrowd selects the owner variants, youAreActor selects the "you" variants,
     * and isFromPortal selects the portal variants.
     */
    private static String getCrowdControlEventDescription(Context context,
                                                          int subType,
                                                          String originatorAddress,
                                                          String originatorName,
                                                          String controlEventData,
                                                          String crowdOwnerAddress,
                                                          String crowdOwnerName,
                                                          boolean isFromPortal) {
        String eventDescription = null;
        // equals is called on myDispatchId, so a dispatch id must be available before any crowd
        // control event is described.
        String myDispatchId = MainApp.getInstance().getIpDispatch().getDispatchId();
        // Display names fall back to addresses when empty: actor is the user the event names, and
        // owner is the crowd's owner.
        String actor = TextUtils.isEmpty(originatorName)
                ? originatorAddress : originatorName;
        String owner = TextUtils.isEmpty(crowdOwnerName)
                ? crowdOwnerAddress : crowdOwnerName;
        boolean youOwnCrowd = myDispatchId.equals(crowdOwnerAddress);
        boolean youAreActor = myDispatchId.equals(originatorAddress);

        EventControlSubtype controlSubtype =
                EventControlSubtype.valueOf(subType);
        switch (controlSubtype) {
            case CrowdCallUserAdded:
                // Being the actor is checked before the portal flag, so an add of this user reads
                // as "added you" even when it came from the portal. Otherwise the portal text or
                // the owner/non-owner text names the actor.
                if (youAreActor) {
                    eventDescription = context.getString(
                            R.string.conversation_crowd_added_you);
                } else if (isFromPortal) {
                    eventDescription = context.getString(
                            R.string.conversation_crowd_added_portal, actor);
                } else {
                    eventDescription = context.getString(youOwnCrowd
                            ? R.string.conversation_crowd_owner_added
                            : R.string.conversation_crowd_added, actor);
                }
                break;
            case CrowdCallUserRemoved:
                if (youAreActor) {
                    eventDescription = context.getString(
                            R.string.conversation_crowd_removed_you);
                } else if (isFromPortal) {
                    eventDescription = context.getString(
                            R.string.conversation_crowd_removed_portal, actor);
                } else {
                    eventDescription = youOwnCrowd ?
                            context.getString(R.string.conversation_crowd_owner_removed,
                                    actor) :
                            context.getString(R.string.conversation_crowd_removed,
                                    actor);
                }
                break;
            // Alias texts are filled with controlEventData, which is the control message data when
            // present and the crowd alias otherwise.
            case CrowdCallAliasChanged:
                if (isFromPortal) {
                    eventDescription = context.getString(R.string.conversation_crowd_changed_alias_portal, controlEventData);
                } else {
                    eventDescription = youOwnCrowd ?
                            context.getString(R.string.conversation_crowd_owner_changed_alias, controlEventData) :
                            context.getString(R.string.conversation_crowd_changed_alias, owner, controlEventData);
                }
                break;
            // A joined event is worded as crowd creation. The portal variant receives
            // controlEventData instead of an owner name.
            case CrowdCallJoined:
                if (isFromPortal) {
                    eventDescription = context.getString(R.string.conversation_crowd_created_portal, controlEventData);
                } else {
                    eventDescription = youOwnCrowd ?
                            context.getString(R.string.conversation_crowd_created_owner) :
                            context.getString(R.string.conversation_crowd_created, owner);
                }
                break;
            // A leave from the portal reuses the portal removal text. Otherwise a self-leave gets
            // its own text, and other users reuse the plain removal text with their name.
            case CrowdCallLeft:
                if (isFromPortal) {
                    eventDescription = context.getString(R.string.conversation_crowd_removed_portal, actor);
                } else {
                    eventDescription = youAreActor ?
                            context.getString(R.string.conversation_crowd_removed_self) :
                            context.getString(R.string.conversation_crowd_removed, actor);
                }
                break;
            case CrowdCallDeleted:
                if (isFromPortal) {
                    eventDescription = context.getString(R.string.conversation_crowd_deleted_portal, controlEventData);
                } else {
                    eventDescription = youOwnCrowd ?
                            context.getString(R.string.conversation_crowd_deleted_owner) :
                            context.getString(R.string.conversation_crowd_deleted, owner);
                }
                break;
            default:
                break;
        }
        return eventDescription;
    }

    /**
     * Builds the base text from the media subtype. A voice note shows its duration formatted as a
     * clock, a text message shows the body from the RemoteMedia, and other known kinds use fixed
     * labels. Subtypes without a case give null as the base text.
     */
    private static String getMediaEventDescription(Context context, RecentConversation
            recentEvent, boolean isCrowd, RemoteMedia media) {
        String mediaDescription = null;
        EventDirection direction = recentEvent.getDirection();
        String originatorAddress = recentEvent.getOriginatorAddress();
        String originatorName = recentEvent.getOriginatorName();
        int subType = recentEvent.getSubtype();

        EventMediaSubtype mediaSubtype =
                EventMediaSubtype.values()[subType];

        switch (mediaSubtype) {
            case VoiceNote: {
                long duration = recentEvent.getDuration();
                String formattedDuration = DateUtils.getFormattedClockMs(duration);
                mediaDescription = formattedDuration;
                break;
            }
            case AutoVoiceNotes:
                mediaDescription = context.getString(R.string.conversation_recorded_ptt);
                break;
            case Image:
                mediaDescription = context.getString(R.string.conversation_image);
                break;
            case File:
                mediaDescription = context.getString(R.string.conversation_file);
                break;
            case Contact:
                mediaDescription = context.getString(R.string.conversation_contact);
                break;
            case TextOnly: {
                // media must be non-null for text messages, since its text is read directly.
                mediaDescription = media.getText();
                break;
            }
            default:
                break;
        }

        // Inside a crowd, incoming media are prefixed with the sender's name, or the address when
        // the name is empty, so the row shows who sent the item.
        if (direction == Incoming && isCrowd) {
            String from = TextUtils.isEmpty(originatorName) ? originatorAddress : originatorName;
            mediaDescription = context.getString(R.string.conversation_incoming_notification_format,
                    from, mediaDescription);
        }
        return mediaDescription;
    }

    /**
     * Each call subtype passes its own four strings to fillEventDescriptionFrom. Talkgroup calls
     * pass the same talkgroup string as the short, incoming and outgoing text, so only a missed
     * talkgroup call reads differently. Crowd calls take a separate path because their long text
     * names the originator.
     */
    private static String getCallEventDescription(final Context context, final RecentConversation
            recentEvent, final boolean simpleDescription) {
        String eventDescription = null;

        int subType = recentEvent.getSubtype();

        EventCallSubtype callSubtype =
                EventCallSubtype.values()[subType];

        switch (callSubtype) {
            case Private:
                eventDescription =
                        fillEventDescriptionFrom(context,
                                recentEvent,
                                simpleDescription,
                                R.string.conversation_ptt_call,
                                R.string.conversation_incoming_missed_ptt,
                                R.string.conversation_received_ptt,
                                R.string.conversation_sent_ptt);
                break;
            case FullDuplex:
                eventDescription = fillEventDescriptionFrom(context,
                        recentEvent,
                        simpleDescription,
                        R.string.conversation_full_duplex,
                        R.string.conversation_incoming_missed_full_duplex,
                        R.string.conversation_received_full_duplex,
                        R.string.conversation_sent_full_duplex);
                break;
            case Talkgroup:
                eventDescription =
                        fillEventDescriptionFrom(context,
                                recentEvent,
                                simpleDescription,
                                R.string.conversation_talkgroup,
                                R.string.conversation_incoming_missed_tg,
                                R.string.conversation_talkgroup,
                                R.string.conversation_talkgroup);
                break;
            case Crowd:
                eventDescription = getCrowdEventDescription(context, recentEvent, simpleDescription);
                break;
            default:
                // will leave eventDescription set to null
                break;
        }

        return eventDescription;
    }

    private static String getCrowdEventDescription(Context context, RecentConversation
            recentEvent, boolean simpleDescription) {
        String eventDescription;
        String eventDirectionInfo;
        String originatorAddress = recentEvent.getOriginatorAddress();
        String originatorName = recentEvent.getOriginatorName();
        boolean isMissed = recentEvent.isMissed();
        EventDirection direction = recentEvent.getDirection();

        // the long description of an incoming or missed crowd call names the originator,
        //   the simple description only says whether the crowd call was missed
        String from = !TextUtils.isEmpty(originatorName) ? originatorName
                : originatorAddress;

        // Simple mode never names anyone. In long mode a missed call always names the sender,
        // whatever the direction, while an answered call names the sender only when incoming.
        // Example: missed, long mode, empty originatorName and a set address gives the
        // notification format filled with the address and the missed-crowd text.
        if (simpleDescription) {
            eventDirectionInfo = isMissed ? context.getString(R.string.conversation_missed_crowd_call) : context.getString(R.string.conversation_crowd_call);
            eventDescription = eventDirectionInfo;
        } else {
            if (isMissed) {
                eventDirectionInfo = context.getString(R.string.conversation_missed_crowd_call);
                eventDescription =
                        context.getString(R.string.conversation_incoming_notification_format,
                                from, eventDirectionInfo);
            } else {
                eventDirectionInfo = context.getString(R.string.conversation_crowd_call);
                if (direction == Incoming) {
                    eventDescription =
                            context.getString(R.string.conversation_incoming_notification_format,
                                    from, eventDirectionInfo);
                } else {
                    eventDescription = eventDirectionInfo;
                }
            }
        }
        return eventDescription;
    }

    /**
     * Picks one of four string resources, with the missed flag checked first: a missed event gets
     * the missed text even when simpleDescription is true. Otherwise simpleDescription selects the
     * short text, and long mode selects by direction. Example: not missed, simpleDescription
     * false, Outgoing gives the outgoing text.
     */
    private static String fillEventDescriptionFrom(final Context context,
                                                   final RecentConversation recentEvent, final boolean simpleDescription,
                                                   final int shortStringResourceValue,
                                                   final int missedLongStringResourceValue,
                                                   final int incomingLongStringResourceValue,
                                                   final int outgoingLongStringResourceValue) {

        boolean missed = recentEvent.isMissed();
        EventDirection direction = recentEvent.getDirection();

        String eventDescription = !missed
                &&
                simpleDescription ? context.getString(shortStringResourceValue) : missed ?
                context.getString(missedLongStringResourceValue) :
                direction == Incoming ?
                        context.getString(incomingLongStringResourceValue) :
                        context.getString(outgoingLongStringResourceValue);

        return eventDescription;
    }

    /*
     * Verifies if two conversation events can be grouped together
     */
    public static boolean areEventsGroupable(ConversationEvent eventPrev,
                                             ConversationEvent eventCur) {
        // Two routes allow grouping. Calls group when both are Call events with the same subtype
        // other than FullDuplex, the same missed flag, the same originator (both null counts as
        // the same) and the same date according to DateUtils.isSameDate. Crowd control events
        // group when both are Control events with the same subtype among user added, user removed
        // and left, and lie less than 60000 ms apart in either order.
        final boolean isCallType = (eventCur.getType() == EventType.Call)
                && (eventPrev.getType() == eventCur.getType());
        // The call subtype is compared by ordinal, while the control subtypes below are compared
        // through getValue(). This matches how each enum is obtained from the stored int elsewhere
        // in this class.
        final boolean isSameCallSubType = (eventCur.getSubtype() != EventCallSubtype.
                FullDuplex.ordinal()) && (eventPrev.getSubtype() == eventCur.
                getSubtype());
        final boolean isSameMissedType = (eventPrev.isMissed() == eventCur.isMissed());

        final boolean isSameOriginator = (eventPrev.getOriginatorAddress() == null &&
                eventCur.getOriginatorAddress() == null) ||
                (eventPrev.getOriginatorAddress() != null && eventPrev.
                        getOriginatorAddress().equals(eventCur.getOriginatorAddress()));
        final boolean isSameDate = DateUtils.isSameDate(eventPrev.getTimestamp(),
                eventCur.getTimestamp());
        // Example: two CrowdCallUserAdded events 45000 ms apart group together. At exactly 60000
        // ms apart the strict comparison keeps them separate.
        boolean isSameCrowdEventGroup =
                (eventCur.getType() == eventPrev.getType()
                        && eventCur.getType() == EventType.Control
                        && eventCur.getSubtype() == eventPrev.getSubtype()
                        && (eventCur.getSubtype() == EventControlSubtype.CrowdCallUserAdded.getValue()
                        || eventCur.getSubtype() == EventControlSubtype.CrowdCallUserRemoved.getValue()
                        || eventCur.getSubtype() == EventControlSubtype.CrowdCallLeft.getValue())
                        && Math.abs(eventCur.getTimestamp() - eventPrev.getTimestamp()) < 60000L);

        return isSameCrowdEventGroup || (isCallType && isSameCallSubType && isSameMissedType && isSameOriginator && isSameDate);
    }

    /**
     * Returns a whole display name, not shortened letters. It is the recent entry's name, or its
     * profile name when the name is null or empty and the profile name has text. When both are
     * missing, the stored name comes back as it is, possibly null or empty.
     */
    public static String getInitials(RecentEntry recent) {
        String initials = recent.getName();
        if ((recent.getName() == null || recent.getName().isEmpty()) &&
                recent.getProfileName() != null && !recent.getProfileName().isEmpty()) {
            initials = recent.getProfileName();
        }
        return initials;
    }
}
