/*
 * Sources of an overridden address with their priorities: ALERT is 2, ENTRY_LIST is 1, and the
 * others default to 0.
 */
package com.motorola.ptt.input;

public enum OverriddenOrigin {

    ALERT(2),
    RECENTS,
    ENTRY_LIST(1),
    EVENT_DETAILS;

    private final int mPriority;

    OverriddenOrigin(int priority) {
        mPriority = priority;
    }

    OverriddenOrigin() {
        mPriority = 0;
    }

    public int getPriority() {
        return mPriority;
    }

}
