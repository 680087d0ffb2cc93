/*
 * A mutable value object holding one technology's state, roaming flag, talkgroup and
 * out-of-service reason. The copy constructor takes a snapshot that can later be compared with
 * equals, which compares all five fields.
 */
package com.motorola.ptt.frameworks.dispatch;

/**
 * The service state of one dispatch technology, sent to the registrants of service state
 * changes. State: 0 in service, 1 out of service (the default), 3 out of service because
 * background data is blocked. The technology is the Dispatch.Technology code (3 NDM, 5 OMICRON).
 */
public class DispatchServiceState {
    /**
     * Final and set once; the remaining fields change through their setters.
     */
    private final int mDispatchTechnology;
    private int mState = 1;
    private boolean mRoaming;
    private int mTalkgroupId;
    private int mOutOfServiceReason;

    public DispatchServiceState(int dispatchTechnology) {
        mDispatchTechnology = dispatchTechnology;
    }

    /**
     * Copies every field, so later setter calls on s do not affect this snapshot.
     */
    public DispatchServiceState(DispatchServiceState s) {
        mDispatchTechnology = s.mDispatchTechnology;
        mState = s.mState;
        mRoaming = s.mRoaming;
        mTalkgroupId = s.mTalkgroupId;
        mOutOfServiceReason = s.mOutOfServiceReason;
    }

    public int getDispatchTechnology() {
        return mDispatchTechnology;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public void setRoaming(boolean roaming) {
        mRoaming = roaming;
    }

    public int getTalkgroupId() {
        return mTalkgroupId;
    }

    public void setTalkgroupId(int talkgroupId) {
        mTalkgroupId = talkgroupId;
    }

    public int getOutOfServiceReason() {
        return mOutOfServiceReason;
    }

    public void setOutOfServiceReason(int outOfServiceReason) {
        mOutOfServiceReason = outOfServiceReason;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DispatchServiceState)) {
            return false;
        }
        DispatchServiceState s = (DispatchServiceState) o;
        return mDispatchTechnology == s.mDispatchTechnology && mState == s.mState
                && mRoaming == s.mRoaming && mTalkgroupId == s.mTalkgroupId
                && mOutOfServiceReason == s.mOutOfServiceReason;
    }

    @Override
    public int hashCode() {
        // mRoaming is left out: states that differ only in roaming hash the same but are still
        // unequal. For example, tech 3, state 0, talkgroup 0, reason 0 gives ((3*31+0)*31+0)*31+0
        // = 89373.
        return ((mDispatchTechnology * 31 + mState) * 31 + mTalkgroupId) * 31 + mOutOfServiceReason;
    }

    @Override
    public String toString() {
        return "tech=" + mDispatchTechnology + " state=" + mState + " roaming=" + mRoaming
                + " tg=" + mTalkgroupId + " oosReason=" + mOutOfServiceReason;
    }
}
