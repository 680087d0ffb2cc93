package com.motorola.ptt.frameworks.dispatch.internal.iden;

/**
 * Pairs an address with its latest status; the status object is replaced as a whole, never mutated
 * here.
 */
public class CrowdCallParticipant {
    private String mAddress;
    private CrowdCallParticipantStatus mStatus;

    public CrowdCallParticipant(String address, CrowdCallParticipantStatus status) {
        this.mAddress = address;
        this.mStatus = status;
    }

    /**
     * Updates the status of the unit in a crowd call.
     */
    public void setStatus(CrowdCallParticipantStatus status) {
        mStatus = status;
    }

    /**
     * Returns the current status of the participant.
     */
    public CrowdCallParticipantStatus getStatus() {
        return mStatus;
    }

    /**
     * Returns the address of the participant.
     */
    public String getAddress() {
        return mAddress;
    }
}
