/*
 * Immutable pair of a phone number and its type label, filled from contact-provider rows and read
 * back when rebuilding vCard telephone entries.
 */
package com.motorola.ptt.conversation.attachment.contact;

public class Phone {
    private final String mNumber;
    private final String mTypeLabel;

    public Phone(String type, String number) {
        mTypeLabel = type;
        mNumber = number;
    }

    public String getTypeLabel() {
        return mTypeLabel;
    }

    public String getNumber() {
        return mNumber;
    }
}
