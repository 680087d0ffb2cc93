/*
 * Maps conversation events between app objects and rows of the content provider behind
 * NdmContract. Events are written after any attached media, location or live-location row is
 * inserted, so that row's id can be stored on the event; then the conversation's last-event
 * timestamp is updated, and then status rows are added. Reads use three projections, and the
 * ordinals of each index enum serve as column positions, so every enum must keep the order of its
 * String array. Rows from the events view can carry one status per row, and getCompleteEvent folds
 * consecutive rows sharing an _id into one event. The live-location helpers query the same view,
 * filtering on session_number and originator_address.
 */
package com.motorola.ptt.conversation;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.database.dao.LiveLocationDao;
import com.motorola.ptt.entry.LiveLocationEntry;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.util.PttUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state besides the log tag; methods create the collaborating DAOs they need on each call
 * and do all I/O through the ContentResolver of the Context they are given.
 */
public class ConversationEventDAO {
    /**
     * Used as the log tag by the OLog calls in getEventsOlderThan and updateBundleLiveLocation.
     */
    private String TAG = ConversationEventDAO.class.getSimpleName();

    /**
     * Each ordinal is a column position in EVENT_PROJECTION; for example Type.ordinal() is 8,
     * which is where "type" sits in the array, so inserting a constant or a column in only one of
     * the two shifts every later read.
     */
    private enum EventProjectionIndexes {
        Id,
        Timestamp,
        Duration,
        Direction,
        Missed,
        IsNew,
        IsForward,
        IsFromPortal,
        Type,
        Subtype,
        OriginatorAddress,
        ControlMessageData,
        ConversationId,
        LocationId,
        MediaId,
        LiveLocationId,
        NumberOfStreamed,
    }

    /**
     * The first 17 constants repeat EventProjectionIndexes, so getEvent can read a
     * complete-projection row unchanged; the rest point at joined location, media, status and
     * live-location columns, e.g. StatusId has ordinal 26, matching "status_id" at position 26 of
     * COMPLETE_EVENT_PROJECTION.
     */
    private enum CompleteEventsProjectionIndexes {
        Id,
        Timestamp,
        Duration,
        Direction,
        Missed,
        IsNew,
        IsForward,
        IsFromPortal,
        Type,
        Subtype,
        OriginatorAddress,
        ControlMessageData,
        ConversationId,
        LocationId,
        MediaId,
        LiveLocationId,
        NumberOfStreamed,

        LocationRemoteId,
        Latitude,
        Longitude,

        MediaRemoteId,
        Text,
        Path,
        Name,
        Size,
        ThumbnailPath,

        StatusId,
        StatusAddress,
        Status,
        StatusTimestamp,

        LiveLocationLatitude,
        LiveLocationLongitude,
        SessionNumber,
        LiveLocationDuration,
        LastUpdated,
    }

    /**
     * Read positionally by getEvent, and used by getNewestPttEvent and getEvent(Context, long), so
     * its order must match EventProjectionIndexes.
     */
    public static final String[] EVENT_PROJECTION = {
        "_id",
        "timestamp",
        "duration",
        "direction",
        "missed",
        "is_new",
        "is_forward",
        "is_from_portal",
        "type",
        "subtype",
        "originator_address",
        "control_message_data",
        "conversation_id",
        "location_id",
        "media_id",
        "live_location_id",
        "number_of_streamed"
    };


    /**
     * Ordinals are positions in NEW_EVENTS_PROJECTION, e.g. isFromPortal is 14, the last column;
     * the media remote id here comes from a column named "remote_id", not "media_remote_id" as in
     * the complete view.
     */
    private enum NewEventsProjectionIndexes {
        Id,
        Address,
        OriginatorAddress,
        Type,
        Subtype,
        Timestamp,
        Missed,
        ControlMessageData,
        ConversationId,
        CrowdId,
        MediaId,
        MediaRemoteId,
        Text,
        Path,
        isFromPortal
    }


    /**
     * Queried only against NdmContract.NEW_EVENTS_URI and read by getNewEvent.
     */
    private static final String [] NEW_EVENTS_PROJECTION = {
            "_id",
            "address",
            "originator_address",
            "type",
            "subtype",
            "timestamp",
            "missed",
            "control_message_data",
            "conversation_id",
            "crowd_id",
            "media_id",
            "remote_id",
            "text",
            "path",
            "is_from_portal"
    };


    /**
     * Its first 17 names equal EVENT_PROJECTION, which lets getCompleteEvent call getEvent on
     * these rows before reading the joined columns by CompleteEventsProjectionIndexes.
     */
    private static final String [] COMPLETE_EVENT_PROJECTION = {
        "_id",
        "timestamp",
        "duration",
        "direction",
        "missed",
        "is_new",
        "is_forward",
        "is_from_portal",
        "type",
        "subtype",
        "originator_address",
        "control_message_data",
        "conversation_id",
        "location_id",
        "media_id",
        "live_location_id",
        "number_of_streamed",

        "location_remote_id",
        "latitude",
        "longitude",

        "media_remote_id",
        "text",
        "path",
        "name",
        "size",
        "thumbnail_path",

        "status_id",
        "status_address",
        "status",
        "status_timestamp",

        "live_location_latitude",
        "live_location_longitude",
        "session_number",
        "live_location_duration",
        "last_updated"
    };

    /**
     * Resolves the conversation by address and delegates with the given status; like the public
     * overload it passes true to getConversation and uses the result without a null check, unlike
     * clearNewEvents and getNewestPttEvent, which pass false and check for null.
     */
    private boolean addEvent(
            Context context,
            String address,
            ConversationEvent event,
            EventStatus.Status status) {
        ConversationDAO conversationDAO = new ConversationDAO();
        Conversation conv = conversationDAO.getConversation(context, address, true);
        return addEvent(context, conv, event, status);
    }

    /**
     * Passes a null status, so only the event row and the conversation timestamp are written, with
     * no EventStatus rows.
     */
    public boolean addEvent(
            Context context,
            String address,
            ConversationEvent event) {
        ConversationDAO conversationDAO = new ConversationDAO();
        Conversation conv = conversationDAO.getConversation(context, address, true);
        return addEvent(context, conv, event, null);
    }

    /**
     *
     * Stores the event in the database, along with its status.
     * @param context Application's context
     * @param conversation Conversation retrieved info
     * @param event Event retrieved info
     * @param status Status Status to set for the event
     */
    public boolean addEvent(
            Context context,
            Conversation conversation,
            ConversationEvent event,
            EventStatus.Status status) {
        // The conversation id must be set before getContentValues runs, otherwise the
        // conversation_id column would carry whatever id the event held before.
        event.setConversationId(conversation.getId());
        ContentResolver resolver = context.getContentResolver();
        ContentValues eventValues = getContentValues(event);

        // The provider answers with the URI of the new row, or null when nothing was inserted.
        Uri newEventUri = resolver.insert(NdmContract.CONVERSATION_EVENTS_URI, eventValues);
        if (newEventUri != null) {
            // parseId reads the last path segment, so a returned URI ending in /42 gives eventId
            // 42.
            long eventId = ContentUris.parseId(newEventUri);
            // A non-positive id counts as failure: the event keeps its old id and the conversation
            // is left untouched.
            if (eventId > 0) {
                event.setId(eventId);
                // The conversation's last-event timestamp is set to this event's timestamp even if
                // an existing event is newer.
                conversation.setLastEventTimestamp(event.getTimestamp());
                ConversationDAO conversationDAO = new ConversationDAO();
                boolean success = conversationDAO.updateConversation(context, conversation);
                // Statuses are written only after the conversation update succeeded and a status
                // was given; with a null status the result is that of the conversation update
                // alone.
                if (success && status != null) {
                    success = addEventStatus(context, event, conversation.getAddress(), status);
                }
                return success;
            }
        }
        // Reached when the insert returned no URI or a non-positive id.
        return false;
    }

