/*
 * Holds the call type, call id and accepted flag of one ring event, none of which can change after
 * construction. Its constructor is package-private, so only code in this package can create one.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

public final class RingData {
    private final int mCallType;
    private final int mCallId;
    private final boolean mAccepted;

    RingData(int callType, int callId, boolean accepted) {
        mCallType = callType;
        mCallId = callId;
        mAccepted = accepted;
    }

    public int getCallType() {
        return mCallType;
    }

    public int getCallId() {
        return mCallId;
    }

    public boolean isAccepted() {
        return mAccepted;
    }
}
