/*
 * Mutable holder for the inputs of a discovery request: an origin string, page and count values,
 * the contacts to look up, a list of ufmi strings and the SIM country ISO code. It is filled
 * through setters after the no-argument constructor, and each field stays null or 0 until set.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

import java.util.List;

public class ContactDiscoveryRequestData {

    private String mFrom;
    private int mPage;
    private int mCount;
    /**
     * setContacts stores the caller's list reference as given, so later changes to that list show
     * up here and in toString.
     */
    private List<ContactDiscoveryInfo> mContacts;
    private List<String> mUfmis;
    private String mSimCountryIsoCode;

    public ContactDiscoveryRequestData() {

    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        this.mFrom = from;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        this.mPage = page;
    }

    public List<ContactDiscoveryInfo> getContacts() {
        return mContacts;
    }

    public void setContacts(List<ContactDiscoveryInfo> contacts) {
        this.mContacts = contacts;
    }

    public List<String> getUfmis() {
        return mUfmis;
    }

    public void setUfmis(List<String> ufmis) {
        this.mUfmis = ufmis;
    }

    public String getSimCountryIsoCode() {
        return mSimCountryIsoCode;
    }

    public void setSimCountryIsoCode(String simCountryIsoCode) {
        this.mSimCountryIsoCode = simCountryIsoCode;
    }

    @Override
    public String toString() {
        // Embeds each list's own toString, so the output grows with the list sizes.
        return "ContactDiscoveryRequestData [mFrom=" + mFrom + ", mPage=" + mPage + ", mCount="
                + mCount + ", mContacts=" + mContacts + ", mUfmis=" + mUfmis
                + ", mSimCountryIsoCode=" + mSimCountryIsoCode + "]";
    }

}
