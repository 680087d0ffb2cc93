/*
 * Extends a discovery key and its type with a ufmi string, the element type of discovery results.
 * Equality and hash come from the parent, so the ufmi takes no part in them.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

public class ContactDiscoveredInfo extends ContactDiscoveryInfo {

    private final String mUfmi;

    public ContactDiscoveredInfo(ContactDiscoveryType type, String ufmi, String contact)
            {
        // The contact argument becomes the parent's key.
        super(type, contact);
        this.mUfmi = ufmi;
    }

    public String getUfmi() {
        return mUfmi;
    }

    @Override
    public String toString() {
        return "ContactDiscoveredInfo [ufmi=" + mUfmi + ", key=" + super.getKey() + ", type=" + super.getType()
                + "]";
    }

}
