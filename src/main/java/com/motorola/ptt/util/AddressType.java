package com.motorola.ptt.util;

/**
 * This enum determines what type of address a string has: A private address, a talk group, a
 * crowd uri, or just plain invalid string
 */
public enum AddressType {
    /**
     * Private address
     */
    Private,
    /**
     * Talk group address
     */
    TalkGroup,
    /**
     * Crowd uri string
     */
    Crowd,
    /**
     * Invalid address
     */
    Invalid
}
