package com.motorola.ptt.crowd;

/**
 * Plain data holder for one crowd member row: its database ID and its address (UFMI).
 * CrowdDAO fills it from the crowd members table.
 */
public class CrowdMember {
    /**
     * Zero until set. The setters do no checking, so the address may be null.
     */
    private long mId;
    private String mAddress;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }
}
