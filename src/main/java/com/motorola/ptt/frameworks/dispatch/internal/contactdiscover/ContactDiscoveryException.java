/*
 * Checked exception for a failed discovery, built either by wrapping a throwable or from a cause
 * code such as IO_EXCEPTION.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

public class ContactDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int IO_EXCEPTION = 1;
    /**
     * Stays 0 when the wrapping constructor is used, since only the int constructor sets it.
     */
    private int mCauseCode;

    public ContactDiscoveryException(Throwable throwable) {
        super(throwable);
    }

    public ContactDiscoveryException(int causeCode) {
        mCauseCode = causeCode;
    }

    public int getCauseCode() {
        return mCauseCode;
    }

}