    /*
     * Add a status for an event
     */
    private boolean addEventStatus(
            Context context,
            ConversationEvent event,
            String address,
            EventStatus.Status status) {
        // Keyed by address, so a member listed twice in the crowd yields a single status entry.
        HashMap<String, EventStatus> eventStatusMap = new HashMap<>();
        long eventId = event.getId();
        // Non-incoming events in a crowd conversation fan out to one status per member except the
        // local dispatch id; incoming crowd events and non-crowd events get one status for the
        // given address. E.g. crowd members A, B and the local user give entries for A and B only.
        if (PttUtils.isValidCrowdAddress(address) &&
                event.getDirection() != ConversationEvent.EventDirection.Incoming) {
            CrowdDAO crowdDAO = new CrowdDAO();
            // The crowd lookup uses the application context, not the context passed in; getCrowd
            // is called with true and its result is used without a null check.
            Context appContext = MainApp.getInstance().getApplicationContext();
            Crowd crowd = crowdDAO.getCrowd(appContext, address, true);
            final String myself = MainApp.getInstance().getIpDispatch().getDispatchId();
            for(CrowdMember member: crowd.getCrowdMembers()) {
                String memberAddress = member.getAddress();
                if (!myself.equals(memberAddress)) {
                    // Each status starts with timestamp 0 and shares the event id set by addEvent
                    // after the insert.
                    EventStatus eventStatus = new EventStatus(eventId, memberAddress, status, 0L);
                    eventStatusMap.put(memberAddress, eventStatus);
                }
            }
        } else {
            EventStatus eventStatus = new EventStatus(eventId, address, status, 0L);
            eventStatusMap.put(address, eventStatus);
        }
        // Replaces any map the event already held; EventStatusDAO.addStatus reads the statuses
        // from the event itself.
        event.setEventStatusMap(eventStatusMap);
        EventStatusDAO eventStatusDAO = new EventStatusDAO();
        return eventStatusDAO.addStatus(context, event);
    }

    /*
     * Basic update of an existing event
     */
    public boolean updateEvent(Context context, ConversationEvent event) {
        // The values come from getContentValues, so columns it omits (negative duration, negative
        // location/media/live-location ids, number_of_streamed outside AutoVoiceNotes) are absent
        // from the update values.
        ContentResolver resolver = context.getContentResolver();
        ContentValues eventValues = getContentValues(event);

        Uri changeUri = ContentUris.withAppendedId(
                NdmContract.CONVERSATION_EVENTS_URI, event.getId());
        int changes = resolver.update(changeUri, eventValues, null, null);
        // True only when exactly one row changed; 0 means no row had this event's id.
        return (changes == 1);
    }

    /*
     * Deletes the specified existing event
     */
    public boolean deleteEvent(Context context, ConversationEvent event) {
        // Targets the single row by appending the event id to the events URI.
        ContentResolver resolver = context.getContentResolver();
        Uri changeUri = ContentUris.withAppendedId(
                NdmContract.CONVERSATION_EVENTS_URI, event.getId());

        int changes = resolver.delete(changeUri,null, null);
        boolean success =  (changes == 1);
        // Attached content is removed only after the event row is gone; if the row delete does not
        // hit exactly one row, the content stays.
        if (success) {
            success = deleteEventContent(context, event);
        }
        return success;
    }

