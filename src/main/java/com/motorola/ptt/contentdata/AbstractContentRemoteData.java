/*
 * Holds the id, server timestamps and payload size of content that is stored on the server and
 * fetched from it. The sender, target and crowd data are kept by the parent class.
 * ContentDownloader takes the download route from here to open its connection.
 */
package com.motorola.ptt.contentdata;

public abstract class AbstractContentRemoteData extends AbstractContentData {

    private String mId;
    private long mServerCurrentDate;
    private long mServerReceivingDate;
    private long mPayloadSize;

    public AbstractContentRemoteData() {
    }

    public AbstractContentRemoteData(String originatorJid) {
        super(originatorJid);
    }

    /**
     * Chains to the one-argument constructor so the originator is set first. It then stores the
     * target address, the request id as this object's id, and the crowd id.
     */
    public AbstractContentRemoteData(String originatorJid, String crowdId,
            String addressJid, String requestId) {
        this(originatorJid);
        setTargetAddress(addressJid);
        mId = requestId;
        setCrowdId(crowdId);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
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

    public void setPayloadSize(long size) {
        this.mPayloadSize = size;
    }

    public long getPayloadSize() {
        return mPayloadSize;
    }

    /**
     * A fixed relative path shared by every instance; subclasses may override getDownloadRoute.
     */
    private static final String DOWNLOAD_ROUTE = "v2/contentDownload";

    public String getDownloadRoute(){
        return DOWNLOAD_ROUTE;
    }
}
