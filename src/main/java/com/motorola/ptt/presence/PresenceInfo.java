/*
 * Immutable snapshot of one address's presence, holding its status and a timestamp, with helpers
 * to test for the online and unknown states.
 */
package com.motorola.ptt.presence;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class PresenceInfo {
    /**
     * Source-retention annotation that lets lint check that a status int is one of the three
     * constants; it has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ONLINE, OFFLINE, UNKNOWN})
    public @interface PresenceStatus {}

    public static final int ONLINE = 0;
    public static final int OFFLINE = 1;
    public static final int UNKNOWN = 2;

    @NonNull
    private final String mAddress;
    private final long mTimestamp;
    private final int mStatus;

    /**
     * The status is stored as given; the constructor does not check it against the three
     * constants.
     */
    public PresenceInfo(@NonNull String address, long timestamp, int status) {
        this.mAddress = address;
        this.mTimestamp = timestamp;
        this.mStatus = status;
    }

    @NonNull
    public String getAddress() {
        return mAddress;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    @PresenceStatus
    public int getStatus() {
        return mStatus;
    }

    public boolean isOnline() {
        return mStatus == ONLINE;
    }

    public boolean isUnknown() {
        return mStatus == UNKNOWN;
    }
}
