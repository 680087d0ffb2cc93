/*
 * Crowd list item that also records whether the contact being added is already a member and
 * whether the crowd is full; canAdd combines these with ownership, and the view holder uses it to
 * enable the row or explain why it is disabled.
 */
package com.motorola.ptt.crowd.ui;

import com.motorola.ptt.entry.CrowdEntry;

class AddToCrowdEntry extends CrowdEntry {

    private final boolean mAlreadyMember;
    private final boolean mMemberLimitReached;

    AddToCrowdEntry(String name, String address, boolean owner, boolean alreadyMember, boolean limitReached, boolean isEnterprise, boolean isBroadcast, boolean isExitRestricted, boolean isPttFeatureDisabled) {
        super(name, address, owner, isEnterprise, isBroadcast, isExitRestricted, isPttFeatureDisabled);
        mAlreadyMember = alreadyMember;
        mMemberLimitReached = limitReached;
    }

    public boolean isAlreadyMember() {
        return mAlreadyMember;
    }

    public boolean isMemberLimitReached() {
        return mMemberLimitReached;
    }

    public boolean canAdd() {
        return isOwner() && !isAlreadyMember() && !isMemberLimitReached();
    }
}
