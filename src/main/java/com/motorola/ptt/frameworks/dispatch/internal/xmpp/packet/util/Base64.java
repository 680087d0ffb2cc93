package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base64 text of bytes and objects, on one line with padding; decoding skips line breaks and
 * other characters outside the alphabet.
 */
public class Base64 {
    /** Option for decode: plain decoding. */
    public static final int DECODE = 0;

    public static String encodeBytes(byte[] source) {
        // Uses the standard alphabet with '=' padding and no line breaks.
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String text) {
        return decode(text, DECODE);
    }

    public static byte[] decode(String text, int options) {
        // The MIME decoder skips characters outside the alphabet. A non-ASCII character becomes
        // '?' under US_ASCII and is skipped as well.
        return java.util.Base64.getMimeDecoder().decode(text.getBytes(StandardCharsets.US_ASCII));
    }

    public static Object decodeToObject(String encodedObject)
            throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(decode(encodedObject)));
        // The stream is closed even when readObject throws.
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
