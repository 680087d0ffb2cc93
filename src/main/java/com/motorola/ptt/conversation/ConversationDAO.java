/*
 * Reads and writes conversation rows through the content resolver, mapping each cursor row to a
 * Conversation or RecentConversation by fixed column positions. An address lookup can insert a
 * missing row, linking a crowd address to its crowd id. Before an update, the stored row is merged
 * in when its last event timestamp is later, so an older in-memory copy does not roll that row
 * back. Deletes remove events through ConversationEventDAO before the conversation rows, and skip
 * the conversation delete once any event delete fails. The recent list comes back newest first,
 * with contact display names filled in when contact access is granted.
 */
package com.motorola.ptt.conversation;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;

import java.util.ArrayList;
import java.util.List;

public class ConversationDAO {

    /**
     * Ordinals are column positions in CONVERSATION_PROJECTION, so both must keep the same order;
     * for example CrowdId.ordinal() is 2, which selects "crowd_id".
     */
    public static enum ConversationProjectionIndexes {
        Id,
        Address,
        CrowdId,
        LastEventTimestamp
    }

    public static final String[] CONVERSATION_PROJECTION = { "_id", "address",
        "crowd_id", "last_event_timestamp", };

    /**
     * Inserts the row and copies the id parsed from the returned uri into the conversation. A null
     * uri leaves the id unchanged and returns false, and a parsed id below zero also returns
     * false.
     */
    public boolean addConversation(Context context, Conversation conversation) {

        Uri uri = context.getContentResolver().insert(NdmContract.CONVERSATION_URI,
                getContentValues(conversation));
        if (uri != null) {
            conversation.setId(ContentUris.parseId(uri));
        }

        return (uri != null && conversation.getId() >= 0);
    }

