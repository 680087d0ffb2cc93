/*
 * Builds, on a background thread, the rows shown for one conversation. It reads the conversation
 * and its events from the DAOs and folds consecutive groupable events into ConversationListItem
 * groups. It inserts a TIME header before the first event and wherever the date changes, and
 * resolves the contacts needed to label rows into a shared cache map. The last delivered result is
 * kept and redelivered on start. Content observers on crowds, conversation events and, with
 * contacts permission, the profile and contacts trigger reloads; the contact observer first
 * discards the cache, and onReset drops the data and unregisters both observers.
 */
package com.motorola.ptt.conversation.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.os.OperationCanceledException;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.ConversationEventUtils;
import com.motorola.ptt.conversation.ui.ConversationListItem.AdapterEventType;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.DateUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationListItemsLoader extends AsyncTaskLoader<ConversationAdapterData> {

    private static final String TAG = ConversationListItemsLoader.class.getSimpleName();

    /**
     * Event id bounds handed to the events cursor query; the short constructor passes -1 for both.
     */
    private final long mFirstEventId;
    private final long mLastEventId;
    /**
     * Forces a reload when crowds or conversation events change; it is registered from
     * loadInBackground.
     */
    private final Loader<ConversationAdapterData>.ForceLoadContentObserver mObserver;
    private final String mConversationAddress;
    private ConversationAdapterData mData;
    private final ContentObserver mContactObserver;

    /**
     * Contact cache keyed by address or dispatch id, filled during each load and passed into the
     * result. It is volatile because the contact observer swaps in a new map on the Handler's
     * thread while loads run on a worker thread.
     */
    private volatile Map<String, Contact> mContactMap;

    public ConversationListItemsLoader(Context context,
            String conversationAddress) {
        this(context, conversationAddress, -1, -1);
    }

    public ConversationListItemsLoader(Context context,
            String conversationAddress, long firstEventId, long lastEventId) {
        super(context);
        mFirstEventId = firstEventId;
        mLastEventId = lastEventId;
        mConversationAddress = conversationAddress;

        mObserver = new ForceLoadContentObserver();
        // new Handler() binds to the looper of the thread running this constructor, so onChange
        // runs there. The fresh empty map makes the next load look every contact up again.
        mContactObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                mContactMap = new HashMap<String, Contact>();
                onContentChanged();
            }
        };
        mContactMap = new HashMap<String, Contact>();
    }

    @Override
    protected void onStartLoading() {
        // Redelivers the cached result at once, then reloads only if an observer flagged a change
        // or nothing has loaded yet.
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public ConversationAdapterData loadInBackground() {
        Conversation conversation = getConversation();
        abortIfCancelled();
        Crowd crowd = null;
        ContentResolver resolver = getContext().getContentResolver();
        // A crowd id of -1 marks a one-to-one conversation, and only those load the peer's contact
        // up front; crowds load sender contacts after the event scan. isCrowd depends on the crowd
        // actually being found, so a crowd id with no stored crowd is grouped like a one-to-one
        // conversation.
        if (conversation.getCrowdId() != -1) {
            resolver.registerContentObserver(NdmContract.CROWDS_URI, false,
                    mObserver);
            crowd = new CrowdDAO().getCrowd(getContext(),
                    conversation.getCrowdId(), false);
        } else {
            loadContact(conversation.getAddress());
        }
        final boolean isCrowd = crowd != null;

        abortIfCancelled();
        // Load the user's own contact
        loadProfile();
        // Watch the profile and contacts for changes
        if (PermissionManager.hasContactsPermissions(getContext())) {
            resolver.registerContentObserver(
                    ContactsContract.Profile.CONTENT_URI, true, mContactObserver);
            resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                    true, mContactObserver);
        }
        ConversationEventDAO conversationEventDAO = new ConversationEventDAO();
        Cursor cursor = conversationEventDAO.getCompleteEventsCursor(
                getContext(), conversation.getId(), mFirstEventId, mLastEventId);
        // Stays null when the cursor is null, so the result then carries null items rather than an
        // empty list.
        List<ConversationListItem> items = null;
        if (cursor != null) {
            try {
                resolver.registerContentObserver(NdmContract.CONVERSATION_EVENTS_URI,
                        true, mObserver);
                ConversationEvent lastEvent = null;
                ConversationListItem lastConversationListItem;
                items = new ArrayList<ConversationListItem>(cursor.getCount());
                // An empty cursor returns an empty list with no header row.
                if (cursor.getCount() == 0) {
                    return new ConversationAdapterData(conversation, crowd, items,
                            mContactMap);
                }

                // The first event always opens with a date header. That header becomes
                // lastConversationListItem, so the first group is marked as a group head.
                cursor.moveToFirst();
                lastEvent = conversationEventDAO.getCompleteEvent(cursor);
                lastConversationListItem = addConversationListHeader(items,
                        lastEvent);
                List<ConversationEvent> list = new ArrayList<ConversationEvent>();
                list.add(lastEvent);
                List<String> contactList = new ArrayList<String>(
                        cursor.getCount());
                if (isCrowd) {
                    contactList.add(lastEvent.getOriginatorAddress());
                }
                // Keeps one pending group in list. A groupable event is prepended, so index 0
                // holds the latest one read. Otherwise the pending group is flushed, a header is
                // added if the date changed, and the event starts a fresh group. For example, with
                // A and B groupable and C not, [B, A] is added when C is read, and C opens the
                // next group.
                while (cursor.moveToNext()) {
                    abortIfCancelled();
                    ConversationEvent event = conversationEventDAO
                            .getCompleteEvent(cursor);
                    if (ConversationEventUtils.areEventsGroupable(lastEvent,
                            event)) {
                        list.add(0, event);
                    } else {
                        // A flushed group is a head unless the previous row is a non-header,
                        // non-control row from the same sender (crowds) or in the same direction
                        // (one-to-one). The previous row is whatever addConversationListItem
                        // returned, which may be an item it did not append.
                        lastConversationListItem = addConversationListItem(items,
                                list, !checkSameContact(isCrowd, lastEvent,
                                        lastConversationListItem));
                        if (!DateUtils.isSameDate(lastEvent.getTimestamp(),
                                event.getTimestamp())) {
                            lastConversationListItem = addConversationListHeader(
                                    items, event);
                        }
                        list = new ArrayList<ConversationEvent>();
                        list.add(event);
                    }
                    lastEvent = event;
                    // In crowds every sender address is collected, duplicates included, for one
                    // batch contact load after the scan.
                    if (isCrowd) {
                        contactList.add(lastEvent.getOriginatorAddress());
                    }
                }
                abortIfCancelled();
                loadContacts(contactList);
                abortIfCancelled();

                // The loop flushes a group only when a non-groupable event arrives, so the
                // trailing group is still pending here. It is added unless the last row already
                // has lastEvent as its newest event, and its group-head flag follows the same rule
                // as in the loop.
                if ((lastConversationListItem == null)
                        || (lastConversationListItem.getType() == AdapterEventType.TIME)
                        || (lastConversationListItem.getNewestConversationEvent() != lastEvent)) {
                    addConversationListItem(items,
                            list,
                            (lastConversationListItem == null)
                                    || !checkSameContact(isCrowd, lastEvent, lastConversationListItem));
                }
            } finally {
                // Runs on every exit, including the early return for an empty cursor and
                // cancellation exceptions.
                cursor.close();
            }
        }

        return new ConversationAdapterData(conversation, crowd, items,
                mContactMap);
    }

    /**
     * The exception unwinds loadInBackground, and AsyncTaskLoader handles it as a cancelled load,
     * so no partial result is delivered.
     */
    private void abortIfCancelled() {
        if (isLoadInBackgroundCanceled()) {
            throw new OperationCanceledException();
        }
    }

    /**
     * Header and control rows always count as a different sender, so the group after them becomes
     * a head. Crowds compare originator addresses, where two nulls match under TextUtils.equals.
     * One-to-one conversations compare direction only: two incoming groups in a row count as the
     * same, so the second is not a head.
     */
    private boolean checkSameContact(boolean isCrowd, ConversationEvent event,
            ConversationListItem listItem) {
        AdapterEventType type = listItem.getType();
        if ((type == AdapterEventType.TIME)
                || (type == AdapterEventType.CONTROL)) {
            return false;
        }

        if (isCrowd) {
            return TextUtils.equals(
                    event.getOriginatorAddress(), listItem
                            .getNewestConversationEvent().getOriginatorAddress());

        } else {
            return event.getDirection() == listItem.getDirection();
        }
    }

    /**
     * Caches the user's own contact under the dispatch id, only when absent, so it is fetched once
     * for each cache lifetime.
     */
    private void loadProfile() {
        if (PermissionManager.hasContactsPermissions(getContext())) {
            String ufmi = MainApp.getInstance().getIpDispatch().getDispatchId();
            if (mContactMap.get(ufmi) == null) {
                mContactMap.put(ufmi, Contact.getMeContact(getContext()));
            }
        }
    }

    /**
     * The parameter is a list of addresses, and it is modified here. removeAll drops every copy of
     * any address already cached; the remaining addresses, duplicates kept, go to
     * ContactLoadUtils. Results are keyed by each contact's own ufmi, not by the input address.
     */
    private void loadContacts(List<String> cursor) {
        if (PermissionManager.hasContactsPermissions(getContext())) {
            cursor.removeAll(mContactMap.keySet());
            for (Contact contact : ContactLoadUtils
                    .loadContacts(getContext(), cursor)) {
                mContactMap.put(contact.getUfmi(), contact);
            }
        }
    }

    /**
     * Unlike loadContacts, this keys by the alias passed in. It caches nothing when no contact is
     * found, so a missing contact is looked up again on the next load.
     */
    private void loadContact(String alias) {
        if (PermissionManager.hasContactsPermissions(getContext())) {
            if (mContactMap.get(alias) == null) {
                Contact contact = ContactLoadUtils.loadContact(getContext(), alias);
                if (contact != null) {
                    mContactMap.put(alias, contact);
                }
            }
        }
    }

    /**
     * The conversation is read from the DAO only until a result is delivered; later loads reuse it
     * from mData.
     */
    private Conversation getConversation() {
        return mData == null ? new ConversationDAO().getConversation(
                getContext(), mConversationAddress) : mData.getConversation();
    }

    @Override
    public void deliverResult(ConversationAdapterData data) {
        // Kept so onStartLoading can redeliver it without a reload.
        mData = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStopLoading() {
        // Cancels a running background load but leaves mData in place.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        mData = null;
        // Empties the current map in place, whereas the contact observer replaces it.
        mContactMap.clear();
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        getContext().getContentResolver().unregisterContentObserver(
                mContactObserver);

    }

    /**
     * Maps the group's newest event to an adapter type and wraps the group in an item. The item is
     * always returned but appended only when add is true. Unknown call or media subtypes give a
     * null type.
     */
    private ConversationListItem addConversationListItem(
            List<ConversationListItem> list,
            List<ConversationEvent> ConversationEventList, boolean isGroupHead) {
        boolean add = true;
        ConversationEvent newestEvent = ConversationEventList.get(0);
        ConversationListItem item = null;
        AdapterEventType type;
        switch (newestEvent.getType()) {
            case Call:
                type = getCallEventType(newestEvent.getSubtype());
                break;
            case Alert:
                type = AdapterEventType.ALERT;
                break;
            case Media:
                type = getMediaEventType(newestEvent.getSubtype());
                if (type == AdapterEventType.CONTACT) {
                    ContactConversationListItem contactItem = null;
                    if (newestEvent.getMedia() != null) {
                        // A contact card is only listed when its file can be read
                        add = false;
                        String filePath = newestEvent.getMedia().getPath();
                        if (filePath != null) {
                            try {
                                VCard vcard = null;
                                // The stored path is treated as a URI string, and only its path
                                // component is opened. A URI without a path component still lists
                                // the card, as a plain item with no vCard data.
                                Uri uri = Uri.parse(filePath);
                                filePath = uri.getPath();
                                if( filePath != null ) {
                                    File file = new File(filePath);
                                    if (file.exists()) {
                                        // Only the first vCard in the file is attached to the row.
                                        vcard = Ezvcard.parse(file).first();
                                        contactItem = new ContactConversationListItem(type, ConversationEventList, isGroupHead);
                                        contactItem.setVCardContact(vcard);
                                        item = contactItem;
                                        add = true;
                                    }
                                } else {
                                    add = true;
                                }
                            } catch (IOException e) {
                                OLog.e(TAG, "Load VCard Contact from file failed");
                            }
                        }

                    }
                }
                break;
            case Location:
                type = AdapterEventType.LOCATION;
                break;
            case LiveLocation:
                type = AdapterEventType.LIVE_LOCATION;
                break;
            // Any other event type becomes a CONTROL row, which checkSameContact treats as a break
            // between senders.
            default:
                type = AdapterEventType.CONTROL;
                break;
        }
        if (item == null) {
            item = new ConversationListItem(type, ConversationEventList, isGroupHead);
        }
        if (add) {
            list.add(item);
        }
        return item;
    }

    /**
     * Header rows hold the event that starts the new date and are never group heads, so their id
     * is that event's timestamp.
     */
    private ConversationListItem addConversationListHeader(
            List<ConversationListItem> list,
            ConversationEvent conversationEvent) {
        List<ConversationEvent> conversationEventList = new ArrayList<ConversationEvent>();
        conversationEventList.add(conversationEvent);
        ConversationListItem item = new ConversationListItem(
                AdapterEventType.TIME, conversationEventList, false);
        list.add(item);
        return item;
    }

    /**
     * subtype is compared with EventMediaSubtype ordinals. Any unmatched value yields null, which
     * then becomes the row's type.
     */
    private AdapterEventType getMediaEventType(int subtype) {
        return subtype == ConversationEvent.EventMediaSubtype.TextOnly.ordinal() ? AdapterEventType.MESSAGE
                : subtype == ConversationEvent.EventMediaSubtype.VoiceNote.ordinal() ? AdapterEventType.VOICE_NOTE
                        : subtype == ConversationEvent.EventMediaSubtype.Image.ordinal() ? AdapterEventType.IMAGE
                                : subtype == ConversationEvent.EventMediaSubtype.File.ordinal() ? AdapterEventType.FILE
                                        : subtype == ConversationEvent.EventMediaSubtype.Contact.ordinal() ? AdapterEventType.CONTACT
                                                : subtype == ConversationEvent.EventMediaSubtype.AutoVoiceNotes.ordinal() ? AdapterEventType.AUTO_VOICE_NOTES
                                                        : null;
    }

    /**
     * subtype is an EventCallSubtype ordinal, and the range check keeps values() indexing in
     * bounds. For example, -1 or values().length yields null, as does any constant not handled by
     * the switch.
     */
    private AdapterEventType getCallEventType(int subtype) {
        if ((subtype >= 0)
                && (subtype < ConversationEvent.EventCallSubtype.values().length)) {
            ConversationEvent.EventCallSubtype callSubtype = ConversationEvent.EventCallSubtype.values()[subtype];
            switch (callSubtype) {
                case FullDuplex:
                    return AdapterEventType.FULL_DUPLEX;
                case Private:
                    return AdapterEventType.CALL;
                case Crowd:
                    return AdapterEventType.CROWD;
                case Talkgroup:
                    return AdapterEventType.TALKGROUP_CALL;
            }
        }
        return null;
    }
}
