/*
 * Holds one recipient's delivery status for a conversation event: the event id, the recipient
 * address, the Status and the time it was recorded. Instances are mutable beans filled by the
 * constructor or by setters, and they implement Serializable.
 */
package com.motorola.ptt.conversation;

import java.io.Serializable;

public class EventStatus implements Serializable {
    /**
     * Stays -1 until an id is set, so an instance the DAO could not fill from a row still reads
     * -1.
     */
    private long mId = -1L;
    private long mConversationEventId;
    private String mAddress;
    private Status mStatus;
    private long mTimestamp = 0;

    public EventStatus() {

    }

    public EventStatus(long conversationEventId,
                       String address,
                       Status status,
                       long timestamp) {
        mConversationEventId = conversationEventId;
        mAddress = address;
        mStatus = status;
        mTimestamp = timestamp;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getConversationEventId() {
        return mConversationEventId;
    }

    public void setConversationEventId(long conversationEventId) {
        mConversationEventId = conversationEventId;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    // the constant order is stored in the database as ordinal, so it must not change
    public enum Status {
        Delivered(0),
        Pending(3),
        Failed(4),
        Sent(1),
        Transferring(2),
        Received(5),
        CheckingCapabilities(3),
        NeedCapabilityCheck(3),
        Resend(3),
        Resending(2),
        MediaNotAvailable(4),
        Paused(3),
        Cancelled(6);


        /**
         * A rank carried beside each constant. Several constants share a value; for example,
         * Pending and Resend both hold 3.
         */
        final int order;

        Status(int order) {
            this.order = order;
        }
    }
}
