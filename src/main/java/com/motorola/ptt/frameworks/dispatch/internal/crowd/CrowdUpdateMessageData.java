/*
 * Extends the crowd record with a list of member addresses to add, a list to remove and an
 * isFromPortal flag.
 */
package com.motorola.ptt.frameworks.dispatch.internal.crowd;

import java.util.ArrayList;
import java.util.List;

public class CrowdUpdateMessageData extends CrowdData {

    private List<String> mMembersToAdd = new ArrayList<String>();
    private List<String> mMembersToRemove = new ArrayList<String>();
    private boolean mIsFromPortal = false;

    public CrowdUpdateMessageData() {
    }

    public List<String> getMembersToAdd() {
        return mMembersToAdd;
    }

    public void setMembersToAdd(List<String> membersToAdd) {
        // A null argument is replaced by a new empty list, so neither list getter ever returns
        // null.
        this.mMembersToAdd = membersToAdd == null ? new ArrayList<String>() : membersToAdd;
    }

    public List<String> getMembersToRemove() {
        return mMembersToRemove;
    }

    public void setMembersToRemove(List<String> membersToRemove) {
        this.mMembersToRemove = membersToRemove == null ? new ArrayList<String>() : membersToRemove;
    }

    public void setIsFromPortal(boolean isFromPortal) {
        mIsFromPortal = isFromPortal;
    }

    public boolean isFromPortal() {
        return mIsFromPortal;
    }

}
