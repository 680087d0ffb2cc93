/*
 * Mutable name and PTT number pair used as the adapter's item. Equality covers both fields and
 * handles nulls, so two contacts with the same number but different names are distinct; compareTo
 * orders by name, then by number.
 */
package com.motorola.ptt.crowd.ui;

/**
 * POJO for crowd member contact.
 */
public class CrowdMemberContact implements Comparable<CrowdMemberContact> {

    private String mName;
    private String mPttNumber;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPttNumber() {
        return mPttNumber;
    }

    public void setPttNumber(String pttNumber) {
        this.mPttNumber = pttNumber;
    }

    /**
     * Combines both fields so it agrees with equals; a null field adds 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mPttNumber == null) ? 0 : mPttNumber.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        CrowdMemberContact other = (CrowdMemberContact) obj;
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }

        if (mPttNumber == null) {
            if (other.mPttNumber != null) {
                return false;
            }
        } else if (!mPttNumber.equals(other.mPttNumber)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Returns only the name, which may be null, and not the number.
        return mName;
    }

    /**
     * Equal contacts compare as 0. When both names are set, the order is by name using String's
     * case-sensitive rules, then by number: ("Ann","200") against ("Ann","100") gives a positive
     * result. If either name is null the result is 0.
     */
    @Override
    public int compareTo(CrowdMemberContact crowdMemberContact) {

        if (this == crowdMemberContact || this.equals(crowdMemberContact)) {
            return 0;
        }

        if (mName != null && crowdMemberContact.mName != null) {

            // First compare by name.
            int res = mName.compareTo(crowdMemberContact.mName);
            if (res != 0) {
                return res;
            }

            // Now compare against PTT number
            return mPttNumber.compareTo(crowdMemberContact.mPttNumber);
        }

        return 0;
    }
}
