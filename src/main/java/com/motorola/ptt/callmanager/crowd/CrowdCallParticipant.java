/*
 * Holds one crowd member as a call participant, with an owner flag fixed at construction, a
 * mutable join status that starts as Pending, and an optional contact and profile name set later
 * by the loader.
 */
package com.motorola.ptt.callmanager.crowd;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.util.contactLoad.Contact;

public class CrowdCallParticipant {

    private final CrowdMember mCrowdMember;
    private final boolean mOwner;
    private Contact mContact;
    private ParticipantStatus mStatus;
    private String mProfileName;

    public CrowdCallParticipant(CrowdMember crowdMember, boolean isOwner) {
        this.mCrowdMember = crowdMember;
        this.mOwner = isOwner;
        this.mStatus = ParticipantStatus.Pending;
    }

    public long getId() {
        return mCrowdMember.getId();
    }

    public String getDisplayName() {
        // Resolves the display name in order: the device's own dispatch id becomes the localized
        // contact_me string even when a contact is set; otherwise the contact's display name is
        // used, and the raw address is the fallback.
        String displayName = mCrowdMember.getAddress();
        String me = MainApp.getInstance().getIpDispatch().getDispatchId();
        if (me.equals(displayName)) {
            displayName = MainApp.getInstance().getApplicationContext()
                    .getString(R.string.contact_me);
        } else if (mContact != null) {
            displayName = mContact.getDisplayName();
        }
        return displayName;
    }

    public CrowdMember getCrowdMember() {
        return mCrowdMember;
    }

    public boolean isOwner() {
        return mOwner;
    }

    public Contact getContact() {
        return mContact;
    }

    public void setContact(Contact contact) {
        this.mContact = contact;
    }

    public ParticipantStatus getStatus() {
        return mStatus;
    }

    public void setStatus(ParticipantStatus status) {
        this.mStatus = status;
    }

    /**
     * The address comes from the crowd member and is the key the loader uses for participants.
     */
    public String getAddress() {
        return getCrowdMember().getAddress();
    }

    public String getProfileName() {
        return mProfileName;
    }

    public void setProfileName(String profileName) {
        this.mProfileName = profileName;
    }

}
