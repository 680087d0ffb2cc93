/*
 * Converts Serializable objects to and from Base64 text using Java object serialization, so
 * toString and fromString are inverses.
 */
package com.motorola.ptt.util;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class SerializationUtils {

    /**
     * The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
     * assigns the result.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T fromString(String serial) throws IOException,
            ClassNotFoundException {
        return (T) Base64.decodeToObject(serial);
    }

    public static <T extends Serializable> String toString(T object) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        // Closing flushes the ObjectOutputStream's buffer, so it must come before toByteArray or
        // the bytes would be incomplete.
        oos.close();
        return Base64.encodeBytes(baos.toByteArray());
    }
}
