/*
 * Loads, off the main thread, the two entry lists a share picker needs and wraps them in
 * ShareListData. Recent conversations become the recents list, filled with contact names and
 * photos when contacts permission is granted. Contacts and crowds form the others list, each
 * included only when the device's own capabilities allow sending images or files to that kind of
 * target. Cancellation is checked only around the recents and contact-lookup stages, and a result
 * is built and returned either way.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.RecentConversation;
import com.motorola.ptt.entry.CrowdEntry;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.GenericEntryLoader;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ShareListLoader extends GenericEntryLoader<ShareListData> {
    ShareListLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Every start forces a fresh load rather than delivering an earlier result.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void registerObservers() {

    }

    @Override
    protected void unregisterObservers() {
    }

    @Override
    public ShareListData loadInBackground() {
        List<Entry> othersList = new ArrayList<>();

        Context context = getContext();
        boolean isGrantedContactsPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;

        CapabilityManager capabilityManager = CapabilityManager.getInstance(context);
        boolean mIsImageCapable = capabilityManager.isSelfImageCapable();
        boolean mIsFileCapable = capabilityManager.isSelfFileCapable();
        boolean mIsCrowdImageCapable = capabilityManager.isSelfCrowdImageCapable();
        boolean mIsCrowdFileCapable = capabilityManager.isSelfCrowdFileCapable();

        // Keyed by address so one entry per address survives; a repeated address replaces the
        // entry but keeps the position of its first occurrence, and insertion order follows the
        // conversation list.
        Map<String, Entry> recentsMap = new LinkedHashMap<>();

        if (!isLoadInBackgroundCanceled()) {
            ConversationDAO conversationDAO = new ConversationDAO();
            List<RecentConversation> recentConversationList = conversationDAO.getRecentConversationList(context);

            for (RecentConversation recent : recentConversationList) {
                String dispatchId = MainApp.getInstance().ipDispatch.getDispatchId();
                // A broadcast crowd is kept only when the own dispatch id equals its owner
                // address; non-broadcast conversations always pass.
                boolean selfOwnedBroadcast = recent.getCrowdIsBroadcast() && dispatchId.equals(recent.getCrowdOwnerAddress());
                if (recent.getCrowdIsBroadcast() && !selfOwnedBroadcast) {
                    continue;
                }
                String address = recent.getAddress();
                // The crowd alias is the starting name; entries whose name stays null get a single
                // lookup in the second pass below.
                String name = recent.getCrowdAlias();
                recentsMap.put(address, new Entry(name, address, null));
            }
        }

        if (!isLoadInBackgroundCanceled() && isGrantedContactsPermission) {

            // One call fetches contacts for all recent addresses, and each is matched back to its
            // entry through getUfmi against the map keys.
            List<Contact> contacts = ContactLoadUtils.loadContacts(context, recentsMap.keySet());

            for (int i = 0; i < contacts.size() && !isLoadInBackgroundCanceled(); i++) {
                Contact c = contacts.get(i);
                if (c != null) {
                    Entry entry = recentsMap.get(c.getUfmi());
                    if (entry != null) {
                        entry.setName(c.getDisplayName());
                        entry.setPhoto(c.getPhotoUri());
                    }
                }
            }
            // Any entry still without a name gets a single-address contact lookup; this pass does
            // not check cancellation.
            for (Entry entry : recentsMap.values()) {
                if (entry.getName() == null) {
                    Contact contact = ContactLoadUtils.loadContact(context, entry.getAddress());
                    if (contact != null) {
                        entry.setName(contact.getDisplayName());
                        entry.setPhoto(contact.getPhotoUri());
                    }

                }
            }
        }

        ArrayList<Entry> recentsList = new ArrayList<>(recentsMap.values());

        if (isGrantedContactsPermission && (mIsImageCapable || mIsFileCapable)) {
            othersList.addAll(loadContacts());
        }
        // Broadcast crowds the user does not own are dropped, as with recents; every entry from
        // loadCrowds must be a CrowdEntry or the cast throws.
        if (mIsCrowdImageCapable || mIsCrowdFileCapable) {
            List<Entry> crowds = loadCrowds();
            List<Entry> filteredList = new ArrayList<>();
            for (Entry entry : crowds) {
                CrowdEntry crowd = (CrowdEntry) entry;
                if (!(crowd.isBroadcast() && !crowd.isOwner())) {
                    filteredList.add(entry);
                }
            }

            if (!filteredList.isEmpty()) {
                boolean isEmpty = othersList.isEmpty();
                othersList.addAll(filteredList);
                // Sorts only when contacts were already in the list, so crowds alone keep the
                // order loadCrowds returned.
                if (!isEmpty) {
                    Collections.sort(othersList);
                }
            }
        }
        return new ShareListData(context, recentsList, othersList);
    }
}
