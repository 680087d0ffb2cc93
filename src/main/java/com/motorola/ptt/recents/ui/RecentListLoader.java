/*
 * Loads the recents screen list on a background thread: an optional last-caller section with a
 * single entry, then the recent conversations, with names and photos filled from contacts when
 * READ_CONTACTS is granted. Content observers on the conversation, crowd, event and contacts URIs,
 * plus a shared-preferences listener, call onContentChanged. That reloads while the loader is
 * started, or marks the data stale for the next start. onStartLoading registers everything and
 * delivers the cached list, loadInBackground builds a new one, deliverResult caches it, and
 * onReset drops the cache and unregisters. mHasContactPermission is set at start and read from the
 * loader thread.
 */
package com.motorola.ptt.recents.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.R;
import com.motorola.ptt.callmanager.PttHeadphoneStateManager;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.RecentConversation;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.RecentEntry;
import com.motorola.ptt.entry.Section;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RecentListLoader extends AsyncTaskLoader<List<NamedListItem>> {
    /**
     * Calls onContentChanged when any app data URI it is registered on changes.
     */
    private final Loader<List<NamedListItem>>.ForceLoadContentObserver mObserver =
            new ForceLoadContentObserver();

    /**
     * Separate observer for contacts so it can be registered only under a condition; its callbacks
     * run on the main thread.
     */
    private final ContentObserver mContactObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    /**
     * Only these four keys trigger a reload; any other preference change is ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener = (pref, key) -> {
        if ("preference_dedicated_ptt1".equals(key)
                || "preference_dedicated_ptt2".equals(key)
                || "preference_headset_is_plugged".equals(key)
                || "preference_voice_responder_ptt1".equals(key)) {
            onContentChanged();
        }
    };

    /**
     * Whether READ_CONTACTS was granted at the last start; every contact lookup is skipped when
     * false.
     */
    private boolean mHasContactPermission;

    /**
     * Last delivered list, handed back at once on restart; null means nothing is cached and forces
     * a load.
     */
    private List<NamedListItem> mNamedListItems;

    RecentListLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        ContentResolver contentResolver = getContext().getContentResolver();

        // The conversation and event-status observers also fire for descendant URIs (true); the
        // crowds and conversation-events observers fire only for the exact URI.
        contentResolver.registerContentObserver(NdmContract.CONVERSATION_URI, true, mObserver);
        contentResolver.registerContentObserver(NdmContract.CROWDS_URI, false, mObserver);
        contentResolver.registerContentObserver(NdmContract.CONVERSATION_EVENTS_URI, false,  mObserver);
        contentResolver.registerContentObserver(NdmContract.EVENT_STATUS_URI, true,  mObserver);
        // Contacts changes are watched before Android O, or when both the read and write contacts
        // permissions are granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || PermissionManager.hasContactsPermissions(getContext())) {
            contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPrefs.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);

        // Refreshed on every start, so a permission granted while stopped takes effect on the next
        // load.
        mHasContactPermission = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        // Shows cached data immediately, then reloads only if something changed while stopped or
        // there is no cache.
        if (mNamedListItems != null) {
            deliverResult(mNamedListItems);
        }

        if (takeContentChanged() || mNamedListItems == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels any running load; the cached list stays for the next start.
        cancelLoad();
    }

    /**
     * Example: with the last caller active, a stored conversation and three recents, the result is
     * [last-caller header, entry, recents header, r1, r2, r3]. With no last entry it is just [r1,
     * r2, r3] with no headers; with no recents it is [last-caller header, entry]. Cancellation is
     * checked before each stage, so a cancelled load may return a partial or empty list.
     */
    @Override
    public List<NamedListItem> loadInBackground() {
        List<NamedListItem> conversationList = new ArrayList<>();

        Entry lastEntry = null;
        if (!isLoadInBackgroundCanceled() && isLastCallerActive()) {
            Conversation conv = new ConversationDAO().getLastCaller(getContext());
            lastEntry = getLastEntry(conv);
            if (lastEntry != null) {
                conversationList.add(
                        new Section(getContext().getString(R.string.section_title_last_caller)));
                conversationList.add(lastEntry);
            }
        }

        if (!isLoadInBackgroundCanceled()) {
            List<RecentEntry> recentEntryList = getRecentEntryList();

            if (!recentEntryList.isEmpty()) {
                if (lastEntry != null) {
                    conversationList.add(
                            new Section(getContext().getString(R.string.section_title_recents)));
                }
                conversationList.addAll(recentEntryList);
            }
        }

        return conversationList;
    }

    /**
     * True if either dedicated PTT button or the voice responder is set to its last-caller action,
     * or if a headset is on and its PTT1 is set to last caller. Missing settings fall back to
     * defaults that are not last-caller actions, so with nothing stored the result is false.
     */
    private boolean isLastCallerActive() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String dedicatedPtt1Action = sharedPrefs.getString("preference_dedicated_ptt1",
                "preference_dedicated_recents");
        String dedicatedPtt2Action = sharedPrefs.getString("preference_dedicated_ptt2",
                "preference_dedicated_recents");
        String headsetPtt1Action = sharedPrefs.getString("preference_headset_ptt1",
                "preference_headset_recents");
        String voiceResponderPtt1Action = sharedPrefs.getString("preference_voice_responder_ptt1",
                "preference_ptt_voice_responder_basic");

        boolean isLastCallerActive =
                dedicatedPtt1Action.equals("preference_dedicated_last_caller")
                        || dedicatedPtt2Action.equals("preference_dedicated_last_caller")
                        || voiceResponderPtt1Action.equals("preference_ptt_voice_responder_last_caller")
                        || (PttHeadphoneStateManager.INSTANCE.isHeadsetOn()
                        && headsetPtt1Action.equals("preference_headset_last_caller"));
        return isLastCallerActive;
    }

    /**
     * Returns null for a null conversation, otherwise an entry holding the address. A crowd gets
     * the crowd alias and an empty photo URI. Private and talk-group addresses get the contact's
     * name, photo and lookup URI when permitted and found, and any other address type keeps just
     * the address.
     */
    private Entry getLastEntry(Conversation conversation) {
        Entry lastEntry = null;

        if (conversation != null) {
            String addressWithCountryCode = conversation.getAddress();
            lastEntry = new Entry(null, addressWithCountryCode, null);

            switch (PttUtils.getAddressType(conversation.getAddress())) {
                case Crowd:
                    lastEntry.setAddress(addressWithCountryCode);
                    lastEntry.setName(new CrowdDAO().getCrowd(getContext(), addressWithCountryCode, false).getAlias());
                    lastEntry.setPhoto(Uri.EMPTY);
                    break;
                case Private:
                case TalkGroup:
                    if (mHasContactPermission) {
                        Contact contact = ContactLoadUtils.loadContact(getContext(),
                                addressWithCountryCode);
                        if (contact != null) {
                            lastEntry.setName(contact.getName());
                            lastEntry.setPhoto(contact.getPhotoUri());
                            lastEntry.setLookupUri(contact.getLookupUri());
                        }
                    }
                    break;
            }
        }

        return lastEntry;
    }

    /**
     * Builds one RecentEntry per recent conversation in the DAO's order, then fills contact
     * details in two passes. The first is a batch lookup for all private and talk-group addresses,
     * matched back through getUfmi; the second is a per-address lookup for entries still without a
     * name.
     */
    private List<RecentEntry> getRecentEntryList() {
        List<RecentEntry> entryList = new ArrayList<>();

        ConversationDAO conversationDAO = new ConversationDAO();
        List<RecentConversation> conversationList =
                conversationDAO.getRecentConversationList(getContext());

        Map<String, Entry> callerEntryMap = new HashMap<>();

        for (RecentConversation conversation : conversationList) {
            RecentEntry entry = new RecentEntry(conversation);
            switch (PttUtils.getAddressType(conversation.getAddress())) {
                case Private:
                case TalkGroup:
                    // Keyed by address: if two conversations share an address, only the later
                    // entry stays in the map and receives contact details.
                    callerEntryMap.put(conversation.getAddress(), entry);
                    break;
            }

            entryList.add(entry);
        }

        if (!isLoadInBackgroundCanceled() && mHasContactPermission) {
            List<Contact> contacts = ContactLoadUtils.loadContacts(getContext(),
                    callerEntryMap.keySet());
            // Stops early if the load is cancelled.
            for (int i = 0; i < contacts.size() && !isLoadInBackgroundCanceled(); i++) {
                Contact contact = contacts.get(i);
                if (contact != null) {
                    Entry callerEntry = callerEntryMap.get(contact.getUfmi());
                    if (callerEntry != null) {
                        callerEntry.setName(contact.getDisplayName());
                        callerEntry.setPhoto(contact.getPhotoUri());
                        callerEntry.setLookupUri(contact.getLookupUri());
                    }
                }
            }

            // Fallback for addresses the batch lookup did not name; the cast holds because only
            // RecentEntry objects are put in the map.
            for (NamedListItem listItem : callerEntryMap.values()) {
                RecentEntry entry = (RecentEntry)listItem;
                if (entry.getName() == null) {
                    Contact contact = ContactLoadUtils.loadContact(getContext(), entry.getAddress());
                    if (contact != null) {
                        entry.setName(contact.getDisplayName());
                        entry.setPhoto(contact.getPhotoUri());
                        entry.setLookupUri(contact.getLookupUri());
                    }
                }
            }
        }

        return entryList;
    }

    /**
     * A cancelled result drops the cache, so the next start loads again.
     */
    @Override
    public void onCanceled(List<NamedListItem> namedListItems) {
        super.onCanceled(namedListItems);
        mNamedListItems = null;
    }

    /**
     * Caches every delivered list so onStartLoading can deliver it again.
     */
    @Override
    public void deliverResult(List<NamedListItem> namedListItems) {
        super.deliverResult(namedListItems);
        mNamedListItems = namedListItems;
    }

    /**
     * Undoes the registrations made in onStartLoading and clears the cache.
     */
    @Override
    protected void onReset() {
        mNamedListItems = null;

        ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.unregisterContentObserver(mObserver);
        contentResolver.unregisterContentObserver(mContactObserver);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(mSharedPrefsListener);
    }
}
