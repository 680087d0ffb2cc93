/*
 * Immutable key-and-type value whose equals and hashCode both use type and key, so it can serve as
 * a set element or map key.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

import android.text.TextUtils;

public class ContactDiscoveryInfo {

    private final String mKey;
    private final ContactDiscoveryType mType;

    public ContactDiscoveryInfo(ContactDiscoveryType type, String key)
            {
        this.mKey = key;
        this.mType = type;
    }

    public String getKey() {
        return mKey;
    }

    public ContactDiscoveryType getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "ContactDiscoveryInfo [type=" + mType + ", key=" + mKey + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ContactDiscoveryInfo) {
            ContactDiscoveryInfo info = ((ContactDiscoveryInfo) obj);
            // Type compares by identity, which holds for enum constants, and TextUtils.equals
            // treats two null keys as equal. Because of instanceof, a subclass instance equals a
            // base instance with the same type and key.
            return this.mType == info.mType && TextUtils.equals(this.mKey, info.mKey);
        }

        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field contributes 0, matching equals, which accepts a null key or type.
        result = prime * result + ((mKey == null) ? 0 : mKey.hashCode());
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }

}
