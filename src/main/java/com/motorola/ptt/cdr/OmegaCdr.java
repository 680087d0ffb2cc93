package com.motorola.ptt.cdr;

import com.motorola.ptt.call.ServerCallType;

/**
 * Call detail record of one PTT call: who called whom, of which type, when, for how long and why
 * it ended. A record is identified by its creation time; it is banked when the call starts and
 * banked again, with duration and termination reason, when the call ends.
 */
public class OmegaCdr {

    /**
     * The names go into the report and into the banked JSON, so renaming one changes both.
     */
    public enum CdrDirection {
        Outgoing,
        Incoming
    }

    /** Sent by ordinal at login. */
    public enum OperatingSystem {
        ANDROID
    }

    /** The network the device is on, sent by ordinal at login. */
    public enum NetworkTechnologyType {
        /**
         * The ordinal is the value sent: NONE 0, WIFI 1, MOBILE 2, ETHERNET 3. Adding or
         * reordering constants changes what the server reads.
         */
        NONE,
        WIFI,
        MOBILE,
        ETHERNET
    }

    /**
     * This is the bank key. Changing it after a save leaves the old entry banked under the old
     * key.
     */
    private long mCreatedTimestamp;
    private long mStartTimestamp;
    private ServerCallType mInitialCallType;
    private CdrDirection mDirection;
    private String mOriginatorAddress;
    private String mTargetAddress;
    private long mCallDuration;
    /** Null until the call has ended. */
    private Integer mTerminationReason;

    public OmegaCdr() {
    }

    /**
     * Field-by-field copy: setters on the copy leave the source unchanged.
     */
    public OmegaCdr(OmegaCdr other) {
        mCreatedTimestamp = other.mCreatedTimestamp;
        mStartTimestamp = other.mStartTimestamp;
        mInitialCallType = other.mInitialCallType;
        mDirection = other.mDirection;
        mOriginatorAddress = other.mOriginatorAddress;
        mTargetAddress = other.mTargetAddress;
        mCallDuration = other.mCallDuration;
        mTerminationReason = other.mTerminationReason;
    }

    public long getCreatedTimestamp() {
        return mCreatedTimestamp;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        mCreatedTimestamp = createdTimestamp;
    }

    public long getStartTimestamp() {
        return mStartTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        mStartTimestamp = startTimestamp;
    }

    public ServerCallType getInitialCallType() {
        return mInitialCallType;
    }

    public void setInitialCallType(ServerCallType initialCallType) {
        mInitialCallType = initialCallType;
    }

    public CdrDirection getDirection() {
        return mDirection;
    }

    public void setDirection(CdrDirection direction) {
        mDirection = direction;
    }

    public String getOriginatorAddress() {
        return mOriginatorAddress;
    }

    public void setOriginatorAddress(String originatorAddress) {
        mOriginatorAddress = originatorAddress;
    }

    public String getTargetAddress() {
        return mTargetAddress;
    }

    public void setTargetAddress(String targetAddress) {
        mTargetAddress = targetAddress;
    }

    public long getCallDuration() {
        return mCallDuration;
    }

    public void setCallDuration(long callDuration) {
        mCallDuration = callDuration;
    }

    /**
     * Null before the call ends, and unboxing it to int then throws.
     */
    public Integer getTerminationReason() {
        return mTerminationReason;
    }

    /**
     * Takes an int, so once set the reason never returns to null and the record stays complete.
     */
    public void setTerminationReason(int terminationReason) {
        mTerminationReason = terminationReason;
    }

    /** A record whose call has ended. */
    public boolean isComplete() {
        return mTerminationReason != null;
    }
}
