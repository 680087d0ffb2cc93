package com.motorola.ptt.crowd;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plain data holder for one crowd row. A fresh instance stands for an unsaved crowd: ID -1,
 * version -1, active, no members loaded and every flag off.
 */
public class Crowd {
    private long mId;
    private String mAddress;
    private String mOwnerAddress;
    private String mAlias;
    private String mAliasNormalized;
    private boolean mActive;
    private int mVersion;
    private List<CrowdMember> mCrowdMembers;
    private int mAutoVoiceNoteEnabled;
    private boolean mIsEnterprise;
    private boolean mIsExitRestricted;
    private boolean mIsBroadcast;
    private boolean mIsPttFeatureDisabled;

    public Crowd() {
        super();
        // -1 marks a crowd that is not stored yet. CrowdDAO.addCrowd accepts only this value and
        // sets the real ID after a successful insert.
        mId = -1;
        mAddress = null;
        mAlias = null;
        mActive = true;
        // -1 means no known version. CrowdDAO writes it as NULL and keeps -1 when it reads a NULL
        // version back.
        mVersion = -1;
        mCrowdMembers = null;
        mAutoVoiceNoteEnabled = 0;
        mIsEnterprise = false;
        mIsExitRestricted = false;
        mIsBroadcast = false;
        mIsPttFeatureDisabled = false;
    }

    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
        // Keeps alias_normalized in step with the alias, so that sorting by the normalized column
        // matches the alias that was set.
        setAliasNormalized(StringUtils.getNormalizedString(alias));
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

    public String getAliasNormalized() {
        return mAliasNormalized;
    }

    void setAliasNormalized(String aliasNormalized) {
        mAliasNormalized = aliasNormalized;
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

    public int getAutoVoiceNoteEnabled() {
        return mAutoVoiceNoteEnabled;
    }

    public void setAutoVoiceNoteEnabled(int enabled) {
        mAutoVoiceNoteEnabled = enabled;
    }

    public List<CrowdMember> getCrowdMembers() {
        return mCrowdMembers;
    }

    void setCrowdMembers(List<CrowdMember> crowdMembers) {
        // Null becomes an empty list, so after any call here getCrowdMembers never returns null.
        // Before the first call it returns null, which CrowdDAO.updateCrowd reads as "members not
        // loaded". The stored list is wrapped as unmodifiable.
        mCrowdMembers = Collections
                .unmodifiableList(crowdMembers == null ? new ArrayList<CrowdMember>() : crowdMembers);
    }

    public void setEnterprise(boolean isEnterprise) {
        this.mIsEnterprise = isEnterprise;
    }

    public boolean isEnterprise() {
        return mIsEnterprise;
    }

    public void setExitRestricted(boolean isExitRestricted) {
        this.mIsExitRestricted = isExitRestricted;
    }

    public boolean isExitRestricted() {
        return mIsExitRestricted;
    }

    public void setBroadcast(boolean isBroadcast) {
        this.mIsBroadcast = isBroadcast;
    }

    public boolean isBroadcast() {
        return mIsBroadcast;
    }

    public void setPttFeatureDisabled(boolean isPttFeatureDisabled) {
        this.mIsPttFeatureDisabled = isPttFeatureDisabled;
    }

    public boolean isPttFeatureDisabled() {
        return mIsPttFeatureDisabled;
    }

    /**
     * Result depends on the given ufmi.
     *
     * @param ufmi the address to check
     * @return true if given ufmi owns this crowd instance, false otherwise
     */
    public boolean isOwner(String ufmi) {
        // The owner address must be set, because equals is called on it. A null ufmi simply gives
        // false.
        return getOwnerAddress().equals(ufmi);
    }

    /**
     * @see {@link Crowd#isOwner(String)}
     *
     * @return true if current dispatch id is the owner of this crowd instance, false
     *         otherwise
     */
    public boolean isCurrentUserOwner() {
        // The dispatch ID is read from the app singleton on every call, so the result follows
        // whichever user is current at call time.
        final MainApp app = MainApp.getInstance();
        final String ufmi = app.getIpDispatch().getDispatchId();
        return isOwner(ufmi);
    }

    /**
     * Checks if communication in the crowd is restricted, either by enterprise restrictions or
     * because the crowd is inactive.
     *
     * @return true if crowd is inactive or enterprise restrictions forbid communication
     */
    public boolean isCommunicationRestricted() {
        // True for any inactive crowd. For active crowds it is true only under the enterprise
        // broadcast rule below.
        return isEnterpriseCommunicationRestricted() || !isActive();
    }

    /**
     * Checks if the crowd is enterprise and communication in crowd is restricted.
     *
     * @return true if crowd is enterprise and communication in crowd restricted, otherwise false.
     */
    public boolean isEnterpriseCommunicationRestricted() {
        // Only enterprise broadcast crowds restrict communication, and never for their owner.
        return isEnterprise() && isBroadcast() && !isCurrentUserOwner();
    }

    /**
     * Check if crowd is enterprise and ptt feature disabled or it's enterprise group broadcast
     * and current user is not the owner.
     *
     * @return true if crowd is enterprise and ptt feature is disabled, otherwise false.
     */
    public boolean isEnterprisePttDisabled() {
        // In an enterprise crowd, the PTT feature flag disables PTT for everyone, owner included.
        // The broadcast rule disables it only for non-owners.
        return isEnterprise() && (isPttFeatureDisabled() || (isBroadcast() && !isCurrentUserOwner()));
    }

    /**
     * Checks if crowd is enterprise and ptt feature is disabled or crowd is inactive.
     *
     * @return true crowd is enterprise and ptt feature is disabled or crowd is inactive, otherwise false.
     */
    public boolean isPttDisabled() {
        // Unlike isCommunicationRestricted, this also covers the enterprise PTT feature flag.
        return isEnterprisePttDisabled() || !isActive();
    }
}
