/*
 * Group entry whose address field holds the group id and which carries no photo. It adds an owner
 * flag and four optional flags.
 */
package com.motorola.ptt.entry;

public class CrowdEntry extends Entry {
    private final boolean mIsOwner;
    /**
     * These four flags stay false when the three-argument constructor is used.
     */
    private boolean mIsEnterprise = false;
    private boolean mIsBroadcast = false;
    private boolean mIsExitRestricted = false;
    private boolean mIsPttFeatureDisabled = false;

    public CrowdEntry(String name, String groupId, boolean isOwner) {
        // A null photo string makes getPhoto return Uri.EMPTY for groups.
        super(name, groupId, null);
        mIsOwner = isOwner;
    }

    public CrowdEntry(String name, String groupId, boolean isOwner, boolean isEnterprise, boolean isBroadcast,
                      boolean isExitRestricted, boolean isPttFeatureDisabled) {
        super(name, groupId, null);
        mIsOwner = isOwner;
        mIsEnterprise = isEnterprise;
        mIsBroadcast = isBroadcast;
        mIsExitRestricted = isExitRestricted;
        mIsPttFeatureDisabled = isPttFeatureDisabled;
    }

    public boolean isOwner() {
        return mIsOwner;
    }

    public boolean isEnterprise() {
        return mIsEnterprise;
    }

    public boolean isBroadcast() {
        return mIsBroadcast;
    }

    public boolean isExitRestricted() {
        return mIsExitRestricted;
    }

    public boolean isPttFeatureDisabled() {
        return mIsPttFeatureDisabled;
    }
}
