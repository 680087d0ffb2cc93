/*
 * Holds one conversation's id, address, crowd id and last event timestamp as a mutable, Parcelable
 * record. The Parcel constructor reads the fields in exactly the order writeToParcel writes them,
 * so adding or reordering a field means changing both together. Only the address setter is public,
 * and it accepts a non-null value once.
 */
package com.motorola.ptt.conversation;

import android.os.Parcel;
import android.os.Parcelable;

public class Conversation implements Parcelable {
    /**
     * -1 marks an id not yet assigned; mCrowdId uses the same default.
     */
    private long mId = -1;
    private String mAddress;
    private long mCrowdId = -1;
    private long mLastEventTimestamp;

    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            return new Conversation(in);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    public Conversation() {
        // Conversation is an entity that is supposed to be built, therefore it needs to be mutable.
        // But can also be instantiated and kept in memory so it has to be Parcelable.
    }

    /**
     * Reads long, string, long, long to match writeToParcel; a mismatch in order would shift every
     * later field.
     */
    private Conversation(Parcel in) {
        mId = in.readLong();
        mAddress = in.readString();
        mCrowdId = in.readLong();
        mLastEventTimestamp = in.readLong();
    }

    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        // The address can be set only while it is still null. Setting null leaves it open for a
        // later call, but a second non-null set throws.
        if (mAddress != null) {
            throw new IllegalArgumentException("Cannot change an existing conversation address");
        }
        mAddress = address;
    }

    public long getCrowdId() {
        return mCrowdId;
    }

    void setCrowdId(long crowdId) {
        mCrowdId = crowdId;
    }

    public long getLastEventTimestamp() {
        return mLastEventTimestamp;
    }

    void setLastEventTimestamp(long lastEventTimestamp) {
        mLastEventTimestamp = lastEventTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mAddress);
        dest.writeLong(mCrowdId);
        dest.writeLong(mLastEventTimestamp);
    }
}
