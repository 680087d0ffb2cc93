/*
 * Lists the kinds of address the analytics code can name, each constant carrying a fixed readable
 * label returned by getDescription.
 */
package com.motorola.ptt.analytics;

enum AddressType {
    Private("Private"),
    TalkGroup("Talk group"),
    Crowd("Crowd"),
    None("None"),
    Invalid("Invalid address");

    private final String mDescription;

    AddressType(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
