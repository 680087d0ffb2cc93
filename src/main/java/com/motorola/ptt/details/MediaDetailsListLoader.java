/*
 * Loads, off the main thread, one row per recipient of a conversation event. Each row combines the
 * recipient's delivery status with its capability for the event's media type and, when contacts
 * may be read, its contact name and photo. Results are cached in mData: onStartLoading delivers
 * the cache and reloads only when there is no cache or the content has changed. Reloads come from
 * a content observer on the event status and contacts URIs and from capability update callbacks,
 * all of which go through onContentChanged. Observers are registered on start and removed only on
 * reset, and stopping cancels any running load.
 */
package com.motorola.ptt.details;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;
import androidx.core.os.OperationCanceledException;
import androidx.loader.content.AsyncTaskLoader;

import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.EventStatusDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MediaDetailsListLoader extends AsyncTaskLoader<List<MediaDetailsItem>>
        implements CapabilityManager.OnTargetCapabilitiesUpdateListener {
    private final String mConversationAddress;
    private final long mConversationEventId;
    /**
     * Posts onChange to the main looper, where onContentChanged must run. One observer serves both
     * the status and contacts registrations, so a single unregister call removes both.
     */
    private final ContentObserver mStatusObserver;
    private final ConversationEvent.EventMediaSubtype mMediaType;

    /**
     * The last delivered result. Null means nothing is cached, which forces a load on the next
     * start.
     */
    private List<MediaDetailsItem> mData;
    /**
     * Set on the background thread while items are built, whenever a member's capabilities are not
     * valid. It is reset at the start of each load, so each load makes at most one capability
     * request.
     */
    private boolean mRequestCapabilities;

    MediaDetailsListLoader(Context context, String conversationAddress,
            long conversationEventId, ConversationEvent.EventMediaSubtype mediaType) {
        super(context);
        mConversationAddress = conversationAddress;
        mConversationEventId = conversationEventId;
        mMediaType = mediaType;
        mStatusObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                onContentChanged();
            }
        };
    }

    @Override
    protected void onStartLoading() {
        registerObservers();

        if (mData != null) {
            // Deliver cached data immediately
            deliverResult(mData);
        }

        // takeContentChanged also clears the pending-change flag, so a change seen while stopped
        // causes exactly one reload here.
        if (takeContentChanged() || mData == null) {
            // Load data
            forceLoad();
        }
    }

    @Override
    public List<MediaDetailsItem> loadInBackground() {
        Context context = getContext();

        List<EventStatus> eventList = new EventStatusDAO().
                getEventStatusFrom(context, mConversationEventId);

        // Convert EventStatus into MediaDetailsItem
        Map<String, MediaDetailsItem> mediaDetailsItemMap = new HashMap<>();
        mRequestCapabilities = false;
        for (EventStatus eventStatus : eventList) {
            MediaDetailsItem item = new MediaDetailsItem(eventStatus);
            item.setIsMediaCapable(isTargetMediaCapable(context, eventStatus.getAddress()));
            mediaDetailsItemMap.put(eventStatus.getAddress(), item);
            // Checked once per member so a cancelled load stops early. The thrown exception makes
            // AsyncTaskLoader treat the load as cancelled.
            checkCancelled();
        }

        // One request covers the whole conversation address, with this loader as listener. The
        // update callbacks below then mark the content as changed, and the reload picks up the new
        // capabilities.
        if (mRequestCapabilities) {
            // Make capability request for members of group
            CapabilityManager manager = CapabilityManager.getInstance(context);
            manager.updateTargetCapabilities(mConversationAddress, this);
        }

        // Without READ_CONTACTS, names, photos and lookup URIs stay unset, and rows show addresses
        // instead.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            // Get members contact info
            List<Contact> memberContacts =
                    ContactLoadUtils.loadContacts(context, mediaDetailsItemMap.keySet());
            for (Contact contact : memberContacts) {
                checkCancelled();
                // Contacts whose ufmi matches no member address are ignored.
                MediaDetailsItem item = mediaDetailsItemMap.get(contact.getUfmi());
                if (item != null) {
                    item.setName(contact.getName());
                    item.setPhotoUri(contact.getPhotoUri());
                    item.setLookupUri(contact.getLookupUri());
                }
            }
        }

        ArrayList<MediaDetailsItem> items =
                new ArrayList<>(mediaDetailsItemMap.values());
        sortItems(items);
        return items;
    }

    @Override
    public void deliverResult(List<MediaDetailsItem> data) {
        super.deliverResult(data);
        // Cached after delivery so the next onStartLoading can deliver it again without reloading.
        mData = data;
    }

    @Override
    public void onCanceled(List<MediaDetailsItem> data) {
        super.onCanceled(data);
        // Dropping the cache on cancel forces a fresh load on the next start.
        mData = null;
    }

    @Override
    protected void onReset() {
        mData = null;
        // Observers are removed only here and not in onStopLoading, so changes that arrive while
        // stopped still set the content-changed flag.
        unregisterObservers();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Both forms of capability update only mark the content as changed. A started loader reloads
     * at once, and a stopped one reloads on its next start.
     */
    @Override
    public void onCapabilitiesUpdate(Map<String, Capabilities> capabilities) {
        onContentChanged();
    }

    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        onContentChanged();
    }

    @Override
    public void onFail(CapabilityManager.TargetCapabilitiesUpdateError error) {

    }

    /**
     * The order of the constants is the status sort rank: Delivered, then Sent, then every other
     * status, which getByStatus maps to Pending.
     */
    private enum StatusPos {
        Delivered,
        Sent,
        Pending;

        public static StatusPos getByStatus(EventStatus.Status status) {
            switch (status) {
                case Delivered:
                    return Delivered;
                case Sent:
                    return Sent;
                default:
                    return Pending;
            }
        }
    }

    private void sortItems(ArrayList<MediaDetailsItem> items) {
        Comparator<MediaDetailsItem> nameCmp = (o1, o2) -> o1.getDisplayName()
                .compareToIgnoreCase(o2.getDisplayName());
        Comparator<MediaDetailsItem> statusCmp = (o1, o2) -> {
            EventStatus.Status status = o1.getEventStatus().getStatus();
            EventStatus.Status status02 = o2.getEventStatus().getStatus();

            return StatusPos.getByStatus(status).ordinal() -
                    StatusPos.getByStatus(status02).ordinal();
        };
        Comparator<MediaDetailsItem> dateCmp = (o1, o2) -> {
            long timestamp1 = o1.getEventStatus().getTimestamp();
            long timestamp2 = o2.getEventStatus().getTimestamp();
            // The arguments are swapped so that larger, newer timestamps come first.
            return Long.compare(timestamp2, timestamp1);
        };
        // Capable members sort before non-capable ones. Equal flags compare as 0, which keeps the
        // order left by the earlier sorts.
        Comparator<MediaDetailsItem> mediaCmp = (o1, o2) -> {
            boolean isMediaCapable1 = o1.isMediaCapable();
            boolean isMediaCapable2 = o2.isMediaCapable();
            if (isMediaCapable1 == isMediaCapable2) {
                return 0;
            } else if (!isMediaCapable1) {
                return 1;
            }
            return -1;
        };
        // Collections.sort is stable, so sorting by the least significant key first leaves the
        // list ordered newest timestamp first. Ties are broken by capable before not capable, then
        // by status rank, then by display name ignoring case. For example, two members delivered
        // at the same moment with the same capability end up in alphabetical order.
        Collections.sort(items, nameCmp);
        checkCancelled();
        Collections.sort(items, statusCmp);
        checkCancelled();
        Collections.sort(items, mediaCmp);
        checkCancelled();
        Collections.sort(items, dateCmp);
    }

    private void checkCancelled() {
        if (isLoadInBackgroundCanceled()) {
            throw new OperationCanceledException();
        }
    }

    /**
     * Starts from whether the cached capabilities are valid for the media type's index. If they
     * are not valid, a capability request is flagged and the member is assumed capable until the
     * update arrives; if they are valid, the member is assumed not capable. When capabilities are
     * cached, the flag for the media type then replaces that default, and a media type outside the
     * switch keeps the default.
     */
    private boolean isTargetMediaCapable(Context context, String address) {
        CapabilityManager manager = CapabilityManager.getInstance(context);
        Capabilities capabilities = manager.getCapabilitiesForAddress(address);
        boolean isValid = manager.areCapabilitiesValid(capabilities, getCapabilityIndex());
        boolean isMediaCapable;

        if (!isValid) {
            // If not valid, mark for update request
            mRequestCapabilities = true;
            isMediaCapable = true;
        } else {
            // If valid but not capable, mark item as not capable
            isMediaCapable = false;
        }

        // Mark capable according to media type
        if (capabilities != null) {
            switch (mMediaType) {
                case VoiceNote:
                case AutoVoiceNotes:
                    isMediaCapable = capabilities.isOpusVoiceNoteCrowdCapable();
                    break;
                case Contact:
                    isMediaCapable = capabilities.isContactCrowdCapable();
                    break;
                case Image:
                    isMediaCapable = capabilities.isImageCrowdCapable();
                    break;
                case File:
                    isMediaCapable = capabilities.isFileCrowdCapable();
                    break;
                case TextOnly:
                    isMediaCapable = capabilities.isMessageCrowdCapable();
                    break;
            }
        }
        return isMediaCapable;
    }

    private CapabilitiesIndex getCapabilityIndex() {
        // Media types that are not listed fall back to checking the validity of all capabilities.
        CapabilitiesIndex index = CapabilitiesIndex.All;
        switch (mMediaType) {
            case Contact:
                index = CapabilitiesIndex.ContactCrowd;
                break;
            case File:
                index = CapabilitiesIndex.FileCrowd;
                break;
            case AutoVoiceNotes:
            case VoiceNote:
                index = CapabilitiesIndex.OpusVoiceNoteCrowd;
                break;
            case Image:
                index = CapabilitiesIndex.ImageCrowd;
                break;
            case TextOnly:
                index = CapabilitiesIndex.MessageCrowd;
                break;
        }
        return index;
    }

    private void registerObservers() {
        // Register content observers
        Uri eventStatusUri = NdmContract.EVENT_STATUS_URI.buildUpon().appendQueryParameter(
                "conversation_event_id",
                String.valueOf(mConversationEventId)).build();
        ContentResolver resolver = getContext().getContentResolver();
        resolver.registerContentObserver(eventStatusUri, false, mStatusObserver);

        // Register contacts observer
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                PermissionManager.hasContactsPermissions(getContext())) {
            resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                    mStatusObserver);
        }
    }

    private void unregisterObservers() {
        // Unregister content observers
        getContext().getContentResolver().unregisterContentObserver(mStatusObserver);
    }
}