    public Conversation getConversation(Context context, String address, boolean create) {

        // The address goes in as a query parameter rather than a path segment, so the provider is
        // left to filter on it; only the first returned row is used.
        Uri uri = NdmContract.CONVERSATION_URI.buildUpon().appendQueryParameter("address", address)
            .build();

        Conversation conversation = null;
        Cursor cursor = null;

        try {

            cursor = context.getContentResolver().query(uri, CONVERSATION_PROJECTION, null, null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                conversation = getConversation(cursor);
            }
            else if (create) {
                conversation = new Conversation();
                conversation.setAddress(address);
                //link crowd conversations to their crowd
                if (PttUtils.isValidCrowdAddress(address)) {
                    // The crowd is looked up with create set to false, so a conversation never
                    // causes a crowd row to be inserted here.
                    conversation.setCrowdId(new CrowdDAO().getCrowd(context, address, false).getId());
                }

                // If the insert fails, the address is read again without creation, so an existing
                // row for it is returned. That second call cannot recurse further, and it yields
                // null if still nothing matches.
                if (!addConversation(context, conversation)) {
                    conversation = getConversation(context, address, false);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return conversation;
    }

    /**
     * Same as the three-argument lookup with create set to true, so a missing conversation is
     * inserted.
     */
    public Conversation getConversation(Context context, String address) {
        return getConversation(context, address, true);
    }

    /**
     * Looks up by row id and never creates; returns null when no row has that id or the query
     * returns no cursor.
     */
    public Conversation getConversation(Context context, long id) {

        Conversation conversation = null;
        Cursor cursor = null;

        try {

            cursor = context.getContentResolver().query(
                    ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, id), CONVERSATION_PROJECTION, null, null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                conversation = getConversation(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return conversation;
    }

    /**
     * Refreshes first, then writes address, timestamp and crowd id to the row with the
     * conversation's id. Example: local timestamp 100 and stored 200 means stored 200 and the
     * stored crowd id are written back over the local ones. Returns true only if exactly one row
     * changed.
     */
    public boolean updateConversation(Context context, Conversation conversation) {
        Uri uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, conversation.getId());

        //check latest conversation in database
        refreshConversation(context, conversation);
        int count = context.getContentResolver().update(uri, getContentValues(conversation), null,
                null);
        return count == 1;
    }
    /**
     * Copies the stored timestamp and crowd id into the given conversation
     * when the stored conversation is newer.
     * @param context
     * @param conversation conversation to updated
     */
    private void refreshConversation(Context context, Conversation conversation) {
        // When no row has this id the conversation is left as it was.
        Uri uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, conversation.getId());
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, CONVERSATION_PROJECTION, null, null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                Conversation newConv = getConversation(cursor);
                // Strictly later only: equal timestamps keep the local timestamp and crowd id.
                if (newConv.getLastEventTimestamp() > conversation.getLastEventTimestamp()) {
                    conversation.setLastEventTimestamp(newConv.getLastEventTimestamp());
                    conversation.setCrowdId(newConv.getCrowdId());
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Clears ContentManager cache files when an instance exists, deletes every event one by one
     * through ConversationEventDAO, then deletes all conversation rows only if every event delete
     * reported success.
     */
    public void deleteAllConversations(Context context) {
        boolean allDeleted = true;

        ContentManager contentManager = ContentManager.getInstance();
        if (contentManager != null) {
            contentManager.clearCacheFiles();
        }

        Cursor cursor = context.getContentResolver().query(NdmContract.CONVERSATION_EVENTS_URI,
                ConversationEventDAO.EVENT_PROJECTION, null, null, null);

        if (cursor != null) {

            try {

                ConversationEventDAO dao = new ConversationEventDAO();

                // On an empty cursor isAfterLast is already true, so the loop body is skipped and
                // allDeleted stays true, letting the conversation rows be deleted.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // The && short-circuits, so after the first failed delete no further
                    // deleteEvent calls are made, though the loop still walks the remaining rows.
                    allDeleted = allDeleted && dao.deleteEvent(context, dao.getEvent(cursor));
                    cursor.moveToNext();
                }

            }
            finally {
                cursor.close();
            }
        }

        if (allDeleted) {
            context.getContentResolver().delete(NdmContract.CONVERSATION_URI, null, null);
        }
    }

    /**
     * Only events of this conversation that reference media, a location or a live location are
     * deleted one by one here; other events are not touched by this method. Returns true only if
     * each of those deletes succeeded and exactly one conversation row was removed.
     */
    public boolean deleteConversation(Context context, Conversation conversation) {
        boolean isConversationDeleted = true;

        String[] selectionArgs = new String[] {
            String.valueOf(conversation.getId())
        };

        Cursor cursor=null;
        try {
            // The selection keeps rows with this conversation id and at least one non-null
            // media_id, location_id or live_location_id; the id is bound through selectionArgs.
            cursor = context.getContentResolver().query(NdmContract.CONVERSATION_EVENTS_URI,
                    ConversationEventDAO.EVENT_PROJECTION, "conversation_id"
                    + " = ? AND (" + "media_id" + " IS NOT NULL OR "
                    + "location_id" + " IS NOT NULL OR "
                    + "live_location_id" + " IS NOT NULL)", selectionArgs,
                    null);



            if (cursor != null && cursor.moveToFirst()) {
                ConversationEventDAO dao = new ConversationEventDAO();

                while (!cursor.isAfterLast()) {
                    isConversationDeleted = isConversationDeleted
                            && dao.deleteEvent(context, dao.getEvent(cursor));

                    cursor.moveToNext();
                }
            }

            Uri uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, conversation.getId());
            // Short-circuits: if any event delete failed, the conversation row delete is never
            // issued and false is returned.
            isConversationDeleted = isConversationDeleted
                                    && context.getContentResolver().delete(uri, null, null) == 1;


        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return isConversationDeleted;
    }

    /**
     * Refreshing first means the comparison uses the stored crowd id whenever the stored row is
     * newer; the update runs only when the crowd id actually changes.
     */
    public void setCrowdId(Context context, Conversation conversation, long crowdId) {
        refreshConversation(context, conversation);
        if (conversation.getCrowdId() != crowdId) {
            conversation.setCrowdId(crowdId);
            updateConversation(context, conversation);
        }
    }

    /**
     * The id is never written. A negative crowd id leaves out the crowd_id column entirely, so
     * such a value is never stored.
     */
    private static ContentValues getContentValues(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("address", conversation.getAddress());
        values.put("last_event_timestamp", conversation.getLastEventTimestamp());
        if (conversation.getCrowdId() >= 0) {
            values.put("crowd_id", conversation.getCrowdId());
        }
        return values;
    }

    /**
     * Reads the cursor's current row, which must be laid out as CONVERSATION_PROJECTION. A NULL
     * crowd_id skips setCrowdId, so the Conversation keeps its own initial crowd id.
     */
    public static Conversation getConversation(Cursor cursor) {

        Conversation conversation = new Conversation();
        conversation.setId(cursor.getLong(ConversationProjectionIndexes.Id.ordinal()));
        conversation.setAddress(cursor.getString(ConversationProjectionIndexes.Address.ordinal()));
        if (!cursor.isNull(ConversationProjectionIndexes.CrowdId.ordinal())) {
            conversation.setCrowdId(cursor.getLong(
                    ConversationProjectionIndexes.CrowdId.ordinal()));
        }
        conversation.setLastEventTimestamp(cursor.getLong(
                ConversationProjectionIndexes.LastEventTimestamp.ordinal()));

        return conversation;
    }

    /**
     * Ordinals are column positions in RECENT_CONVERSATION_PROJECTION and are read by
     * getRecentConversation.
     */
    public enum RecentConversationProjectionIndexes {
        Id,
        Address,
        Timestamp,
        Duration,
        Direction,
        Missed,
        Type,
        Subtype,
        OriginatorAddress,
        ControlMessageData,
        IsNew,
        IsFromPortal,
        CrowdAlias,
        CrowdOwner,
        MediaId,
        MediaRemoteId,
        Text,
        Path,
        CrowdIsEnterprise,
        CrowdIsBroadcast
    }

    /**
     * Column order must match RecentConversationProjectionIndexes ordinals. Index 0 is the
     * conversation id and index 14 (MediaId) is the media id.
     */
    public static final String[] RECENT_CONVERSATION_PROJECTION = { "_id",
        "address", "last_event_timestamp", "duration",
        "direction", "missed", "type",
        "subtype", "originator_address", "control_message_data",
        "is_new", "is_from_portal", "alias",
        "owner_address", "media_id",
        "remote_id", "text", "path", "is_enterprise", "is_broadcast" };

    /**
     * Maps the cursor's current row, which must use RECENT_CONVERSATION_PROJECTION order; the Id
     * column is not read. Integer flags count as true when above zero. Each call also runs an
     * EventStatusDAO lookup for the row's address.
     */
    public static RecentConversation getRecentConversation(Context context, Cursor cursor) {

        RecentConversation recentConversation = new RecentConversation();

        recentConversation.setAddress(cursor.getString(
                RecentConversationProjectionIndexes.Address.ordinal()));
        recentConversation.setControlMessageData(cursor.getString(
                RecentConversationProjectionIndexes.ControlMessageData.ordinal()));
        recentConversation.setCrowdAlias(cursor.getString(
                RecentConversationProjectionIndexes.CrowdAlias.ordinal()));
        recentConversation.setCrowdOwnerAddress(cursor.getString(
                RecentConversationProjectionIndexes.CrowdOwner.ordinal()));
        recentConversation.setCrowdIsEnterprise(cursor.getInt(
                RecentConversationProjectionIndexes.CrowdIsEnterprise.ordinal()) > 0);

        recentConversation.setCrowdIsBroadcast(cursor.getInt(
                RecentConversationProjectionIndexes.CrowdIsBroadcast.ordinal()) > 0);

        // Direction and type are stored as enum ordinals, for example 0 for Incoming and 1 for
        // Outgoing. Reordering those enums changes how stored rows read, and an out-of-range value
        // throws ArrayIndexOutOfBoundsException.
        recentConversation.setDirection(ConversationEvent.EventDirection.values()[
            cursor.getInt(RecentConversationProjectionIndexes.Direction.ordinal())]);
        recentConversation.setDuration(cursor.getLong(
                RecentConversationProjectionIndexes.Duration.ordinal()));
        recentConversation.setHasNewEvents(cursor.getInt(
                RecentConversationProjectionIndexes.IsNew.ordinal()) > 0);
        recentConversation.setIsFromPortal(cursor.getInt(
                RecentConversationProjectionIndexes.IsFromPortal.ordinal()) > 0);
        recentConversation.setMissed(cursor.getInt(
                RecentConversationProjectionIndexes.Missed.ordinal()) > 0);
        recentConversation.setOriginatorAddress(cursor.getString(
                RecentConversationProjectionIndexes.OriginatorAddress.ordinal()));
        recentConversation.setSubtype(cursor.getInt(
                RecentConversationProjectionIndexes.Subtype.ordinal()));
        recentConversation.setTimestamp(cursor.getLong(
                RecentConversationProjectionIndexes.Timestamp.ordinal()));
        recentConversation.setType(ConversationEvent.EventType.values()[cursor.getInt(
                RecentConversationProjectionIndexes.Type.ordinal())]);


        // Media is attached only when media_id is non-null; remote id, text and path are read from
        // the same row.
        if (!cursor.isNull(RecentConversationProjectionIndexes.MediaId.ordinal())) {
            RemoteMedia remoteMedia = new RemoteMedia();
            remoteMedia.setId(cursor.getLong(
                    RecentConversationProjectionIndexes.MediaId.ordinal()));

            remoteMedia.setRemoteId(cursor.getString(
                    RecentConversationProjectionIndexes.MediaRemoteId.ordinal()));

            remoteMedia.setText(cursor.getString(
                    RecentConversationProjectionIndexes.Text.ordinal()));

            remoteMedia.setPath(cursor.getString(
                    RecentConversationProjectionIndexes.Path.ordinal()));
            recentConversation.setMedia(remoteMedia);
        }

        EventStatusDAO eventStatusDAO = new EventStatusDAO();
        recentConversation.setEventStatus(eventStatusDAO.getEventStatusFrom(context,
                recentConversation.getAddress()));

        return recentConversation;
    }

    /**
     * Rows are ordered by last_event_timestamp descending, so the newest conversation comes first.
     * The contact permission is checked once, before the loop.
     */
    public List<RecentConversation> getRecentConversationList(Context context) {

        List<RecentConversation> recentConversations = new ArrayList<>();

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(NdmContract.CONVERSATION_MOST_RECENT_URI,
                    RECENT_CONVERSATION_PROJECTION, null, null,
                    "last_event_timestamp" + " DESC");

            if (cursor != null) {

                boolean isContactPermitted = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

                // A new cursor sits before the first row, so moveToNext visits every row,
                // including the first.
                while (cursor.moveToNext()) {

                    RecentConversation recentConversation = getRecentConversation(context, cursor);
                    String originatorAddress = recentConversation.getOriginatorAddress();
                    String crowdOwnerAddress = recentConversation.getCrowdOwnerAddress();

                    // Names are set only when there is an originator address. Without permission
                    // or a matching contact, each name falls back to the raw address, which for
                    // the crowd owner may be null or empty.
                    if (originatorAddress != null) {
                        Contact originatorContact = null;
                        Contact crowdOwnerContact = null;

                        if (isContactPermitted) {
                            originatorContact = ContactLoadUtils.loadContact(context,
                                    originatorAddress);
                            // The owner lookup is skipped for a null or empty owner address,
                            // leaving that name as the address value itself.
                            if (!TextUtils.isEmpty(crowdOwnerAddress)) {
                                crowdOwnerContact = ContactLoadUtils.loadContact(context,
                                        crowdOwnerAddress);
                            }
                        }

                        recentConversation.setOriginatorName(originatorContact != null
                                ? originatorContact.getDisplayName() : originatorAddress);
                        recentConversation.setCrowdOwnerName(crowdOwnerContact != null
                                ? crowdOwnerContact.getDisplayName() : crowdOwnerAddress);
                    }

                    recentConversations.add(recentConversation);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return recentConversations;
    }

    /**
     * Returns the first row from the last-caller uri as a Conversation, or null when the query
     * returns no cursor or no rows.
     */
    public Conversation getLastCaller(Context context) {
        Conversation lastCaller = null;

        Cursor lastCallerCursor = context.getContentResolver().query(NdmContract.CONVERSATION_LAST_CALLER,
                                                                    CONVERSATION_PROJECTION, null,
                                                                    null, null);
        if (lastCallerCursor != null) {
            try {
                if (lastCallerCursor.moveToNext()) {
                    lastCaller = getConversation(lastCallerCursor);
                }
            } finally {
                lastCallerCursor.close();
            }
        }

        return lastCaller;
    }
}
