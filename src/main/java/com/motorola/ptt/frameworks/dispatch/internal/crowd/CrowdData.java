/*
 * Holds the details of one crowd as plain fields with getters and setters: alias, address, owner
 * address, version, members, two server timestamps and five flags. No method checks or changes a
 * value, so null strings and lists are stored and returned exactly as given.
 */
package com.motorola.ptt.frameworks.dispatch.internal.crowd;

import java.util.List;

public class CrowdData {

    private String mAlias;
    private String mAddress;
    private String mOwnerAddress;
    /**
     * A new crowd starts active; the other four flags start false.
     */
    private boolean mActive = true;
    /**
     * Stays -1 until setVersion is called.
     */
    private int mVersion = -1;
    /**
     * Null until setMembers is called, unlike the add and remove lists in CrowdUpdateMessageData,
     * which start empty.
     */
    private List<String> mMembers = null;
    /**
     * Both timestamps stay 0 until they are set.
     */
    private long mServerCurrentDate;
    private long mServerReceivingDate;
    private boolean mIsEnterprise = false;
    private boolean mIsExitRestricted = false;
    private boolean mIsBroadcast = false;
    private boolean mIsPttFeatureDisabled = false;

    public CrowdData() {
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getOwnerAddress() {
        return mOwnerAddress;
    }

    public void setOwnerAddress(String ownerAddress) {
        mOwnerAddress = ownerAddress;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public List<String> getMembers() {
        return mMembers;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getMembers.
     */
    public void setMembers(List<String> usersAddress) {
        mMembers = usersAddress;
    }

    public long getServerCurrentDate() {
        return mServerCurrentDate;
    }

    public void setServerCurrentDate(long serverCurrentDate) {
        mServerCurrentDate = serverCurrentDate;
    }

    public long getServerReceivingDate() {
        return mServerReceivingDate;
    }

    public void setServerReceivingDate(long serverReceivingDate) {
        mServerReceivingDate = serverReceivingDate;
    }

    public void setEnterprise(boolean isEnterprise) {
        this.mIsEnterprise = isEnterprise;
    }

    public boolean isEnterprise(){
        return mIsEnterprise;
    }

    public void setExitRestricted(boolean isExitRestricted){
        this.mIsExitRestricted = isExitRestricted;
    }

    public boolean isExitRestricted(){
        return this.mIsExitRestricted;
    }

    public void setBroadcast(boolean mIsBroadcast) {
        this.mIsBroadcast = mIsBroadcast;
    }

    public boolean isBroadcast() {
        return this.mIsBroadcast;
    }

    public void setPttFeatureDisabled(boolean isPttFeatureDisabled) {
        this.mIsPttFeatureDisabled = isPttFeatureDisabled;
    }

    public boolean isPttFeatureDisabled() {
        return this.mIsPttFeatureDisabled;
    }
}