    /*
     * Deletes a list of  existing event from the database
     */
    public boolean deleteEvents(Context context, List<ConversationEvent> events)
            throws RemoteException, OperationApplicationException {
        ContentResolver resolver = context.getContentResolver();
        // One delete operation per event, all sent in a single batch; an empty list sends an empty
        // batch.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (ConversationEvent event : events) {
            final Uri uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_EVENTS_URI,
                    event.getId());
            final ContentProviderOperation deleteOperation =
                    ContentProviderOperation.newDelete(uri)
                            .build();
            operations.add(deleteOperation);
        }
        // Failures of the batch propagate as the declared RemoteException or
        // OperationApplicationException, in which case no content is deleted.
        ContentProviderResult[] provResults = resolver.applyBatch(
                "com.motorola.ptt.data.v2.com.motorola.ptt", operations);
        // Attached content is removed after the event rows, as deleteEvent does; its result is
        // ignored.
        for (ConversationEvent event : events) {
            deleteEventContent(context, event);
        }
        boolean success =true;
        // Stops at the first result whose count is not 1; e.g. three events where the second id no
        // longer exists gives false, and an empty list gives true.
        for (int i=0; i < provResults.length && success; i++) {
            success = (provResults[i].count == 1);
        }
        return success;
    }

    /**
     * Deletes at most one kind of attached content, chosen in the order media, location, live
     * location by the first id that is zero or positive; with none of them set it returns true
     * without touching the provider.
     */
    private boolean deleteEventContent(Context context, ConversationEvent event) {
        boolean success = true;
        long mediaId = event.getMediaId();
        // A media id of -1 skips media; note that getEvent maps a stored live-location id of 0 to
        // -1, so only media and location accept 0 here.
        if (mediaId >= 0) {
            MediaDAO mediaDAO = new MediaDAO();
            success = mediaDAO.deleteMediaContent(context, event.getMediaId());
        } else {
            long locationId = event.getLocationId();
            if (locationId >= 0) {
                LocationDAO locationDAO = new LocationDAO();
                success = locationDAO.deleteLocation(context, event.getLocationId());
            } else {
                long liveLocationId = event.getLiveLocationId();
                if (liveLocationId >= 0) {
                    success = new LiveLocationDao().deleteLiveLocation(event.getLiveLocation(),context,event);
                }
            }
        }
        return success;
    }

    /*
     * Sets the conversation as visited, meaning that no new events are contained anymore
     */
    public void clearNewEvents(Context context, Conversation conversation) {
        // The conversation filter travels as a URI query parameter rather than as a selection, so
        // the provider applies it; selection stays null.
        ContentResolver resolver = context.getContentResolver();
        Uri updateUri = NdmContract.CONVERSATION_EVENTS_URI
                .buildUpon()
                .appendQueryParameter(
                        "conversation_id",
                        String.valueOf(conversation.getId()))
                .build();
        ContentValues values= new ContentValues();
        // Only is_new is sent, so the other columns of the matched events keep their values.
        values.put("is_new", false);
        resolver.update(updateUri, values, null, null);
    }

    /**
     * Looks the conversation up with false; when that returns null nothing is updated.
     */
    public void clearNewEvents(Context context, String address) {
        ConversationDAO conversationDAO = new ConversationDAO();
        Conversation conversation = conversationDAO.getConversation(context, address, false);
        if (conversation != null) {
            clearNewEvents(context, conversation);
        }
    }

    /*
     * Returns a cursor with the resulting query, providing events newer of a specific ID
     * Required to have COMPLETE_EVENT_PROJECTION defined
     */
    public Cursor getCompleteEventsCursor(Context context, long conversationId,
                                          long firstId, long lastId) {
        // Selection depends on the id bounds: both above -1 gives an inclusive range, e.g. firstId
        // 10 and lastId 20 give "_id BETWEEN 10 AND 20"; only firstId gives "_id >= firstId";
        // firstId -1 applies no id filter even if lastId is set.
        String selection = null;
        Uri queryUri =  NdmContract.CONVERSATION_EVENTS_VIEW_URI
                .buildUpon()
                .appendQueryParameter(
                        "conversation_id",
                        String.valueOf(conversationId))
                .build();
        if (firstId > -1 && lastId > -1) {
            selection = "_id BETWEEN " + firstId + " AND "
                    + lastId;
        } else if (firstId > -1) {
            selection = "_id >= " + firstId;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                queryUri,
                COMPLETE_EVENT_PROJECTION,
                selection,
                null,
                null);
        // The caller owns the cursor and must close it; rows should be read with getCompleteEvent
        // so status rows of one event are merged.
        return cursor;
    }

    /*
     * Returns a list of ConversationEvent objects older of a specific time stamp
     * Required to have COMPLETE_EVENT_PROJECTION defined
     */
    public List<ConversationEvent> getEventsOlderThan(Context context, long maxTime) {
        // A negative maxTime is clamped to 0, making the cutoff now; e.g. now 1,000,000 ms with
        // maxTime 60,000 gives a cutoff of 940,000, and events at or before it match.
        long expirationTimestamp = System.currentTimeMillis() - Math.max(0,maxTime);
        List<ConversationEvent> evtList = null;
        // Restricted to Call-type events that have a media row; the type is compared by its enum
        // ordinal.
        String selection = "type"
                + " = " + ConversationEvent.EventType.Call.ordinal()
                + " AND " + "timestamp"
                + " <= " + expirationTimestamp
                + " AND " + "media_id"
                + " IS NOT NULL";
        Cursor cursor = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            cursor = resolver.query(NdmContract.CONVERSATION_EVENTS_VIEW_URI,
                    COMPLETE_EVENT_PROJECTION,
                    selection,
                    null,
                    null);
        }catch(Exception e){
            // A query exception is only logged; the cursor stays null and an empty list is
            // returned.
            OLog.e(TAG, "Error retrieving cursor:\n"+e.getMessage());
        }
        if (cursor != null) {
            evtList = new ArrayList<>(cursor.getCount());
            try {
                // getCompleteEvent may walk over extra status rows and steps back onto the last
                // one, so each moveToNext here lands on the next event.
                while (cursor.moveToNext()) {
                    ConversationEvent event = getCompleteEvent(cursor);
                    evtList.add(event);
                }
            } finally {
                cursor.close();
            }
        }
        // Callers get an empty immutable list instead of null when the query gave no cursor.
        return (evtList == null) ? Collections.<ConversationEvent>emptyList() : evtList;
    }

    /*
     * Returns a list of Pending ConversationEvent objects
     * Required to have COMPLETE_EVENT_PROJECTION defined
     */
    public List<ConversationEvent> getAllPendingEvents(Context context){
        // The pending-status filter is passed as a URI query parameter holding the Pending
        // ordinal; no selection is used.
        Uri queryUri =  NdmContract.CONVERSATION_EVENTS_VIEW_URI
                .buildUpon()
                .appendQueryParameter(
                        "event_status",
                        String.valueOf(EventStatus.Status.Pending.ordinal()))
                .build();
        List<ConversationEvent> evtList = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                queryUri,
                COMPLETE_EVENT_PROJECTION,
                null,
                null,
                null);
        // A null cursor yields an empty list; otherwise the cursor is closed once the rows are
        // read.
        if (cursor != null) {
            evtList = new ArrayList<>(cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    ConversationEvent event = getCompleteEvent(cursor);
                    evtList.add(event);
                }
            } finally {
                cursor.close();
            }
        }
        return (evtList == null) ? Collections.<ConversationEvent>emptyList() : evtList;
    }

    /*
     * Parse a cursor and returns a list with new events
     * Requires NEW_EVENTS_PROJECTION to be defined
     */
    public List<NewEvent> getNewEvents(final Cursor cursor) {
        // Takes ownership of the cursor and always closes it; a null cursor yields an empty
        // immutable list.
        List<NewEvent> evtList = null;
        if (cursor != null) {
            evtList = new ArrayList<>(cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    NewEvent evt = getNewEvent(cursor);
                    evtList.add(evt);
                }
            } finally {
                cursor.close();
            }

        }
        return (evtList == null) ? Collections.<NewEvent>emptyList() : evtList;
    }

    /*
     * Queries all new events of all conversations,
     * and returns a list that can be easily read
     * Requires NEW_EVENTS_PROJECTION to be defined
     */
    public List<NewEvent> getNewEvents(final Context context) {
        // No selection, so every row the new-events URI returns is converted.
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                NdmContract.NEW_EVENTS_URI,
                NEW_EVENTS_PROJECTION,
                null,
                null,
                null);
        return getNewEvents(cursor);
    }

    /*
     * Queries all new events of a conversation,
     * and returns a list that can be easily read
     * Requires NEW_EVENTS_PROJECTION to be defined
     */
    public List<NewEvent> getNewEvents(final Context context, final String address) {
        // The address is bound as an argument, so its characters cannot alter the selection.
        String selection = "address=?";
        String selectionArgs[] = {address};

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                NdmContract.NEW_EVENTS_URI,
                NEW_EVENTS_PROJECTION,
                selection,
                selectionArgs,
                null);
        return getNewEvents(cursor);
    }

    /*
     * Retrieve a complete ConversationEvent object from the database
     * Requires COMPLETE_EVENT_PROJECTION to be defined
     */
    public ConversationEvent getCompleteEvent(final Cursor cursor) {
        // The base columns are read by getEvent because the first 17 positions of the complete
        // projection match EVENT_PROJECTION.
        ConversationEvent event = getEvent(cursor);

        //Retrieve location info, if any
        long locationId = event.getLocationId();
        // Location columns are read only when the event carries a location id other than -1.
        if (locationId != -1) {
            LocationInfo location = new LocationInfo();
            location.setId(locationId);
            location.setRemoteId(cursor.getString(
                    CompleteEventsProjectionIndexes.LocationRemoteId.ordinal()));
            location.setCoordinates(
                    cursor.getDouble(CompleteEventsProjectionIndexes.Latitude.ordinal()),
                    cursor.getDouble(CompleteEventsProjectionIndexes.Longitude.ordinal()));
            event.setLocation(location);
        }

        //Retrieve media info, if any
        long mediaId = event.getMediaId();
        if (mediaId != -1) {
            RemoteMedia media = new RemoteMedia();
            media.setId(mediaId);
            media.setRemoteId(cursor.getString(
                    CompleteEventsProjectionIndexes.MediaRemoteId.ordinal()));
            media.setText(cursor.getString(CompleteEventsProjectionIndexes.Text.ordinal()));
            media.setPath(cursor.getString(CompleteEventsProjectionIndexes.Path.ordinal()));
            media.setName(cursor.getString(CompleteEventsProjectionIndexes.Name.ordinal()));
            // Size is set only when the column is non-null, so a missing size is not read as 0.
            if (!cursor.isNull(CompleteEventsProjectionIndexes.Size.ordinal())) {
                media.setSize(cursor.getLong(CompleteEventsProjectionIndexes.Size.ordinal()));
            }
            media.setThumbnailPath(cursor.getString(
                    CompleteEventsProjectionIndexes.ThumbnailPath.ordinal()));
            event.setMedia(media);
        }

        //Retrieve live location info, if any
        long liveLocationId = event.getLiveLocationId();
        // The live location takes last_updated as its timestamp, not the event timestamp; a stored
        // id of 0 was already turned into -1 by getEvent, so it is skipped here.
        if (liveLocationId != -1) {
            double latitude = cursor.getDouble(
                    CompleteEventsProjectionIndexes.LiveLocationLatitude.ordinal());
            double longitude = cursor.getDouble(
                    CompleteEventsProjectionIndexes.LiveLocationLongitude.ordinal());
            long timestamp = cursor.getLong(
                    CompleteEventsProjectionIndexes.LastUpdated.ordinal());
            int duration = cursor.getInt(
                    CompleteEventsProjectionIndexes.LiveLocationDuration.ordinal());
            String sessionNumber = cursor.getString(
                    CompleteEventsProjectionIndexes.SessionNumber.ordinal());
            LiveLocation liveLocation = new LiveLocation(latitude, longitude, timestamp,
                    duration, sessionNumber);
            liveLocation.setLiveLocationId(liveLocationId);
            event.setLiveLocation(liveLocation);
        }


        //Retrieve last status, if any
        if (!cursor.isNull(CompleteEventsProjectionIndexes.StatusId.ordinal())) {
            HashMap<String,EventStatus> eventStatusMap = new HashMap<>();
            long event_id = event.getId();
            // The view returns one row per status; this loop reads consecutive rows while their
            // _id equals this event's id, keyed by status address. Rows of one event must
            // therefore be adjacent.
            do {
                EventStatus eventStatus = new EventStatus();
                eventStatus.setId(cursor.getLong(CompleteEventsProjectionIndexes.StatusId.ordinal()));
                eventStatus.setConversationEventId(event_id);
                eventStatus.setAddress(cursor.getString(
                        CompleteEventsProjectionIndexes.StatusAddress.ordinal()));
                // The stored integer is used as an index into EventStatus.Status.values(), so it
                // must be a valid ordinal.
                eventStatus.setStatus(EventStatus.Status.values()[cursor.getInt(
                        CompleteEventsProjectionIndexes.Status.ordinal())]);
                eventStatus.setTimestamp(cursor.getLong(
                        CompleteEventsProjectionIndexes.StatusTimestamp.ordinal()));

                eventStatusMap.put(eventStatus.getAddress(),eventStatus);
            } while(cursor.moveToNext() &&
                    cursor.getLong(CompleteEventsProjectionIndexes.Id.ordinal()) == event_id);
            event.setEventStatusMap(eventStatusMap);
            // Steps back onto the last row of this event. E.g. for rows with ids 5, 5, 6: reading
            // starts at row 0, row 1 is merged, moveToNext reaches the id-6 row and stops, and
            // moveToPrevious returns to row 1, so the caller's next moveToNext reaches the id-6
            // row. At the end of the cursor it returns to the last row and the caller's moveToNext
            // then fails.
            cursor.moveToPrevious();
        }

        return event;
    }

    /*
     * Retrieves the new ConversationEvent object in a pre-defined way
     * Requires NEW_EVENTS_PROJECTION to be defined
     */
    private NewEvent getNewEvent(Cursor cursor) {
        // Reads positionally with NewEventsProjectionIndexes, so the cursor must come from
        // NEW_EVENTS_PROJECTION.
        NewEvent event = new NewEvent();

        event.setId(cursor.getLong(NewEventsProjectionIndexes.Id.ordinal()));
        event.setAddress(
                cursor.getString(NewEventsProjectionIndexes.Address.ordinal()));
        event.setOriginatorAddress(
                cursor.getString(NewEventsProjectionIndexes.OriginatorAddress.ordinal()));
        // The type integer indexes EventType.values(), so it must be a stored ordinal.
        event.setType(ConversationEvent.EventType.values()
                [cursor.getInt(NewEventsProjectionIndexes.Type.ordinal())]);
        event.setSubtype(cursor.getInt(NewEventsProjectionIndexes.Subtype.ordinal()));
        event.setTimestamp(cursor.getLong(NewEventsProjectionIndexes.Timestamp.ordinal()));
        // Booleans are stored as integers, and any value above 0 reads as true.
        event.setMissed(cursor.getInt(NewEventsProjectionIndexes.Missed.ordinal()) > 0);
        event.setIsFromPortal(cursor.getInt(NewEventsProjectionIndexes.isFromPortal.ordinal()) > 0);
        event.setControlMessageData(
                cursor.getString(NewEventsProjectionIndexes.ControlMessageData.ordinal()));
        event.setConversationId(cursor.getLong(NewEventsProjectionIndexes.ConversationId.ordinal()));
        // A NULL crowd_id becomes -1, the same no-crowd value that
        // selectActiveLiveLocationEntriesByAddress checks on conversations.
        event.setCrowdId(
                (!cursor.isNull(NewEventsProjectionIndexes.CrowdId.ordinal())) ?
                        cursor.getLong(NewEventsProjectionIndexes.CrowdId.ordinal()) :
                        -1);
        // Media is attached only when media_id is non-null, and only remote id, text and path are
        // available in this projection.
        if (!cursor.isNull(NewEventsProjectionIndexes.MediaId.ordinal())) {
            RemoteMedia rm= new RemoteMedia();
            rm.setId(cursor.getLong(NewEventsProjectionIndexes.MediaId.ordinal()));
            rm.setRemoteId(cursor.getString(NewEventsProjectionIndexes.MediaRemoteId.ordinal()));
            rm.setText(cursor.getString(NewEventsProjectionIndexes.Text.ordinal()));
            rm.setPath(cursor.getString(NewEventsProjectionIndexes.Path.ordinal()));
            event.setMedia(rm);
        }
        return event;
    }

    /*
     * Returns the newest/most recent Push-to-Talk event
     */
    public ConversationEvent getNewestPttEvent(final  Context context,
                                               final Conversation conversation) {
        // Returns null when no Call-type event matches; the result holds only base columns, with
        // no media, location or status attached.
        ConversationEvent event = null;
        Cursor cursor = null;
        String selection = "type" +" = "
                + ConversationEvent.EventType.Call.ordinal();
        // The newest-events URI together with the conversation id parameter decides which row
        // comes first; only that first row is read.
        Uri queryUri =  NdmContract.CONVERSATION_EVENTS_NEWEST_URI
                .buildUpon()
                .appendQueryParameter(
                        "conversation_id",
                        String.valueOf(conversation.getId()))
                .build();
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(
                    queryUri,
                    EVENT_PROJECTION,
                    selection,
                    null,
                    null);
            if(cursor != null && cursor.moveToNext()) {
                event = getEvent(cursor);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return event;
    }

    /*
     * Returns the newest/most recent Push-to-Talk event
     */
    public ConversationEvent getNewestPttEvent(final Context context, final String address) {
        // getConversation is called with false, and a missing conversation yields null rather than
        // a query.
        ConversationDAO conversationDAO = new ConversationDAO();
        Conversation conversation = conversationDAO.getConversation(context, address, false);
        if (conversation != null) {
            return getNewestPttEvent(context, conversation);
        }
        return null;
    }

    /*
     * Retrieves all CompleteEvents of the specified event type
     */
    public List<ConversationEvent> getContentEvents(Context context, ConversationEvent.EventType eventType){
        // The type is bound as its ordinal string; status rows are merged by getCompleteEvent, so
        // each event appears once.
        List<ConversationEvent> eventList = null;

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                NdmContract.CONVERSATION_EVENTS_VIEW_URI,
                COMPLETE_EVENT_PROJECTION,
                "type=?",
                new String[]{Integer.toString(eventType.ordinal())},
                null);

        if (cursor != null) {
            try {
                eventList = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    ConversationEvent event = getCompleteEvent(cursor);
                    eventList.add(event);
                }
            } finally {
                cursor.close();
            }
        }
        return (eventList == null) ? Collections.<ConversationEvent>emptyList() : eventList;
    }

    /*
     * Retrieves a CompleteEvent of the specified type, based on the remote ID
     */
    public ConversationEvent getContentEvent(Context context, String remoteId, ConversationEvent.EventType eventType){
        ConversationEvent event = null;
        String column;
        String queryArg = "?";
        String[] selectionArgs = {remoteId};
        // Picks the view column to match: Media uses media_remote_id, Location uses
        // location_remote_id, LiveLocation uses live_location_id; any other type throws
        // InvalidParameterException before the query runs.
        switch (eventType) {
            case Media:
                column = "media_remote_id";
                break;
            case Location:
                column = "location_remote_id";
                break;
            case LiveLocation:
                column = "live_location_id";
                break;
            default:
                throw new InvalidParameterException("Type must be either RemoteMedia, or Location");
        }
        String selection = column  + " = " + queryArg;

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                NdmContract.CONVERSATION_EVENTS_VIEW_URI,
                COMPLETE_EVENT_PROJECTION,
                selection,
                selectionArgs,
                null);
        if (cursor != null) {
            try{
                // Only the first matching event is returned, with its status rows merged; no match
                // gives null.
                if (cursor.moveToFirst()) {
                    event = getCompleteEvent(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return event;
    }

    /*
     * Support method for saving new media information at database
     */
    public boolean addMedia(
            Context context,
            String address,
            ConversationEvent event,
            RemoteMedia media,
            EventStatus.Status status) {
        // The media row is inserted first so its id can be stored on the event; if it fails, no
        // event is added.
        MediaDAO mediaDAO = new MediaDAO();
        boolean success = mediaDAO.addMedia(context, media);
        if (success) {
            event.setMediaId(media.getId());
            event.setMedia(media);
            // Goes through the private overload, so the given status is recorded for the
            // recipients.
            success = addEvent(context, address, event, status);
        }
        return success;
    }

    /*
     * Support method for saving new media information at database
     */
    public boolean addEvent(
            Context context,
            String address,
            ConversationEvent event,
            Media media) {
        // In both branches the event goes through the three-argument addEvent, so no status rows
        // are written; a null media just adds the event.
        boolean success = true;
        if (media != null) {
            MediaDAO mediaDAO = new MediaDAO();
            success = mediaDAO.addMedia(context, media);
            if (success) {
                event.setMediaId(media.getId());
                event.setMedia(media);
                success = addEvent(context, address, event);
            }
        } else {
            success = addEvent(context, address, event);
        }
        return success;
    }

    /*
     * Support method for saving new location information at database
     */
    public boolean addLocation(
            Context context,
            String address,
            ConversationEvent event,
            LocationInfo location,
            EventStatus.Status status) {
        // The location row is inserted first and its id copied onto the event; a failed insert
        // adds no event.
        LocationDAO locationDAO = new LocationDAO();
        boolean success = locationDAO.addLocation(context, location);
        if (success) {
            event.setLocationId(location.getId());
            event.setLocation(location);
            success = addEvent(context, address, event, status);
        }
        return success;
    }

    /*
     * Support method for saving live location at database
     */
    public boolean addLiveLocation(
            Context context,
            String address,
            ConversationEvent event,
            LiveLocation liveLocation,
            EventStatus.Status status) {
        LiveLocationDao liveLocationDao = new LiveLocationDao();
        long id = liveLocationDao.insertLiveLocation(liveLocation, context);
        // Any id of 0 or below counts as a failed insert, and no event is added then.
        boolean success = id > 0;
        if (success) {
            event.setLiveLocationId(id);
            event.setLiveLocation(liveLocation);
            success = addEvent(context, address, event, status);
        }
        return success;
    }

    /*
     * Generates a simple ContentValues object with the relevant/common information of a
     * ConversationEvent
     */
    private ContentValues getContentValues(ConversationEvent event) {
        // Builds the values shared by insert and update; optional columns are left out rather than
        // set to NULL.
        ContentValues values = new ContentValues();
        values.put("timestamp", event.getTimestamp());
        // A negative duration leaves the column out, and getEvent then sets no duration when it
        // reads NULL.
        if (event.getDuration() >= 0) {
            values.put("duration", event.getDuration());
        }
        // Enums are stored by ordinal, so reordering EventDirection or EventType changes the
        // meaning of stored rows.
        values.put("direction", event.getDirection().ordinal());
        values.put("missed", event.isMissed());
        values.put("type", event.getType().ordinal());
        values.put("subtype", event.getSubtype());
        values.put("originator_address", event.getOriginatorAddress());
        values.put("control_message_data", event.getControlMessageData());
        values.put("is_new", event.isNewEvent());
        values.put("is_forward", event.isForwarded());
        values.put("is_from_portal", event.getIsFromPortal());
        values.put("conversation_id", event.getConversationId());
        // Ids below 0 mean no attached content, so these columns are left out, and getEvent skips
        // them when they are NULL.
        if (event.getLocationId() >= 0) {
            values.put("location_id", event.getLocationId());
        }
        if (event.getMediaId() >= 0) {
            values.put("media_id", event.getMediaId());
        }
        if (event.getLiveLocationId() >= 0) {
            values.put("live_location_id", event.getLiveLocationId());
        }
        // number_of_streamed is written only for the AutoVoiceNotes subtype, and getEvent reads it
        // under the same test.
        if (event.getSubtype() == ConversationEvent.EventMediaSubtype.AutoVoiceNotes.ordinal()) {
            values.put("number_of_streamed", event.getNumberOfStreamed());
        }
        return values;
    }

    /*
     * Returns a ConversationEvent object from a cursor. Note, it creates a new ConversationEvent
     * each time.
     */
    public ConversationEvent getEvent(Cursor cursor) {
        // Reads by EventProjectionIndexes, so it works on cursors built with EVENT_PROJECTION or
        // COMPLETE_EVENT_PROJECTION, whose first 17 columns match.
        ConversationEvent event = new ConversationEvent();
        event.setId(cursor.getLong(EventProjectionIndexes.Id.ordinal()));
        event.setTimestamp(cursor.getLong(EventProjectionIndexes.Timestamp.ordinal()));

        if (!cursor.isNull(EventProjectionIndexes.Duration.ordinal())) {
            event.setDuration(cursor.getLong(EventProjectionIndexes.Duration.ordinal()));
        }
        // The stored integer indexes EventDirection.values(), so a value outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        event.setDirection(ConversationEvent.EventDirection.values()[cursor.getInt(EventProjectionIndexes.Direction.ordinal())]);
        event.setMissed(cursor.getInt(EventProjectionIndexes.Missed.ordinal()) > 0);
        event.setNewEvent(cursor.getInt(EventProjectionIndexes.IsNew.ordinal()) > 0);
        event.setForwarded(cursor.getInt(EventProjectionIndexes.IsForward.ordinal()) > 0);
        event.setIsFromPortal(cursor.getInt(EventProjectionIndexes.IsFromPortal.ordinal()) > 0);
        event.setType(ConversationEvent.EventType.values()[cursor.getInt(EventProjectionIndexes.Type.ordinal())]);
        event.setSubtype(cursor.getInt(EventProjectionIndexes.Subtype.ordinal()));
        event.setOriginatorAddress(
                cursor.getString(EventProjectionIndexes.OriginatorAddress.ordinal()));
        event.setControlMessageData(
                cursor.getString(EventProjectionIndexes.ControlMessageData.ordinal()));
        event.setConversationId(cursor.getLong(EventProjectionIndexes.ConversationId.ordinal()));
        // Nullable id columns are set only when present, leaving the ConversationEvent defaults
        // otherwise.
        if (!cursor.isNull(EventProjectionIndexes.MediaId.ordinal())) {
            event.setMediaId(cursor.getLong(EventProjectionIndexes.MediaId.ordinal()));
        }
        if (!cursor.isNull(EventProjectionIndexes.LocationId.ordinal())) {
            event.setLocationId(cursor.getLong(EventProjectionIndexes.LocationId.ordinal()));
        }
        if (!cursor.isNull(EventProjectionIndexes.LiveLocationId.ordinal())) {
            // A stored 0 means there is no live location
            long liveLocationId = cursor.getLong(
                    EventProjectionIndexes.LiveLocationId.ordinal());
            if (liveLocationId == 0) {
                liveLocationId = -1;
            }
            event.setLiveLocationId(liveLocationId);
        }
        // Mirrors getContentValues, so number_of_streamed is read only for AutoVoiceNotes.
        if (event.getSubtype() == ConversationEvent.EventMediaSubtype.AutoVoiceNotes.ordinal()) {
            event.setNumberOfStreamed(cursor.getLong(EventProjectionIndexes.NumberOfStreamed.ordinal()));
        }
        return event;
    }

    /*
     * Retrieves a cursor with the information related to a specified event id
     */
    public Cursor getEvent(Context context, long id) {
        // Returns an open cursor over the single event row in EVENT_PROJECTION order; the caller
        // must close it.
        Uri uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_EVENTS_URI, id);

        ContentResolver resolver = context.getContentResolver();
        return resolver.query(uri, EVENT_PROJECTION, null, null, null);
    }
    /*
     * Select a Live Location session by session id and originator address
     */

    public ConversationEvent selectLiveLocationBySessionIdAndAddress(String sessionId,
                                                                     String address,
                                                                     Context context) {
        // Matches on both session number and originator, since several originators can share one
        // session id.
        ContentResolver resolver = context.getContentResolver();

        String mSelection = "session_number = ? AND originator_address = ?";
        String[] mSelectionArgs = {sessionId, address};

        ConversationEvent event = null;
        //Does a query against the table and returns a Cursor object
        Cursor mCursor = resolver.query(NdmContract.CONVERSATION_EVENTS_VIEW_URI,
                COMPLETE_EVENT_PROJECTION, mSelection, mSelectionArgs, null);
        // If the Cursor is empty, the provider found no matches
        if (mCursor != null && mCursor.getCount() > 0) {
            /*
             * Note that a null value is not the same as an empty Cursor.
             * Test to make sure the returned Cursor contains data before
             * trying to read it.
             */
            try {
                // Only the first matching event is converted, with consecutive status rows merged;
                // an empty or null cursor gives null.
                mCursor.moveToFirst();
                event = this.getCompleteEvent(mCursor);
            } finally {
                mCursor.close();
            }
        }
        return event;
    }


    /**
     * Rows with a non-null session_number are treated as live-location events of the conversation.
     */
    public ArrayList<LiveLocation> selectLiveLocationsByConversationId(Integer conversationId,
                                                                              Context context) {
        ContentResolver resolver = context.getContentResolver();

        String mSelection = "conversation_id = ? AND session_number IS NOT NULL";
        String[] mSelectionArgs = {conversationId.toString()};

        ArrayList<LiveLocation> liveLocations = new ArrayList<>();
        //Does a query against the table and returns a Cursor object
        Cursor mCursor = resolver.query(NdmContract.CONVERSATION_EVENTS_VIEW_URI,
                COMPLETE_EVENT_PROJECTION, mSelection, mSelectionArgs, null);
        // If the Cursor is empty, the provider found no matches
        if (mCursor != null && mCursor.getCount()>0) {
            /*
             * Note that a null value is not the same as an empty Cursor.
             * Test to make sure the returned Cursor contains data before
             * trying to read it.
             */
            try {
                while(mCursor.moveToNext()) {
                    // Each cursor row yields one LiveLocation; unlike getCompleteEvent, status
                    // rows are not merged here.
                    liveLocations.add(getLiveLocationFromConversationEventsViewColumns(mCursor));
                }

            } finally {
                mCursor.close();
            }
        }
        return liveLocations;
    }

    /*
     * Checks whether I'm sharing any Live Location
     */

    public boolean haveActiveLiveLocations(Context context) {
        boolean haveLiveLocations = false;
        // The local dispatch id is compared with originator_address to find sessions started on
        // this device.
        String dispatchId = MainApp.getInstance().ipDispatch.getDispatchId();

        ContentResolver resolver = context.getContentResolver();

        String mSelection = "session_number IS NOT NULL AND originator_address = ?";
        String[] mSelectionArgs = {dispatchId};

        Cursor mCursor = resolver.query(NdmContract.CONVERSATION_EVENTS_VIEW_URI,
                COMPLETE_EVENT_PROJECTION, mSelection, mSelectionArgs, null);
        // True when at least one row has a session number; the cursor is closed on both outcomes.
        if (mCursor != null && mCursor.getCount()>0) {
            haveLiveLocations = true;
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return haveLiveLocations;
    }

    /*
     * Select the active Live Locations shared by the given address
     */

    public List<LiveLocation> selectActiveLiveLocationsByAddress(String originatorAddress,
                                                                        Context context) {
        // Same filter as haveActiveLiveLocations, but for any originator and returning the rows as
        // LiveLocation objects.
        ContentResolver resolver = context.getContentResolver();

        String mSelection = "session_number IS NOT NULL AND originator_address = ?";
        String[] mSelectionArgs = {originatorAddress};

        ArrayList<LiveLocation> liveLocations = new ArrayList<>();

        //Does a query against the table and returns a Cursor object
        Cursor mCursor = resolver.query(NdmContract.CONVERSATION_EVENTS_VIEW_URI,
                COMPLETE_EVENT_PROJECTION, mSelection, mSelectionArgs, null);
        // If the Cursor is empty, the provider found no matches
        if (mCursor != null && mCursor.getCount()>0) {
            /*
             * Note that a null value is not the same as an empty Cursor.
             * Test to make sure the returned Cursor contains data before
             * trying to read it.
             */
            try {
                while(mCursor.moveToNext()) {
                    liveLocations.add(getLiveLocationFromConversationEventsViewColumns(mCursor));
                }

            } finally {
                mCursor.close();
            }
        }
        return liveLocations;
    }

    /*
     * Select the active Live Location entries shared by the given address, newest first
     */

    public List<LiveLocationEntry> selectActiveLiveLocationEntriesByAddress(String originator,
                                                                            Context context) {

        ContentResolver resolver = context.getContentResolver();

        String mSelection = "session_number IS NOT NULL AND originator_address = ?";
        String[] mSelectionArgs = {originator};
        // Newest events first, by event timestamp.
        String orderBy = "timestamp DESC";

        // Keeps cursor order while dropping entries that LiveLocationEntry's equals and hashCode
        // treat as repeats.
        Set<LiveLocationEntry> liveLocations = new LinkedHashSet<>();

        //Does a query against the table and returns a Cursor object
        Cursor mCursor = resolver.query(NdmContract.CONVERSATION_EVENTS_VIEW_URI,
                COMPLETE_EVENT_PROJECTION, mSelection, mSelectionArgs, orderBy);
        // If the Cursor is empty, the provider found no matches
        ConversationDAO conversationDao = new ConversationDAO();
        CrowdDAO crowdDao = new CrowdDAO();
        if (mCursor != null && mCursor.getCount()>0) {
            /*
             * Note that a null value is not the same as an empty Cursor.
             * Test to make sure the returned Cursor contains data before
             * trying to read it.
             */
            try {
                while(mCursor.moveToNext()) {
                    LiveLocation liveLocation = getLiveLocationFromConversationEventsViewColumns(mCursor);
                    // The entry's timestamp is the event timestamp, not the live location's
                    // last_updated.
                    Long timestamp = mCursor.getLong(mCursor.getColumnIndex("timestamp"));
                    Long id = mCursor.getLong(mCursor.getColumnIndex("conversation_id"));

                    // Looks up the owning conversation for each row; its result is used without a
                    // null check.
                    Conversation conversation = conversationDao.getConversation(context, id);
                    String conversationGroup = null;
                    // A crowd id of -1 marks a non-crowd conversation, which keeps a null group
                    // name; otherwise the crowd's alias is used.
                    if (conversation.getCrowdId()!=-1) {
                        Crowd crowd = crowdDao.getCrowd(context,conversation.getCrowdId(),false);
                        conversationGroup = crowd.getAlias();
                    }
                    String convAddress = conversation.getAddress();
                    LiveLocationEntry liveLocationEntry = new LiveLocationEntry(conversationGroup,
                            convAddress,timestamp,null,liveLocation);
                    liveLocations.add(liveLocationEntry);
                }

            } finally {
                mCursor.close();
            }
        }
        // Copies the set into a list in insertion order, so newest-first ordering survives.
        return new ArrayList<>(liveLocations);
    }
    /*
     * Select the Live Locations of a session, keyed by originator address
     */

    public HashMap<String,LiveLocation> selectLiveLocationsBySessionId(String sessionId, Context context) {
        // Collects every originator's live location for one session.
        ContentResolver resolver = context.getContentResolver();

        String mSelection = "session_number = ?";
        String[] mSelectionArgs = {sessionId};

        HashMap<String,LiveLocation> liveLocations = new HashMap<>();

        //Does a query against the table and returns a Cursor object
        Cursor mCursor = resolver.query(NdmContract.CONVERSATION_EVENTS_VIEW_URI,
                COMPLETE_EVENT_PROJECTION, mSelection, mSelectionArgs, null);
        // If the Cursor is empty, the provider found no matches
        if (mCursor != null && mCursor.getCount()>0) {
            /*
             * Note that a null value is not the same as an empty Cursor.
             * Test to make sure the returned Cursor contains data before
             * trying to read it.
             */
            try {
                while(mCursor.moveToNext()) {
                    LiveLocation liveLocation = getLiveLocationFromConversationEventsViewColumns(mCursor);
                    String originatorAddress = mCursor.getString(mCursor.getColumnIndex("originator_address"));
                    // Keyed by originator, so a later row for the same originator replaces an
                    // earlier one.
                    liveLocations.put(originatorAddress,liveLocation);
                }

            } finally {
                mCursor.close();
            }
        }
        return liveLocations;
    }

    /**
     * Returns the session_number of the first matching row, or "" when the cursor is null or
     * empty.
     */
    public String getActiveCurrentSession(Context context, long conversationId) {
        ContentResolver resolver = context.getContentResolver();

        String selection = "conversation_id = ? AND session_number IS NOT NULL";
        String[] selectionArgs = {String.valueOf(conversationId)};
        Cursor mCursor =resolver.query(
                NdmContract.CONVERSATION_EVENTS_VIEW_URI,
                COMPLETE_EVENT_PROJECTION,
                selection,
                selectionArgs,
                null);
        String sessionNumber = "";
        // On an empty cursor isAfterLast is true, so the empty default is kept.
        if (mCursor != null && !mCursor.isAfterLast()){
            mCursor.moveToFirst();
            sessionNumber = mCursor.getString(mCursor.getColumnIndex("session_number"));
        }
        if (mCursor!=null){
            mCursor.close();
        }
        return sessionNumber;
    }

    /*
     * Ends the Live Location session of each given ufmi, keeping its last coordinates
     */

    public Boolean updateBundleLiveLocation(ArrayList<LocationByUfmi> bundleLocations, String sessionId, Context context) {
        // Collects the live-location ids of each ufmi in the session, then ends those sessions by
        // batch-updating the live-location rows to clear session_number and store the last
        // coordinates.
        Boolean success = false;
        StringBuilder bulkQueryUfmi = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<>();
        // The session id goes first so it binds to the leading "session_number = ?" placeholder.
        selectionArgs.add(sessionId);

        Map<String, LocationByUfmi> bundle = new HashMap<String, LocationByUfmi>();

        for (LocationByUfmi liveLocation : bundleLocations){
            // A repeated ufmi replaces the earlier map entry but still adds a placeholder and an
            // argument.
            bundle.put(liveLocation.getUfmi(),liveLocation);
            bulkQueryUfmi.append("?,");
            selectionArgs.add(liveLocation.getUfmi());
        }
        // Drops the trailing comma, e.g. three ufmis give "?,?,?"; an empty list would call
        // deleteCharAt(-1) and throw, so at least one location is required.
        bulkQueryUfmi.deleteCharAt(bulkQueryUfmi.length()-1);

        String mSelection = "session_number = ? AND " +
                "originator_address IN (" +
                bulkQueryUfmi.toString() + ")";

        //Does a query against the table and returns a Cursor object
        Cursor mCursor = context.getContentResolver().query(NdmContract.CONVERSATION_EVENTS_VIEW_URI,
                COMPLETE_EVENT_PROJECTION, mSelection, selectionArgs.toArray(new String[0]), null);
        // If the Cursor is empty, the provider found no matches
        try {
            if (mCursor != null){
                mCursor.moveToFirst();
                while (!mCursor.isAfterLast()) {
                    // getCompleteEvent may advance over status rows and then step back, so the
                    // following moveToNext reaches the next event.
                    ConversationEvent conversationEvent = getCompleteEvent(mCursor);
                    LocationByUfmi locationByUfmi;
                    if (conversationEvent != null){
                        // The originator address maps back to the bundle entry, which accumulates
                        // every live-location id found for that ufmi.
                        locationByUfmi = bundle.get(conversationEvent.getOriginatorAddress());
                        locationByUfmi.addLiveLocationId(conversationEvent.getLiveLocationId());
                        mCursor.moveToNext();

                    }
                }

                Uri uri = NdmContract.LIVE_LOCATION_URI;
                ContentValues values = new ContentValues();
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                String latitude, longitude;
                for (LocationByUfmi liveLocation : bundleLocations) {
                    // Coordinates are written as their string forms.
                    latitude = liveLocation.getLatitude() + "";
                    longitude = liveLocation.getLongitude() + "";

                    // Clearing session_number is what ends the session; the other queries in this
                    // class treat a non-null session_number as active.
                    values.putNull("session_number");
                    values.put("latitude", latitude);
                    values.put("longitude", longitude);
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
                    builder.withValues(values);
                    // The text returned by getIdsForQuery is appended directly after "_id IN ", so
                    // it has to be a complete parenthesised SQL list.
                    builder.withSelection("_id IN " + bundle.get(liveLocation.getUfmi()).getIdsForQuery(), null);
                    operations.add(builder.build());
                }
                // All updates go to the provider as one batch under the same authority used by
                // deleteEvents.
                ContentProviderResult[] provResults = context.getContentResolver().applyBatch(
                        "com.motorola.ptt.data.v2.com.motorola.ptt", operations);
                success = true;
                // Success requires every update to touch exactly one row; a ufmi whose list holds
                // two ids gives a count of 2 and a false result.
                for (int i = 0; i < provResults.length && success; i++) {
                    success = (provResults[i].count == 1);
                }
            }
        } catch (OperationApplicationException | RemoteException e) {
            // Batch failures are only logged, and the method returns false.
            OLog.e(TAG,"Couldn't update live locations sessions.");
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return success;
    }

    /*
     * Returns the live location id of a ufmi in a session, or -1 if none
     */

    public long getLiveLocationId(Context context, String sessionId, String ufmi) {
        // Matches the ufmi against status_address, the recipient column, not originator_address.
        ContentResolver resolver = context.getContentResolver();

        String mSelection = "status_address = ? AND session_number = ?";
        String[] mSelectionArgs = {ufmi, sessionId};

        //Does a query against the table and returns a Cursor object
        Cursor mCursor = resolver.query(NdmContract.CONVERSATION_EVENTS_VIEW_URI,
                COMPLETE_EVENT_PROJECTION, mSelection, mSelectionArgs, null);

        long event = -1;
        // If the Cursor is empty, the provider found no matches
        if (mCursor != null) {
            /*
             * Note that a null value is not the same as an empty Cursor.
             * Test to make sure the returned Cursor contains data before
             * trying to read it.
             */
            try {
                // An empty cursor reports isAfterLast as true, so -1 is kept; otherwise the last
                // matching row's live_location_id is returned.
                if (!mCursor.isAfterLast()) {
                    mCursor.moveToLast();
                    event = mCursor.getLong(mCursor.getColumnIndex("live_location_id"));
                }
            } finally {
                mCursor.close();
            }
        }
        return event;
    }

    /**
     * The id is compared with live_location_id, and the local dispatch id must be the originator.
     */
    public boolean isMyLiveLocation(Context context, long eventId) {
        boolean isMine;
        ContentResolver resolver = context.getContentResolver();

        String mSelection = "live_location_id = " + eventId +
                " AND originator_address = ?";
        String[] mSelectionArgs = {MainApp.getInstance().ipDispatch.getDispatchId()};


        //Does a query against the table and returns a Cursor object
        Cursor mCursor = resolver.query(NdmContract.CONVERSATION_EVENTS_VIEW_URI,
                COMPLETE_EVENT_PROJECTION, mSelection, mSelectionArgs, null);

        // If the Cursor is empty, the provider found no matches
        if (mCursor != null) {
            /*
             * Note that a null value is not the same as an empty Cursor.
             * Test to make sure the returned Cursor contains data before
             * trying to read it.
             */
            try {
                // On a fresh cursor isAfterLast is false only when there is at least one row, so
                // this is true exactly when a match exists.
                isMine = !mCursor.isAfterLast();
            } finally {
                mCursor.close();
            }
        } else {
            isMine = false;
        }
        return isMine;
    }

    /**
     * Reads columns by name through getColumnIndex rather than by ordinal, takes last_updated as
     * the timestamp, and does not turn a stored id of 0 into -1 as getEvent does.
     */
    private LiveLocation getLiveLocationFromConversationEventsViewColumns(Cursor mCursor){
        long liveLocationId = mCursor.getLong(mCursor.getColumnIndex("live_location_id"));

        double latitude = mCursor.getDouble(mCursor.getColumnIndex("live_location_latitude"));
        double longitude = mCursor.getDouble(mCursor.getColumnIndex("live_location_longitude"));

        long timestamp = mCursor.getLong(mCursor.getColumnIndex("last_updated"));
        int duration = mCursor.getInt(mCursor.getColumnIndex("live_location_duration"));

        String sessionId =  mCursor.getString(mCursor.getColumnIndex("session_number"));

        LiveLocation liveLocation = new LiveLocation(latitude, longitude, timestamp, duration, sessionId);
        liveLocation.setLiveLocationId(liveLocationId);
        return liveLocation;
    }

}
