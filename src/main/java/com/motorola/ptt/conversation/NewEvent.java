/*
 * Mutable holder for the fields of one conversation event: its type and subtype, timestamp,
 * addresses, missed and portal flags, optional control message data and RemoteMedia, and the
 * conversation and crowd ids it belongs to. It only stores and returns values and checks none of
 * them; the one derived value is isCrowd, which it computes from the crowd id.
 */
package com.motorola.ptt.conversation;

public class NewEvent {
    private boolean mIsFromPortal;
    private boolean mMissed;
    private int mSubtype;
    /**
     * Can be set only from within this package, because setId has package access.
     */
    private long mId;
    private long mTimestamp;
    private String mAddress;
    private String mOriginatorAddress;
    private String mControlMessageData;
    private ConversationEvent.EventType mType;
    private RemoteMedia mMedia;
    private long mConversationId;
    /**
     * Defaults to 0 and not -1, so a new event counts as a crowd event under isCrowd until
     * setCrowdId(-1) is called.
     */
    private long mCrowdId;

    public long getId() {
        return mId;
    }

    public String getControlMessageData() {
        return mControlMessageData;
    }

    public void setControlMessageData(String controlMessageData) {
        mControlMessageData = controlMessageData;
    }

    void setId(long id) {
        mId = id;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getOriginatorAddress() {
        return mOriginatorAddress;
    }

    public void setOriginatorAddress(String originatorAddress) {
        mOriginatorAddress = originatorAddress;
    }

    public ConversationEvent.EventType getType() {
        return mType;
    }

    public void setType(ConversationEvent.EventType type) {
        mType = type;
    }

    public int getSubtype() {
        return mSubtype;
    }

    public void setSubtype(int subtype) {
        mSubtype = subtype;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public boolean isMissed() {
        return mMissed;
    }

    public boolean isFromPortal() {
        return mIsFromPortal;
    }

    public void setMissed(boolean missed) {
        mMissed = missed;
    }

    public void setIsFromPortal(boolean fromPortal) {
        mIsFromPortal = fromPortal;
    }

    /**
     * Media is set only from this package; getMedia returns null until then.
     */
    void setMedia(RemoteMedia media) {
        mMedia = media;
    }

    public RemoteMedia getMedia() {
        return mMedia;
    }


    public long getConversationId() {
        return mConversationId;
    }

    public void setConversationId(long conversationId) {
        this.mConversationId = conversationId;
    }

    public long getCrowdId() {
        return mCrowdId;
    }

    public void setCrowdId(long crowdId) {
        mCrowdId = crowdId;
    }

    /**
     * Only -1 means no crowd; any other value, including the default 0, returns true.
     */
    public boolean isCrowd() {
        return mCrowdId != -1;
    }
}
