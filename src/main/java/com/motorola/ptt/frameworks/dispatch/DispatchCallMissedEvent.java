package com.motorola.ptt.frameworks.dispatch;

/**
 * A call missed on a RIL, sent to the missed-call registrants. Call types: 1 private, 3 group,
 * 4 call alert, 5 full duplex, 6 crowd; the address is the caller (for a group, its number).
 */
public class DispatchCallMissedEvent {
    /**
     * Fields hold 0 or null until set. The call type uses the codes listed in the class comment.
     */
    private int mCallType;
    private String mAddress;
    private String mCrowdId;
    private long mTimestamp;

    public int getCallType() {
        return mCallType;
    }

    public void setCallType(int callType) {
        mCallType = callType;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getCrowdId() {
        return mCrowdId;
    }

    public void setCrowdId(String crowdId) {
        mCrowdId = crowdId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    @Override
    public String toString() {
        // This is for logs, and null address or crowd id values print as "null".
        return "callType=" + mCallType + " address=" + mAddress + " crowdId=" + mCrowdId
                + " timestamp=" + mTimestamp;
    }
}
