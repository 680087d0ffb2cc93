package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * An iq stanza: one child element (getChildElementXML) under a type of get, set, result or error.
 * A new IQ is a get until its type is set.
 */
public abstract class IQ extends Packet {

    public enum Type {
        GET("get"), SET("set"), RESULT("result"), ERROR("error");

        private final String mValue;

        Type(String value) {
            mValue = value;
        }

        /** The type as written in the stanza, for example "result". */
        @Override
        public String toString() {
            return mValue;
        }

        /** Null for a missing or unknown type. */
        public static Type fromString(String type) {
            // A null or unmatched string falls through to null, since no value equals it.
            for (Type t : values()) {
                if (t.mValue.equals(type)) {
                    return t;
                }
            }
            return null;
        }
    }

    private Type mType = Type.GET;

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        // Null resets the type to GET, so getType never returns null.
        mType = (type == null) ? Type.GET : type;
    }

    public abstract String getChildElementXML();

    @Override
    public String toXML() {
        String child = getChildElementXML();
        // A null child element is written as nothing, leaving only the extensions inside the iq.
        return "<iq" + getAttributesXML() + " type='" + mType + "'>"
                + (child == null ? "" : child) + getExtensionsXML() + "</iq>";
    }
}
