package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * XMPP address and text helpers.
 */
public class StringUtils {
    /**
     * 62 letters and digits, none of them an XML special character, so randomString output needs
     * no escaping inside an attribute.
     */
    private static final char[] RANDOM_CHARS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    /**
     * One generator is shared by all callers. java.util.Random methods may be called from several
     * threads.
     */
    private static final Random sRandom = new SecureRandom();

    /** The node of an address: "123@host/res" gives "123"; an address without '@' gives "". */
    public static String parseName(String address) {
        if (address == null) {
            return null;
        }
        // The first '@' decides, so "a@b@c" gives "a".
        int at = address.indexOf('@');
        return (at < 0) ? "" : address.substring(0, at);
    }

    /** The address without its resource: "123@host/res" gives "123@host". */
    public static String parseBareAddress(String address) {
        if (address == null) {
            return null;
        }
        // The first '/' decides, so "123@host/a/b" gives "123@host".
        int slash = address.indexOf('/');
        return (slash < 0) ? address : address.substring(0, slash);
    }

    /** Random letters and digits; a length below 1 gives "". */
    public static String randomString(int length) {
        if (length < 1) {
            return "";
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = RANDOM_CHARS[sRandom.nextInt(RANDOM_CHARS.length)];
        }
        return new String(chars);
    }

    /** Escapes the five XML special characters; null stays null. */
    public static String escapeForXML(String text) {
        if (text == null) {
            return null;
        }
        // The capacity is only a start. Each escaped character adds up to five more, e.g. '"'
        // becomes the six characters "&quot;".
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '\'': out.append("&apos;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
