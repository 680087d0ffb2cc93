/*
 * Holds one address's feature flags as a bit set indexed by CapabilitiesIndex ordinals, plus a
 * storage row id, a timestamp and Omicron call-failure data. Every is...Capable query goes through
 * isCapabilityCapable, which reads the override set when one is attached and the stored set
 * otherwise. The mutators, hasEnableCapability and getValue touch only the stored set, so the
 * decimal string that toString gives the DAO to persist never includes override bits.
 * setCapBitmask and getValue convert between the stored set and a BigInteger whose bit i is
 * capability ordinal i.
 */
package com.motorola.ptt.capabilities;

import java.math.BigInteger;
import java.util.BitSet;

public final class Capabilities {

    private final String address;

    /**
     * -1 marks an object not yet stored; the DAO sets the row id after an insert and uses it to
     * build the update URI.
     */
    private long id = -1;

    private long timeStamp;

    /**
     * -1 means no value: the DAO leaves the column out when writing, and keeps -1 when the column
     * is null on reading.
     */
    private int omicronCallFailCount = -1;
    private long omicronCallFailTimestamp = -1;

    /**
     * When non-null, this replaces the stored set for every capability query and for
     * compareCapabilities, but not for the mutators or getValue.
     */
    private BitSet overrideBitSet = null;
    private final BitSet capabilitiesBitSet = new BitSet();

    public Capabilities(String address) {
        this.address = address;
    }

    public boolean isVoiceNoteCapable() {
        return isCapabilityCapable(CapabilitiesIndex.VoiceNotes);
    }

    public boolean isOpusVoiceNoteCapable() {
        return isCapabilityCapable(CapabilitiesIndex.OpusVoiceNote);
    }

    public boolean isOpusVoiceNoteCrowdCapable() {
        return isCapabilityCapable(CapabilitiesIndex.OpusVoiceNoteCrowd);
    }

