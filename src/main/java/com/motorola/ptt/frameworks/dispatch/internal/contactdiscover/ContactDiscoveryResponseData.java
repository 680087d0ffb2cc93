/*
 * Mutable holder for one discovery response: an originator string, page and count numbers, the
 * discovered contacts and a description. It can be built empty and filled by setters, or filled at
 * once through the five-argument constructor.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

import java.util.List;

public class ContactDiscoveryResponseData {

    /**
     * Response type labels kept as string constants; no field of this class holds a type.
     */
    public static final String RESPONSE_TYPE_ASYNC = "ASYNC";
    public static final String RESPONSE_TYPE_SYNC = "SYNC";

    private String mOrig;
    private int mPage;
    private int mCount;
    private List<ContactDiscoveredInfo> mContacts;
    private String mResponseDescription;

    public ContactDiscoveryResponseData() {

    }

    /**
     * Stores the contacts list by reference, as setContacts does, so the caller's list and this
     * object share it.
     */
    public ContactDiscoveryResponseData(String orig, int page, int count,
            List<ContactDiscoveredInfo> contacts, String responseDescription) {
        this.mOrig = orig;
        this.mPage = page;
        this.mCount = count;
        this.mContacts = contacts;
        this.mResponseDescription = responseDescription;
    }

    public List<ContactDiscoveredInfo> getContacts() {
        return mContacts;
    }

    public void setContacts(List<ContactDiscoveredInfo> contacts) {
        this.mContacts = contacts;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        this.mPage = page;
    }

    public String getOrig() {
        return mOrig;
    }

    public void setOrig(String orig) {
        this.mOrig = orig;
    }

    /**
     * The description can be set here and is printed by toString, and this class offers no getter
     * for it.
     */
    public void setResponseDescription(String responseDescription) {
        this.mResponseDescription = responseDescription;
    }

    @Override
    public String toString() {
        return "ContactDiscoveryResponseData [mOrig=" + mOrig + ", mPage=" + mPage + ", mCount="
                + mCount + ", mContacts=" + mContacts + ", mResponseDescription="
                + mResponseDescription + "]";
    }

}
