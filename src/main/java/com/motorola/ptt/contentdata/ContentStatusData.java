/*
 * Mutable holder for a content item's delivery status: its id, status, content type, peer address,
 * two server timestamps and a live location session. Plain setters fill it. getAddressUfmi derives
 * the UFMI form of the address through DispatchNumberUtils.
 */
package com.motorola.ptt.contentdata;

import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;

public class ContentStatusData {

    private String mId;
    private EventStatus.Status mStatus;
    private ContentTypes mType;
    private String mAddressJid;
    private long mServerCurrentDate;
    private long mServerReceivingDate;
    /**
     * Set and read only through its accessors; toString leaves it out.
     */
    private String mLiveLocationSession;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public EventStatus.Status getStatus() {
        return mStatus;
    }

    public void setStatus(EventStatus.Status status) {
        this.mStatus = status;
    }

    public ContentTypes getType() {
        return mType;
    }

    public void setType(ContentTypes type) {
        this.mType = type;
    }

    public void setAddressJid(final String addressJid) {
        mAddressJid = addressJid;
    }

    public String getAddressJid() {
        return mAddressJid;
    }

    /**
     * Returns null without calling the converter when no address is set.
     */
    public String getAddressUfmi() {
        return mAddressJid == null ? null : DispatchNumberUtils.getUfmiFromJid(mAddressJid);
    }

    public long getServerCurrentDate() {
        return mServerCurrentDate;
    }

    public void setServerCurrentDate(long serverCurrentDate) {
        this.mServerCurrentDate = serverCurrentDate;
    }

    public long getServerReceivingDate() {
        return mServerReceivingDate;
    }

    public void setServerReceivingDate(long serverReceivingDate) {
        this.mServerReceivingDate = serverReceivingDate;
    }

    public String getLiveLocationSession() {
        return mLiveLocationSession;
    }

    public void setLiveLocationSession(final String liveLocationSession) {
        mLiveLocationSession = liveLocationSession;
    }

    @Override
    public String toString() {
        // Calls getValue on the type, so the type must be set before printing; a null type throws
        // NullPointerException.
        return "ContentStatusData [id=" + mId + ", status=" + mStatus + ", type=" + mType.getValue()
                + ", addressJid=" + mAddressJid + ", serverCurrentDate=" + mServerCurrentDate
                + ", serverReceivingDate=" + mServerReceivingDate + "]";
    }

}