    public boolean isOmicronCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Omicron);
    }

    public boolean isOmegaCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Omega);
    }

    public boolean isLocationCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Location);
    }

    public boolean isLocationCrowdCapable() {
        return isCapabilityCapable(CapabilitiesIndex.LocationCrowd);
    }

    public boolean isFullDuplexCapable() {
        return isCapabilityCapable(CapabilitiesIndex.FullDuplex);
    }

    public boolean isCrowdCallCapable() {
        return isCapabilityCapable(CapabilitiesIndex.CrowdCall);
    }

    public boolean isForceOmicron() {
        return isCapabilityCapable(CapabilitiesIndex.ForceOmicron);
    }

    public boolean isDigDisabled() {
        return isCapabilityCapable(CapabilitiesIndex.DigDisabled);
    }

    public boolean isPcAudioQualityCapable() {
        return isCapabilityCapable(CapabilitiesIndex.PcAudioQuality);
    }

    public boolean isFdAudioQualityCapable() {
        return isCapabilityCapable(CapabilitiesIndex.FdAudioQuality);
    }

    public boolean isCapabilityCapable(CapabilitiesIndex capabilityMask) {
        // The enum ordinal is the bit position; for example, Omicron has ordinal 2 and is read
        // from bit 2, which is worth 4.
        return getCapabilitiesBitSet().get(capabilityMask.ordinal());
    }

    /**
     * True if the two sets share at least one capability. Neither object's set (stored or
     * override) is changed.
     */
    boolean compareCapabilities(Capabilities capabilities) {
        // Both sides use their effective set, so an override on either object takes part in the
        // intersection.
        BitSet localBitSet = getCapabilitiesBitSet();
        return localBitSet.intersects(capabilities.getCapabilitiesBitSet());
    }

    public boolean isCbsApnCapable() {
        return isCapabilityCapable(CapabilitiesIndex.CbsApn);
    }

    public boolean isP2pCapableMobileNetwork() {
        return isCapabilityCapable(CapabilitiesIndex.P2pMobileNetwork);
    }

    public boolean isP2pCapableWiFi() {
        return isCapabilityCapable(CapabilitiesIndex.P2pWiFi);
    }

    public boolean isMessageCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Message);
    }

    public boolean isMessageCrowdCapable() {
        return isCapabilityCapable(CapabilitiesIndex.MessageCrowd);
    }

    public boolean isImageCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Image);
    }

    public boolean isImageCrowdCapable() {
        return isCapabilityCapable(CapabilitiesIndex.ImageCrowd);
    }

    public boolean isFileCapable() {
        return isCapabilityCapable(CapabilitiesIndex.File);
    }

    public boolean isFileCrowdCapable() {
        return isCapabilityCapable(CapabilitiesIndex.FileCrowd);
    }

    public boolean isEnterpriseCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Enterprise);
    }

    public boolean isPresenceCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Presence);
    }

    public boolean isPrivateFleetCapable() {
        return isCapabilityCapable(CapabilitiesIndex.PrivateFleet);
    }

    public boolean isLockedAccountCapable() {
        return isCapabilityCapable(CapabilitiesIndex.LockedAccount);
    }

    public boolean isContactCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Contact);
    }

    public boolean isContactCrowdCapable() {
        return isCapabilityCapable(CapabilitiesIndex.ContactCrowd);
    }

    public boolean isEncryptionCapable() {
        return isCapabilityCapable(CapabilitiesIndex.Encryption);
    }

    public boolean isRecordPttCapable() {
        return isCapabilityCapable(CapabilitiesIndex.RecordPtt);
    }

    public boolean isLiveLocationCapable() {
        return isCapabilityCapable(CapabilitiesIndex.LiveLocation);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    private BitSet getCapabilitiesBitSet() {
        // Picks the effective set: the override wins whenever one is attached.
        return this.overrideBitSet == null ? this.capabilitiesBitSet : this.overrideBitSet;
    }

    void setCapBitmask(BigInteger capBitmask) {
        // Clearing first makes the new mask replace the earlier bits rather than merge with them.
        capabilitiesBitSet.clear();
        BigInteger two = BigInteger.valueOf(2);

        // Walks the value from its lowest bit: an odd remainder sets bit i, then the value shifts
        // right until it is zero. For example, 5 is binary 101, so bits 0 and 2 are set, which are
        // Omega and Omicron.
        for (int i = 0; !capBitmask.equals(BigInteger.ZERO); ++i, capBitmask = capBitmask.shiftRight(1)) {
            if (!capBitmask.remainder(two).equals(BigInteger.ZERO)) {
                capabilitiesBitSet.set(i);
            }
        }
    }

    void setCapBitmask(BitSet capBitmask) {
        capabilitiesBitSet.clear();
        // OR into the cleared set copies the bits, so later changes to the argument do not reach
        // this object.
        capabilitiesBitSet.or(capBitmask);
    }

    long getTimeStamp() {
        return timeStamp;
    }

    void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    int getOmicronCallFailCount() {
        return omicronCallFailCount;
    }

    void setOmicronCallFailCount(int omicronCallFailCount) {
        this.omicronCallFailCount = omicronCallFailCount;
    }

    long getOmicronCallFailTimestamp() {
        return omicronCallFailTimestamp;
    }

    void setOmicronCallFailTimestamp(long omicronCallFailTimestamp) {
        this.omicronCallFailTimestamp = omicronCallFailTimestamp;
    }

    public String getAddress() {
        return address;
    }

    void setOmicronCapable(boolean omicronCapable) {
        changeBitState(CapabilitiesIndex.Omicron, omicronCapable);
    }

    void setOverrideCapabilities(Capabilities capabilities) {
        // Keeps a reference to the other object's stored set, not a copy, so later changes to that
        // object show up in this one's queries; null detaches the override.
        overrideBitSet = (capabilities != null) ? capabilities.capabilitiesBitSet : null;
    }

    // *********** PUBLIC Set of methods that can be used from outside ***************

    public void changeBitState(CapabilitiesIndex capabilitiesIndex, boolean state) {
        // Like the other public mutators, this edits only the stored set, so an attached override
        // still hides the change from queries.
        capabilitiesBitSet.set(capabilitiesIndex.ordinal(), state);
    }

    public void enableCapability(CapabilitiesIndex capabilitiesIndex) {
        capabilitiesBitSet.set(capabilitiesIndex.ordinal());
    }

    public void enableCapabilities(CapabilitiesIndex... caps) {
        for (CapabilitiesIndex cap : caps) {
            capabilitiesBitSet.set(cap.ordinal());
        }
    }

    public boolean hasEnableCapability() {
        // Counts stored bits only, so an override does not change the answer.
        return capabilitiesBitSet.cardinality() != 0;
    }

    public BigInteger getValue() {
        BigInteger finalValue = BigInteger.ZERO;
        BigInteger bigInt1 = BigInteger.ONE;
        // Adds 2 to the power i for each set bit up to the highest one; for bits 0 and 2 the
        // result is 1 + 4 = 5, the inverse of setCapBitmask.
        for (int i = 0; i < capabilitiesBitSet.length(); i++) {
            if (capabilitiesBitSet.get(i)) {
                finalValue = finalValue.add(bigInt1.shiftLeft(i));
            }
        }
        return finalValue;
    }

    @Override
    public String toString() {
        // The decimal form of getValue is what CapabilitiesDao writes to the type_bitmask column
        // and later parses back.
        return getValue().toString();
    }

    public static BitSet all() {
        BitSet bitSet = new BitSet();
        // Sets bits 0 to 33, one per CapabilitiesIndex constant including All, before four of them
        // are cleared below.
        bitSet.set(0, CapabilitiesIndex.values().length);

        bitSet.set(CapabilitiesIndex.ForceOmicron.ordinal(), false);
        bitSet.set(CapabilitiesIndex.DigDisabled.ordinal(), false);
        bitSet.set(CapabilitiesIndex.LockedAccount.ordinal(), false);
        bitSet.set(CapabilitiesIndex.Enterprise.ordinal(), false);

        return bitSet;
    }

    public void enableMinimal() {
        capabilitiesBitSet.clear();
        // Leaves Omega, bit 0, as the only stored capability, so getValue becomes 1.
        capabilitiesBitSet.set(CapabilitiesIndex.Omega.ordinal());
    }

    public void enableAll() {
        capabilitiesBitSet.clear();
        // size() here is the set's current capacity in bits, which stays at least 64 after clear,
        // so this sets more bits than there are CapabilitiesIndex constants and getValue reflects
        // all of them, whereas all() stops at the enum count.
        capabilitiesBitSet.set(0, capabilitiesBitSet.size());

        capabilitiesBitSet.set(CapabilitiesIndex.ForceOmicron.ordinal(), false);
        capabilitiesBitSet.set(CapabilitiesIndex.DigDisabled.ordinal(), false);
        capabilitiesBitSet.set(CapabilitiesIndex.LockedAccount.ordinal(), false);
        capabilitiesBitSet.set(CapabilitiesIndex.Enterprise.ordinal(), false);
    }

}
