/*
 * Kinds of discovery key, each with a fixed integer code: EMAIL 1, PTN 2.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

public enum ContactDiscoveryType {

    EMAIL(1), PTN(2);

    private final int mCode;

    private ContactDiscoveryType(int code) {
        this.mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Scans values() in order; any code other than 1 or 2 returns null, so callers must check the
     * result before use.
     */
    public static ContactDiscoveryType getByCode(int code) {
        for (ContactDiscoveryType type : ContactDiscoveryType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }

        return null;
    }
}
