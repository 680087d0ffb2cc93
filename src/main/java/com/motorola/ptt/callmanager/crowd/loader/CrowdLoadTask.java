/*
 * Loads a stored crowd by address on a background thread and turns each member into a
 * CrowdCallParticipant. The owner is marked by matching the member's address against the crowd's
 * owner address. When allowed, the task fills in contacts, then hands a LoadedCrowd to the
 * listener on the main thread. The context and listener are held weakly, so the task does not keep
 * them alive. A null result, caused by a missing context, cancellation before loading or no stored
 * crowd, skips the listener.
 */
package com.motorola.ptt.callmanager.crowd.loader;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Use this task to load a crowd and its participants. The listener is called in the main
 * thread from {@link #onPostExecute(LoadedCrowd)}.
 */
public final class CrowdLoadTask extends AsyncTaskWrapper<String, Void, LoadedCrowd> {

    private final WeakReference<Context> mWeakContext;
    private final WeakReference<CrowdLoadTaskListener> mWeakListener;
    private final boolean mCanSearchContact;

    public CrowdLoadTask(Context context, boolean canSearchContact, CrowdLoadTaskListener listener) {
        super();
        this.mWeakContext = new WeakReference<Context>(context);
        this.mWeakListener = new WeakReference<CrowdLoadTaskListener>(listener);
        this.mCanSearchContact = canSearchContact;
    }

    @Override
    protected LoadedCrowd doInBackground(String... params) {

        Context context = mWeakContext.get();
        // Exactly one address is required; this check runs before the context check, so bad
        // arguments throw even when the context is gone.
        if (params == null || params.length != 1) {
            throw new IllegalArgumentException(
                    "One address must be used as param at execute method");
        }
        if (context == null || isCancelled()) {
            return null; // could not load a crowd without context or once cancelled
        }

        String address = params[0];

        CrowdDAO dao = new CrowdDAO();

        // Load Crowd Object
        Crowd crowd = dao.getCrowd(context, address, true);
        if (crowd == null) {
            return null; // no stored crowd for this address
        }

        // Load Crowd Members Data - CrowdCallParticipant
        Map<String, CrowdCallParticipant> classList =
                new HashMap<String, CrowdCallParticipant>(); // <key=address,val=CrowdCallParticipant>

        // A cancellation stops the loop, but the partly filled map still flows on to the result.
        for (CrowdMember member : crowd.getCrowdMembers()) {
            if (isCancelled()) {
                break;
            }
            boolean isOwner = member.getAddress().equals(crowd.getOwnerAddress());
            CrowdCallParticipant participant = new CrowdCallParticipant(member, isOwner);
            // The map is keyed by address, so two members with the same address collapse into one
            // participant, the later one.
            classList.put(participant.getAddress(), participant);
        }

        // Load Contact Info...
        if (mCanSearchContact) {
            classList = loadCrowdContacts(context, classList);
        }

        // The participant order follows HashMap iteration and is not the crowd's member order.
        return new LoadedCrowd(crowd, new ArrayList<CrowdCallParticipant>(classList.values()));
    }

    @Override
    protected void onPostExecute(LoadedCrowd loadedCrowd) {
        if (loadedCrowd == null) {
            return;
        }

        CrowdLoadTaskListener listener = mWeakListener.get();
        Crowd crowd = loadedCrowd.getCrowd();
        // The listener may have been collected since the task started, and a crowd-less result is
        // ignored as well.
        if (listener == null || crowd == null) {
            return;
        }

        listener.onCrowdUpdated(crowd, loadedCrowd.getParticipants());
    }

    private Map<String, CrowdCallParticipant> loadCrowdContacts(Context context,
            Map<String, CrowdCallParticipant> participantCallerMap) {
        // Contacts for every participant address are fetched in one call, then matched back by
        // UFMI, so a contact attaches only when its UFMI equals a participant's address.
        List<Contact> contacts = ContactLoadUtils.loadContacts(context,
                participantCallerMap.keySet());

        for (Contact c : contacts) {
            if (isCancelled()) {
                break;
            }
            CrowdCallParticipant caller = participantCallerMap.get(c.getUfmi());
            if (caller != null) {
                caller.setContact(c);
            }
        }

        // The device's own participant always gets the "me" contact, replacing any contact matched
        // above.
        CrowdCallParticipant me = participantCallerMap.get(MainApp.getInstance().getIpDispatch()
                .getDispatchId());
        if (me != null) {
            me.setContact(Contact.getMeContact(context));
        }

        // The same map is returned, updated in place.
        return participantCallerMap;
    }
}
